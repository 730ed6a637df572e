/*
 * Club announcement dialog for this app. After the shared initialize runs, it fills in the poster
 * line and has the media store load the club avatar, with the club placeholder drawable passed
 * along. onCreate sets the clock drawable before the base dialog is created.
 */
package ata.squid.pimd.widget;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import ata.squid.common.widget.ClubAnnouncementCommonDialog;
import ata.squid.core.application.SquidApplication;
import ata.squid.pimd.R;

public class ClubAnnouncementDialog extends ClubAnnouncementCommonDialog {
    public ClubAnnouncementDialog(Context context) {
        super(context);
    }

    @Override
    public void initialize() {
        // Runs first; content, poster and guildAvatarId used below are fields of the base class.
        super.initialize();
        ((TextView) content.findViewById(R.id.poster_username))
                .setText("By " + poster);

        ImageView clubAvatarView = content.findViewById(R.id.guild_profile_avatar);
        SquidApplication.sharedApplication.mediaStore.fetchGroupAvatarImage(guildAvatarId, ata.squid.common.R.drawable.placeholder_clubavatar, clubAvatarView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place while the base dialog is
        // being created.
        clockResource = ata.squid.common.R.drawable.quest_status_clock;
        super.onCreate(savedInstanceState);
    }
}
