/*
 * Shows a sectioned store list of header rows and offer rows in a RecyclerView. The constructor
 * sorts the given list in place so that each offer type's header precedes its offers. It then
 * records header positions by offer type for findPositionOfHeader, and offer positions by product
 * id for notifyProductTimerChanged. The maps are built only here, so reordering or resizing the
 * list afterwards leaves them stale. The attached RecyclerView is kept so a visible offer's timer
 * can be updated in place without a full rebind.
 */
package ata.squid.pimd.store.ec_dn;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ata.squid.common.BaseFragment;
import ata.squid.core.managers.PointsManager;
import ata.squid.core.stores.MediaStore;
import ata.squid.pimd.R;
import ata.squid.pimd.common.Provider;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EcDnListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Returned by findPositionOfHeader when no header exists for the requested offer type.
     */
    public static final int INVALID_HEADER_POSITION = -1;
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_OFFER = 2;

    private final List<EcDnListItem> listItems;
    private final Map<ProductOfferType, Integer> headerPositionMap;
    private final Map<String, Integer> productPositionMap;
    private final MediaStore mediaStore;
    private final PointsManager pointsManager;
    private final Provider<BaseFragment.AlertProgressCallback> redeemRegenCallbackProvider;
    private final Provider<BaseFragment.AlertProgressCallback> buyRegenCallbackProvider;
    private final BonusBoxListAdapter.BonusBoxClickListener bonusBoxClickListener;
    private final View.OnClickListener buyClickListener;
    /**
     * Set while attached and null otherwise; timer updates are dropped while it is null.
     */
    private RecyclerView ownerRecyclerView;

    public EcDnListAdapter(List<EcDnListItem> listItems, MediaStore mediaStore, PointsManager pointsManager,
                           Provider<BaseFragment.AlertProgressCallback> redeemRegenCallbackProvider,
                           Provider<BaseFragment.AlertProgressCallback> buyRegenCallbackProvider,
                           BonusBoxListAdapter.BonusBoxClickListener boxClickListener, View.OnClickListener buyProductCallback) {
        this.listItems = listItems;
        this.headerPositionMap = new HashMap<>();
        this.productPositionMap = new HashMap<>();

        this.mediaStore = mediaStore;
        this.pointsManager = pointsManager;
        this.redeemRegenCallbackProvider = redeemRegenCallbackProvider;
        this.buyRegenCallbackProvider = buyRegenCallbackProvider;
        this.bonusBoxClickListener = boxClickListener;
        this.buyClickListener = buyProductCallback;

        // Sorting must run before the maps are filled, because the maps store indexes into the
        // sorted order.
        sortListItems();
        populatePositionMaps();
    }

    private void populatePositionMaps(){
        // A null list leaves both maps empty.
        if (listItems == null)
            return;

        for (int i = 0; i < listItems.size(); i++){
            EcDnListItem listItem = listItems.get(i);
            if (listItem.headerTitle == null) {
                if (listItem.product != null) {
                    // If a product id repeats, only its last position is kept.
                    productPositionMap.put(listItem.product.productId, i);
                }
            } else {
                // If two headers share an offer type, only the later position is kept.
                headerPositionMap.put(listItem.offerType, i);
            }
        }
    }

    //sorts by offer type with headers first, then by ascending price and recommended priority
    private void sortListItems(){
        if (listItems == null || listItems.isEmpty())
            return;

        // Sorts the caller's list in place. For example, one offer type with a header and offers
        // priced 50 and 20 ends up as header, 20, 50; equal prices put the smaller
        // recommendedPriority first.
        Collections.sort(listItems, (item1, item2) -> item1.compare(item2));
    }

    /*Returns the position of the header for this offer type, or INVALID_HEADER_POSITION*/
    public int findPositionOfHeader(ProductOfferType offerType){
        if (headerPositionMap.containsKey(offerType) && headerPositionMap.get(offerType) != null) {
            return headerPositionMap.get(offerType);
        }

        return INVALID_HEADER_POSITION;
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        EcDnListItem listItem = listItems.get(position);
        if (listItem.headerTitle != null) {
            return VIEW_TYPE_HEADER;
        } else if (listItem.product != null) {
            return VIEW_TYPE_OFFER;
        } else {
            // Rows with neither a title nor a product fall back to the default view type, which
            // onCreateViewHolder answers with the empty view.
            return super.getItemViewType(position);
        }
    }

    public void notifyProductTimerChanged(EcDnListItem listItem){
        if (ownerRecyclerView == null)
            return;

        // Only products recorded at construction can be updated; a product id missing from the map
        // is ignored.
        if (listItem.product != null && productPositionMap.containsKey(listItem.product.productId)){
            int position = productPositionMap.get(listItem.product.productId);
            // This is null when the row is off screen or not laid out, and the instanceof check
            // below then skips it.
            RecyclerView.ViewHolder viewHolder = ownerRecyclerView.findViewHolderForAdapterPosition(position);

            if (viewHolder instanceof EcDnOfferViewHolder) {
                ((EcDnOfferViewHolder)viewHolder).updateTimer(listItem);
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        ownerRecyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        EcDnListItem listItem = listItems.get(position);

        // Both the holder kind and the item content are checked, so a mismatched pair is left
        // unbound instead of cast.
        if (holder instanceof EcDnHeaderViewHolder && listItem.headerTitle != null){
            ((EcDnHeaderViewHolder)holder).bind(listItem, pointsManager, redeemRegenCallbackProvider, buyRegenCallbackProvider);
        } else if (holder instanceof EcDnOfferViewHolder && listItem.product != null) {
            ((EcDnOfferViewHolder)holder).bind(listItem, mediaStore, bonusBoxClickListener, buyClickListener);

        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View listItemView;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_HEADER){
            listItemView = inflater.inflate(R.layout.sectioned_list_header, parent,false);
            return new EcDnHeaderViewHolder(listItemView);
        } else if (viewType == VIEW_TYPE_OFFER) {
            listItemView = inflater.inflate(R.layout.ec_dn_offer_list_item, parent,false);
            return new EcDnOfferViewHolder(listItemView);
        }

        /*Items with neither a header nor a product get an empty view*/
        listItemView = inflater.inflate(R.layout.item_empty_view, parent,false);
        // An anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(listItemView) {};
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Cleared so that timer updates stop and the detached RecyclerView is no longer
        // referenced.
        ownerRecyclerView = null;
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Only offer holders have a cleanup step before their view is reused.
        if (holder instanceof EcDnOfferViewHolder)
            ((EcDnOfferViewHolder)holder).recycle();
    }


}
