/*
 * Supplies the player's own wall to the shared wall fragment and adds a settings button to its
 * action bar. The wall helper is built for the current player, with moderation options turned on
 * when the player has any level of the moderator achievement. Its activity launches go through
 * this fragment.
 */
package ata.squid.pimd.social.fragments;

import android.content.Intent;
import android.view.View;

import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActionBar;
import ata.squid.common.Config;
import ata.squid.common.social.BaseWallCommon;
import ata.squid.common.social.fragments.WallCommonFragment;
import ata.squid.pimd.R;
import ata.squid.pimd.social.WallCommon;
import ata.squid.pimd.social.WallSettingsFragment;

public class WallFragment extends WallCommonFragment {

    @Override
    public BaseWallCommon createWallCommon() {
        int userId = core.accountStore.getPlayer().userId;
        boolean showModerationOptions = core.accountStore.getAccolades().getAchievementLevel(Config.MODERATOR_ACHIEVEMENT_ID) > 0;
        // The player's id fills both user-id arguments. Overriding startActivityForResult sends
        // launches through the fragment, so results are delivered to the fragment rather than the
        // activity.
        return new WallCommon(userId, userId, showModerationOptions, getBaseActivity(), wallListView) {
            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
                WallFragment.this.startActivityForResult(intent, requestCode);
            }
        };
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void updateActionBar(ActionBar bar) {
        super.updateActionBar(bar);
        bar.addAction(new ActionBar.Action() {
            @Override
            public int getDrawable() {
                return R.drawable.actionbar_settings;
            }

            @Override
            public int getLayout() {
                return R.layout.actionbar_item_raw;
            }

            // No setup of the inflated action view is needed.
            @Override
            public void setView(View view) {
            }

            @Override
            public void performAction(View view) {
                // Shows the wall settings dialog in the child fragment manager, tagged with its
                // class name.
                new WallSettingsFragment().show(getChildFragmentManager(), WallSettingsFragment.class.getName());
            }
        });
    }
}
