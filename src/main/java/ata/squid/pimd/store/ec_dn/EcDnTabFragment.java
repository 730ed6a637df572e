/*
 * Shows a store tab that lists extra-credit and doctor-note products under one header per type,
 * with countdowns for timed bonus offers and a promotion banner. Logging in calls reloadOffers,
 * which fetches products and hands them to populateOffersToList. That method builds the list and
 * adapter, then posts startCountDownAfterLayout, which scrolls to any header requested in the
 * arguments and starts a timer whose ticks call refreshCachedOffers. Buying or redeeming regen
 * goes through callbacks that turn known server failures into specific dialogs. The banner
 * listener is added in onViewCreated and removed in onDestroyView.
 */
package ata.squid.pimd.store.ec_dn;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.common.timer.ObservableTickableTimer;
import ata.core.clients.RemoteClient;
import ata.core.models.Product;
import ata.squid.common.BaseFragment;
import ata.squid.common.profile.BoxKeyDetailsCommonActivity;
import ata.squid.core.models.promotion_asset.PromotionAsset;
import ata.squid.core.models.promotion_asset.PromotionAssetTarget;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;
import ata.squid.pimd.common.Provider;
import ata.squid.pimd.store.MarketplaceUtils;
import ata.squid.pimd.widget.PlayerStatsBankBar;

