/*
 * Lists the guild's avatar items in a grid and lets the player buy a new avatar or switch to one
 * the guild already owns. onLogin points ownedAvatars at the guild's avatar timestamp map and asks
 * the server to update the avatar checked time. Only when that request answers does it store
 * lastCheckedTimestamp and build the adapter through refreshList(true). Each cell is drawn from
 * ownedAvatars, lastCheckedTimestamp and the guild's current avatar id. Tapping a cell opens the
 * item details dialog, whose getOne result runs getOne and then buyAvatar; on success buyAvatar
 * updates those same values and calls refreshList(false) to re-sort and redraw.
 */
package ata.squid.pimd.guild;

import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.squid.common.BaseActivity;
import ata.squid.common.guild.BaseGuildActivity;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.guild.Guild;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.player.EquipmentSlot;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.PimdFragmentFactory;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.widget.PlayerStatsBankBar;
import ata.squid.util.FragmentFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GuildChangeAvatarActivity extends BaseGuildActivity implements ActivityNavigator {
    /**
     * Server time of the previous avatar check, taken from updateGuildAvatarCheckedTime. An owned
     * avatar whose stored timestamp is later than this gets the new badge and sorts ahead of older
     * owned ones. It stays 0 until that request succeeds, which is also when the list is first
     * built.
     */
    private long lastCheckedTimestamp;

    @Injector.InjectView(saveState = true, value = R.id.main_view)
    private LinearLayout mainView;

    @Injector.InjectView(R.id.guild_avatar_loading)
    private LinearLayout loadingIndicator;

    @Injector.InjectView(saveState = true, value = R.id.guild_avatar_list)
    private GridView itemslist;

    private GuildItemsAdapter adapter;

    private ItemDetailsCommonDialog presentedItemDetailsDialog;

    /**
     * Maps an avatar item id to the time it was acquired, and the presence of a key is what counts
     * as owned. After onLogin it is the same map object as
     * guildProfile.guild.guildAvatarTimestamps.
     */
    private Map<Integer, Integer> ownedAvatars = new HashMap<>();

    public GuildChangeAvatarActivity() {

    }

    public class GuildItemsAdapter extends BaseAdapter {
        private List<Model> items;
        private int layout;

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEmpty() {
            return items.size() == 0;
        }

        /**
         * Binds one cell: sizes it from the screen width, fills in cost, badge, background and
         * lock, and wires the click. Every item-dependent visual is set on each call because
         * getView hands back recycled views that may still show another item's state.
         */
        private void setup(MarketplaceGalleryItemViewHolder holder, final Item item) {
            final DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Set the container size based on screen width
            ViewGroup.LayoutParams params = holder.outerContainer.getLayoutParams();
            // The cell is 31% of the screen width wide and 33.75% of it tall; on a 1080-pixel-wide
            // screen the int casts drop the fractions and give 334 by 364 pixels.
            params.width = (int) (metrics.widthPixels * .31);
            params.height = (int) (metrics.widthPixels * .3375);

            // Scale the background to fill the container width, while
            // maintaining aspect ratio
            float baseProportion = (float) (metrics.widthPixels * .30625 / (getResources().getDisplayMetrics().density * 98));
            holder.container.setScaleX(baseProportion);
            holder.container.setScaleY(baseProportion);

            // The image is scaled 15% beyond the container, giving 1.29375 in the example above.
            // Its bottom margin below is multiplied by the same factor so it grows in step with
            // the image.
            final float imageScale = baseProportion * 1.15f;
            holder.image.setScaleX(imageScale);
            holder.image.setScaleY(imageScale);

            // Anchor a portion of the image to the container
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) holder.image.getLayoutParams();
            marginParams.bottomMargin = (int) (getResources().getDimensionPixelSize(R.dimen.marketplace_item_cell_bottom_margin)
                    * imageScale);

            core.mediaStore.fetchGroupAvatarImage(item.id, ata.squid.common.R.drawable.placeholder_clubavatar, holder.image);

            // The cash cost takes precedence, and the points cost is shown only when the cash cost
            // is not above zero.
            if (item.cost > 0) {
                holder.costLabelIcon.setImageResource(ata.squid.common.R.drawable.icon_cash_small);
                holder.costLabel.setText(TunaUtility.formatDecimal(item.cost));
            } else if (item.pointsCost > 0) {
                holder.costLabelIcon.setImageResource(ata.squid.common.R.drawable.icon_ec_small);
                holder.costLabel.setText(TunaUtility.formatDecimal(item.pointsCost));
            }

            // Status and background are reset to their defaults before the ownership checks,
            // because a recycled view may still carry another item's badge or in-use background.
            holder.status.setVisibility(View.INVISIBLE);
            holder.background.setBackgroundResource(R.drawable.bt_item);
            if (ownedAvatars.containsKey(item.id)) {
                holder.costLabelOuter.setVisibility(View.INVISIBLE);
                // Shows the new badge when the stored acquisition time is after the last check.
                // For example, a stored 500 with lastCheckedTimestamp 400 shows it, while an
                // avatar bought here is stored with lastCheckedTimestamp itself and so does not
                // show it.
                if (lastCheckedTimestamp < ownedAvatars.get(item.id)) {
                    holder.status.setImageResource(ata.squid.common.R.drawable.icon_new);
                    holder.status.setVisibility(View.VISIBLE);
                }
                // This runs after the new-badge check, so for the avatar in use the in-use icon
                // replaces the new one.
                if (guildProfile.guild.groupAvatarId == item.id) {
                    holder.background.setBackgroundResource(R.drawable.bt_item_inuse);
                    holder.status.setImageResource(ata.squid.common.R.drawable.icon_inuse);
                    holder.status.setVisibility(View.VISIBLE);
                }
            } else {
                holder.costLabelOuter.setVisibility(View.VISIBLE);
            }

            // The lock shows when the player's level for the item's unlock achievement is below
            // unlockAchievementLevel. Clicks are wired below whether or not the item is locked.
            if (isItemUnlocked(item))
                holder.lockIcon.setVisibility(View.GONE);
            else
                holder.lockIcon.setVisibility(View.VISIBLE);

            holder.itemView.setOnClickListener(v -> onItemClicked(item, v));
        }

        private  boolean isItemUnlocked(Item item) {
            return core.accountStore.getAccolades().getAchievementLevel(item.unlockAchievementId) >= item.unlockAchievementLevel;
        }

        /**
         * Passes whether the guild already owns the item, and keeps the dialog so buyAvatar can
         * dismiss or refresh it later. Of the three results, only getOne acts here; getMore and
         * sell do nothing.
         */
        private void onItemClicked(final Item item, final View v) {
            presentedItemDetailsDialog = ItemDetailsCommonDialog.showItemDetails(item.id, true, true, true,
                    GuildChangeAvatarActivity.this.getSupportFragmentManager(),
                    ownedAvatars.containsKey(item.id));
            presentedItemDetailsDialog.setDialogResult(new ItemDetailsCommonDialog.OnItemDetailsCommonDialogResult() {
                @Override
                public void getOne(int itemId) {
                    GuildChangeAvatarActivity.this.getOne(itemId);
                }

                @Override
                public void getMore(int itemId) {

                }

                @Override
                public void sell(int itemId) {

                }
            });
        }

        private GuildItemsAdapter(List<Model> items, int layout) {
            this.items = items;
            this.layout = layout;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Inflates only when the grid has no view to recycle. Either way, a fresh holder looks
            // up the child views again and setup rebinds everything.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());

                view = inflater.inflate(layout, parent, false);
            }

            MarketplaceGalleryItemViewHolder holder = new MarketplaceGalleryItemViewHolder(view);
            Item item = (Item) items.get(position);
            setup(holder, item);

            return view;
        }

    }

    /**
     * Holds the cell's child views, which the constructor looks up once from itemView; the adapter
     * uses it directly rather than through a RecyclerView.
     */
    public static class MarketplaceGalleryItemViewHolder extends RecyclerView.ViewHolder {
        private MarketplaceGalleryItemViewHolder(View itemView) {
            super(itemView);

            outerContainer = (LinearLayout) itemView.findViewById(R.id.outer_container);
            container = (LinearLayout) itemView.findViewById(R.id.container);
            image = (ImageView) itemView.findViewById(R.id.marketplace_item_image);
            costLabel = (TextView) itemView.findViewById(R.id.marketplace_item_buy);
            costLabelIcon = (ImageView) itemView.findViewById(R.id.marketplace_item_buy_icon);
            costLabelOuter = (LinearLayout) itemView.findViewById(R.id.marketplace_item_buy_outer);
            lockIcon = (ImageView) itemView.findViewById(R.id.marketplace_item_lock_icon);
            status = (ImageView) itemView.findViewById(R.id.marketplace_item_status);
            background = itemView.findViewById(R.id.marketplace_item_background);

        }

        private LinearLayout outerContainer;
        public LinearLayout container;
        public ImageView image;
        private TextView costLabel;
        private ImageView costLabelIcon;
        private LinearLayout costLabelOuter;
        private ImageView lockIcon;
        public ImageView status;
        public RelativeLayout background;
    }

    /**
     * Resolves the id from the details dialog to its tech-tree item. When
     * promptRestartIfItemInvalid returns true, nothing is bought.
     */
    private void getOne(int itemId) {
        Item item = core.techTree.getItem(itemId);
        if (ActivityUtils.promptRestartIfItemInvalid(this, item))
            return ;
        else
            buyAvatar(item);
    }

    private void buyAvatar(final Item item) {
        // Captured before the request because onResult adds the id to ownedAvatars, so a later
        // check would always report an owned avatar. True means the call only switches to an
        // avatar the guild already owns.
        final Boolean changeOnly = ownedAvatars.containsKey(item.id);

        core.purchaseManager.buyChangeGuildAvatarType(guildId, item.id, new BaseActivity.ProgressCallback<Void>(
                ActivityUtils
                        .tr(R.string.guild_change_avatar_loading)) {
            @Override
            public void onFailure(RemoteClient.Failure error) {
                super.onFailure(error);
                ActivityUtils.makeToast(
                        GuildChangeAvatarActivity.this,
                        getString(R.string.guild_change_avatar_failure),
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResult(Void result) throws RemoteClient.FriendlyException {
                ActivityUtils.makeToast(
                        GuildChangeAvatarActivity.this,
                        getString(R.string.guild_change_avatar_success),
                        Toast.LENGTH_LONG).show();
                core.accountStore.getGuildInfo().guildAvatarId = item.id;
                if (presentedItemDetailsDialog != null) {
                    // A switch to an owned avatar closes the dialog, while a first purchase keeps
                    // it open and calls refreshUI on it.
                    if (changeOnly)
                        presentedItemDetailsDialog.dismiss();
                    else
                        presentedItemDetailsDialog.refreshUI();
                }

                guildProfile.guild.groupAvatarId = item.id;

                // A first purchase is recorded with lastCheckedTimestamp as its time, narrowed to
                // int for the Integer map, so it counts as owned but not new. Both puts write to
                // one map unless updateProfileView has since replaced guildProfile.
                if (!ownedAvatars.containsKey(item.id)) {
                    ownedAvatars.put(item.id, (int)lastCheckedTimestamp);
                    guildProfile.guild.guildAvatarTimestamps.put(item.id, (int)lastCheckedTimestamp);
                }
                refreshList(false);
            }
        });
    }

    /**
     * Gets the guild avatar items from the tech tree, passing ownedAvatars for its ownership
     * rules. It sorts them with GuildAvatarComparator and returns them typed as Model for the
     * adapter.
     */
    private List<Model> getAvatars() {
        List<Model> listItems = new ArrayList<Model>();

        List<Item> guildAvatars = new ArrayList<>();
        guildAvatars.addAll(core.techTree.getItemsWithOwnershipRulesForSortType(Item.SortType.GUILD_AVATAR, ownedAvatars));

        Collections.sort(guildAvatars, new GuildAvatarComparator());
        listItems.addAll(guildAvatars);

        return listItems;
    }

    /**
     * Puts unowned avatars first, then owned ones, led by the guild's current avatar and then
     * those newer than lastCheckedTimestamp. Any remaining tie falls back to Item's own compareTo.
     * For example, unowned A, owned in-use B, owned new C and owned old D sort as A, B, C, D.
     */
    public class GuildAvatarComparator implements Comparator<Item> {

        private GuildAvatarComparator() {
        }

        @Override
        public int compare(Item o1, Item o2) {
            if (ownedAvatars != null) {
                if (ownedAvatars.containsKey(o1.id)) {
                    if (!ownedAvatars.containsKey(o2.id))
                        return 1;
                    if (guildProfile.guild.groupAvatarId == o1.id)
                        return -1;

                    if (guildProfile.guild.groupAvatarId == o2.id)
                        return 1;

                    // Among owned avatars where neither is in use, a new one sorts before an old
                    // one; two new or two old fall through to compareTo.
                    if (ownedAvatars.get(o1.id) > lastCheckedTimestamp) {
                        if (ownedAvatars.get(o2.id) <= lastCheckedTimestamp)
                            return -1;
                    } else {
                        if (ownedAvatars.get(o2.id) > lastCheckedTimestamp)
                            return 1;
                    }
                } else if (ownedAvatars.containsKey(o2.id))
                    return -1;
            }

            return o1.compareTo(o2);
        }
    }

    /**
     * true builds a new adapter and attaches it, while false swaps in a freshly sorted list.
     * Before the first build, false does nothing because there is no adapter yet.
     */
    private void refreshList(boolean first) {
        if (first) {
            adapter = new GuildItemsAdapter(getAvatars(), R.layout.marketplace_list_item);
            itemslist.setAdapter(adapter);
        } else {
            if (adapter != null) {
                adapter.items = getAvatars();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();

        loadingIndicator.setVisibility(View.VISIBLE);
        mainView.setVisibility(View.GONE);

        setContentViewWithChatShell(R.layout.guild_change_avatar);

        Guild guild = guildProfile.guild;
        // Replaces a missing map with an empty one, so ownedAvatars and the puts in buyAvatar
        // always have a map to use.
        if (guild.guildAvatarTimestamps == null) {
            guild.guildAvatarTimestamps = new HashMap<>();
        }

        ownedAvatars = guildProfile.guild.guildAvatarTimestamps;

        // The list waits for this response because both the badges and the sort depend on
        // lastCheckedTimestamp. On failure nothing happens, so the loading indicator stays visible
        // and no list is built.
        core.userManager.updateGuildAvatarCheckedTime(new RemoteClient.Callback<EquipmentSlot>() {
            public void onSuccess(EquipmentSlot result) throws RemoteClient.FriendlyException {
                lastCheckedTimestamp = result.lastChecked;
                loadingIndicator.setVisibility(View.GONE);
                refreshList(true);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {}
        });

        // commitAllowingStateLoss lets the bank bar be added even after the activity's state is
        // saved, though the transaction is then not part of that saved state.
        PlayerStatsBankBar bankBarFrag = ((PimdFragmentFactory) (FragmentFactory.sharedInstance)).createBankBarFragment(null);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.bank_bar_holder, bankBarFrag, null);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void renderContentView() {
        setContentViewWithChatShell(R.layout.guild_change_avatar);
        setTitle(ActivityUtils.tr(R.string.guild_change_avatar_title));
    }

    @Override
    public void updateProfileView(GuildProfile guildProfile) {
        this.guildProfile = guildProfile;
    }

    public void onRoomButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showRoom(this);
    }

    public void onPetsButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showOwnPets(this);
    }
}
