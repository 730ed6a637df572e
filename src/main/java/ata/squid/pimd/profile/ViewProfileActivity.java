/*
 * Shows another player's profile by placing ExternalInfoFragment in the activity's content view
 * once login completes, with the id taken from the "user_id" extra (0 when missing). The two
 * button handlers play the menu click effect and then open the room or the player's own pets
 * through ActivityNavigator.
 */
package ata.squid.pimd.profile;

import android.view.View;

import ata.core.clients.RemoteClient;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.profile.fragments.ExternalInfoFragment;

/**
 * Another player's profile ("user_id" extra): hosts ExternalInfoFragment, which shows and loads it.
 */
public class ViewProfileActivity extends ViewProfileCommonActivity implements ActivityNavigator {

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();
        setProfileContent();
    }

    @Override
    public void setProfileContent() {
        // Runs on every login, so the page is put into the new content view each time. The tag is
        // the one FightDelegateFragment hands the item picker's result to.
        setContentViewWithActionBarShell(R.layout.profile_fragment_host);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.profile_fragment_host, ExternalInfoFragment.newInstance(getIntent().getIntExtra("user_id", 0)), "EXTERNAL_INFO_FRAGMENT_TAG")
                .commitNowAllowingStateLoss();
    }

    public void onRoomButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showRoom(this);
    }

    public void onPetsButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showOwnPets(this);
    }
}
