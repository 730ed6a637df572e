/*
 * Abstract base activity for the player's own profile: once login completes it asks the subclass
 * to build the content with setContent and then sets the title. ItemGridAdapter copies owned
 * inventory items from a list, an item type or a sort type into its own list. It orders them in
 * reverse of the tech-tree Item ordering, and callers may then add or filter entries in place.
 * Each grid cell shows the item image and count, and opens either the box/key details screen or
 * the item details dialog. EventItemGridAdapter shows hunt event items with the user's progress
 * count instead of inventory counts.
 */
package ata.squid.common.profile;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.hunt_event.HuntEventInfo;
import ata.squid.core.models.hunt_event.UserEventProgress;
import ata.squid.core.models.player.PlayerAchievement;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.user.OwnProfile;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public abstract class ViewOwnProfileCommonActivity extends BaseActivity {

    protected OwnProfile profile = null;
    public abstract void setContent();

    /**
     * Empty by default; subclasses override it to react to profile updates.
     */
    public void onProfileChange(OwnProfile profile, Object extra) {
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        this.setContent();
        this.setTitle(R.string.profile_own_title);
    }

    /**
     * Grid adapter over the player's inventory; every PlayerItem id must resolve in core.techTree,
     * because sorting, filtering and getView all dereference the looked-up Item.
     */
    public class ItemGridAdapter extends BaseAdapter {
        private final List<PlayerItem> items;

        public ItemGridAdapter(List<PlayerItem> items) {
            // Copies the caller's list so that sorting and later filtering never reorder or shrink
            // it.
            this.items = new ArrayList<PlayerItem>(items);
            this.sortItems();
        }

        /**
         * Sorts ascending by Item.compareTo and then reverses, giving descending order: if the
         * tech tree ranks A < B < C, the grid shows C, B, A.
         */
        private void sortItems() {
            Collections.sort(this.items, new Comparator<PlayerItem>() {
                @Override
                public int compare(PlayerItem pi1, PlayerItem pi2) {
                    Item i1 = core.techTree.getItem(pi1.id);
                    Item i2 = core.techTree.getItem(pi2.id);
                    return i1.compareTo(i2);
                }
            });
            Collections.reverse(this.items);
        }

        public ItemGridAdapter(Item.Type type) {
            this.items = new ArrayList<PlayerItem>(core.accountStore.getInventory().getItemsNoDB(type).values());
            this.sortItems();
        }

        public ItemGridAdapter(Item.SortType type) {
            this.items = new ArrayList<PlayerItem>(core.accountStore.getInventory().getItems(type).values().asList());
            this.sortItems();
        }

        /**
         * Appends matching items after the already sorted ones without re-sorting and without
         * checking for duplicates, so an item already present can appear twice.
         */
        public void addItems(Item.Type type, Item.SortType sortType) {
            for (PlayerItem pi : core.accountStore.getInventory().getItemsNoDB(type).values()) {
                if (core.techTree.getItem(pi.id).getSortType() == sortType) {
                    this.items.add(pi);
                }
            }
        }

        /**
         * Iterator.remove is used so entries can be dropped while iterating without a
         * ConcurrentModificationException; with no arguments nothing is removed.
         */
        public void filterExcludeSortTypes(Item.SortType... excludeTypes) {
            for (Iterator<PlayerItem> i = items.iterator(); i.hasNext(); ) {
                PlayerItem pi = i.next();
                Item item = core.techTree.getItem(pi.id);
                for (int j = 0; j < excludeTypes.length; ++j) {
                    if (item.getSortType() == excludeTypes[j]) {
                        i.remove();
                        break;
                    }
                }
            }
        }

        /**
         * Keeps only items whose sort type is among allowTypes; calling it with no arguments
         * removes every item.
         */
        public void filterToSortTypes(Item.SortType... allowTypes) {
            for (Iterator<PlayerItem> i = items.iterator(); i.hasNext(); ) {
                PlayerItem pi = i.next();
                Item item = core.techTree.getItem(pi.id);
                boolean keep = false;
                for (int j = 0; j < allowTypes.length; ++j) {
                    if (item.getSortType() == allowTypes[j]) {
                        keep = true;
                        break;
                    }
                }
                if (!keep) {
                    i.remove();
                }
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public PlayerItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Inflates a new cell only when there is no recycled view to reuse.
            if (view == null) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.item_select_item, parent, false);
            }

            final PlayerItem item = getItem(position);
            final Item techItem = core.techTree.getItem(item.id);

            ImageView itemImg = view.findViewById(R.id.item_select_item_img);
            core.mediaStore.fetchItemImage(techItem.id, true, itemImg);

            // permanent and active transient items show no count
            if(techItem.getType() != Item.Type.PERMANENT
                    && techItem.getType() != Item.Type.ACTIVE_TRANSIENT)
            {
                // Visibility is set explicitly because a recycled view may have been hidden for an
                // earlier item.
                view.findViewById(R.id.item_select_item_count).setVisibility(View.VISIBLE);
                ((TextView)view.findViewById(R.id.item_select_item_count)).
                        setText("x"+TunaUtility.formatDecimal(item.getCount()));
            }
            else
            {
                view.findViewById(R.id.item_select_item_count).setVisibility(View.GONE);
            }

            // Only boxes and keys get an Intent to the box/key details activity; for every other
            // item it stays null and a click opens the details dialog instead.
            final Intent viewItem =  techItem.isBox() || techItem.isKey() ?
                    ActivityUtils.appIntent(BoxKeyDetailsCommonActivity.class) :
                    null;

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(viewItem != null) {
                        // The item id is added at click time, under the "item_id" key.
                        viewItem.putExtra("item_id", item.id);
                        startActivityLogged(ViewOwnProfileCommonActivity.this, viewItem);
                    } else {
                        ItemDetailsCommonDialog.showItemDetails(item.id, false, false, getSupportFragmentManager());
                    }
                }

                // Logs a debug line before starting; a null intent is ignored rather than started.
                public void startActivityLogged(Context context, Intent intent) {
                    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
                    if (intent == null) {
                        return;
                    }
                    context.startActivity(intent);
                }
            });
            return view;
        }
    }
    

    public ItemGridAdapter makeItemGridAdapter(List<PlayerItem> items) {
        return new ItemGridAdapter(items);
    }

    public ItemGridAdapter makeItemGridAdapter(Item.Type category) {
        return new ItemGridAdapter(category);
    }

    public ItemGridAdapter makeItemGridAdapter(Item.SortType type) {
        return new ItemGridAdapter(type);
    }

    /**
     * Converts 40 dp to pixels, rounding to nearest: density 2.625 gives 105 + 0.5 = 105.5,
     * truncated to 105; density 1.5 gives 60.
     */
    public int getAchievementIconSize() {
        float density = getResources().getDisplayMetrics().density;
        return (int) (40f * density + 0.5f);
    }

    /**
     * Builds a square ImageView of that size and has the media store load the achievement image
     * for the player's level into it.
     */
    public View getAchievementIcon(final PlayerAchievement pa) {
        int size = getAchievementIconSize();
        ImageView icon = new ImageView(this);
        icon.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        core.mediaStore.fetchAchievementImage(core.techTree.getAchievement(pa.id), pa.level, true, icon);
        return icon;
    }

    /**
     * Keeps the caller's list by reference, so later changes to that list change what the grid
     * reports.
     */
    public class EventItemGridAdapter extends BaseAdapter {
        List<HuntEventInfo> huntEventInfo;
        
        public EventItemGridAdapter(List<HuntEventInfo> huntEventInfo) {
            this.huntEventInfo = huntEventInfo;
        }
        
        @Override
        public int getCount() {
            return huntEventInfo.size();
        }

        @Override
        public Item getItem(int position) {
            // Resolves the tech-tree Item through the event's itemId returned by getItemId.
            return core.techTree.getItem((int) getItemId(position));
        }
        
        public UserEventProgress getUserEventProgress(int position) {
            return huntEventInfo.get(position).progress;
        }

        @Override
        public long getItemId(int position) {
            return huntEventInfo.get(position).itemId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.item_select_item, parent, false);
            }
            final Item item = getItem(position);
            final Item techItem = core.techTree.getItem(item.id);

            ImageView itemImg = view.findViewById(R.id.item_select_item_img);
            core.mediaStore.fetchItemImage(techItem.id, true, itemImg);

            // The count shown is the user's event progress, not an inventory count, and the label
            // is always made visible.
            final int userEventProgressAmount = getUserEventProgress(position).userItemCount;
            view.findViewById(R.id.item_select_item_count).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.item_select_item_count)).
            setText("x" + TunaUtility.formatDecimal(userEventProgressAmount));
            
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Passes the progress amount on so the dialog can display it alongside the
                    // item.
                    ItemDetailsCommonDialog.showItemDetails(item.id, userEventProgressAmount, true, false, getSupportFragmentManager());
                }
            });
            return view;
        }
    }

}
