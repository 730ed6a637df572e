/*
 * Displays one page of a pager as a grid of the player's items, built from a list given through
 * setItems before the view is created. Each cell shows the item image and count; tapping a box or
 * key opens BoxKeyDetailsActivity, while any other item opens a details dialog. The optional
 * user_id and the username come from the host activity's intent extras. On pause, the page asks
 * ScreenSlidePagerActivity to save the current page and records the grid's first visible position
 * in that activity's array at this page's index.
 */
package ata.squid.pimd.profile;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.core.activity.Injector;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;

import java.util.List;

/**
 * Fragment showing a grid of player items.
 */
public class ScreenSlidePageFragment extends Fragment {
    /**
     * Must be set through setItems before onCreateView, because the adapter is built from it
     * there.
     */
    private List<PlayerItem> items;
    private GridView itemGrid;
    /**
     * Position of this page in the pager; used as the slot in the activity's firstVisiblePositions
     * array.
     */
    public int index;
    /**
     * Grid position passed to setSelection when the view is created; defaults to the first item.
     */
    public int selection = 0;

    public void setItems(List<PlayerItem> items) {
        this.items = items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout resource that'll be returned
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.item_grid, container, false);

        itemGrid = (GridView) rootView.findViewById(R.id.item_grid);

        Bundle extras = getActivity().getIntent().getExtras();
        // Stays null when the intent has no user_id. That selects the dialog call without a user
        // id and leaves user_id out of the box/key intent.
        Integer userId = null;
        if(extras.containsKey("user_id")) {
            userId = extras.getInt("user_id");
        }
        String username = extras.getString("username");
        ShowcaseAdapter adapter = new ShowcaseAdapter(items, userId, username);
        itemGrid.setAdapter(adapter);
        itemGrid.setSelection(selection);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        ((ScreenSlidePagerActivity)getActivity()).saveCurrentPage();

        // The check skips the write when the array is missing or too short for this page's index,
        // avoiding an out-of-range store.
        if (((ScreenSlidePagerActivity)getActivity()).firstVisiblePositions != null &&
                ((ScreenSlidePagerActivity)getActivity()).firstVisiblePositions.length > index) {
            ((ScreenSlidePagerActivity)getActivity()).firstVisiblePositions[index] = itemGrid.getFirstVisiblePosition();
        }
    }

    class ShowcaseAdapter extends Injector.InjectorAdapter<ViewHolder, PlayerItem> {
        private final Integer userId;
        String username;

        /**
         * @param items The items this adapter will represent
         */
        public ShowcaseAdapter(List<PlayerItem> items, Integer userId, String username) {
            super(getActivity(), R.layout.item_select_item, ViewHolder.class, items);
            this.userId = userId;
            this.username = username;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every cell is enabled, so clicks reach each item's listener.
            return true;
        }

        @Override
        protected void bindView(final int position, final PlayerItem item, View view, ViewGroup parent, ViewHolder holder) {
            // Set item image
            ((ScreenSlidePagerActivity)getActivity()).getCore().mediaStore
                    .fetchItemImage(item.id, true, holder.itemSelectItemImg);

            holder.itemSelectItemBg.setBackgroundResource(R.drawable.dashed_serrated_off_white);

            holder.itemSelectItemCount.setText("x" + item.getCount());
            holder.itemSelectItemCount.setPadding(0, 0, 2, 0);
            holder.itemSelectItemCountContainer.setPadding(0, 0, 2, 0);

            Item rawItem = ((ScreenSlidePagerActivity)getActivity()).getCore().techTree.getItem(item.id);

            final Intent intent;
            // Boxes and keys get a details activity; for any other item the intent stays null, and
            // the click falls back to the details dialog.
            if (rawItem.isBox() || rawItem.isKey()) {
                intent = new Intent(getContext(), BoxKeyDetailsActivity.class);
            } else {
                intent = null;
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (intent != null) {
                        // Extras are added at click time to the same intent object, so repeated
                        // taps overwrite the same keys.
                        intent.putExtra("item_id", item.id);
                        if (userId != null) {
                            intent.putExtra("user_id", userId);
                        }
                        intent.putExtra("owner_username", username);
                        intent.putExtra("item_count", item.getCount());

                        startActivity(intent);
                    } else {
                        // Show item details
                        if (userId != null) {
                            ItemDetailsCommonDialog.showItemDetails(item.id, userId.intValue(), item.getCount(), false, getFragmentManager());
                        } else {
                            ItemDetailsCommonDialog.showItemDetails(item.id, item.getCount(), false, false, getFragmentManager());
                        }
                    }
                }
            });
        }

    }

    static class ViewHolder {
        @Injector.InjectView(R.id.item_select_item_container)
        ImageView itemSelectItemBg;
        @Injector.InjectView(R.id.item_select_item_img)
        ImageView itemSelectItemImg;
        @Injector.InjectView(R.id.item_select_item_count)
        TextView itemSelectItemCount;
        @Injector.InjectView(R.id.item_select_count_container)
        LinearLayout itemSelectItemCountContainer;
    }
}
