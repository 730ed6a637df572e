/*
 * Wraps a server-sent text notification that may carry a link. The message becomes the title, a
 * localized default-action string becomes the body, and the stored URI, when present, becomes a
 * VIEW intent.
 */
package ata.squid.core.notifications.types;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ata.common.ActivityUtils;
import ata.squid.common.R;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.LocalNotification;

import java.util.Date;

public class MessageNotification extends LocalNotification {
    /**
     * May be null; getIntent() checks it before parsing.
     */
    private final String intentUri;

    public MessageNotification(String id, Date timeStamp, String message, String uri, int serverType) {
        super(id, timeStamp, message, serverType);
        this.intentUri = uri;
    }

    @Override
    public int getType() {
        return 31;
    }

    @Override
    public CustomChannels getCustomChannel() {
        return CustomChannels.fromType(serverType);
    }

    @Override
    public int getIconRes() {
        if(userAlphaOnlyIcon())
            return R.drawable.news_general_alpha_only;
        else
            return R.drawable.news_general;
    }

    @Override
    public CharSequence getTitle() {
        // Title and body are swapped compared with most sibling types, so the server text shows as
        // the title.
        return message;
    }

    @Override
    public CharSequence getMessage() {
        return ActivityUtils.tr(ata.squid.pimd.R.string.notification_action_default);
    }

    @Override
    public Intent getIntent(Context context) {
        // A null URI yields a null intent. Any non-null string is handed to Uri.parse and wrapped
        // in ACTION_VIEW, which lets the system pick the handler.
        if(intentUri != null)
            return new Intent(Intent.ACTION_VIEW, Uri.parse(intentUri));
        else
            return null;
    }

    @Override
    public String getPrefString() {
        return "other_notification";
    }

}
