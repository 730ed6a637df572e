/*
 * Shows a grid of items the player can send to another user. newInstance packs the target user,
 * the relationship flag, an initial search filter and a mode into arguments, and onCreate reads
 * them back. onViewCreated then builds item lists and hands them to SendGiftAdapter. In SHOP mode
 * the list is the tech tree's giftable items, split into relationship-only and normal grids. In
 * SHOWCASE and FURNITURE modes it is regiftable inventory. Filtering narrows each adapter by item
 * name, and locked items render greyed with their unlock requirement. Tapping an item opens
 * SendGiftDetailActivity.
 */
package ata.squid.pimd.social.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.core.activity.Injector;
import ata.squid.common.BaseFragment;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Achievement;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;
import ata.squid.pimd.social.SendGiftDetailActivity;

import com.qwerjk.better_text.MagicTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SendGiftFragment extends BaseFragment {

    private static int OPAQUE = 255;
    /**
     * Half of full alpha: (int)(255 × 0.5) = 127, used to dim locked item images.
     */
    private static int GRAYED_OUT = (int) (255 * .5);

    @Injector.InjectView(R.id.relationship_grid_container)
    LinearLayout relationshipGridContainer;

    @Injector.InjectView(R.id.relationship_grid)
    public GridView relationshipGrid;

    @Injector.InjectView(R.id.normal_grid)
    public GridView normalGrid;

    /**
     * Read by the adapter while binding, to choose image ids, cost display and the regift flag.
     */
    public SendGiftFragmentType sendGiftFragmentType;
    /**
     * Kept so the requested scroll can be applied once the grid exists and has been laid out.
     */
    private int defaultScrollY = 0;
    private int toUserId;
    private boolean relationshipGiftsEnabled;
    private String searchFilter;

    public enum SendGiftFragmentType {
        SHOP, SHOWCASE, FURNITURE
    }

    /**
     * Filters both grids by the same text. Only the relationship grid's container changes
     * visibility, and only when its emptiness flips. For example, 3 matches before and none after
     * turns the container GONE, and the reverse shows it again.
     */
    public void filter(String searchFilter) {
        this.searchFilter = searchFilter;
        SendGiftAdapter relationshipAdapter;
        SendGiftAdapter normalAdapter = (SendGiftAdapter) normalGrid.getAdapter();
        if (normalAdapter != null) {
            normalAdapter.filter(searchFilter);
        }
        relationshipAdapter = (SendGiftAdapter) relationshipGrid.getAdapter();
        if (relationshipAdapter != null) {
            // The autoboxed Boolean values come from Boolean.valueOf, which returns the shared
            // TRUE and FALSE objects, so the != comparison below compares values correctly.
            Boolean before = (relationshipAdapter.getCount() != 0);
            relationshipAdapter.filter(searchFilter);
            Boolean after = (relationshipAdapter.getCount() != 0);

            if (before != after) {
                relationshipGridContainer.setVisibility(after ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }
    
    /**
     * Each instance holds its full, unfiltered item list; the base class's contentList holds what
     * is currently shown.
     */
    public class SendGiftAdapter extends Injector.InjectorAdapter<ViewHolder, Item> {
        private List<Item> giftItems;
        private HashMap<Integer, String> itemIdToName;
        public SendGiftAdapter(List<Item> giftItems) {
            super(SendGiftFragment.this.getContext(), R.layout.send_gift_item, ViewHolder.class, giftItems);
            this.giftItems = giftItems;
            this.itemIdToName = new HashMap<>();
            // With a null list the name map stays empty, and filter returns at once.
            if (giftItems == null) {
                return;
            }
            for (Item item : giftItems) {
                // Names are looked up in the tech tree by id and lowercased once, so filtering
                // does no repeated lookups. Items that share an id share one entry.
                itemIdToName.put(item.id, core.techTree.getItem(item.id).name.toLowerCase());
            }
        }

        /**
         * The match is a case-insensitive substring test. For example, "Rose" becomes "rose" and
         * matches "red rose". An empty filter restores the full list.
         */
        public void filter(String filter) {
            if (giftItems == null) {
                return;
            }
            if (filter.length() > 0) {
                List<Item> newList = new ArrayList<>();
                for (Item item : giftItems) {
                    String itemName = itemIdToName.get(item.id);
                    if (itemName.contains(filter.toLowerCase())) {
                        newList.add(item);
                    }
                }
                updateContents(newList);
            } else {
                updateContents(giftItems);
            }
            notifyDataSetChanged();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the grid ask isEnabled for each position, so locked items do
            // not respond as enabled.
            return false;
        }
        
        @Override
        public boolean isEnabled(int position) {
            // Position indexes the currently filtered contentList, not the full giftItems list.
            Item item = this.contentList.get(position);
            // The item is unlocked when the player's level in the unlock achievement is at least
            // the required level.
            return core.accountStore.getAccolades().getAchievementLevel(item.unlockAchievementId) >= item.unlockAchievementLevel;
        }

        @Override
        public void bindView(int position, ata.squid.core.models.tech_tree.Item item,
                View view, ViewGroup parent, ViewHolder holder) {
            holder.name.setText(item.name);
            if (sendGiftFragmentType != SendGiftFragmentType.FURNITURE) {
                core.mediaStore.fetchItemImage(item.id, true, holder.itemImage);
            } else {
                // Furniture items use their base item's image when a baseId is set.
                core.mediaStore.fetchItemImage(item.baseId != null ? item.baseId : item.id, true, holder.itemImage);
            }

            if (item.highlightText != null) {
                holder.highlightText.setText(item.highlightText.toUpperCase());
                holder.highlightText.setVisibility(View.VISIBLE);
            } else {
                holder.highlightText.setVisibility(View.GONE);
            }

            // The same unlock test as isEnabled decides between the normal rendering and the
            // locked rendering.
            if (core.accountStore.getAccolades().getAchievementLevel(item.unlockAchievementId) >= item.unlockAchievementLevel) {
                view.setEnabled(true);
                holder.lockImage.setVisibility(View.GONE);
                holder.itemImage.setAlpha(OPAQUE);
                holder.dormRequirement.setVisibility(View.GONE);
                holder.goldCost.setText(TunaUtility.formatDecimal(item.cost));
                holder.nobilityCost.setText(TunaUtility.formatDecimal(item.pointsCost));
                // Gold and nobility costs are shown only in SHOP mode, and only when the cost is
                // positive; a cost of 0 hides the container.
                if (sendGiftFragmentType != SendGiftFragmentType.SHOP || item.cost == 0) {
                    holder.goldContainer.setVisibility(View.GONE);
                } else if (item.cost > 0) {
                    holder.goldContainer.setVisibility(View.VISIBLE);
                }
                if (sendGiftFragmentType != SendGiftFragmentType.SHOP || item.pointsCost == 0) {
                    holder.nobilityContainer.setVisibility(View.GONE);
                } else if (item.pointsCost > 0) {
                    holder.nobilityContainer.setVisibility(View.VISIBLE);
                }
                // Outside SHOP, equipment shows a level label, with a null level shown as "Level
                // 1".
                if (sendGiftFragmentType != SendGiftFragmentType.SHOP && item.getType() == Item.Type.EQUIPMENT) {
                    holder.ownedItemLevel.setText(String.format(Locale.US, "Level %d", item.level != null ? item.level : 1));
                    holder.ownedItemLevel.setVisibility(View.VISIBLE);
                } else {
                    holder.ownedItemLevel.setVisibility(View.GONE);
                }
                if (sendGiftFragmentType != SendGiftFragmentType.SHOP) {
                    // Outside SHOP, the player's owned count is shown, for example "x3"; an item
                    // missing from the inventory hides the count.
                    final PlayerItem playerItem = core.accountStore.getInventory().getItem(item.id);
                    if (playerItem != null) {
                        holder.ownedItemCount.setText(String.format(Locale.US, "x%d", playerItem.getInventoryCount()));
                        holder.ownedItemCount.setVisibility(View.VISIBLE);
                    } else {
                        holder.ownedItemCount.setVisibility(View.GONE);
                    }
                } else {
                    holder.ownedItemCount.setVisibility(View.GONE);
                }
            } else {
                view.setEnabled(false);
                holder.lockImage.setVisibility(View.VISIBLE);
                // Locked items are dimmed to alpha 127 and show the requirement text. That text is
                // taken from the achievement's level descriptions at the required level.
                holder.itemImage.setAlpha(GRAYED_OUT);
                Achievement achievement = core.techTree.getAchievement(item.unlockAchievementId);
                holder.dormRequirement.setText(achievement.levelDescriptions.get(item.unlockAchievementLevel));
                holder.dormRequirement.setVisibility(View.VISIBLE);
                holder.goldContainer.setVisibility(View.GONE);
                holder.nobilityContainer.setVisibility(View.GONE);
                holder.ownedItemContainer.setVisibility(View.GONE);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(SendGiftFragment.this.getContext(), SendGiftDetailActivity.class);

                    i.putExtra("item_id", item.id);
                    i.putExtra("to_user_id", toUserId);
                    // Any mode other than SHOP sends the item as a regift from the player's
                    // inventory.
                    i.putExtra("regift", (sendGiftFragmentType == SendGiftFragmentType.SHOP ? false:true));

                    // The result comes back to this fragment with request code 0.
                    SendGiftFragment.this.startActivityForResult(i, 0);
                }
            });
        }
    }

    /**
     * View references are filled by Injector from the listed ids. The adapter's base class
     * receives ViewHolder.class to build one per item view.
     */
    public static class ViewHolder {
        @Injector.InjectView(R.id.send_gift_item_name)
        TextView name;

        @Injector.InjectView(R.id.send_gift_item_gold_cost)
        TextView goldCost;

        @Injector.InjectView(R.id.send_gift_item_nobility_cost)
        TextView nobilityCost;

        @Injector.InjectView(R.id.send_gift_item_tag)
        TextView highlightText;

        @Injector.InjectView(R.id.send_gift_item_image)
        ImageView itemImage;

        @Injector.InjectView(R.id.send_gift_item_lock_image)
        ImageView lockImage;

        @Injector.InjectView(R.id.send_gift_item_dorm_requirement)
        TextView dormRequirement;

        @Injector.InjectView(R.id.send_gift_item_gold_container)
        View goldContainer;

        @Injector.InjectView(R.id.owned_item_container)
        LinearLayout ownedItemContainer;

        @Injector.InjectView(R.id.owned_item_count)
        MagicTextView ownedItemCount;

        @Injector.InjectView(R.id.owned_item_level)
        MagicTextView ownedItemLevel;

        @Injector.InjectView(R.id.send_gift_item_nobility_container)
        View nobilityContainer;

        private ViewHolder() {}
    }

    /**
     * The argument keys written here must match the ones onCreate reads. The enum is stored as a
     * Serializable.
     */
    public static SendGiftFragment newInstance(int toUserId, boolean relationshipGiftsEnabled, String filter, SendGiftFragmentType sendGiftFragmentType) {
    	SendGiftFragment fragment = new SendGiftFragment();
    	Bundle args = new Bundle();
    	args.putInt("toUserId", toUserId);
    	args.putBoolean("relationshipGiftsEnabled", relationshipGiftsEnabled);
    	args.putString("searchFilter", filter);
    	args.putSerializable("sendGiftFragmentType", sendGiftFragmentType);
    	fragment.setArguments(args);
    	return fragment;
    }
    
    public int getScrollY() {
    	// Returns 0 until the grid view has been injected.
    	if (this.normalGrid == null) {
    		return 0;
    	} else {
    		return this.normalGrid.getScrollY();
    	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// getArguments is expected to be non-null, which holds when the fragment is created
    	// through newInstance.
    	toUserId = getArguments().getInt("toUserId");
    	relationshipGiftsEnabled = getArguments().getBoolean("relationshipGiftsEnabled");
    	searchFilter = getArguments().getString("searchFilter");
    	sendGiftFragmentType = (SendGiftFragmentType) getArguments().get("sendGiftFragmentType");
    }
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    	return inflater.inflate(R.layout.send_gift_fragment, container, false);
    }
    
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	
        if (normalGrid != null) {
        	// The scroll is posted so it runs after the grid's layout pass, when scrollTo has
        	// content to act on.
        	normalGrid.post(new Runnable() {
        		public void run() {
        			normalGrid.scrollTo(0, defaultScrollY);
        		};
        	});
        }
        
        if (sendGiftFragmentType.equals(SendGiftFragmentType.SHOP)) {
            List<Item> giftItems = new ArrayList<>();
        	try {
                // If loading giftable items throws, setup stops here: no adapter is set and the
                // initial filter is not applied.
                giftItems = core.techTree.getGiftableItems();
            } catch (Exception e) {
            	return;
            }
            List<Item> relationshipGiftItems = new ArrayList<>();
            List<Item> normalGiftItems = new ArrayList<>();
            for (Item item : giftItems) {
                if (item.relationshipOnly) {
                    relationshipGiftItems.add(item);
                } else {
                    normalGiftItems.add(item);
                }
            }
            // Both lists are shown in the reverse of Item's natural ordering.
            Collections.sort(relationshipGiftItems, Collections.reverseOrder());
            Collections.sort(normalGiftItems, Collections.reverseOrder());
            // The relationship grid is filled and shown only when the caller enabled it and at
            // least one relationship-only item exists.
            if (relationshipGiftsEnabled && relationshipGiftItems.size() > 0) {
                relationshipGrid.setAdapter(new SendGiftAdapter(relationshipGiftItems));
                relationshipGridContainer.setVisibility(View.VISIBLE);
            }
            normalGrid.setAdapter(new SendGiftAdapter(normalGiftItems));
        } else {
            List<Item> giftItems = new ArrayList<>();
            List<Item> equipmentItems = new ArrayList<>();
            int currentServerTime = core.getCurrentServerTime();
            // An inventory item qualifies when it exists at the current server time, has a nonzero
            // count and is marked regift in the tech tree. Equipment goes to its own list, and
            // everything else goes to the general list.
            for (Item.Type type : core.accountStore.inventory.getTypes()) {
                for (PlayerItem item : core.accountStore.inventory.getItemsInPlace(type).values()) {
                    if (item.existsAt(currentServerTime)) {
                        if (item.getInventoryCount() != 0) {
                            Item i = core.techTree.getItem(item.id);
                            if (i.regift) {
                                if (type == Item.Type.EQUIPMENT) {
                                    equipmentItems.add(i);
                                } else {
                                    giftItems.add(i);
                                }
                            }
                        }
                    }
                }
            }
            Collections.sort(giftItems, Collections.reverseOrder());
            Collections.sort(equipmentItems, Collections.reverseOrder());
            if (sendGiftFragmentType.equals(SendGiftFragmentType.SHOWCASE)) {
           		normalGrid.setAdapter(new SendGiftAdapter(giftItems));
            } else if (sendGiftFragmentType.equals(SendGiftFragmentType.FURNITURE)) {
            	// This re-sort puts furniture into Item's natural order, so the FURNITURE grid
            	// shows ascending order while the SHOWCASE grid keeps the reversed order.
            	Collections.sort(equipmentItems);
            	normalGrid.setAdapter(new SendGiftAdapter(equipmentItems));
            }
        }
		// Applies the filter passed in the arguments to the freshly set adapters.
		filter(searchFilter);
    }
    
    /**
     * The value is stored first, so onViewCreated still applies it when the grid does not exist
     * yet.
     */
    public void setScrollY(int scrollY) {
        defaultScrollY = scrollY;
        if (normalGrid != null) {
        	normalGrid.post(new Runnable() {
        		public void run() {
        			normalGrid.scrollTo(0, defaultScrollY);
        		};
        	});
        }
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// State comes from the arguments bundle set in newInstance, so nothing is saved here.
	}
}
