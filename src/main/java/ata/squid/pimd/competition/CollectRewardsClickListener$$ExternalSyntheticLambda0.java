/*
 * A click listener that holds a class id and two captured objects. onClick calls one of five
 * static targets chosen by the id, passing both objects after casting them to the types that
 * target expects. Id 0 opens the premium shop through CollectRewardsClickListener. Ids 1 to 3
 * reach the competitions list adapter, the details fragment and the rewards adapter, and any other
 * id reaches the competitions list screen.
 */
package ata.squid.pimd.competition;

import android.view.View;

import ata.squid.common.widget.InfoAlertDialog;
import ata.squid.core.models.competition.Competition;
import ata.squid.core.models.competition.CompetitionReward;
import ata.squid.pimd.competition.competitiontab.CompetitionListTabs;

/**
 * One click listener shared by several call sites; the class id picks which target method runs,
 * and f$0 and f$1 are cast to the types that target expects, so the id and the stored objects must
 * always be paired as listed below.
 */
public final class CollectRewardsClickListener$$ExternalSyntheticLambda0 implements View.OnClickListener {
    public final int $r8$classId;
    public final Object f$0;
    public final Object f$1;

    /**
     * Arguments are the id, then the first and second captured objects, in that order.
     */
    public CollectRewardsClickListener$$ExternalSyntheticLambda0(int i, Object obj, Object obj2) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Any id other than 0 to 3 falls through to the last branch, so an unexpected id is never
        // rejected.
        int i = this.$r8$classId;
        // A wrong pairing of id and objects fails only on click, with a ClassCastException from
        // the cast.
        if (i == 0) {
            CollectRewardsClickListener.runOpenPremiumShop((CollectRewardsClickListener) this.f$0, (Competition) this.f$1, view);
        } else if (i == 1) {
            CompetitionsListTabFragment$CompetitionsListAdapter$5.$r8$lambda$t0aQ1X6fyVDSPqlIGQP4kxneB5g((CompetitionsListTabFragment$CompetitionsListAdapter$5) this.f$0, (Competition) this.f$1, view);
        } else if (i == 2) {
            CompetitionTabFragment.CompetitionDetailsFragment.$r8$lambda$4xnFo9rotNBALCq5tuyYPg615G8((CompetitionTabFragment.CompetitionDetailsFragment) this.f$0, (InfoAlertDialog) this.f$1, view);
        } else if (i == 3) {
            CompetitionTabFragment.CompetitionRewardsAdapter.$r8$lambda$Inu5SWJe3Pee4dGG6VwAVLAvLtg((CompetitionTabFragment.CompetitionRewardsAdapter) this.f$0, (CompetitionReward) this.f$1, view);
        } else {
            CompetitionsListsActivity.$r8$lambda$OvyGiEGpE7hhAe5bA9QXdJfogt8((CompetitionsListsActivity) this.f$0, (CompetitionListTabs) this.f$1, view);
        }
    }
}
