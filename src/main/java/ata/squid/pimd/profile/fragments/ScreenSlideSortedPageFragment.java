/*
 * Shows one page of a player's items as a grid with an optional name search, using the hosting
 * activity's intent extras to know whose items they are. The host fills items, selection,
 * showSearch and isRemoteProfile, then updateView wraps the current items in a new
 * ShowcaseAdapter. Each bound cell shows a count, an unread badge and a pinned highlight. A tap
 * opens a box/key details activity or the item details dialog. On the viewer's own profile a long
 * press toggles pinning, and pin changes from either path are relayed to listeners registered
 * through addListener. Pausing saves the host's current page and marks all items as read.
 */
package ata.squid.pimd.profile.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.viewmodel.CreationExtras;

import ata.core.activity.Injector;
import ata.squid.common.BaseFragment;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;
import ata.squid.pimd.profile.BoxKeyDetailsActivity;
import ata.squid.pimd.profile.ScreenSlidePagerSortedActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ScreenSlideSortedPageFragment extends BaseFragment {
    /**
     * The adapter keeps this same list as its unfiltered source, so clearing the search shows
     * these items again.
     */
    public List<PlayerItem> items;

    public ShowcaseAdapter adapter;
    /**
     * Grid position scrolled to once the adapter is attached in updateView.
     */
    public int selection = 0;
    /**
     * When false the search bar is hidden; when true each text change filters the adapter.
     */
    public boolean showSearch = false;
    public int index;
    /**
     * Switches the badge and highlight logic from the account's own inventory to the activity's
     * profile_pinned_items. It also makes taps open the details dialog for the intent's user id.
     */
    public boolean isRemoteProfile;
    /**
     * Receives the id of every item the adapter binds.
     */
    private HashSet<Integer> itemsRemoved = new HashSet<>();
    /**
     * Notified on pin and unpin, whether from a long press here or from the item details dialog.
     */
    private List<ItemDetailsCommonDialog.ItemPinnedListener> listeners = new ArrayList<>();

    public void addListener(ItemDetailsCommonDialog.ItemPinnedListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        // Supplies empty creation extras instead of the fragment's default ones.
        return CreationExtras.Empty.INSTANCE;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return (ViewGroup) inflater.inflate(R.layout.item_grid_with_search, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((ScreenSlidePagerSortedActivity) getActivity()).saveCurrentPage();
        // The null argument passes no completion callback.
        if (core.userManager != null) {
            core.userManager.setAllItemsAsRead(null);
        }
    }

    public void setItems(List<PlayerItem> items) {
        this.items = items;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void updateView() {
        GridView itemGrid = (GridView) getView().findViewById(R.id.item_grid);

        Intent intent = getActivity().getIntent();
        Bundle extras = intent.getExtras();

        // Stays null when the launching intent has no "user_id" extra. That disables long-press
        // pinning and leaves user_id off the box/key intent. The intent must carry extras, since
        // extras is dereferenced unguarded.
        final Integer userId;
        if (extras.containsKey("user_id")) {
            userId = extras.getInt("user_id");
        } else {
            userId = null;
        }

        final String username = extras.getString("username");

        EditText searchBar = (EditText) getView().findViewById(R.id.search_bar);

        if(searchBar != null) {
            if(!showSearch) {
                searchBar.setVisibility(View.GONE);
            } else {
                // Filtering goes through the adapter field, so it acts on whichever adapter
                // updateView last created.
                searchBar.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {}

                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        adapter.filter(s.toString());
                    }
                });
            }
        }

        if (itemGrid != null) {
            // Each call builds a fresh adapter from the full items list, so any earlier filter
            // result is dropped.
            adapter = new ShowcaseAdapter(items, userId, username);
            itemGrid.setAdapter(adapter);
            itemGrid.setSelection(selection);
        }
    }

    /**
     * Fields are filled by Injector from the item_select_item layout, matched by the ids in the
     * annotations.
     */
    public static class ViewHolder {
        @Injector.InjectView(R.id.item_select_item_container)
        ImageView itemSelectItemBg;

        @Injector.InjectView(R.id.item_select_item_img)
        ImageView itemSelectItemImg;

        @Injector.InjectView(R.id.item_select_item_count)
        TextView itemSelectItemCount;

        @Injector.InjectView(R.id.item_select_count_container)
        LinearLayout itemSelectItemCountContainer;

        @Injector.InjectView(R.id.item_badge)
        View itemBadge;

    }

    public class ShowcaseAdapter extends Injector.InjectorAdapter<ViewHolder, PlayerItem> {
        private final Integer userId;

        String username;
        /**
         * Unfiltered list that filter searches and restores; updateContents swaps only what is
         * displayed.
         */
        private List<PlayerItem> allItems;

        public ShowcaseAdapter(List<PlayerItem> items, Integer userId, String username) {
            super(getActivity(), R.layout.item_select_item, ViewHolder.class, items);
            this.userId = userId;
            this.username = username;
            this.allItems = items;
        }

        /**
         * Does a case-insensitive substring match on each item's tech tree name. For example, "Sw"
         * lowercases to "sw" and matches "Great Sword". An empty string restores allItems.
         */
        public void filter(String filter) {
            if (filter.length() > 0) {
                ArrayList<PlayerItem> filteredItems = new ArrayList<>();
                for (PlayerItem summary : allItems) {
                    if (core.techTree.getItem(summary.id).name.toLowerCase().contains(filter.toLowerCase())) {
                        filteredItems.add(summary);
                    }
                }

                this.updateContents(filteredItems);
            } else {
                this.updateContents(allItems);
            }

            this.notifyDataSetChanged();
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void bindView(int position, final PlayerItem item, View view, ViewGroup parent, ViewHolder h) {
            // Transient active items pass spell_default as the fallback image.
            if(core.techTree.getItem(item.id).getType() == Item.Type.ACTIVE_TRANSIENT) {
                core.mediaStore.fetchItemImage(item.id, true, h.itemSelectItemImg, ata.squid.common.R.drawable.spell_default);
            } else {
                core.mediaStore.fetchItemImage(item.id, true, h.itemSelectItemImg);
            }

            // Shows equipped plus inventory copies, e.g. 2 equipped and 3 held gives "x5".
            h.itemSelectItemCount.setText("x" + (item.getEquippedCount() + item.getInventoryCount()));
            h.itemSelectItemCount.setPadding(0, 0, 2, 0);
            h.itemSelectItemCountContainer.setPadding(0, 0, 2, 0);

            // The badge is never shown on a remote profile; on the own profile it shows only while
            // the item id is in the unread set.
            if(isRemoteProfile || !(core.accountStore.getInventory().getUnreadItems().contains(item.id))) {
                h.itemBadge.setVisibility(View.GONE);
            }
            else {
                h.itemBadge.setVisibility(View.VISIBLE);
            }

            itemsRemoved.add(item.id);

            // Boxes and keys open their own details screen instead of the item dialog
            final Intent viewItem;
            ata.squid.core.models.tech_tree.Item techItem = core.techTree.getItem(item.id);
            if (techItem.isBox() || techItem.isKey()) {
                viewItem = new Intent(ScreenSlideSortedPageFragment.this.getContext(), BoxKeyDetailsActivity.class);
            } else {
                viewItem = null;
            }

            // On the own profile, pinned state comes from the account inventory, and the count
            // text colour changes with the background.
            if(!isRemoteProfile && core.accountStore.getInventory().getPinnedItems().contains(item.id)) {
                h.itemSelectItemBg.setBackgroundResource(R.drawable.bt_item_highlighted);
                h.itemSelectItemCount.setTextColor(ScreenSlideSortedPageFragment.this.getResources().getColor(R.color.white));
            } else if(!isRemoteProfile) {
                h.itemSelectItemBg.setBackgroundResource(R.drawable.bt_item);
                h.itemSelectItemCount.setTextColor(ScreenSlideSortedPageFragment.this.getResources().getColor(R.color.dark_text_color));
            }

            // On a remote profile, only the background changes, based on the activity's static
            // pinned set; the text colour is left as is.
            if(isRemoteProfile && ScreenSlidePagerSortedActivity.profile_pinned_items.contains(item.id)) {
                h.itemSelectItemBg.setBackgroundResource(R.drawable.bt_item_highlighted);
            } else if(isRemoteProfile) {
                h.itemSelectItemBg.setBackgroundResource(R.drawable.bt_item);
            }

            // Long press is wired only when the shown profile is the logged-in player's. Integer
            // == int unboxes, so this compares values.
            if (userId != null && userId == core.accountStore.getPlayer().userId) {
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Toggles on the current pinned state, updates the background at once, and
                        // tells listeners which item changed.
                        if(core.accountStore.getInventory().getPinnedItems().contains(item.id)) {
                            core.userManager.unpinItem(item.id, null);
                            h.itemSelectItemBg.setBackgroundResource(R.drawable.bt_item);
                            for(ItemDetailsCommonDialog.ItemPinnedListener listener : listeners) {
                                listener.itemRemoved(item);
                            }

                        } else {
                            core.userManager.pinItem(item.id, null);
                            h.itemSelectItemBg.setBackgroundResource(ata.squid.common.R.drawable.bt_item_highlight);
                            for(ItemDetailsCommonDialog.ItemPinnedListener listener : listeners) {
                                listener.itemAdded(item);
                            }
                        }
                        // Returning false leaves the long press unconsumed.
                        return false;
                    }
                });
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Boxes and keys get item id, owner, count and, if known, user id as extras
                    // for BoxKeyDetailsActivity.
                    if (viewItem != null) {
                        viewItem.putExtra("item_id", item.id);

                        if (userId != null) {
                            viewItem.putExtra("user_id", userId);
                        }

                        viewItem.putExtra("owner_username", username);
                        viewItem.putExtra("item_count", item.getCount());
                        startActivity(viewItem);
                    } else {
                        if (isRemoteProfile) {
                            // Requires a non-null userId; a remote profile opened without
                            // "user_id" would throw here.
                            ItemDetailsCommonDialog.showItemDetails(item.id, userId.intValue(), item.getCount(), false, getFragmentManager());
                        } else {
                            // Own items open the dialog under the player's id, and the dialog's
                            // pin events are forwarded to this fragment's listeners.
                            ItemDetailsCommonDialog.showItemDetails(item.id, core.accountStore.getPlayer().userId, item.getCount(), false, getFragmentManager())
                                    .addListener(new ItemDetailsCommonDialog.ItemPinnedListener() {
                                @Override
                                public void itemAdded(PlayerItem item) {
                                    for (ItemDetailsCommonDialog.ItemPinnedListener listener : listeners) {
                                        listener.itemAdded(item);
                                    }
                                }

                                @Override
                                public void itemRemoved(PlayerItem item) {
                                    for (ItemDetailsCommonDialog.ItemPinnedListener listener : listeners) {
                                        listener.itemRemoved(item);
                                    }
                                }
                            });
                        }
                    }

                }
            });
        }
    }
}
