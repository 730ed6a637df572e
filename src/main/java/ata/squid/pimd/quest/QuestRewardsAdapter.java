/*
 * Supplies this app's drawables to the shared quest rewards adapter and adds a marker on club
 * reward tiles. The parent builds each tile from the ShowcaseItem list. getView then shows the
 * label_club_reward_item marker only for CLUB_ITEM rewards and hides it for every other type, so a
 * recycled view that once showed the marker never keeps it.
 */
package ata.squid.pimd.quest;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ata.squid.common.quest.QuestRewardsCommonAdapter;
import ata.squid.core.models.quest.ShowcaseItem;
import ata.squid.pimd.R;

import java.util.List;

public class QuestRewardsAdapter extends QuestRewardsCommonAdapter{
    public QuestRewardsAdapter(Context context, List<ShowcaseItem> rewards ) {
        super(context, rewards);
    }

    /**
     * Resource hooks read by the parent adapter: a red box for needed items, and the large cash
     * and ec icons from the common resources for balance and points rewards.
     */
    @Override
    public int backgroundForNeededItem(){ return R.drawable.reward_box_red; }

    @Override
    public int balanceIcon(){ return ata.squid.common.R.drawable.icon_cash_big; }

    @Override
    public int pointsIcon() { return ata.squid.common.R.drawable.icon_ec_big; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        final View v = super.getView(position, convertView, parent);
        final ImageView rewardItemMarker = v.findViewById(R.id.label_club_reward_item);
        final ShowcaseItem item = getItem(position);
        // The outer check lists four types, but only CLUB_ITEM reaches the visible branch; both
        // else branches hide the marker.
        if (item.getRewardType() == ShowcaseItem.RewardType.ITEM ||
                item.getRewardType() == ShowcaseItem.RewardType.EVENT_PROGRESS ||
                item.getRewardType() == ShowcaseItem.RewardType.COLLECTION_PACK ||
                item.getRewardType() == ShowcaseItem.RewardType.CLUB_ITEM) {
            if(item.getRewardType() == ShowcaseItem.RewardType.CLUB_ITEM) {
                rewardItemMarker.setVisibility(View.VISIBLE);
            } else {
                rewardItemMarker.setVisibility(View.GONE);
            }
        } else {
            rewardItemMarker.setVisibility(View.GONE);
        }
        return v;
    }

}
