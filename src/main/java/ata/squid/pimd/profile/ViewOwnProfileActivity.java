/*
 * Puts an InternalInfoFragment for the logged-in player's userId into the profile host layout, and
 * offers the room and pets menu actions.
 */
package ata.squid.pimd.profile;

import android.view.View;

import ata.squid.common.profile.ViewOwnProfileCommonActivity;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.profile.fragments.InternalInfoFragment;

/**
 * The player's own profile: hosts InternalInfoFragment, which shows and loads it.
 */
public class ViewOwnProfileActivity extends ViewOwnProfileCommonActivity implements ActivityNavigator {

    @Override
    public void setContent() {
        // Runs on every login, so the page is put into the new content view each time.
        setContentViewWithActionBarShell(R.layout.profile_fragment_host);
        // commitNowAllowingStateLoss applies the replace at once, so the fragment is inside the
        // new view before setContent returns, and it does not throw if the activity's state has
        // already been saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.profile_fragment_host, InternalInfoFragment.newInstance(core.accountStore.getPlayer().userId))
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
