/*
 * Builds a trade offer for another player in a private chat. Arguments supply that player's id and
 * name. setFilterAndSortOptions must come before the view exists, because onViewCreated builds
 * both spinners from those lists. Tapping an item opens the amount picker for a result. The result
 * writes item id to amount into offer and refreshes the summary, which also enables the send
 * button. updateItems rebuilds the filtered, sorted list from the inventory whenever the filter or
 * sort changes, and sendOffer hands the offer to tradeManager and clears it once a result comes
 * back.
 */
package ata.squid.common.trade;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.activity.Injector.InjectView;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseFragment;
import ata.squid.common.R;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.trade.TradingData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The trading panel of a private chat: the player's tradeable items, filtered and sorted by the
 * app's options; an item is added to the offer with an amount, and the offer is sent to the other
 * player as a new trade.
 */
public abstract class TradingCommonFragment extends BaseFragment {
    /**
     * Argument keys read in onCreate; callers put the other player's id and display name under
     * them.
     */
    public static final String ARG_OTHER_USER_ID = "other_user_id";
    public static final String ARG_OTHER_USER_NAME = "other_user_name";
    /**
     * Request code that onActivityResult matches to recognise the amount picker's reply.
     */
    private static final int REQUEST_PICK_AMOUNT = 1;

    // sort option ids
    private static final int SORT_RECENT = 0;
    /**
     * Any sort id other than SORT_NAME or SORT_POWER falls to the comparator's default branch and
     * sorts by lastModified.
     */
    private static final int SORT_NAME = 1;
    private static final int SORT_POWER = 2;

    @InjectView(R.id.trading_filter_spinner) protected Spinner filterSpinner;
    @InjectView(R.id.trading_sort_spinner) protected Spinner sortSpinner;
    @InjectView(R.id.trading_item_list) protected ListView itemList;
    @InjectView(R.id.trading_offer_summary) protected TextView offerSummary;
    @InjectView(R.id.trading_offer_button) protected View offerButton;

    /**
     * Copied into sortIncreasing only by setFilterAndSortOptions, so a subclass must set it before
     * that call. With false the comparator is reversed: newest, strongest or Z-to-A first.
     */
    protected boolean defaultSortOrderIncreasing = false;

    /**
     * Replaced by setFilterAndSortOptions; left empty, both spinners are empty and the list keeps
     * filter 0 and recent order.
     */
    private List<Pair<Integer, String>> filterOptions = new ArrayList<>();
    private List<Pair<Integer, String>> sortOptions = new ArrayList<>();
    /**
     * 0 keeps every tradeable item; any other value is compared with an Item.Type ordinal, so the
     * Type with ordinal 0 can't be picked alone.
     */
    private int filter = 0;
    private int sort = SORT_RECENT;
    private boolean sortIncreasing;

    private int otherUserId;
    private String otherUserName;
    /**
     * Item id to picked amount. SparseIntArray.get returns 0 for an id not present, which the
     * click handler and bindView rely on. The list is cleared once a send succeeds.
     */
    private final SparseIntArray offer = new SparseIntArray();
    private TradeItemAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments otherUserId stays 0 and otherUserName null; with arguments a missing
        // name becomes "".
        if (getArguments() != null) {
            otherUserId = getArguments().getInt(ARG_OTHER_USER_ID);
            otherUserName = getArguments().getString(ARG_OTHER_USER_NAME, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trading_fragment, container, false);
    }

    /**
     * The filter (a list of id, label; id 0 shows everything, another id the items of the
     * Item.Type with that ordinal) and sort options (0 recent, 1 name, 2 power) offered above the
     * items.
     */
    public void setFilterAndSortOptions(List<Pair<Integer, String>> filters, List<Pair<Integer, String>> sorts) {
        filterOptions = filters;
        sortOptions = sorts;
        // The first option is taken as current, matching the spinner's initial position 0; an
        // empty list falls back to 0 or SORT_RECENT.
        filter = filters.isEmpty() ? 0 : filters.get(0).first;
        sort = sorts.isEmpty() ? SORT_RECENT : sorts.get(0).first;
        sortIncreasing = defaultSortOrderIncreasing;
    }

