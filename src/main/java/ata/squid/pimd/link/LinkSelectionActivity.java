/*
 * Link-selection screen variant that only adds pets and room buttons to the shared activity.
 */
package ata.squid.pimd.link;

import android.view.View;

import ata.squid.common.link.LinkSelectionCommonActivity;
import ata.squid.pimd.common.ActivityNavigator;

public class LinkSelectionActivity extends LinkSelectionCommonActivity implements ActivityNavigator {
    public void onPetsButtonClicked(View view) {
        // The button effect runs on the tapped view, then navigation starts.
        hamburgerMenuButtonClickEffect(view);
        showOwnPets(this);
    }

    public void onRoomButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showRoom(this);
    }
}
