/*
 * Binds one wheel reward entry in a RecyclerView row. The row is tagged with its WheelReward and
 * given the caller's click listener, and the quantity label shows "X" followed by the spin
 * quantity. The icon depends on the reward type: points and balance rewards use bundled drawables,
 * while item rewards look the item up in the shared tech tree and have the shared media store load
 * its image into the view. The nested empty holder leaves the row untouched by ignoring bind.
 */
package ata.squid.pimd.video_reward;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.tech_tree.WheelReward;
import ata.squid.pimd.R;

import java.util.Locale;

public class WheelRewardViewHolder extends RecyclerView.ViewHolder {
    private final ImageView rewardImage;
    private final TextView rewardQuantity;

    public WheelRewardViewHolder(@NonNull View itemView) {
        super(itemView);

        rewardImage = itemView.findViewById(R.id.reward_image);
        rewardQuantity = itemView.findViewById(R.id.reward_quantity);
    }

    public void bind(WheelReward wheelReward, long spinQuantity, View.OnClickListener onClickListener) {
        // The tag lets one shared click listener read which reward was tapped from the clicked
        // view.
        itemView.setTag(wheelReward);
        itemView.setOnClickListener(onClickListener);

        // With spinQuantity 5 the label reads "X5"; the default locale decides the digits used.
        rewardQuantity.setText(String.format(Locale.getDefault(), "X%d", spinQuantity));

        // Determine the wheel reward type
        WheelReward.Type type = WheelReward.Type.fromInt(wheelReward.rewardType);
        // Falls back to the placeholder when the reward type number has no matching Type or either
        // shared store is not loaded yet; the early return keeps the switch from dereferencing a
        // null store.
        if (type == null || SquidApplication.sharedApplication.mediaStore == null || SquidApplication.sharedApplication.techTree == null) {
            rewardImage.setImageResource(R.drawable.box_key_item_placeholder);
            return;
        }

        Item wheelRewardItem;

        // Load up the proper wheel reward icon. For items, we fetch it from the media store.
        switch (type) {
            case POINTS:
                rewardImage.setImageResource(ata.squid.common.R.drawable.icon_ec_big);
                break;
            case BALANCE:
                rewardImage.setImageResource(ata.squid.common.R.drawable.icon_cash_big);
                break;
            case ITEM:
                // For ITEM rewards, rewardSubId is the tech tree item id.
                wheelRewardItem = SquidApplication.sharedApplication.techTree.getItem(wheelReward.rewardSubId);
                SquidApplication.sharedApplication.mediaStore.fetchItemImage(wheelRewardItem.id, true, rewardImage);
                break;
        }
    }

    /**
     * Holder whose bind does nothing, so its views keep whatever the inflated layout shows; the
     * parent constructor still looks up both child views.
     */
    public static class EmptyWheelRewardViewHolder extends WheelRewardViewHolder {

        public EmptyWheelRewardViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void bind(WheelReward wheelReward, long spinQuantity, View.OnClickListener onClickListener) {
            // noop
        }

    }
}