    /**
     * True while the panel is shown.
     */
    public boolean isOpen() {
        // isShown also requires every ancestor to be visible and attached, so a panel hidden
        // inside a collapsed parent reads as closed.
        return isAdded() && getView() != null && getView().isShown();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new TradeItemAdapter();
        itemList.setAdapter(adapter);
        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                PlayerItem item = adapter.getItem(position);
                // The current offered amount (0 if none yet) and the inventory count go to the
                // picker, so it starts from the earlier choice and is capped by what the player
                // owns.
                startActivityForResult(ChooseItemAmountCommonActivity.createIntent(otherUserId, otherUserName, item.id,
                        item.getInventoryCount(), offer.get(item.id), true), REQUEST_PICK_AMOUNT);
            }
        });

        // A Spinner reports its initial selection after layout, so these listeners set filter and
        // sort to option 0 again and call updateItems once more; with an empty option list nothing
        // is selected and no callback comes.
        filterSpinner.setAdapter(labels(filterOptions));
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes filterOptions directly because labels() lists the labels in
                // the same order.
                filter = filterOptions.get(position).first;
                updateItems();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        sortSpinner.setAdapter(labels(sortOptions));
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                sort = sortOptions.get(position).first;
                updateItems();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        offerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendOffer();
            }
        });
        // Fills the list at once with the values from setFilterAndSortOptions, before any spinner
        // callback arrives.
        updateItems();
        updateOfferSummary();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or one without data leaves the offer unchanged; picking the same item
        // again overwrites its amount instead of adding to it.
        if (requestCode == REQUEST_PICK_AMOUNT && resultCode == Activity.RESULT_OK && data != null) {
            offer.put(ChooseItemAmountCommonActivity.getItemId(data), ChooseItemAmountCommonActivity.getPickedAmount(data));
            updateOfferSummary();
        }
    }

    /**
     * Spinner adapter of the option labels, in list order, so a spinner position equals the
     * option's index.
     */
    private ArrayAdapter<String> labels(List<Pair<Integer, String>> options) {
        List<String> names = new ArrayList<>();
        for (Pair<Integer, String> option : options) {
            names.add(option.second);
        }
        ArrayAdapter<String> labels = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, names);
        labels.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return labels;
    }

    private void updateItems() {
        List<PlayerItem> items = new ArrayList<>();
        List<PlayerItem> all = new ArrayList<>();
        // Items are gathered under every SortType into one list; the sort is applied afterwards by
        // this fragment.
        for (Item.SortType sortType : Item.SortType.values()) {
            core.accountStore.getInventory().addInventoryItemsToList(sortType, all);
        }
        for (PlayerItem playerItem : all) {
            Item item = core.techTree.getItem(playerItem.id);
            // For example filter 3 keeps tradeable items whose Type ordinal is 3; items not marked
            // tradeable never appear, whatever the filter.
            if (item.tradeable && (filter == 0 || item.getType().ordinal() == filter)) {
                items.add(playerItem);
            }
        }
        // The comparator reads sort when Collections.sort runs, so the value set by the spinner
        // listener just before is the one used.
        Comparator<PlayerItem> comparator = new Comparator<PlayerItem>() {
            @Override
            public int compare(PlayerItem a, PlayerItem b) {
                Item itemA = core.techTree.getItem(a.id);
                Item itemB = core.techTree.getItem(b.id);
                switch (sort) {
                    case SORT_NAME:
                        return String.CASE_INSENSITIVE_ORDER.compare(itemA.name, itemB.name);
                    case SORT_POWER:
                        // Power is attack plus defense: an item with 10 and 5 (15) sorts above one
                        // with 8 and 4 (12).
                        return Double.compare(itemA.attack + itemA.defense, itemB.attack + itemB.defense);
                    default:
                        return Long.compare(a.lastModified, b.lastModified);
                }
            }
        };
        // Collections.sort is stable, so items that compare equal keep the inventory order.
        Collections.sort(items, sortIncreasing ? comparator : Collections.reverseOrder(comparator));
        adapter.updateContents(items);
    }

    /**
     * Counts units, not distinct items: 3 of one item and 2 of another show 5.
     */
    private void updateOfferSummary() {
        int count = 0;
        for (int i = 0; i < offer.size(); i++) {
            count += offer.valueAt(i);
        }
        offerSummary.setText(ActivityUtils.tr(R.string.trading_offer_summary, count));
        // The button stays disabled at 0, so sendOffer can't run with an empty offer.
        offerButton.setEnabled(count > 0);
    }

    private void sendOffer() {
        // The live offer map goes to tradeManager. It is cleared only in onResult, so any other
        // outcome leaves the picked amounts in place for another try.
        core.tradeManager.initialize(otherUserId, offer, getBaseActivity().new ProgressCallback<TradingData>(
                ActivityUtils.tr(R.string.trading_sending_offer)) {
            @Override
            protected void onResult(TradingData result) {
                offer.clear();
                updateOfferSummary();
                ActivityUtils.makeToast(getActivity(), R.string.trading_offer_sent, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public class TradeItemAdapter extends Injector.InjectorAdapter<TradeItemHolder, PlayerItem> {
        public TradeItemAdapter() {
            super(getActivity(), R.layout.trading_item, TradeItemHolder.class, new ArrayList<PlayerItem>());
        }

        @Override
        protected void bindView(int position, PlayerItem playerItem, View view, ViewGroup parent, TradeItemHolder holder) {
            holder.name.setText(core.techTree.getItem(playerItem.id).name);
            int picked = offer.get(playerItem.id);
            // With 2 of 5 picked the row shows "2 / 5"; with nothing picked, just "5".
            holder.count.setText(picked > 0 ? picked + " / " + playerItem.getInventoryCount()
                    : Integer.toString(playerItem.getInventoryCount()));
            core.mediaStore.fetchItemImage(playerItem.id, true, holder.image);
        }
    }

    /**
     * Views of the trading_item layout, bound by their InjectView ids.
     */
    public static class TradeItemHolder {
        @InjectView(R.id.trading_item_image) public ImageView image;
        @InjectView(R.id.trading_item_name) public TextView name;
        @InjectView(R.id.trading_item_count) public TextView count;
    }
}
