/*
 * Renders each ShowcaseItem as an image and an amount line, picking the image source by reward
 * type. Currency rewards use icons the subclass supplies, and achievements are fetched at their
 * level with a level caption. NONE renders blank, and every other type is fetched as an item. An
 * item with a need count above 0 also gets the subclass's background and a count-over-need
 * caption.
 */
package ata.squid.common.quest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ata.squid.common.R;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.quest.ShowcaseItem;
import ata.squid.core.models.tech_tree.Achievement;

import java.util.List;

/**
 * Grid of quest (and reward inbox) rewards: an image and an amount per reward. The app supplies
 * the currency icons and the background of an item the player still needs.
 */
public abstract class QuestRewardsCommonAdapter extends ArrayAdapter<ShowcaseItem> {

    public QuestRewardsCommonAdapter(Context context, List<ShowcaseItem> rewards) {
        // The layout given to ArrayAdapter is the same one getView inflates for new rows.
        super(context, R.layout.quest_reward_items, rewards);
    }

    /**
     * A drawable resource id, used as the image background only for items with a need count above
     * 0.
     */
    public abstract int backgroundForNeededItem();

    /**
     * Drawable resource id for BALANCE rewards; pointsIcon serves POINTS in the same way.
     */
    public abstract int balanceIcon();

    public abstract int pointsIcon();

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.quest_reward_items, parent, false);
        }
        ImageView image = convertView.findViewById(R.id.quest_item_image);
        TextView text = convertView.findViewById(R.id.quest_item_text);
        ShowcaseItem item = getItem(position);
        // Taken from the shared application, not from the adapter's context.
        SquidApplication core = SquidApplication.sharedApplication;

        // Rows are recycled, so the background is set on every path.
        image.setBackgroundResource(0);
        // Default caption, replaced below for achievements, NONE and needed items.
        text.setText("+" + TunaUtility.formatDecimal(item.getCount()));
        switch (item.getRewardType()) {
            case BALANCE:
                image.setImageResource(balanceIcon());
                break;
            case POINTS:
                image.setImageResource(pointsIcon());
                break;
            case ACHIEVEMENT:
                // If the tech tree has no such achievement, no image is fetched; the level caption
                // is set either way.
                Achievement achievement = core.techTree.getAchievement(item.getItemId());
                if (achievement != null) {
                    core.mediaStore.fetchAchievementImage(achievement, item.getLevel(), true, image);
                }
                text.setText("Level " + item.getLevel());
                break;
            case NONE:
                image.setImageDrawable(null);
                text.setText("");
                break;
            default:
                // Items, club items, event progress and collection packs are all items.
                core.mediaStore.fetchItemImage(item.getItemId(), true, image);
                if (item.getNeedCount() > 0) {
                    // An item the player still needs shows how many of the needed count it gives.
                    image.setBackgroundResource(backgroundForNeededItem());
                    // Example: count 2 with need count 5 shows "2/5" on the needed background
                    // instead of "+2".
                    text.setText(TunaUtility.formatDecimal(item.getCount()) + "/" + TunaUtility.formatDecimal(item.getNeedCount()));
                }
                break;
        }
        return convertView;
    }
}
