/*
 * Moderator comment screen with two menu handlers: each plays the hamburger click effect on the
 * tapped view, then uses ActivityNavigator to open the player's own pets or the room.
 */
package ata.squid.pimd.moderator;

import android.view.View;

import ata.squid.common.moderator.ModeratorCommentCommonActivity;
import ata.squid.pimd.common.ActivityNavigator;

public class ModeratorCommentActivity extends ModeratorCommentCommonActivity implements ActivityNavigator {


    public void onPetsButtonClicked(View v) {
        // show some intent feedback
        hamburgerMenuButtonClickEffect(v);
        showOwnPets(this);
    }

    public void onRoomButtonClicked(View v) {
        // show some intent feedback
        hamburgerMenuButtonClickEffect(v);
        showRoom(this);
    }
}
