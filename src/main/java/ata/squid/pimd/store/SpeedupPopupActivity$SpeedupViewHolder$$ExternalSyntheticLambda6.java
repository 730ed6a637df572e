/*
 * One click listener serves two kinds of row, and lambdaId records which constructor built it so
 * onClick can dispatch on it. The speed-up constructor stores a row holder, an item and the count
 * available, and a click runs that row's suggested-use purchase. The leaderboard constructor
 * stores a row index, a leaderboard entry and its holder, and a click passes them with the view to
 * that holder's static click handler.
 */
package ata.squid.pimd.store;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ata.core.meta.Model;
import ata.squid.core.models.competition.CompetitionLeaderboardItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.competition.CompetitionTabFragment;

public final class SpeedupPopupActivity$SpeedupViewHolder$$ExternalSyntheticLambda6 implements View.OnClickListener {
    public final int lambdaId;
    public final RecyclerView.ViewHolder holder;
    /**
     * Holds the available count for a speed-up row, or the row index for a leaderboard row.
     */
    public final int value;
    public final Model model;

    public SpeedupPopupActivity$SpeedupViewHolder$$ExternalSyntheticLambda6(int value, CompetitionLeaderboardItem competitionLeaderboardItem,
            CompetitionTabFragment.LeaderboardAdapter.ItemViewHolder holder) {
        this.lambdaId = 1;
        this.holder = holder;
        this.value = value;
        this.model = competitionLeaderboardItem;
    }

    public SpeedupPopupActivity$SpeedupViewHolder$$ExternalSyntheticLambda6(SpeedupPopupActivity.SpeedupViewHolder holder, Item item, int value) {
        this.lambdaId = 0;
        this.holder = holder;
        this.model = item;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        switch (this.lambdaId) {
            case 0:
                ((SpeedupPopupActivity.SpeedupViewHolder) this.holder).onSuggestClick((Item) this.model, this.value, view);
                return;
            default:
                int index = this.value;
                CompetitionLeaderboardItem competitionLeaderboardItem = (CompetitionLeaderboardItem) this.model;
                CompetitionTabFragment.LeaderboardAdapter.ItemViewHolder.$r8$lambda$v5AOWHE6v4GqCFdGhz9dTyM4d38((CompetitionTabFragment.LeaderboardAdapter.ItemViewHolder) this.holder, index, competitionLeaderboardItem, view);
                return;
        }
    }
}
