/*
 * Rewards screen that creates two tab fragments, one for current rewards and one for reward
 * history, and sends the pets and room menu buttons to their screens after playing the
 * hamburger-menu click effect.
 */
package ata.squid.pimd.rewards;

import android.view.View;

import ata.squid.common.rewards.RewardsCommonActivity;
import ata.squid.pimd.common.ActivityNavigator;

public class RewardsActivity extends RewardsCommonActivity implements ActivityNavigator {
    @Override
    public void setupFragments(){
        currentRewardsListFragment = RewardsTabFragment.newInstance(false);
        historyRewardsListFragment = RewardsTabFragment.newInstance(true);
    }

    public void onPetsButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showOwnPets(this);
    }

    public void onRoomButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showRoom(this);
    }
}
