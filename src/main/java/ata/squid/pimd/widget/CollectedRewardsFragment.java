/*
 * Dialog fragment that fills the generic container's frame with a list of rewards, each row
 * showing an image chosen by reward type and the formatted amount.
 */
package ata.squid.pimd.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ata.core.util.Utility;
import ata.squid.core.models.competition.Reward;
import ata.squid.pimd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Pop-up listing the rewards just collected, one row each with its image and amount.
 */
public class CollectedRewardsFragment extends GenericContainerFragment {
    private String header;
    /**
     * Never null: a null list passed to instance leaves this empty list in place.
     */
    private List<Reward> rewards = new ArrayList<Reward>();

    /**
     * The header and rewards are set on the new fragment's fields directly, and the list passed in
     * is used as-is.
     */
    public static CollectedRewardsFragment instance(String header, List<Reward> rewards) {
        CollectedRewardsFragment fragment = new CollectedRewardsFragment();
        fragment.header = header;
        if (rewards != null) {
            fragment.rewards = rewards;
        }
        return fragment;
    }

    @Override
    public String getTitle() {
        return header;
    }

    @Override
    public View setupView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.generic_list_view, container, false);
        ListView list = view.findViewById(R.id.generic_list_view);
        list.setAdapter(new ArrayAdapter<Reward>(getActivity(), R.layout.competition_reward_images_list_item, rewards) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are reused when the list hands one back; a new row is only inflated when
                // none is given.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.competition_reward_images_list_item, parent, false);
                }
                Reward reward = getItem(position);
                ImageView image = convertView.findViewById(R.id.reward_image);
                // Items and group items both load the item image, with the thumbnail flag set.
                // Points and balance use fixed icons, and other types set no image.
                if (reward.rewardType == Reward.Type.ITEM.value || reward.rewardType == Reward.Type.GROUP_ITEM.value) {
                    core.mediaStore.fetchItemImage(reward.rewardId, true, image);
                } else if (reward.rewardType == Reward.Type.POINTS.value) {
                    image.setImageResource(ata.squid.common.R.drawable.icon_ec_medium);
                } else if (reward.rewardType == Reward.Type.BALANCE.value) {
                    image.setImageResource(ata.squid.common.R.drawable.icon_cash_medium);
                }
                ((TextView) convertView.findViewById(R.id.reward_quantity)).setText(Utility.formatDecimal(reward.amount, true));
                return convertView;
            }
        });
        return view;
    }
}
