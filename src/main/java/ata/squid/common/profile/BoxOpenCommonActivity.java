/*
 * Reveals the rewards from an opened collection box and then lists them all in a grid, leaving the
 * per-reward reveal and the grid's look to subclasses through four abstract hooks. Rewards are
 * parsed from JSON arrays into RewardRarity values held in rewardRarities, and currentRewardIndex
 * records how far the reveal has gone. restore uses that index to choose between resuming the
 * reveal and showing the finished grid. The grid adapter places rewards one per cell in groups of
 * four and packs any leftover ones into a single full-width row. A shared RewardBumpingAnimation
 * flag decides whether a newly bound cell registers for a staggered fade-in or is shown at once.
 */
package ata.squid.common.profile;

import android.animation.Animator;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.common.SparkleLayout;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.models.companion.Companion;
import ata.squid.core.models.tech_tree.CollectionPack.Rarity;
import ata.squid.core.models.tech_tree.CollectionPack.RewardType;
import ata.squid.core.models.tech_tree.Item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;

// Shows what items you got from opening a collection box
public abstract class BoxOpenCommonActivity extends BaseActivity {

    @Injector.InjectView(R.id.box_open_container) protected ViewGroup boxOpenContainer;

    @Injector.InjectView(R.id.closed_box_image) protected ImageView closedBoxImage;
    @Injector.InjectView(R.id.open_box_image) protected ImageView openBoxImage;
    @Injector.InjectView(R.id.item_name) protected TextView itemName;
    @Injector.InjectView(R.id.item_count) protected TextView itemCount;
    @Injector.InjectView(R.id.item_image) protected ImageView itemImage;
    @Injector.InjectView(R.id.rarity) protected TextView rarityText;
    @Injector.InjectView(R.id.you_got_text) protected TextView youGotTextView;
    
    @Injector.InjectView(R.id.reward_count_star) protected ImageView rewardCountStar;
    @Injector.InjectView(R.id.reward_count) protected TextView rewardCount;

    @Injector.InjectView(R.id.sparkle_layout) protected SparkleLayout sparkleLayout;

    @Injector.InjectView(R.id.confirm_button) protected View confirmButton;

    @Injector.InjectView(R.id.reward_grid_cover) protected View rewardGridCover;
    @Injector.InjectView(R.id.reward_grid) protected RecyclerView rewardGridView;

    /**
     * Index into rewardRarities of the reward being revealed; restore treats any value at or past
     * the list size as meaning every reward has been shown.
     */
    protected int currentRewardIndex;
    /**
     * Starts as null, so it must be filled before restore or setupRewardGrid runs.
     */
    protected ArrayList<RewardRarity> rewardRarities = null;
    protected Animator openBoxShakingAnimation;

    protected RewardBumpingAnimation rewardBumpingAnimation = new RewardBumpingAnimation();
    /**
     * Shared flag that grid cells observe: start only sets the changed flag, and observers run
     * when notifyObservers is called. Because clearChanged does nothing, the flag stays set after
     * notifying, so every cell bound later sees hasChanged() as true and skips the fade-in.
     */
    public class RewardBumpingAnimation extends Observable {
        public void start() {
            setChanged();
        }

        @Override
        public void clearChanged() {}
    }

    public class RewardRarity implements Comparable<RewardRarity>  {
        public final int itemId;
        public final Rarity rarity;
        public final long count;
        public final RewardType rewardType;

        /**
         * Expects [itemId, {reward_rarity, item_count, reward_item_type}]; a missing index or key
         * throws JSONException.
         */
        public RewardRarity(JSONArray json) throws JSONException {
            itemId = json.getInt(0);
            rarity = Rarity.fromInt(json.getJSONObject(1).getInt("reward_rarity"));
            count = json.getJSONObject(1).getLong("item_count");
            rewardType = RewardType.fromInt(json.getJSONObject(1).getInt("reward_item_type"));
        }

        @Override
        public int compareTo(@NonNull RewardRarity another) {
            return this.rarity.compareTo(another.rarity);
        }
    }

    /**
     * Puts the screen back into the opened-box state for the reward at currentRewardIndex;
     * loadRarity gets alpha false, and rewardItemPop then shows that reward.
     */
    private void restoreBoxOpen() {
        closedBoxImage.setVisibility(View.GONE);
        openBoxImage.setVisibility(View.VISIBLE);

        rewardCountStar.setVisibility(View.VISIBLE);
        rewardCount.setVisibility(View.VISIBLE);

        loadRarity(rewardRarities.get(currentRewardIndex).rarity, false);
        rewardItemPop();
    }

    @Override public boolean handleBackPress() { return true; }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {

    }

    public void confirmButtonClicked(android.view.View v) {
        finish();
    }