import com.safedk.android.utils.Logger;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EcDnTabFragment extends BaseFragment {
    /**
     * Products are sorted by id prefix: ids starting with this go under the extra-credit header,
     * ids starting with the next go under the doctor-note header, and all others are left out of
     * the list.
     */
    private static final String EXTRA_CREDITS_ID_PREFIX = "pimd.points";
    private static final String DOCTORS_NOTES_ID_PREFIX = "pimd.regen";
    public static final String ARGS_EXTRA_CREDIT = "extra_credit";
    public static final String ARGS_DOCTOR_NOTE = "doctor_note";

    private RecyclerView offersRecyclerView;
    private View scrollToDnButton;
    private EcDnListAdapter offersAdapter;
    /**
     * Header to scroll to once, after the first populated layout; it is cleared after use so later
     * reloads do not scroll again.
     */
    private ProductOfferType initialVisibleOfferHeader;
    /**
     * Only offers whose bonus end date was in the future at load time; each tick recomputes the
     * remaining time for these alone.
     */
    private Set<EcDnListItem> cachedTimedEcDnOffers;
    private ImageView bannerImageView;

    /**
     * Non-null only while a countdown is running; cancelTimer sets it back to null.
     */
    private ObservableTickableTimer countDownTimer;

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Extra credit is checked first, so when both flags are true the tab opens at the
            // extra-credit header.
            if (arguments.getBoolean(ARGS_EXTRA_CREDIT, false)) {
                initialVisibleOfferHeader = ProductOfferType.EXTRA_CREDIT;
            } else if (arguments.getBoolean(ARGS_DOCTOR_NOTE, false)) {
                initialVisibleOfferHeader = ProductOfferType.DOCTOR_NOTE;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.marketplace_ec_dn_tab_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the same listener instance that onViewCreated added; the field is final, so the
        // reference matches.
        if (core.promotionAssetStore != null) {
            core.promotionAssetStore.removeTargetListener(PromotionAssetTarget.STORE_EC_DN_TAB.getTarget(), bannerPropertyChangedListener);
        }
    }

    @Override
    public void onLogin() {
        super.onLogin();
        reloadOffers();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Once paused, the countdown restarts only when offers are populated again, through a
        // login reload or an expiry reload.
        cancelTimer();
    }

    private void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.clear();
            countDownTimer.stop();
            countDownTimer = null;
        }
    }

    /**
     * Only views tagged with an EcDnListItem open the dialog; any other tag is ignored. The dialog
     * receives the offer type as its enum name together with the product.
     */
    private final View.OnClickListener buyClickListener = v -> {
        if (getActivity() == null) {
            return;
        }
        Object tag = v.getTag();
        if (tag instanceof EcDnListItem) {
            EcDnListItem listItem = (EcDnListItem)tag;
            EcDnOfferDialogFragment dialogFragment = EcDnOfferDialogFragment.newInstance();
            Bundle args = new Bundle();
            args.putString(EcDnOfferDialogFragment.ARGS_OFFER_TYPE, listItem.offerType.name());
            args.putParcelable(EcDnOfferDialogFragment.ARGS_PRODUCT, listItem.product);
            dialogFragment.setArguments(args);
            dialogFragment.show(getActivity().getSupportFragmentManager(), EcDnOfferDialogFragment.FRAGMENT_TAG);
        }
    };

    /**
     * A new callback is built each time the provider is asked, so each request gets its own
     * progress message and failure handling.
     */
    private final Provider<AlertProgressCallback> redeemRegenProvider = () -> new AlertProgressCallback(getBaseActivity(), getString(R.string.store_using_regen)) {
        @Override
        public void onFailure(RemoteClient.Failure e) {
            // Failures that arrive after detach are dropped without any dialog. Failures that are
            // not server failures use the generic handling.
            if (getActivity() == null) {
                return;
            }
            if (!(e instanceof RemoteClient.ServerFailure)) {
                super.onFailure(e);
                return;
            }
            // A failure shown here with its own dialog ends with onComplete instead of the generic
            // failure path, so only one dialog appears.
            if (handleRegenServerFailure((RemoteClient.ServerFailure)e, getActivity())) {
                onComplete();
            } else {
                super.onFailure(e);
            }
        }
    };

    /**
     * Same failure handling as the redeem provider, but with the buying progress message.
     */
    private final Provider<AlertProgressCallback> buyRegenProvider = () -> new AlertProgressCallback(getBaseActivity(), getString(R.string.store_buying_regen)) {
        @Override
        public void onFailure(RemoteClient.Failure e) {
            if (getActivity() == null) {
                return;
            }
            if (!(e instanceof RemoteClient.ServerFailure)) {
                super.onFailure(e);
                return;
            }
            if (handleRegenServerFailure((RemoteClient.ServerFailure)e, getActivity())) {
                onComplete();
            } else {
                super.onFailure(e);
            }
        }
    };

    // Returns true when the failure was handled here with its own dialog
    private boolean handleRegenServerFailure(RemoteClient.ServerFailure exception, FragmentActivity activity) {
        // A response whose "expired" field is present and true always falls back to the generic
        // handling, even if its message would match one of the lists below.
        if (!exception.response.isNull("expired") && exception.response.optBoolean("expired")) {
            return false;
        }
        CharSequence friendlyMessage = exception.friendlyMessage;
        // The friendly message must match an entry of a string array exactly. The arrays are tried
        // in this order, and the first match picks the dialog.
        if (Arrays.asList(activity.getResources().getStringArray(R.array.points_store_unnecessary_regen_failures)).contains(friendlyMessage)) {
            ActivityUtils.showDialog(activity, ActivityUtils.alertDialogInstance(activity, activity.getString(R.string.store_essentials_no_regen_needed), activity.getString(R.string.store_essentials_no_regen_needed_ok), v -> {}));
            return true;
        } else if (Arrays.asList(activity.getResources().getStringArray(R.array.points_store_cannot_regenerate_failures)).contains(friendlyMessage)) {
            ActivityUtils.showDialog(activity, ActivityUtils.alertDialogInstance(activity, activity.getString(R.string.store_essentials_insufficient_regen_items), v -> {}));
            return true;
        } else if (Arrays.asList(activity.getResources().getStringArray(R.array.points_store_no_points_failures)).contains(friendlyMessage)) {
            // Confirming scrolls to the extra-credit header so points can be bought; cancelling
            // does nothing.
            ActivityUtils.showConfirmationDialog(activity, activity.getResources().getString(R.string.marketplace_no_ec_message), R.string.marketplace_no_ec_ok, R.string.marketplace_no_ec_cancel, v -> scrollToOfferHeader(ProductOfferType.EXTRA_CREDIT), v -> {});
            return true;
        } else {
            return false;
        }
    }

    /**
     * Needs both the item and its product item; only boxes and keys open the details screen, and
     * other items are ignored.
     */
    private final BonusBoxListAdapter.BonusBoxClickListener boxClickListener = bonusBoxItem -> {
        if (getActivity() == null) {
            return;
        }
        Item item = bonusBoxItem.item;
        if (item != null && bonusBoxItem.productItem != null) {
            if(item.isBox() || item.isKey()) {
                Intent intent = ActivityUtils.appIntent(BoxKeyDetailsCommonActivity.class);
                intent.putExtra("item_id", bonusBoxItem.productItem.itemId);
                intent.putExtra("item_count", bonusBoxItem.productItem.itemCount);
                intent.putExtra("use_quantity", true);
                // NEW_TASK is set because the intent is started through a plain Context in
                // startActivityLogged.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityLogged(getActivity(), intent);
            }
        }
    };

    /**
     * Runs on each timer tick and recomputes the countdown of every timed offer.
     */
    void refreshCachedOffers() {
        if (offersAdapter == null || cachedTimedEcDnOffers == null) {
            return;
        }
        long serverTime = core.getCurrentServerTime();
        for (EcDnListItem item : cachedTimedEcDnOffers) {
            if (item.product == null) {
                continue;
            }
            // Remaining time is the end date minus server time, floored at zero. With an end of
            // 1000 and a time of 940 it shows 60; with a time of 1005 it becomes 0 and triggers a
            // reload.
            item.promoRemainingTimeSeconds = Math.max(item.product.bonusOfferEndDate - serverTime, 0);
            if (item.promoRemainingTimeSeconds == 0) {
                // The timer is stopped before reloading so that stale offers stop ticking. The
                // return skips the rest of the set, which the next populate replaces.
                cancelTimer();
                reloadOffers();
                return;
            }
            offersAdapter.notifyProductTimerChanged(item);
        }
        // No timed offers left, so the timer is no longer needed
        if (cachedTimedEcDnOffers.isEmpty()) {
            cancelTimer();
        }
    }

    private void updateBannerImage(PropertyChangeEvent event) {
        if (bannerImageView == null) {
            return;
        }
        Object newValue = event.getNewValue();
        // Only a PromotionAsset value with a media store loads a remote image; a null or other
        // value resets the banner to the placeholder.
        if (newValue instanceof PromotionAsset && core.mediaStore != null) {
            PromotionAsset asset = (PromotionAsset) event.getNewValue();
            core.mediaStore.fetchPromotionAssetImage(asset.assetName, bannerImageView, ata.squid.common.R.drawable.art_banner_ec_dn_bg_placeholder);
        } else {
            bannerImageView.setImageResource(ata.squid.common.R.drawable.art_banner_ec_dn_bg_placeholder);
        }
    }

    /**
     * Posted after setAdapter so the header positions exist when the scroll starts.
     */
    private void startCountDownAfterLayout() {
        if (initialVisibleOfferHeader != null) {
            scrollToOfferHeader(initialVisibleOfferHeader);
            initialVisibleOfferHeader = null;
        }
        // Cancels any earlier timer, so that only one timer feeds refreshCachedOffers.
        cancelTimer();
        countDownTimer = new ObservableTickableTimer();
        countDownTimer.addObserver(countDownTimerObserver);
        countDownTimer.start(true);
    }

    private void populateOffersToList(List<Product> products) {
        // A header is added before the first product of each type, so list order follows product
        // order. Products points.a, regen.b, points.c give EC header, a, DN header, b, c, and c
        // lands under the doctor-note header.
        Set<ProductOfferType> offerTypes = new HashSet<>();
        List<EcDnListItem> offers = new ArrayList<>();
        // Rebuilt on each load. Only products with a nonzero bonusOfferEndDate still in the future
        // are timed.
        cachedTimedEcDnOffers = new HashSet<>();
        for (Product item : products) {
            boolean isEcOffer = item.productId.startsWith(EXTRA_CREDITS_ID_PREFIX);
            boolean isDnOffer = item.productId.startsWith(DOCTORS_NOTES_ID_PREFIX);
            // The extra-credit prefix is tested first; ids matching neither prefix are skipped.
            ProductOfferType headerType = isEcOffer ? ProductOfferType.EXTRA_CREDIT : isDnOffer ? ProductOfferType.DOCTOR_NOTE : null;
            if (headerType == null) {
                continue;
            }
            if (!offerTypes.contains(headerType)) {
                offerTypes.add(headerType);
                offers.add(new EcDnListItem(headerType, headerType.getDisplayName()));
            }
            EcDnListItem offer = new EcDnListItem(headerType, item,
                    MarketplaceUtils.getBonusBoxesItems(item.bonusUserItems, BonusBoxItem.USER_BONUS_BOX, false),
                    MarketplaceUtils.getBonusBoxesItems(item.bonusGroupItems, BonusBoxItem.GROUP_BONUS_BOX, false)
            );
            offers.add(offer);
            // Offers with no end date (0) or an end date that has already passed show no countdown
            // and are never refreshed.
            if (offer.product != null && offer.product.bonusOfferEndDate != 0
                    && offer.product.bonusOfferEndDate > core.getCurrentServerTime()) {
                cachedTimedEcDnOffers.add(offer);
            }
        }
        // A new adapter is built on each load; it gets the regen providers and the click listeners
        // that handle buying and box details.
        offersAdapter = new EcDnListAdapter(offers, core.mediaStore, core.pointsManager, redeemRegenProvider, buyRegenProvider, boxClickListener, buyClickListener);
        offersRecyclerView.setAdapter(offersAdapter);
        offersRecyclerView.post(this::startCountDownAfterLayout);
    }

    private void reloadOffers() {
        // With no store manager or activity, nothing is fetched and the current list stays as it
        // is.
        if (core.androidStoreManager != null && getBaseActivity() != null) {
            core.androidStoreManager.getProducts(
                null,
                    new ProgressCallback<List<Product>>(getBaseActivity(), getString(R.string._loading)) {
                        @Override
                        public void onResult(List<Product> products) throws RemoteClient.FriendlyException {
                            populateOffersToList(products);
                        }
                    });
        }
    }

    private void scrollToOfferHeader(ProductOfferType offerHeaderType) {
        // Before the first load there is no adapter, so scroll requests from the bank bar or the
        // button are ignored.
        if (getContext() == null || offersAdapter == null || offersRecyclerView.getLayoutManager() == null) {
            return;
        }
        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
            @Override
            public int getVerticalSnapPreference() {
                // Snaps the header to the top of the list instead of the nearest visible edge.
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };
        // A position of -1 means no header of that type is in the list, so no scroll happens.
        if (offersAdapter.findPositionOfHeader(offerHeaderType) != -1) {
            smoothScroller.setTargetPosition(offersAdapter.findPositionOfHeader(offerHeaderType));
            offersRecyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        offersRecyclerView = view.findViewById(R.id.ec_dn_recyclerview);
        scrollToDnButton = view.findViewById(R.id.ec_dn_scroll_to_button);
        bannerImageView = view.findViewById(R.id.ec_dn_banner);

        if (core.promotionAssetStore != null) {
            core.promotionAssetStore.addTargetListener(PromotionAssetTarget.STORE_EC_DN_TAB.getTarget(), bannerPropertyChangedListener);
        }
        // The bank bar is replaced each time the view is created; its points and regen buttons
        // scroll to the matching headers.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        PlayerStatsBankBar playerStatsBankBar = new PlayerStatsBankBar();
        playerStatsBankBar.setPointsButtonOnClick(v -> scrollToOfferHeader(ProductOfferType.EXTRA_CREDIT));
        playerStatsBankBar.setRegenButtonOnClick(v -> scrollToOfferHeader(ProductOfferType.DOCTOR_NOTE));
        fragmentTransaction.replace(R.id.ec_dn_player_bank, playerStatsBankBar, null);
        fragmentTransaction.commit();

        offersRecyclerView.addOnScrollListener(recyclerViewScrollListener);
        scrollToDnButton.setOnClickListener(v -> scrollToOfferHeader(ProductOfferType.DOCTOR_NOTE));
    }

    private final RecyclerView.OnScrollListener recyclerViewScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (offersAdapter == null || !(layoutManager instanceof LinearLayoutManager)) {
                return;
            }
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager)layoutManager;
            // If there is no doctor-note header the index is -1, so any visible position is at
            // least -1 and the button stays hidden.
            int regenHeaderIndex = offersAdapter.findPositionOfHeader(ProductOfferType.DOCTOR_NOTE);
            int lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
            boolean isRegenHeaderVisible = lastVisiblePosition >= regenHeaderIndex;
            // INVISIBLE keeps the button's layout space, so the layout does not shift when it
            // toggles.
            scrollToDnButton.setVisibility(isRegenHeaderVisible ? View.INVISIBLE: View.VISIBLE);
        }
    };

    /**
     * Kept as fields so the same instances can be added and later removed.
     */
    private final ObservableTickableTimer.TickableTimerObserver countDownTimerObserver = this::refreshCachedOffers;
    private final PropertyChangeListener bannerPropertyChangedListener = this::updateBannerImage;

    public static void startActivityLogged(Context context, Intent intent) {
        // The log line is written before the null check, so a null intent is logged but never
        // started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
