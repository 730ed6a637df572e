/*
 * After the base login step, a startup notice of the banned type shows the player's own avatar in
 * a round image with a white border.
 */
package ata.squid.pimd.notice;

import android.graphics.Color;

import ata.core.clients.RemoteClient;
import ata.squid.common.StartupNoticeCommonActivity;
import ata.squid.core.models.StartupNotice;
import ata.squid.core.models.player.Player;
import ata.squid.pimd.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class StartupNoticeActivity extends StartupNoticeCommonActivity {

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();

        // notices of type 3 show the player's own avatar
        if(startupNotice.type == StartupNotice.STARTUP_NOTICE_BANNED) {

            // The border is 10 pixels wide. The avatar is then fetched from the logged-in player's
            // avatar type, avatar id and superpower expiry date.
            CircleImageView circleImageView = findViewById(R.id.startup_notice_avatar);
            circleImageView.setBorderWidth(10);
            circleImageView.setBorderColor(Color.WHITE);

            Player player = core.accountStore.getPlayer();
            core.mediaStore.fetchAvatarImage(player.avatarType, player.avatarId, player.superpowerExpireDate, true, circleImageView);
        }
    }
}