    /**
     * Builds the grid adapter first, then defers the visual restore until the container's next
     * pre-draw pass. Each listener removes itself so it fires once. Returning false cancels that
     * frame, so the first frame drawn already shows the restored state.
     */
    public void restore() {
        setupRewardGrid();
        if( currentRewardIndex >= rewardRarities.size() ) {
            boxOpenContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    boxOpenContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                    restoreRewardGridView();
                    return false;
                }
            });
        } else {
            boxOpenContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    boxOpenContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                    restoreBoxOpen();
                    return false;
                }
            });
        }
    }

    public void setupRewardGrid() {
        // Sorts a copy so rewardRarities keeps its reveal order and currentRewardIndex still
        // points at the right entry.
        ArrayList<RewardRarity> tempRewardRarities = new ArrayList<>(rewardRarities);
        Collections.sort(tempRewardRarities, new Comparator<RewardRarity>() {
            @Override
            public int compare(RewardRarity lhs, RewardRarity rhs) {
                // Negating the comparison puts higher rarities first; Collections.sort is stable,
                // so rewards of equal rarity keep their original order.
                return -lhs.compareTo(rhs);
            }
        });
        setBoxOpenRewardAdapter(tempRewardRarities);
    }

    public abstract void rewardItemPop();

    public abstract void restoreRewardGridView();

    public abstract void setBoxOpenRewardAdapter(ArrayList<RewardRarity> tempRewardRarities);

    public abstract void loadRarity(Rarity rarity, boolean alpha);

    public class BoxOpenRewardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        protected final List<RewardRarity> rewardRarities;
        final Observable startRewardBumping;

        public BoxOpenRewardAdapter(List<RewardRarity> rewardRarities, Observable startRewardBumping) {
            this.rewardRarities = rewardRarities;
            this.startRewardBumping = startRewardBumping;
        }

        @Override
        public int getItemCount() {
            // Rounds the count down to a multiple of four and adds one row position for any
            // remainder. For example, 10 rewards give 8 single cells plus 1 row, so 9 positions; 8
            // rewards give exactly 8.
            int itemCount = rewardRarities.size();
            if (itemCount % 4 == 0)
                return itemCount;
            return itemCount - itemCount % 4 + 1;
        }

        @Override
        public int getItemViewType(int position) {
            int itemCount = rewardRarities.size();
            if (itemCount % 4 == 0)
                return R.layout.box_open_reward_item;
            // Only the final position, past the last full group of four, uses the row layout, and
            // it holds the 1–3 leftover rewards.
            if (position < itemCount - itemCount % 4)
                return R.layout.box_open_reward_item;
            else
                return R.layout.box_open_reward_row;
        }


        public BoxOpenRewardSpanSizeLookup getSpanSizeLookup(){
            return new BoxOpenRewardSpanSizeLookup(rewardRarities.size());
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof BoxOpenRewardViewHolder) {
                populateItemViewHolder((BoxOpenRewardViewHolder) holder, position);
            } else {
                BoxOpenRewardRowViewHolder rows = (BoxOpenRewardRowViewHolder) holder;
                int itemCount = rewardRarities.size();
                // The row ignores its adapter position and starts at the first leftover reward.
                // With 10 rewards it fills cells 1 and 2 with rewards 8 and 9 and hides cells 3
                // and 4.
                position = itemCount - itemCount % 4;
                for (BoxOpenRewardViewHolder row : rows.viewHolders) {
                    if (position >= itemCount) {
                        row.itemView.setVisibility(View.GONE);
                    } else {
                        row.itemView.setVisibility(View.VISIBLE);
                        populateItemViewHolder(row, position);
                    }
                    position++;
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == R.layout.box_open_reward_item) {
                View view = getLayoutInflater().inflate(R.layout.box_open_reward_item, parent, false);
                return new BoxOpenRewardViewHolder(view);
            } else {
                View view = getLayoutInflater().inflate(R.layout.box_open_reward_row, parent, false);
                return new BoxOpenRewardRowViewHolder(view);
            }
        }

        public void populateItemViewHolder(BoxOpenRewardViewHolder holder, int position) {
            final RewardRarity rewardRarity = rewardRarities.get(position);
            loadItemImage(holder, rewardRarity);
            holder.itemCountTextView.setText(getString(R.string.box_open_reward_item_count, rewardRarity.count));
            setRarityInfo(rewardRarity, holder);

            // Staggers each cell's fade-in by 100 ms per index, so the reward at index 5 starts
            // after 500 ms.
            holder.startDelay = position * 100;

            holder.itemView.clearAnimation();
            // Only rewards at index 0–7 fade in, and only while the bump has not started.
            // Otherwise the holder is unregistered, so a recycled cell is not animated again, and
            // it is set fully opaque.
            if (startRewardBumping.hasChanged() || position >= 8) {
                startRewardBumping.deleteObserver(holder);
                holder.itemView.setAlpha(1f);
            } else {
                startRewardBumping.addObserver(holder);
            }

            final Item item;
            if( rewardRarity.rewardType == RewardType.ITEM) {
                item = core.techTree.getItem(rewardRarity.itemId);

                final Intent viewItem;
                // Boxes and keys open their own details activity with the item_id extra; any other
                // item shows the item details dialog.
                if( item.isBox() || item.isKey() ) {
                    viewItem = ActivityUtils.appIntent(BoxKeyDetailsCommonActivity.class); }
                else { viewItem = null; }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if( viewItem != null ) {
                            viewItem.putExtra("item_id", item.id);
                            startActivity( viewItem);
                        } else {
                            ItemDetailsCommonDialog.showItemDetails(item.id, false, false, getSupportFragmentManager());
                        }
                    }
                });
            } else if( rewardRarity.rewardType == RewardType.PET) {
                final Companion pet = core.techTree.getCompanion(rewardRarity.itemId);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ItemDetailsCommonDialog.showCompanionDetails(pet.companionId, getSupportFragmentManager());
                    }
                });
            } else if( rewardRarity.rewardType == RewardType.PET_SKIN) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ItemDetailsCommonDialog.showCompanionSkinDetails(rewardRarity.itemId, false, getSupportFragmentManager());
                    }
                });
            }
        }

        /**
         * Empty hooks: an adapter that does not override them leaves the image and rarity views as
         * inflated.
         */
        public void loadItemImage(BoxOpenRewardViewHolder holder, final RewardRarity rewardRarity) {
        }

        public void setRarityInfo(RewardRarity rewardRarity, BoxOpenRewardViewHolder holder) {
        }
    }

    public static class BoxOpenRewardViewHolder extends RecyclerView.ViewHolder implements Observer {

        public final ImageView itemImageView;
        public final ImageView rarityImage;
        private final TextView itemCountTextView;
        protected long startDelay;

        public BoxOpenRewardViewHolder(View itemView) {
            super(itemView);
            itemImageView = (ImageView) itemView.findViewById(R.id.item_image);
            rarityImage = (ImageView) itemView.findViewById(R.id.rarity_image);
            itemCountTextView = (TextView) itemView.findViewById(R.id.item_count);
        }

        @Override
        public void update(Observable observable, Object data) {
            // Converts 30 dp into pixels for the current screen density.
            float shift = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                    itemView.getResources().getDisplayMetrics());

            // The set shares its interpolator with its children and fades the cell from
            // transparent to opaque over 300 ms, delayed by startDelay.
            AnimationSet animationSet = new AnimationSet(true);
            Animation a = new AlphaAnimation(0, 1);
            a.setDuration(300);
            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -shift);
            translateAnimation.setDuration(300);
            translateAnimation = new TranslateAnimation(0, 0, 0, shift);
            translateAnimation.setDuration(300);
            translateAnimation.setStartOffset(300);
            animationSet.addAnimation(a);

            animationSet.setStartOffset(startDelay);
            animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
            // The view's own alpha is set to 1 so the cell stays visible once the animation ends.
            itemView.setAlpha(1);
            itemView.startAnimation(animationSet);
        }
    }

    public static class BoxOpenRewardRowViewHolder extends RecyclerView.ViewHolder {


        private final List<BoxOpenRewardViewHolder> viewHolders = new ArrayList<>();

        public BoxOpenRewardRowViewHolder(View itemView) {
            super(itemView);
            // Wraps each of the row's four cells in its own item holder so the adapter can fill or
            // hide them one by one.
            viewHolders.add(new BoxOpenRewardViewHolder(itemView.findViewById(R.id.reward_1)));
            viewHolders.add(new BoxOpenRewardViewHolder(itemView.findViewById(R.id.reward_2)));
            viewHolders.add(new BoxOpenRewardViewHolder(itemView.findViewById(R.id.reward_3)));
            viewHolders.add(new BoxOpenRewardViewHolder(itemView.findViewById(R.id.reward_4)));
        }
    }

    public class BoxOpenRewardSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

        /**
         * Same boundary the adapter uses: positions below it are single cells, and the one at or
         * after it is the leftover row.
         */
        private final int bound;

        private BoxOpenRewardSpanSizeLookup(int itemCount) {
            bound = itemCount - itemCount % 4;
            // Caches computed span indices so GridLayoutManager does not recompute them on every
            // layout pass.
            setSpanIndexCacheEnabled(true);
        }

        @Override
        public int getSpanSize(int position) {
            if (position < bound) {
                return 1;
            }
            // The leftover row takes four spans so it stretches across a four-span grid line.
            return 4;
        }
    }
}
