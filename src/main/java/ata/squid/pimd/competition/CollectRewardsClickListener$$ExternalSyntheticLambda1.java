/*
 * A click listener that holds one captured object and a class id. Id 0 shows the collect rewards
 * view again, id 1 hands an InfoAlertDialog to the details fragment, and any other id reaches the
 * rewards images adapter.
 */
package ata.squid.pimd.competition;

import android.view.View;

import ata.squid.common.widget.InfoAlertDialog;

/**
 * Single-capture click listener; the class id selects the target and decides how f$0 is cast.
 */
public final class CollectRewardsClickListener$$ExternalSyntheticLambda1 implements View.OnClickListener {
    public final int $r8$classId;
    public final Object f$0;

    /**
     * The argument order here is object first, then id, unlike the two-capture listener.
     */
    public CollectRewardsClickListener$$ExternalSyntheticLambda1(Object obj, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Ids other than 0 and 1 all reach the rewards image adapter branch.
        int i = this.$r8$classId;
        if (i == 0) {
            // Id 0 is the cancel listener of the overflow confirmation in
            // CollectRewardsClickListener.
            CollectRewardsClickListener.runShowCollectRewardsView((CollectRewardsClickListener) this.f$0, view);
        } else if (i == 1) {
            CompetitionTabFragment.CompetitionDetailsFragment.$r8$lambda$dMYxQyrDJhpVfFiqEje4jZDGpm8((InfoAlertDialog) this.f$0, view);
        } else {
            CompetitionTabFragment.RewardImagesAdapter.$r8$lambda$xc2pIhHm0_6OxDO9FT7_abn01Es((CompetitionTabFragment.RewardImagesAdapter) this.f$0, view);
        }
    }
}
