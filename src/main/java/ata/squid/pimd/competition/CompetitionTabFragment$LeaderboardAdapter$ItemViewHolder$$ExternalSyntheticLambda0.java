/*
 * Lets one click listener class serve four click actions on a leaderboard row: the constructor
 * stores a selector number with the row's view holder and item, and each click passes the holder,
 * the item and the clicked view to one of four static handlers on ItemViewHolder, picked by that
 * number.
 */
package ata.squid.pimd.competition;

import android.view.View;

import ata.squid.core.models.competition.CompetitionLeaderboardItem;

public final class CompetitionTabFragment$LeaderboardAdapter$ItemViewHolder$$ExternalSyntheticLambda0 implements View.OnClickListener {
    /**
     * Chooses which handler onClick calls; it is fixed for the listener's lifetime.
     */
    public final int $r8$classId;
    public final CompetitionTabFragment.LeaderboardAdapter.ItemViewHolder f$0;
    public final CompetitionLeaderboardItem f$1;

    /**
     * The arguments come in a different order from the fields: the item, given second, goes to
     * f$1, and the holder, given third, goes to f$0.
     */
    public CompetitionTabFragment$LeaderboardAdapter$ItemViewHolder$$ExternalSyntheticLambda0(int i, CompetitionLeaderboardItem competitionLeaderboardItem, CompetitionTabFragment.LeaderboardAdapter.ItemViewHolder itemViewHolder) {
        this.$r8$classId = i;
        this.f$0 = itemViewHolder;
        this.f$1 = competitionLeaderboardItem;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                CompetitionTabFragment.LeaderboardAdapter.ItemViewHolder.$r8$lambda$9Y2Cq6Q9jkCgB_2sz7tggK11__0(this.f$0, this.f$1, view);
                return;
            case 1:
                CompetitionTabFragment.LeaderboardAdapter.ItemViewHolder.$r8$lambda$YF4DC9dt91WvWOK7_5_a3jYb8A0(this.f$0, this.f$1, view);
                return;
            case 2:
                CompetitionTabFragment.LeaderboardAdapter.ItemViewHolder.$r8$lambda$NjkTKf7Y9JPHEUTwKC6HKpEOHOg(this.f$0, this.f$1, view);
                return;
            // Any selector other than 0, 1 or 2, such as 3 or -1, lands here and runs the fourth
            // handler.
            default:
                CompetitionTabFragment.LeaderboardAdapter.ItemViewHolder.$r8$lambda$m_GZJQMYePPfTJzPuhT3WStdpFE(this.f$0, this.f$1, view);
                return;
        }
    }
}
