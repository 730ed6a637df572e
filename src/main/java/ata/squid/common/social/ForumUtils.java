/*
 * Reads the forum address from app resources through the shared application and parses it into a
 * Uri for the forum screen.
 */
package ata.squid.common.social;

import android.net.Uri;

import ata.core.ATAApplication;
import ata.squid.common.R;

/**
 * Where the game's community forum lives (the string resource forum_url).
 */
public class ForumUtils {
    public static Uri getForumUri() {
        return Uri.parse(ATAApplication.sharedApplication.getString(R.string.forum_url));
    }
}
