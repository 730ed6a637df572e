/*
 * Runs the store screen: a vertical list of galleries, one per marketplace section, holding item,
 * avatar, pet skin, bundle, in-app product and targeted offer tiles, plus a paged large-feature
 * carousel that auto-advances and shows countdowns. onLogin starts loading products, bundles,
 * sections and the points store, and observes account and store models. setUpFeatures turns
 * sections and features into marketplaceFeatureLists, and refreshList(true) builds an ItemsAdapter
 * whose setup wraps each list in a Gallery. Tile taps open detail dialogs or pop-up activities.
 * Purchases go through the core managers, whose callbacks update toasts, dialogs and the list;
 * request codes route pop-up results back through onActivityResult.
 */
package ata.squid.pimd.store;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.common.AmazingListView;
import ata.common.HeterogeneousAdapter;
import ata.common.timer.ObservableTickableTimer;
import ata.core.activity.Injector.InjectView;
import ata.core.activity.Injector.InjectorAdapter;
import ata.core.activity.ObserverActivity;
import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.core.models.Product;
import ata.core.util.Formatting;
import ata.core.util.Utility;
import ata.core.view.HorizontalListView;
import ata.squid.common.BaseActivity;
import ata.squid.common.store.MarketplaceGridCommonActivity;
import ata.squid.common.trade.ChooseItemAmountCommonActivity;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.companion.CompanionSkin;
import ata.squid.core.models.player.BankAccount;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.store.LargeFeatureEssentials;
import ata.squid.core.models.store.MarketplaceFeature;
import ata.squid.core.models.store.MarketplaceSection;
import ata.squid.core.models.store.MarketplaceSubscription;
import ata.squid.core.models.store.MarketplaceTile;
import ata.squid.core.models.store.PointsStore;
import ata.squid.core.models.store.VIPLounge;
import ata.squid.core.models.targeted_offers.TargetedOfferBundle;
import ata.squid.core.models.targeted_offers.TargetedOfferBundleIAP;
import ata.squid.core.models.targeted_offers.TargetedOfferBundleItem;
import ata.squid.core.models.targeted_offers.TargetedOfferDisplayProperties;
import ata.squid.core.models.targeted_offers.TargetedOfferInstance;
import ata.squid.core.models.targeted_offers.TargetedOfferPacket;
import ata.squid.core.models.tech_tree.Combination;
import ata.squid.core.models.tech_tree.Conversion;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.stores.MarketplaceFeatureStore;
import ata.squid.core.stores.RecommenderStore;
import ata.squid.core.stores.TargetedOfferStore;
import ata.squid.pimd.PimdFragmentFactory;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.profile.AvatarDetailsDialog;
import ata.squid.pimd.profile.ChangeAvatarActivity;
import ata.squid.pimd.profile.ChangePhotoActivity;
import ata.squid.pimd.targeted_offers.TargetedOfferBaseActivity;
import ata.squid.pimd.targeted_offers.TargetedOfferDialog;
import ata.squid.pimd.targeted_offers.TargetedOfferUtils;
import ata.squid.pimd.targeted_offers.TargetedOfferViewItem;
import ata.squid.pimd.widget.CustomDialog;
import ata.squid.pimd.widget.DotIndicator;
import ata.squid.pimd.widget.PlayerStatsBankBar;
import ata.squid.pimd.widget.TabbedMarketplaceFeature;
import ata.squid.util.FragmentFactory;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.qwerjk.better_text.MagicTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Shared state lives in fields of this class, not in the adapters: productIdMap, inAppPurchases,
 * bundles, marketplaceFeatureLists, the carousel page and its timers. The inner adapters read
 * these fields each time they bind, so a field changed here shows up on the next notify or
 * rebuild.
 */
public class MarketplaceGridActivity extends MarketplaceGridCommonActivity implements
        StorePromoDialog.StorePromoPurchaseListener,
        ActivityNavigator {
	private static final String TAG = MarketplaceGridActivity.class.getName();
	// Parameter passed to this activity to open MrCash.
	public static final String ARGS_OPEN_MR_CASH = "open_mr_cash";
	/**
	 * Like ARGS_OPEN_MR_CASH, these boolean extras are read in onCreate in the order mr cash, EC,
	 * DN, and only the first one set to true is acted on.
	 */
	public static final String ARGS_OPEN_EC = "open_ec";
	public static final String ARGS_OPEN_DN = "open_dn";
	/**
	 * String extra holding a product id. onLogin sets shouldDisplaySpecificIAP when it is present,
	 * and tryDisplaySpecificIAP opens that product's dialog once productIdMap exists, then removes
	 * the extra so the dialog opens once.
	 */
	public static final String ARGS_OPEN_SPECIFIC_IAP = "open_specific_iap";

    /**
     * Set by the first onLogin and cleared in onStop. While it is true, onLogin only re-attaches
     * the observers and replays current values; once cleared, the next onLogin rebuilds the layout
     * and reloads all data.
     */
    private boolean activityHasLoadedOnce = false;
    private boolean shouldDisplaySpecificIAP = false;
    /**
     * Becomes true at the end of displayInAppPurchases. ItemsAdapter.setup checks it, so an
     * adapter built after products have loaded still gets the promo and VIP entries; an adapter
     * built before gets them from displayInAppPurchases instead.
     */
    private boolean storePromoHasLoaded;
    /**
     * Null until loadBundles first runs, and that null check stops a second load. The list is then
     * filled and sorted by points cost when the request completes, and a bundle is removed from it
     * after it is bought.
     */
    private List<Model> bundles = null;
    /**
     * One tile list per marketplace section, in the order of the sections from the feature store.
     * setUpFeatures rebuilds it, and ItemsAdapter.setup reads entry idx for section idx, so both
     * must come from the same section list.
     */
    private List<List<Model>> marketplaceFeatureLists = new ArrayList<>();
    /**
     * Set only when loadPointsStore returns a non-null store; a list refresh follows.
     */
    private PointsStore pointsStore = null;
    private BankAccount bankAccount = null;
    /**
     * Updated by inventoryChanged; the regen label shows "0" while it is null.
     */
    private PlayerItem ownedRegenItem = null;

    //this map holds the purchasable non-subscription IAPs, keyed by productId
    private Map<String, Product> inAppPurchases = new HashMap<>();
    /**
     * Purchasable V1 subscription products. When it holds any entry, SpecialGallery.getAllItems
     * appends one subscription banner to the carousel.
     */
    private List<Product> subscriptionProducts = new ArrayList<>();

    //this list stores the map (key=productId, value=product object) containing all IAPs available for this user
    private Map<String, Product> productIdMap = null;

    /**
     * Last horizontal scroll offset of each regular gallery, keyed by the gallery's row position
     * in the vertical list. Written while a gallery scrolls and read when its row scrolls back
     * into view; created in the first onLogin.
     */
    private HashMap<Integer, Integer> galleryOffsets;

	/**
	 * saveState asks the injector to keep the list's state across recreation.
	 */
	@InjectView(value = R.id.marketplace_items_list, saveState = true)
	private AmazingListView itemslist;

    @InjectView(R.id.store_progress_bar_container)
    private LinearLayout progressBarContainer;

    /**
     * Null until setUpFeatures finds at least one feature and calls refreshList(true). Observers
     * and callbacks can fire before that, which is why most callers check it for null.
     */
    private ItemsAdapter adapter;
    /**
     * Created on the first showToast and reused for every later message.
     */
    private Toast prettyToast;

	// Marketplace Grid Activity only supports these sorts.
	private final ImmutableList<Item.SortType> itemTypes = ImmutableList.of(
			Item.SortType.ATTACK,
			Item.SortType.DEFENSE);

    /**
     * Request codes for startActivityForResult. onActivityResult dispatches on them, so each must
     * differ from the others and from the other request codes passed to startActivityForResult in
     * this class.
     */
    private static final int BUY_AMOUNT_REQUEST = 2302;
    private static final int SELL_AMOUNT_REQUEST = 2303;
    private static final int SHOW_EC_FLOW = 2304;
    private static final int SHOW_ITEM_DETAILS = 2305;
    private static final int BUY_PACK = 2306;
    private static final int VIP_LOUNGE_SPLASH = 2307;
    private static final int TABBED_FEATURE = 2308;
    /**
     * Products whose ids start with either prefix are skipped by displayInAppPurchases, so they
     * never become marketplace in-app purchases.
     */
    private static final String DOCTORS_NOTES_ID_PREFIX = "pimd.regen";
    private static final String EXTRA_CREDITS_ID_PREFIX = "pimd.points";
    /**
     * Countdown runnables keyed by getTimerIdForStoreItem. One entry per id lets a rebind replace
     * an older chain and lets onPause cancel all of them. The map is null until the first onLogin
     * creates it.
     */
    private Map<String, TimerCountDownRunnable> largeFeatureTimers;
    /**
     * Carousel page shown now. It is a field of the activity, so it outlives each carousel
     * adapter, and every new carousel adapter starts from it.
     */
    private int currentLargeFeaturePage;
    /**
     * Details dialog on screen, if any. Purchase callbacks refresh it; a null view means it is no
     * longer attached, so the reference is dropped instead.
     */
    private ItemDetailsCommonDialog presentedItemDetailsDialog;

    /**
     * largeFeatureScrollTimerRunning lets onTick count toward the next auto-advance, while
     * shouldScrollLargeFeature gates the advance itself. Touches, dialogs and onPause clear them;
     * releasing the carousel or dismissing a dialog sets them again.
     */
    private boolean largeFeatureScrollTimerRunning = false;
    private Boolean shouldScrollLargeFeature = Boolean.FALSE;
    /**
     * The tick counter restarts at 0 when enabled, so the carousel advances on ticks 5, 10, 15 and
     * so on of the ItemsAdapter countdown timer.
     */
    private final int LARGE_FEATURE_SCROLL_INTERVAL_TICKS = 5;
    private int largeFeatureTickCount = 0;
    /**
     * Bound to the main looper, so every countdown runnable runs on the UI thread and can write to
     * its TextView.
     */
    private Handler largeFeatureTimerHandler = new Handler(Looper.getMainLooper());
    /**
     * Item id taken from the simple pop-up's result; onResume shows its details and clears it.
     */
    private Integer showTrendingItemDetailsItemId = null;

    /**
     * Created in the first onLogin. showItemDetails switches its currency label to a conversion
     * item, and onDialogDismiss resets it.
     */
    PlayerStatsBankBar bankBarFragment;

    /**
     * Supplies the expiry check and the label text for one countdown. The private constructor
     * allows subclasses only inside MarketplaceGridActivity, which is where the anonymous
     * delegates in GalleryLargeFeatureItemsAdapter.bindView come from.
     */
    public abstract static class UpdateTimerCountDownDelegate {

        private UpdateTimerCountDownDelegate() {
        }

        public abstract boolean checkTimerExpired();

        public abstract void setTimerText(TextView textView, boolean expired);
    }

    /**
     * Called once with the timer id when a countdown sees its delegate report expiry.
     */
    public interface TimerExpiredListener {

        void onTimerExpired(String timerId);
    }

    /**
     * Action for one carousel page. bindView stores it in tappables, and tappedFeatureAt runs it.
     */
    public interface LargeFeatureTappable {

        void onTap();
    }

    /**
     * Updates a countdown label every UPDATE_INTERVAL ms by posting itself again to the handler.
     * Each run asks the delegate whether time is up, lets it write the label, then either reports
     * expiry and stops or schedules the next run. The label is held weakly, so the chain ends once
     * the view is gone.
     */
    public static class TimerCountDownRunnable implements Runnable {

        private static final int UPDATE_INTERVAL = 1000;

        private final Handler handler;
        private final String timerId;
        private final WeakReference<TextView> textViewRef;
        private final UpdateTimerCountDownDelegate delegate;
        private final TimerExpiredListener timerExpiredListener;

        private TimerCountDownRunnable(Handler handler, String timerId, TextView textView,
                                       UpdateTimerCountDownDelegate delegate, TimerExpiredListener listener) {
            this.handler = handler;
            this.timerId = timerId;
            this.textViewRef = new WeakReference<>(textView);
            this.delegate = delegate;
            this.timerExpiredListener = listener;
        }

        /**
         * With an end time 2500 ms after the first run, the runs at 0, 1000 and 2000 ms write the
         * remaining time and post again. The run at 3000 ms sees expiry, writes the final text and
         * calls the listener, and posts nothing further.
         */
        @Override
        public void run() {
            // UI thread
            TextView textView = textViewRef.get();
            // A cleared reference ends the chain here without posting. The entry stays in
            // largeFeatureTimers until endLargeFeatureTimer or clearLargeFeatureTimers removes it.
            if (textView == null) {
                return;
            }

            boolean timerExpired = delegate.checkTimerExpired();
            delegate.setTimerText(textView, timerExpired);

            if (timerExpired) {
                timerExpiredListener.onTimerExpired(timerId);
            } else {
                handler.postDelayed(this, UPDATE_INTERVAL);
            }

        }
    }

    /**
     * Holds the views of one tile in a regular or avatar gallery. imageBaseWidth and
     * imageBaseHeight are read from the image's params right after inflation, before any bind
     * resizes the image.
     */
    public static class MarketplaceGalleryItemViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout outerContainer;
        public LinearLayout container;
        public ImageView image;
        public TextView costLabel;
        public ImageView costLabelIcon;
        public ImageView lockIcon;
        public ImageView clockIcon;
        public View hotIcon;
        public ImageView paintBrushIcon;
        public int imageBaseWidth;
        public int imageBaseHeight;

        public MarketplaceGalleryItemViewHolder(View itemView) {
            super(itemView);

            outerContainer = itemView.findViewById(R.id.outer_container);
            container = itemView.findViewById(R.id.container);
            image = itemView.findViewById(R.id.marketplace_item_image);
            costLabel = itemView.findViewById(R.id.marketplace_item_buy);
            costLabelIcon = itemView.findViewById(R.id.marketplace_item_buy_icon);
            lockIcon = itemView.findViewById(R.id.marketplace_item_lock_icon);
            clockIcon = itemView.findViewById(R.id.marketplace_item_clock_icon);
            hotIcon = itemView.findViewById(R.id.marketplace_item_hot_icon);
            paintBrushIcon = itemView.findViewById(R.id.marketplace_item_brush);
            ViewGroup.LayoutParams imageParams = image.getLayoutParams();
            imageBaseWidth = imageParams.width;
            imageBaseHeight = imageParams.height;
        }
    }

    /**
     * Used for VIEW_TYPE_EMPTY positions. onBindViewHolder returns at once for it, so the position
     * shows only the empty layout.
     */
    public static class EmptyItemViewHolder extends RecyclerView.ViewHolder {

        public EmptyItemViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public static class ItemViewUnlocked extends ViewHolder {
        @InjectView(R.id.marketplace_item_attack)
        public TextView attack;
        @InjectView(R.id.marketplace_item_spy_attack)
        public TextView spyAttack;
        @InjectView(R.id.marketplace_item_owned)
        public TextView owned;
        @InjectView(R.id.marketplace_item_buy)
        public TextView buy;
        @InjectView(R.id.marketplace_item_sell)
        public TextView sell;
        @InjectView(R.id.marketplace_item_points_cost)
        public TextView pointsCost;
        @InjectView(R.id.marketplace_item_points_buy)
        public View pointsBuy;
    }

    public static class ItemViewLocked extends ViewHolder {
        @InjectView(R.id.marketplace_item_unlock_reason)
        public TextView unlock;
    }

    public static class FeatureView extends ViewHolder {
        @InjectView(R.id.marketplace_item_owned)
        public TextView owned;
        @InjectView(R.id.marketplace_item_iab_buy)
        public TextView iabBuy;
        @InjectView(R.id.marketplace_item_subtitle)
        public TextView subTitle;
        @InjectView(R.id.marketplace_item_get_new)
        public View getNew;
        @InjectView(R.id.marketplace_item_points_cost)
        public TextView pointsCost;
        @InjectView(R.id.marketplace_item_points_buy)
        public View pointsBuy;
        @InjectView(R.id.marketplace_item_calculating)
        public View calculating;
        @InjectView(R.id.marketplace_item_more_options)
        public View moreOptions;
    }

    /**
     * Base holder for every row type. HeterogeneousAdapter is typed on it, and each subclass adds
     * the fields of its own layout.
     */
    public static class ViewHolder {
        @InjectView(R.id.marketplace_item_avatar)
        public CircleImageView avatar;
        @InjectView(R.id.marketplace_item_description)
        public TextView description;
        @InjectView(R.id.marketplace_item_header)
        public View header;
        @InjectView(R.id.marketplace_item_highlight)
        public TextView highlight;
        @InjectView(R.id.marketplace_item_image)
        public ImageView image;
        @InjectView(R.id.marketplace_item_title)
        public TextView title;
    }

    /**
     * Row holding one horizontal gallery, with a header, a see-all button and an optional sale
     * ribbon whose countdown doTick advances.
     */
    public static class MarketplaceGalleryView extends ViewHolder {
        @InjectView(R.id.marketplace_gallery)
        public LinearLayout gallery;
        @InjectView(R.id.marketplace_header)
        public RelativeLayout header;
        @InjectView(R.id.marketplace_header_title)
        public TextView headerTitle;
        @InjectView(R.id.marketplace_header_button)
        public TextView seeAllButton;
        @InjectView(R.id.gallery_horizontal_view)
        public RecyclerViewWithPosition horizontalView;
        @InjectView(R.id.marketplace_gallery_no_avatars)
        public LinearLayout noAvatars;
        @InjectView(R.id.section_expiry_ribbon_layout)
        public FrameLayout ribbon_layout;
        @InjectView(R.id.section_expiry_ribbon_label)
        public TextView ribbon_label;

        private long endDate;
        private boolean finished = false;

        /**
         * Called on each ItemsAdapter tick for attached rows. With endDate 90,000 ms after the
         * server time, the label shows that span formatted. Once delta is negative it shows the
         * ended message once and sets finished, so later ticks do nothing until setEndDate is
         * called again.
         */
        public void doTick() {
            if (finished) {
                return;
            }
            long delta = endDate - SquidApplication.sharedApplication.getCurrentServerTime();
            if (delta < 0) {
                ribbon_label.setText(ActivityUtils.tr(R.string.sale_ended_message));
                finished = true;
            } else {
                ribbon_label.setText(ActivityUtils.tr(R.string.sale_duration_message,
                        Utility.formatDHHMMSS(delta)));
            }
        }

        /**
         * Clearing finished matters because holders are reused across rows: a recycled holder
         * given a new end date must count again.
         */
        public void setEndDate(long endDate) {
            this.endDate = endDate;
            this.finished = false;
        }
    }

    /**
     * Row holding the paged carousel and the dots that mark its page.
     */
    public static class MarketplaceGalleryLargeFeatureView extends ViewHolder {
        @InjectView(R.id.gallery_large_dot_indicator)
        public DotIndicator dotIndicator;
        @InjectView(R.id.gallery_horizontal_list_view)
        public HorizontalListView horizontalListView;
    }

    /**
     * Row with the offerwall buttons and the offerwall promo text.
     */
    public static class MarketplaceSideBySideView extends ViewHolder {
        @InjectView(R.id.offerwall_button)
        public Button offerwallButton;
        @InjectView(R.id.offerwall_rev_u_button)
        public Button offerwallRevUButton;
        @InjectView(R.id.promoText)
        public TextView promoText;
    }

    public static class MarketplaceGalleryLargeFeatureItemViewHolder {
        @InjectView(R.id.container)
        public View container;
        @InjectView(R.id.outer_container)
        public View outerContainer;
        @InjectView(R.id.marketplace_large_feature_promo_limited_time)
        public TextView promoTimerLabel;
        @InjectView(R.id.marketplace_large_feature_limited_time)
        public TextView timerLabel;
        @InjectView(R.id.marketplace_large_feature_background)
        public View background;
        @InjectView(R.id.marketplace_item_image)
        public ImageView image;
        @InjectView(R.id.marketplace_item_title)
        public TextView itemTitle;
        @InjectView(R.id.marketplace_item_subtitle)
        public TextView itemSubtitle;

        @InjectView(R.id.marketplace_item_buy)
        public MagicTextView costLabel;
        @InjectView(R.id.marketplace_item_buy_icon)
        public ImageView costLabelIcon;

        @InjectView(R.id.marketplace_large_feature_background_price_bg)
        public ImageView priceBG;

        @InjectView(R.id.marketplace_large_feature_wrapper)
        public RelativeLayout bannerWrapper;
        @InjectView(R.id.marketplace_large_feature_banner_image)
        public ImageView bannerImage;
        @InjectView(R.id.marketplace_large_feature_main_layout)
        public RelativeLayout mainLayout;

    }

    /**
     * Grid adapter for the contents of one bundle in the bundle dialog. Null entries are dropped
     * in the constructor, so each position maps straight to a non-null bundle item.
     */
    public class BundleContentAdapter extends BaseAdapter {
        private final List<ata.squid.core.models.store.Bundle.BundleItem> bundleItems = new ArrayList<>();

        public BundleContentAdapter(List<ata.squid.core.models.store.Bundle.BundleItem> bundleItems) {
            for (ata.squid.core.models.store.Bundle.BundleItem bundleItem : bundleItems) {
                if (null != bundleItem) {
                    this.bundleItems.add(bundleItem);
                }
            }
        }

        @Override
        public int getCount() {
            return bundleItems.size();
        }

        @Override
        public ata.squid.core.models.store.Bundle.BundleItem getItem(int position) {
            return bundleItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the recycled row when one is given, fills image, name and an "x" count, and opens
         * item details on tap. The click listener is replaced on each bind, so a reused row opens
         * its current item.
         */
        @Override
        public View getView(int position, View v, ViewGroup vg) {
            View view = v; //recycled variable
            if (null == view) {
                view = getLayoutInflater().inflate(R.layout.marketplace_bundle_dialog_item, vg, false);
            }
            ata.squid.core.models.store.Bundle.BundleItem thisBundleItem = getItem(position);
            final Item item = core.techTree.getItem(thisBundleItem.itemId);
            core.mediaStore.fetchItemImage(thisBundleItem.itemId, false, (ImageView) view.findViewById(R.id.marketplace_bundle_dialog_item_image));
            ((TextView)view.findViewById(R.id.marketplace_bundle_dialog_item_name)).setText(item.name);
            ((TextView)view.findViewById(R.id.marketplace_bundle_dialog_item_count)).setText("x" + TunaUtility.formatDecimal(thisBundleItem.count));
            view.setOnClickListener(v1 -> onBundleItemClicked(item, v1));
            return view;
        }

        /**
         * Opens the details dialog with all three flags false.
         */
        private void onBundleItemClicked(final Item item, View v) {
            // Open Item Details
            showItemDetails(item, false, false, false);
        }
    }

    /**
     * RecyclerView adapter for one horizontal gallery. Each position holds a MarketplaceTile
     * (item, in-app product or targeted offer), a CompanionSkin or a Bundle. onBindViewHolder
     * sizes the tile from the screen width and sets image, price, badges and click action by model
     * type, and isAvatar selects the taller tile and avatar artwork.
     */
    public class GalleryItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<Model> items;
        private int layout;
        private boolean isAvatar;

        /**
         * Negative so it cannot clash with VIEW_TYPE_ITEM; getItemViewType returns one of the two,
         * and onCreateViewHolder chooses the layout by it.
         */
        private static final int VIEW_TYPE_EMPTY = -1;
        private static final int VIEW_TYPE_ITEM = 0;

        public GalleryItemsAdapter(List<Model> items, int layout) {
            this.items = items;
            this.layout = layout;
            this.isAvatar = false;
        }

        public GalleryItemsAdapter(List<Model> items, int layout, boolean isAvatar) {
            this.items = items;
            this.layout = layout;
            this.isAvatar = isAvatar;
        }

        /**
         * Unlocked when the player's achievement level for item.unlockAchievementId reaches
         * item.unlockAchievementLevel. Level 3 against a requirement of 3 unlocks; level 2 does
         * not.
         */
        private boolean isItemUnlocked(Item item) {
            int itemUnlockAchievementLevel = core.accountStore.getAccolades().getAchievementLevel(item.unlockAchievementId);
            return itemUnlockAchievementLevel >= item.unlockAchievementLevel;
        }

        /**
         * Tap route used when avatarStoreV1Enabled. Avatars open the avatar dialog; an item with
         * exactly one combination whose result is an avatar opens that avatar's details with this
         * item as its source; anything else falls back to showItemDetails with the given flags.
         */
        private void handleItemOnClick(final Item item, Boolean showGetOne, Boolean hideInventory, Boolean showGetMore) {
            if (item.getType() == Item.Type.AVATAR) {
                //disable large feature timer so it doesn't move in the background
                shouldScrollLargeFeature = false;
                if (null != adapter) {
                    adapter.disableLargeFeatureScrollTimer();
                }
                presentedItemDetailsDialog = AvatarDetailsDialog.showAvatarDetails(item.id, getSupportFragmentManager());

            } else if (item.combinationMap.size() == 1) {
                // Item converts to avatar, open up avatar details
                Combination combination = item.combinationMap.values().asList().get(0);
                if (core.techTree.getItem(combination.getItemId()).getType() == Item.Type.AVATAR) {
                    presentedItemDetailsDialog = AvatarDetailsDialog.showAvatarDetails(combination.getItemId(), item.id, getSupportFragmentManager());
                } else {
                    showItemDetails(item, showGetOne, hideInventory, showGetMore);
                }
            } else {
                showItemDetails(item, showGetOne, hideInventory, showGetMore);
            }
        }

        /**
         * Shows the offer either as a dialog, whose result comes back through the fragment result
         * listener registered in onCreate, or as the activity for its template type, whose result
         * arrives in onActivityResult under TARGETED_OFFER_PURCHASED. A null intent for the
         * template type means nothing opens.
         */
        private void onOfferInstanceClicked(final TargetedOfferInstance offerInstance, View v) {
            TargetedOfferDisplayProperties displayProps = offerInstance.displayProperties;
            TargetedOfferDisplayProperties.DisplayLocation displayLoc =
                    TargetedOfferDisplayProperties.DisplayLocation.MARKETPLACE_FEATURE;
            if ( displayProps.shouldDisplayAsDialog(displayLoc)) {
                TargetedOfferDialog.newInstance(offerInstance)
                        .show(getSupportFragmentManager(), "targeted_offers_dialog");
            } else {
                Intent intent = TargetedOfferUtils.getIntentForTemplateType(MarketplaceGridActivity.this,
                        offerInstance.displayProperties.templateType);
                if (intent != null) {
                    intent.putExtra("targeted_offer_instance_id", offerInstance.id);
                    intent.putExtra("targeted_offer_display_location", displayLoc);
                    startActivityForResult(intent, TargetedOfferBaseActivity.TARGETED_OFFER_PURCHASED);
                }
            }
        }

        private void setPointsCost(MarketplaceGalleryItemViewHolder holder, long pointsCost) {
            holder.costLabelIcon.setImageResource(ata.squid.common.R.drawable.icon_ec_small);
            holder.costLabel.setText(TunaUtility.formatDecimal(pointsCost));
        }

        private void setCashCost(MarketplaceGalleryItemViewHolder holder, long cashCost) {
            holder.costLabelIcon.setImageResource(ata.squid.common.R.drawable.icon_cash_small);
            holder.costLabel.setText(TunaUtility.formatDecimal(cashCost));
        }

        /**
         * The cost icon shows the price item's image, and the label shows how many of that item
         * are needed.
         */
        private void setItemCost(MarketplaceGalleryItemViewHolder holder, int priceItemId, long priceItemCount) {
            core.mediaStore.fetchItemImage(core.techTree.getItem(priceItemId).getImageId(), false, holder.costLabelIcon);
            holder.costLabel.setText(TunaUtility.formatDecimal(priceItemCount));
        }

        /**
         * The icon is hidden because the label carries the currency itself. A price of 499 cents
         * formats as "$4.99", and a non-null localizedPrice replaces that text.
         */
        private void setIapProductCost(MarketplaceGalleryItemViewHolder holder, Product iapProduct) {
            holder.costLabelIcon.setVisibility(View.GONE);
            final DecimalFormat priceFormat = new DecimalFormat("$0.00");
            // price is stored in cents
            String priceText = priceFormat.format(iapProduct.price / 100d);
            if (null != iapProduct.localizedPrice) {
                priceText = iapProduct.localizedPrice;
            }
            holder.costLabel.setText(priceText);
        }

        /**
         * A non-empty tileIconOverride names an image that is fetched directly. Otherwise items
         * and points are turned into view items, and only the first is drawn: the points image
         * when it has points, else its item's image. An empty list leaves the image as it is.
         */
        private void setTargetedOfferTileIcon(MarketplaceGalleryItemViewHolder holder, List<TargetedOfferBundleItem> bundleItems, long pointsQuantity, int pointsPriority, String tileIconOverride) {
            if (tileIconOverride != null && !tileIconOverride.isEmpty()) {
                SquidApplication.sharedApplication.mediaStore.fetchTargetedOfferMarketplaceTileImage(tileIconOverride, true, holder.image);
            } else {
                List<TargetedOfferViewItem> viewItems = TargetedOfferUtils.convertItemsAndPointsToViewItems(bundleItems, pointsQuantity, pointsPriority);

                if (!viewItems.isEmpty()) {
                    TargetedOfferViewItem viewItem = viewItems.get(0);
                    if (viewItem.pointsQuantity > 0) {
                        TargetedOfferUtils.pointsImageHelper(holder.image, true);
                    } else {
                        TargetedOfferUtils.itemImageHelper(viewItem.bundleItem, true, holder.image);
                    }
                }
            }
        }

        /**
         * Sizes the tile like an item tile, then sets price and icon from the offer's first
         * bundle. IAP offers use the cached product for the bundle's product id, or a new empty
         * Product, and turn its product items into bundle items so setTargetedOfferTileIcon can
         * draw them. Regular offers show a points, cash or item price by priceType. An offer of
         * neither kind returns early, leaving badges and the click listener untouched.
         */
        private void setupOfferInstanceView(MarketplaceGalleryItemViewHolder holder, DisplayMetrics metrics,
                                            final TargetedOfferInstance offerInstance) {
            holder.costLabelIcon.setVisibility(View.VISIBLE);
            holder.costLabel.setVisibility(View.VISIBLE);

            // Set width and height of tiles, and set the scale of the container so images
            // line up with item tiles
            ViewGroup.LayoutParams containerParams = holder.outerContainer.getLayoutParams();
            // On a 1080 px wide screen at density 3 the tile is 334 × 364 px. The scale is 1080 ×
            // 0.30625 / (3 × 98) = 330.75 / 294 ≈ 1.125, so 98 dp of content becomes about 331 px
            // wide.
            containerParams.width = (int) (metrics.widthPixels * 0.31);
            containerParams.height = (int) (metrics.widthPixels * 0.3375);
            float ratio = metrics.widthPixels * 0.30625f
                    / (getResources().getDisplayMetrics().density * 98);
            holder.container.setScaleX(ratio);
            holder.container.setScaleY(ratio);

            String tileIconOverride = offerInstance.displayProperties.marketplaceProperties.tileIconOverride;

            if (offerInstance.isIapOffer()) {
                // Only the first IAP bundle is shown; getItemViewType reads the same bundle to
                // decide whether the position is empty.
                TargetedOfferBundleIAP iapBundle = offerInstance.offerBundlesIap.get(0);
                Product iapProduct = core.androidStoreManager.getTargetedOfferProduct(iapBundle.productId);
                if (null == iapProduct) {
                    iapProduct = new Product();
                }

                setIapProductCost(holder, iapProduct);

                List<TargetedOfferBundleItem> bundleItems = new ArrayList<>();
                // With no product item list, no items are passed on, and the icon can come only
                // from the product's points or an override.
                if (null != iapProduct.productItemList) {
                    for (Product.ProductItem productItem : iapProduct.productItemList) {
                        bundleItems.add(new TargetedOfferBundleItem(productItem.itemId, productItem.itemCount,
                                productItem.priority, TargetedOfferBundleItem.ItemType.ITEM.value));
                    }
                }

                setTargetedOfferTileIcon(holder, bundleItems, iapProduct.productPoints, iapProduct.pointsPriority,
                        tileIconOverride);
            } else if (offerInstance.isRegularOffer()) {
                TargetedOfferBundle offerBundle = offerInstance.offerBundles.get(0);

                // A price type matching none of the three branches leaves the cost label as the
                // holder last showed it.
                if (offerBundle.priceType == TargetedOfferBundle.PriceType.POINTS.value) {
                    setPointsCost(holder, offerBundle.price);
                } else if (offerBundle.priceType == TargetedOfferBundle.PriceType.CASH.value) {
                    setCashCost(holder, offerBundle.price);
                } else if (offerBundle.priceType == TargetedOfferBundle.PriceType.ITEM.value) {
                    setItemCost(holder, offerBundle.priceItemId, offerBundle.price);
                }

                setTargetedOfferTileIcon(holder, offerBundle.offerBundleItems, 0, 0, tileIconOverride);
            } else {
                return;
            }

            holder.hotIcon.setVisibility(View.GONE);

            if (null != holder.clockIcon) {
                // A clock badge marks offers with a positive end date.
                if (offerInstance.endDate > 0) {
                    holder.clockIcon.setVisibility(View.VISIBLE);
                    holder.clockIcon.bringToFront();
                } else {
                    holder.clockIcon.setVisibility(View.GONE);
                }
            }

            holder.itemView.setOnClickListener(v -> onOfferInstanceClicked(offerInstance, v));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * IAP offer tiles whose cached product is missing or has no item list get VIEW_TYPE_EMPTY.
         * Every other model, including regular offers, skins and bundles, gets VIEW_TYPE_ITEM.
         */
        @Override
        public int getItemViewType(int position) {
            Model item = items.get(position);
            int viewType = VIEW_TYPE_ITEM;
            if (item instanceof MarketplaceTile){
               TargetedOfferInstance offerInstance = ((MarketplaceTile) item).offerInstance;
               if (offerInstance != null && offerInstance.isIapOffer()) {
                   TargetedOfferBundleIAP iapBundle = offerInstance.offerBundlesIap.get(0);
                   Product iapProduct = core.androidStoreManager.getTargetedOfferProduct(iapBundle.productId);
                   if (iapProduct != null && iapProduct.productItemList != null) {
                       viewType = VIEW_TYPE_ITEM;
                   }else {
                       viewType = VIEW_TYPE_EMPTY;
                   }
               }
            }
            return viewType;
        }

        /**
         * Display metrics are read on each bind, so sizes follow the current screen width. The
         * branches cover offer tiles, in-app product tiles, item tiles with avatar or regular
         * sizing, pet skins, and bundles, for which only the bundle image is loaded.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder rvh, int position) {
            if (rvh instanceof EmptyItemViewHolder){
                return;
            }
            MarketplaceGalleryItemViewHolder holder = (MarketplaceGalleryItemViewHolder) rvh;

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Set width and height of tiles, and set the scale of the container so images
            // line up with item tiles
            ViewGroup.LayoutParams containerParams = holder.outerContainer.getLayoutParams();
            Model item = items.get(position);

            if (item instanceof MarketplaceTile) {
                MarketplaceTile thisTile = (MarketplaceTile) item;
                final TargetedOfferInstance offerInstance = thisTile.offerInstance;
                if (null != offerInstance) {
                    setupOfferInstanceView(holder, metrics, offerInstance);
                } else {
                    Product tileProduct = null;

                    // A non-null productId marks an in-app product tile. This branch ends in
                    // return, so the item price, lock, clock and item click handling below never
                    // apply to it.
                    if (thisTile.productId != null) {
                        if (productIdMap != null) {
                            if (productIdMap.containsKey(thisTile.productId)) {
                                tileProduct = productIdMap.get(thisTile.productId);
                            } else {
                                // add dummy product if IAP data is missing
                                tileProduct = new Product();
                            }

                        } else {
                            // add dummy product if IAP data is missing
                            tileProduct = new Product();
                        }
                        containerParams.width = (int) (metrics.widthPixels * 0.31);
                        containerParams.height = (int) (metrics.widthPixels * 0.3375);
                        float ratio = metrics.widthPixels * 0.30625f / (getResources().getDisplayMetrics().density * 98);
                        holder.container.setScaleX(ratio);
                        holder.container.setScaleY(ratio);
                        core.mediaStore.fetchProductImage(tileProduct.productId, holder.image);
                        {
                            DecimalFormat priceFormat = new DecimalFormat("$0.00");
                            // price is stored in cents
                            String priceText = priceFormat.format(tileProduct.price / 100d);
                            if (null != tileProduct.localizedPrice) {
                                priceText = tileProduct.localizedPrice;
                            }

                            holder.costLabel.setText(priceText);
                        }
                        holder.costLabelIcon.setVisibility(View.GONE);

                        Product product = tileProduct; // make final to allow for use in OnClickListener
                        // Tapping opens the IAP bundle dialog for the product chosen above,
                        // including an empty one when no data was found.
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                IAPBundleDialog.showIAPBundleDialog(product, getSupportFragmentManager());
                            }
                        });
                        return;
                    } else {
                        // Handling avatar differently because it has different set of properties and sizes.
                        if (isAvatar) {
                            // Avatar-section tiles are taller: 0.509375 gives 550 px on a 1080 px
                            // screen, against 364 px for regular tiles. ItemsAdapter.bindView uses
                            // the same factors for the row heights, so each gallery is exactly one
                            // tile high.
                            containerParams.width = (int) (metrics.widthPixels * 0.31);
                            containerParams.height = (int) (metrics.widthPixels * 0.509375);
                            float ratio = metrics.widthPixels * 0.30625f / (getResources().getDisplayMetrics().density * 98);
                            holder.container.setScaleX(ratio);
                            holder.container.setScaleY(ratio);
                        } else {
                            containerParams.width = (int) (metrics.widthPixels * 0.31);
                            containerParams.height = (int) (metrics.widthPixels * 0.3375);
                            float ratio = metrics.widthPixels * 0.30625f / (getResources().getDisplayMetrics().density * 98);
                            holder.container.setScaleX(ratio);
                            holder.container.setScaleY(ratio);
                        }
                    }

                    final Item tileItem = thisTile.item;
                    // In avatar sections the details dialog opens with inventory hidden, and the
                    // tile shows avatar artwork instead of the item image.
                    final boolean shouldHideInventory = isAvatar;
                    if (shouldHideInventory) {
                        core.mediaStore.fetchAvatarImage(3, tileItem.id, 0, false, holder.image);
                        // getAvatars sets highlightText to "HOT" on recommended avatars, so those
                        // tiles show the hot badge.
                        if (null != tileItem.highlightText) {
                            holder.hotIcon.setVisibility(View.VISIBLE);
                        } else {
                            holder.hotIcon.setVisibility(View.GONE);
                        }

                        // Non-avatar items in an avatar section get zero margins, which also
                        // clears the negative margins a recycled avatar tile may have left.
                        if (tileItem.getType() != Item.Type.AVATAR) {
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.image.getLayoutParams();
                            lp.setMargins(0,0,0,0);
                            holder.image.setLayoutParams(lp);
                            holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        } else {
                            // Negative margins crop the avatar image to fit the tile.
                            int marginHorizontal = dpToPixel(105);
                            int marginBottom = dpToPixel(150);
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.image.getLayoutParams();
                            lp.setMargins(-marginHorizontal, 0, -marginHorizontal, -marginBottom);
                            holder.image.setLayoutParams(lp);
                            holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }
                    } else {
                        core.mediaStore.fetchItemImage(tileItem.id, true, holder.image);
                        holder.hotIcon.setVisibility(View.GONE);

                        // Enlarge avatar images shown in regular item tiles.
                        if (tileItem.getType() == Item.Type.AVATAR) {
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
                            // Enlarges by 20% from the image's inflated size, so a recycled
                            // holder keeps the same size on each rebind.
                            lp.width = (int) (holder.imageBaseWidth * 1.2);
                            lp.height = (int) (holder.imageBaseHeight * 1.2);
                            holder.image.setLayoutParams(lp);
                            holder.image.setPadding(0, 0, 0, 0);
                            holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }
                    }

                    // Price order is cash cost, then marketplace conversion, then points. An item
                    // costing 0 cash whose conversion needs 5 of another item shows that item's
                    // image and "5".
                    if (tileItem.cost > 0) {
                        holder.costLabelIcon.setImageResource(ata.squid.common.R.drawable.icon_cash_small);
                        holder.costLabel.setText(TunaUtility.formatDecimal(tileItem.cost));
                    } else if (tileItem.hasMarketplaceConversion()) {
                        // Only the default conversion is used, and only its first input item is
                        // priced.
                        final Conversion conversion = tileItem.conversionMap.get(tileItem.defaultConversionId);
                        final Integer itemId = conversion.getItems().entrySet().asList().get(0).getKey();
                        final int count = conversion.getItems().get(itemId);

                        core.mediaStore.fetchItemImage(core.techTree.getItem(itemId).getImageId(), false, holder.costLabelIcon);
                        holder.costLabel.setText(TunaUtility.formatDecimal(count));
                    } else if (tileItem.pointsCost > 0) {
                        holder.costLabelIcon.setImageResource(ata.squid.common.R.drawable.icon_ec_small);
                        holder.costLabel.setText(TunaUtility.formatDecimal(tileItem.pointsCost));
                    }

                    // Locked tiles still open details when tapped; only the lock badge differs.
                    if (isItemUnlocked(tileItem)) {
                        holder.lockIcon.setVisibility(View.GONE);
                    } else {
                        holder.lockIcon.setVisibility(View.VISIBLE);
                    }

                    if (null != holder.clockIcon) {
                        // A non-null activeEndDate marks a limited-time item with the clock badge.
                        if (tileItem.activeEndDate != null) {
                            holder.clockIcon.setVisibility(View.VISIBLE);
                            holder.clockIcon.bringToFront();
                        } else {
                            holder.clockIcon.setVisibility(View.GONE);
                        }
                    }

                    // With avatarStoreV1Enabled, taps go through handleItemOnClick, so avatars and
                    // avatar-producing items open avatar details; otherwise every item uses
                    // showItemDetails. Both routes pass false, shouldHideInventory and true as the
                    // three flags.
                    holder.itemView.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (core.avatarStoreV1Enabled) {
                                        handleItemOnClick(tileItem, false, shouldHideInventory, true);
                                    } else {
                                        showItemDetails(tileItem, false, shouldHideInventory, true);
                                    }
                                }
                            });
                }
            } else if (item instanceof CompanionSkin) {
                final CompanionSkin skin = (CompanionSkin) item;
                containerParams.width = (int) (metrics.widthPixels * 0.31);
                containerParams.height = (int) (metrics.widthPixels * 0.3375);
                float ratio = metrics.widthPixels * 0.30625f / (getResources().getDisplayMetrics().density * 98);
                holder.container.setScaleX(ratio);
                holder.container.setScaleY(ratio);
                //scale accordingly to fit image correctly and avoid stretching

                core.mediaStore.fetchPetSkinImage(skin.skinId, false, holder.image);

                // The cost type picks the points or cash icon; the label shows costAmount
                // unformatted.
                if (skin.costType.intValue() == CompanionSkin.CostType.POINT_COST.value) {
                    holder.costLabelIcon.setImageResource(ata.squid.common.R.drawable.icon_ec_small);
                } else if (skin.costType.intValue() == CompanionSkin.CostType.BALANCE_COST.value) {
                    holder.costLabelIcon.setImageResource(ata.squid.common.R.drawable.icon_cash_small);
                }

                // The paint brush badge appears only on skin tiles in this adapter.
                holder.paintBrushIcon.setVisibility(View.VISIBLE);
                holder.costLabel.setText("" + skin.costAmount);

                // A non-null skin end date shows the clock badge. This branch dereferences
                // clockIcon directly, without the null check used above.
                if (null != skin.endDate) {
                    holder.clockIcon.setVisibility(View.VISIBLE);
                    holder.clockIcon.bringToFront();
                } else {
                    holder.clockIcon.setVisibility(View.GONE);
                }

                holder.hotIcon.setVisibility(View.GONE);
                holder.lockIcon.setVisibility(View.GONE);


                // Skin taps open the companion skin details, whose buy action purchases the skin.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showPetSkinDetails(skin);
                    }
                });

            } else if (item instanceof ata.squid.core.models.store.Bundle) {
                // Bundle tiles only load the bundle image; they get no price, badges or click
                // listener.
                final ata.squid.core.models.store.Bundle bun = (ata.squid.core.models.store.Bundle) item;

                core.mediaStore.fetchBundleImage(bun.id, holder.image);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Empty positions use item_empty_view; every other position inflates the layout given
            // to this adapter.
            if (viewType == VIEW_TYPE_EMPTY) {
                View emptyItemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_empty_view, parent, false);
                return new EmptyItemViewHolder(emptyItemView);
            }

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(layout, parent, false);
            return new MarketplaceGalleryItemViewHolder(view);
        }
    }

    /**
     * Scales dp by densityDpi / 160 (DENSITY_DEFAULT), and the int cast truncates. At 320 dpi, 10
     * dp gives 20 px.
     */
    private int dpToPixel(float val) {
        return (int)(((float)getResources().getDisplayMetrics().densityDpi/(float)DisplayMetrics.DENSITY_DEFAULT) * val); //scale val to display density
    }

    /**
     * Binds carousel pages for the large-feature gallery. Each bind shapes the page from the
     * screen width, fills it by model type (item tile, bundle, store promo, essentials, VIP,
     * tabbed feature, subscription), records that position's tap action and starts a countdown for
     * time-limited entries. The page views take no clicks themselves; the carousel's touch
     * listener calls tappedFeatureAt for the current page.
     */
    public class GalleryLargeFeatureItemsAdapter extends InjectorAdapter<MarketplaceGalleryLargeFeatureItemViewHolder, Model> {
        List<LargeFeatureTappable> tappables;
        int initialPage;

        public GalleryLargeFeatureItemsAdapter(List<Model> items) {
            super(MarketplaceGridActivity.this,
                    R.layout.marketplace_large_feature_item,
                    MarketplaceGalleryLargeFeatureItemViewHolder.class,
                    items);
            // Filled with one null per item, so bindView can set any position in any order. A page
            // that was never bound, or whose model matches no branch, stays null, and tapping it
            // does nothing.
            tappables = new ArrayList<LargeFeatureTappable>(Collections.<LargeFeatureTappable>nCopies(items.size(), null));
            // Copied so the first binds can steer the carousel to the saved page, then set to -1
            // once that page has been reached.
            initialPage = currentLargeFeaturePage;
        }

        private void onItemTapped(Item item) {
            showItemDetails(item, false, false, true);
        }

        private void onBundleTapped(ata.squid.core.models.store.Bundle bundle) {
            showBundleDialog(bundle, null);
        }

        /**
         * Uses the promo captured when the page was bound, and opens the dialog only while that
         * promo is still active.
         */
        private void onPromoTapped(Product promoProduct) {
            if (null != promoProduct && promoProduct.isPromoActive()) {
                displayStorePromoDialog();
            }
        }

        private void onEssentialsTapped() {
            openEssentials();
        }

        private void onVipTapped() {
            openVIP();
        }

        private void onFeatureTapped(MarketplaceFeature feature) {
            openTabbedFeature(feature);
        }

        private void onSubscriptionTapped() {
            openSubscription();
        }

        /**
         * Keeps one countdown per timerId. Map.put returns the runnable stored before under that
         * id, and cancelling it means a rebind never leaves two chains writing labels. The first
         * update comes after 1000 ms because bindView has already written the current text; on
         * expiry the listener removes the entry through endLargeFeatureTimer.
         */
        public void startLargeFeatureTimer(final String timerId, final TextView textView,
                                           final UpdateTimerCountDownDelegate delegate) {
            TimerCountDownRunnable runnable = new TimerCountDownRunnable(largeFeatureTimerHandler, timerId, textView,
                    delegate, new TimerExpiredListener() {
                @Override
                public void onTimerExpired(String timerId) {
                    endLargeFeatureTimer(timerId);
                }
            });
            TimerCountDownRunnable oldRunnable = largeFeatureTimers.put(timerId, runnable);
            if (null != oldRunnable) {
                largeFeatureTimerHandler.removeCallbacks(oldRunnable);
            }
            largeFeatureTimerHandler.postDelayed(runnable, 1000);
        }

        /**
         * Positions outside the list, such as -1 or the list size, are ignored.
         */
        public void tappedFeatureAt(int position) {
            // Bounds check
            if (position < 0 || position >= this.tappables.size()) {
                return;
            }

            final LargeFeatureTappable tappable = this.tappables.get(position);
            if (null != tappable) {
                tappable.onTap();
            }
        }

        @Override
        public void bindView(int position, Model model, View view, ViewGroup parent,
                             MarketplaceGalleryLargeFeatureItemViewHolder holder) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // The page height follows the width: 1080 × 0.95 / 1.75 ≈ 586 px on a 1080 px screen.
            // The container scale is 1080 × 0.95 / (3 × 300) = 1.14 at density 3, so 300 dp of
            // content fills 95% of the width.
            int total_height = (int) (metrics.widthPixels * 0.95 / 1.75);
            view.getLayoutParams().height = total_height;
            view.getLayoutParams().width = parent.getWidth();
            float ratio = metrics.widthPixels * 0.95f / (getResources().getDisplayMetrics().density * 300);
            holder.container.setScaleX(ratio);
            holder.container.setScaleY(ratio);

            // Each bind first resets layout visibility, the timer labels and the background,
            // because a recycled page may have shown another model type.
            holder.mainLayout.setVisibility(View.VISIBLE);
            holder.bannerWrapper.setVisibility(View.GONE);
            holder.promoTimerLabel.setVisibility(View.GONE);

            holder.timerLabel.setText("");
            holder.background.setBackgroundResource(ata.squid.common.R.drawable.bigbutton_trend_singleitem2);

            //scroll to proper initial page
            if (initialPage >= position) {
                ((HorizontalListView)parent).setPage(position);
                // With initialPage 2, binding positions 0, 1 and 2 calls setPage with each of them
                // in turn; at 2 the value becomes -1, so no later bind moves the carousel.
                if (initialPage == position)
                    initialPage = -1; //handled the page
            }

            // Transparent first, so a page whose item has no price shows no price background.
            holder.priceBG.setImageResource(R.color.transparent);
            if (model instanceof MarketplaceTile) {
                MarketplaceTile tile = (MarketplaceTile) model;
                final Item itemObject = tile.item;
                core.mediaStore.fetchItemImage(itemObject.id, true, holder.image);

                // Same price order as regular tiles. Cash and conversion prices get the green
                // price background and matching stroke; points get the orange ones.
                if (itemObject.cost > 0) {
                    holder.costLabelIcon.setImageResource(ata.squid.common.R.drawable.icon_cash_small);
                    holder.costLabel.setStrokeColor(0xFF2BAD19);
                    holder.costLabel.setText(TunaUtility.formatDecimal(itemObject.cost));
                    holder.priceBG.setImageResource(ata.squid.common.R.drawable.bg_price_green2);
                } else if (itemObject.hasMarketplaceConversion()) {
                    final Conversion conversion = itemObject.conversionMap.get(itemObject.defaultConversionId);
                    final Integer itemId = conversion.getItems().entrySet().asList().get(0).getKey();
                    final Integer convoItemCost = conversion.getItems().get(itemId);
                    core.mediaStore.fetchItemImage(core.techTree.getItem(itemId).getImageId(), false, holder.costLabelIcon);
                    holder.costLabel.setText(TunaUtility.formatDecimal(convoItemCost));
                    holder.costLabel.setStrokeColor(0xFF2BAD19);
                    holder.priceBG.setImageResource(ata.squid.common.R.drawable.bg_price_green2);
                } else if (itemObject.pointsCost > 0) {
                    holder.costLabelIcon.setImageResource(ata.squid.common.R.drawable.icon_ec_small);
                    holder.costLabel.setStrokeColor(0xFFE8691C);
                    holder.costLabel.setText(TunaUtility.formatDecimal(itemObject.pointsCost));
                    holder.priceBG.setImageResource(ata.squid.common.R.drawable.bg_price_orange2);
                }


                holder.itemTitle.setText(itemObject.name);
                holder.itemSubtitle.setText(itemObject.getDescription());

                tappables.set(position, new LargeFeatureTappable() {
                    @Override
                    public void onTap() {
                        onItemTapped(itemObject);
                    }
                });

                // The feature store returns -1 when the item has no end date; only otherwise are
                // the limited-time background and countdown shown.
                final long endTime = core.marketplaceFeatureStore.getMarketplaceFeatureEndDate(itemObject.id);
                if (endTime != -1) {
                    holder.background.setBackgroundResource(ata.squid.common.R.drawable.bigbutton_trend_singleitem);
                    holder.timerLabel.setVisibility(View.VISIBLE);
                    holder.timerLabel.setText(ActivityUtils.tr(R.string.marketplace_limited_time, Utility.formatApproxTime(Math.max(endTime - core.getCurrentServerTime(), 0))));

                    String productId = tile.productId;
                    // For item 42 with no product id the timer id is "MarketplaceTile_42"; with a
                    // product id, that id is used as the suffix instead.
                    String timerId = getTimerIdForStoreItem(tile, (null == productId) ? String.valueOf(itemObject.id) : productId);

                    startLargeFeatureTimer(timerId,
                            holder.timerLabel, new UpdateTimerCountDownDelegate() {
                                @Override
                                public boolean checkTimerExpired() {
                                    long currentServerTime = core.getCurrentServerTime();
                                    // Remaining time is measured against server time, so the
                                    // countdown follows the server clock rather than the device
                                    // clock.
                                    return endTime - currentServerTime <= 0;
                                }

                                @Override
                                public void setTimerText(TextView textView, boolean expired) {
                                    long remainingTimeMs = Math.max(endTime - core.getCurrentServerTime(), 0);
                                    textView.setText(ActivityUtils.tr(R.string.marketplace_limited_time,
                                            Utility.formatApproxTime(remainingTimeMs)));
                                }
                            });
                }
            } else if (model instanceof ata.squid.core.models.store.Bundle) {
                final ata.squid.core.models.store.Bundle bun = (ata.squid.core.models.store.Bundle) model;

                holder.itemTitle.setText(bun.name);
                holder.itemSubtitle.setText(bun.description);
                core.mediaStore.fetchBundleImage(bun.id, holder.image);

                // Bundles are priced in points; the icon is drawn as a compound drawable on the
                // label itself.
                holder.costLabel.setText(TunaUtility.formatDecimal(bun.pointsCost));
                holder.costLabel.setCompoundDrawablesWithIntrinsicBounds(ata.squid.common.R.drawable.icon_ec_small, 0, 0, 0);

                tappables.set(position, new LargeFeatureTappable() {
                    @Override
                    public void onTap() {
                        onBundleTapped(bun);
                    }
                });
            } else if (model instanceof Product) {
                final Product promoProduct = (Product) model;

                holder.mainLayout.setVisibility(View.GONE);
                holder.bannerWrapper.setVisibility(View.VISIBLE);
                core.mediaStore.fetchStorePromoCarouselImage(promoProduct.promoImageName,
                                holder.bannerImage, ata.squid.common.R.drawable.store_promo_carousel);

                // The timer runs only while the cached promo is active and has a non-zero end
                // time; an inactive or missing promo shows the expired text.
                Product storePromoProduct = core.androidStoreManager.getCachedPromoProduct();
                if (storePromoProduct != null && storePromoProduct.isPromoActive()) {
                    if (0 != storePromoProduct.promoEndTime) {
                        holder.promoTimerLabel.setVisibility(View.VISIBLE);
                        long remainingTimeMs = Math.max(storePromoProduct.promoEndTime - core.getCurrentServerTime(), 0);
                        holder.promoTimerLabel.setText(ActivityUtils.tr(R.string.marketplace_limited_time,
                                Utility.formatApproxTime(remainingTimeMs)));
                        String timerId = getTimerIdForStoreItem(promoProduct, promoProduct.productId);
                        startLargeFeatureTimer(timerId,
                                holder.promoTimerLabel, new UpdateTimerCountDownDelegate() {
                                    @Override
                                    public boolean checkTimerExpired() {
                                        // The expiry check reads the cached promo on every run, so
                                        // the countdown also ends when the cache is cleared, which
                                        // onPurchaseStorePromo does after a purchase.
                                        Product product = core.androidStoreManager.getCachedPromoProduct();
                                        return null == product || !product.isPromoActive();
                                    }

                                    @Override
                                    public void setTimerText(TextView textView, boolean expired) {
                                        Product product = core.androidStoreManager.getCachedPromoProduct();
                                        if (!expired) {
                                            long remainingTimeMs = Math.max(product.promoEndTime - core.getCurrentServerTime(), 0);
                                            textView.setText(ActivityUtils.tr(R.string.marketplace_limited_time,
                                                    Utility.formatApproxTime(remainingTimeMs)));
                                        } else {
                                            textView.setText(R.string.marketplace_expired);
                                        }
                                    }
                                });
                    }
                } else {
                    holder.promoTimerLabel.setText(R.string.marketplace_expired);
                }

                // The tap action keeps the promo read at bind time; onPromoTapped checks that it
                // is still active.
                tappables.set(position, new LargeFeatureTappable() {
                    @Override
                    public void onTap() {
                        onPromoTapped(storePromoProduct);
                    }
                });
            } else if (model instanceof LargeFeatureEssentials) {
                // load banner
                holder.mainLayout.setVisibility(View.GONE);
                holder.bannerWrapper.setVisibility(View.VISIBLE);

                final LargeFeatureEssentials essentialsFeature = (LargeFeatureEssentials) model;

                // Three cases: no end date shows the poster without a timer; an end date still
                // ahead shows the poster and a countdown; an end date already passed shows the
                // generic banner.
                Long endDate = essentialsFeature.endDate;
                if (null == endDate) {
                    // endless term
                    core.mediaStore.fetchStorePromoCarouselImageWithFullName(core.marketplaceFeatureStore.getLargeFeatureEssentialsInfo().posterName,
                            holder.bannerImage, ata.squid.common.R.drawable.bigbutton_trending);
                } else {
                    //till endDate
                    long remainingTimeMs = endDate - core.getCurrentServerTime();
                    if (remainingTimeMs > 0) {
                        // show banner with timer
                        core.mediaStore.fetchStorePromoCarouselImageWithFullName(core.marketplaceFeatureStore.getLargeFeatureEssentialsInfo().posterName,
                                holder.bannerImage, ata.squid.common.R.drawable.bigbutton_trending);
                        holder.promoTimerLabel.setVisibility(View.VISIBLE);
                        holder.promoTimerLabel.setText(ActivityUtils.tr(R.string.marketplace_limited_time,
                                Utility.formatApproxTime(remainingTimeMs)));
                        startLargeFeatureTimer(getTimerIdForStoreItem(essentialsFeature, null),
                                holder.promoTimerLabel, new UpdateTimerCountDownDelegate() {
                                    @Override
                                    public boolean checkTimerExpired() {
                                        long remainingTimeMs = endDate - core.getCurrentServerTime();
                                        return remainingTimeMs <= 0;
                                    }
                                    @Override
                                    public void setTimerText(TextView textView, boolean expired) {
                                        long remainingTimeMs = endDate - core.getCurrentServerTime();
                                        if (remainingTimeMs > 0) {
                                            textView.setText(ActivityUtils.tr(R.string.marketplace_limited_time,
                                                    Utility.formatApproxTime(remainingTimeMs)));
                                        } else {
                                            // On expiry the label is hidden and the generic banner
                                            // replaces the poster.
                                            textView.setVisibility(View.GONE);
                                            holder.bannerImage.setImageResource(ata.squid.common.R.drawable.bigbutton_trending);
                                        }
                                    }
                                });
                    } else {
                        //banner already expired, show a generic banner
                        holder.bannerImage.setImageResource(ata.squid.common.R.drawable.bigbutton_trending);
                    }
                }

                tappables.set(position, new LargeFeatureTappable() {
                    @Override
                    public void onTap() {
                        onEssentialsTapped();
                    }
                });
            } else if (model instanceof VIPLounge) {
                holder.mainLayout.setVisibility(View.GONE);
                holder.bannerWrapper.setVisibility(View.VISIBLE);
                // A null or past expiry shows the unpurchased banner with no timer; otherwise the
                // purchased banner and a countdown to the expiry.
                Long expireTime = core.accountStore.getVipLoungeExpireDate();
                if (expireTime == null || core.getCurrentServerTime() > expireTime) {
                    holder.bannerImage.setImageResource(ata.squid.common.R.drawable.vip_banner_unpurchased);
                    holder.promoTimerLabel.setVisibility(View.GONE);
                } else {
                    holder.bannerImage.setImageResource(ata.squid.common.R.drawable.vip_banner_purchased);
                    long remainingMs = expireTime - core.getCurrentServerTime();
                    holder.promoTimerLabel.setText(ActivityUtils.tr(R.string.vip_lounge_store_banner_remainder_text,
                            Utility.formatApproxTime(remainingMs)));
                    holder.promoTimerLabel.setVisibility(View.VISIBLE);

                    final long expireTimeFinal = expireTime;
                    startLargeFeatureTimer(getTimerIdForStoreItem(model, null),
                            holder.promoTimerLabel, new UpdateTimerCountDownDelegate() {
                                @Override
                                public boolean checkTimerExpired() {
                                    // User's VIP has expired now
                                    long remainingTimeMs = expireTimeFinal - core.getCurrentServerTime();
                                    return remainingTimeMs <= 0;
                                }

                                @Override
                                public void setTimerText(TextView textView, boolean expired) {
                                    // On expiry the banner returns to the unpurchased image and
                                    // the label is hidden, so the player can buy again without a
                                    // rebind.
                                    if (expired) {
                                        // update VIP banner to allow user to buy vip again
                                        if (null != holder && null != holder.bannerImage) {
                                            holder.bannerImage.setImageResource(ata.squid.common.R.drawable.vip_banner_unpurchased);
                                            textView.setVisibility(View.GONE);
                                        }
                                    } else {
                                        long remainingTimeMs = expireTimeFinal - core.getCurrentServerTime();
                                        textView.setText(ActivityUtils.tr(R.string.vip_lounge_store_banner_remainder_text,
                                                Utility.formatApproxTime(remainingTimeMs)));
                                    }
                                }
                            });
                }


                tappables.set(position, new LargeFeatureTappable() {
                    @Override
                    public void onTap() {
                        onVipTapped();
                    }
                });
            } else if (model instanceof MarketplaceFeature) {
                final MarketplaceFeature feature = (MarketplaceFeature) model;
                // Tabbed features all use the same fixed banner image; tapping one opens its
                // tabbed popup.
                holder.bannerImage.setImageResource(ata.squid.common.R.drawable.jd_store);

                holder.mainLayout.setVisibility(View.GONE);
                holder.bannerWrapper.setVisibility(View.VISIBLE);

                tappables.set(position, new LargeFeatureTappable() {
                    @Override
                    public void onTap() {
                        onFeatureTapped(feature);
                    }
                });
            } else if (model instanceof MarketplaceSubscription) {
                //This is an Alexa promo
                holder.mainLayout.setVisibility(View.GONE);
                holder.bannerWrapper.setVisibility(View.VISIBLE);

                // The subscription banner is a fixed image; tapping it opens the subscription
                // fragment.
                holder.bannerImage.setImageResource(ata.squid.common.R.drawable.promo_carousel_alexa);

                tappables.set(position, new LargeFeatureTappable() {
                    @Override
                    public void onTap() {
                        onSubscriptionTapped();
                    }
                });
            }
        }


    }

    /**
     * Builds the largeFeatureTimers key from the model's simple class name plus an optional
     * suffix. A VIPLounge with no suffix gives "VIPLounge"; a Product with id "p1" gives
     * "Product_p1". Models of one class without a suffix share a key, so starting one timer
     * replaces the other.
     */
    private static String getTimerIdForStoreItem(Model storeItem, String optionalSubIdentifier) {
        String itemClassSimpleName = storeItem.getClass().getSimpleName();
        return (null != optionalSubIdentifier) ? (itemClassSimpleName + "_" + optionalSubIdentifier)
                : itemClassSimpleName;
    }

	//region marketplace
    public class SpecialGallery extends Gallery {
	    /**
	     * promoItems and vipLoungeItem are set later by ItemsAdapter.addPromoBundleAndVipLounge,
	     * and getAllItems reads them each time the carousel binds.
	     */
	    public List<Model> packItems;
	    public Map<String, Product> IAPItems;
	    public List<Model> promoItems;
	    public VIPLounge vipLoungeItem;

	    public SpecialGallery(String name,
                              List<Model> items,
                              List<Model> packItems,
                              Map<String, Product> IAPItems,
                              List<Model> promoItems,
                              GalleryType newType) {
	        super(name, items, newType);
	        this.packItems = packItems;
	        this.IAPItems = IAPItems;
	        this.promoItems = promoItems;
        }

	    /**
	     * Lists carousel pages in a fixed order: store promo, one essentials banner when essential
	     * features exist, each tabbed feature, this gallery's own tiles, the VIP banner when
	     * enabled and present, and one subscription banner when subscription products exist. A new
	     * list is built on each call, so it reflects store state at bind time.
	     */
	    @Override
        public List<Model> getAllItems() {
	        List<Model> allItems = new ArrayList<>();

	        //promo, if any
            if (null != promoItems) {
                allItems.addAll(promoItems);
            }

            //ess victory
            List<MarketplaceFeature> essVictoryList = core.marketplaceFeatureStore.getEssentialFeatures();
            if (null != essVictoryList && essVictoryList.size() > 0) {
                LargeFeatureEssentials essVicotryItem = core.marketplaceFeatureStore.getLargeFeatureEssentialsInfo();
                allItems.add(essVicotryItem);
            }

            //tabbed features
            List<MarketplaceFeature> tabList = core.marketplaceFeatureStore.getTabbedLargeFeatures();
            if (null != tabList && tabList.size() > 0) {
                for (MarketplaceFeature feature : tabList) {
                    allItems.add(feature);
                }
            }

            //pack items
            if (null != items) {
                allItems.addAll(items);
            }

            //VIP
            if (core.marketplaceFeatureStore.getVipLoungeFeature() && vipLoungeItem != null) {
                allItems.add(vipLoungeItem);
            }

            //ALEXA
            if (subscriptionProducts.size() != 0) {
                MarketplaceSubscription subscription = new MarketplaceSubscription();
                allItems.add(subscription);
            }

            return allItems;
        }
    }

    public class Gallery {
		public List<Model> items;
		public String name;
		public GalleryType type;
		public long endDate;
		public int displayType;

		public Gallery(String name, List<Model> items, GalleryType type) {
            // Galleries built this way have end date 0, so no sale ribbon, and the ITEM display
            // type, so regular tile sizing.
            this(name, items, type, 0, MarketplaceSection.SectionType.ITEM.value);
		}

		public Gallery(String name, List<Model> items, GalleryType type,
                       long endDate, int displayType) {
		    this.name = getDecoratedName(name);
		    this.items = items;
		    this.type = type;
		    this.endDate = endDate;
		    this.displayType = displayType;
        }

        /**
         * "Recommended" becomes a greeting with the player's friendly name; any other name passes
         * through unchanged.
         */
        private String getDecoratedName(String name) {
		    if ("Recommended".equals(name)) {
		        return "Handpicked for " + core.accountStore.friendlyName();
            } else {
		        return name;
            }
        }

		/**
		 * A null item list yields a new empty list, so callers can call isEmpty without a null
		 * check.
		 */
		public List<Model> getAllItems() {
		    if (items == null) {
		        return new ArrayList<Model>();
            }
			return items;
		}
	}
	public enum GalleryType {
		LARGE_FEATURE,
		SIDE_BY_SIDE,
		AVATAR,
		PET_OUTFIT,
		REGULAR;
	}

	/**
	 * Adapter for the vertical list: one Gallery per marketplace section, built in setup, with a
	 * row class chosen by gallery type. It owns the countdown timer whose ticks advance the
	 * carousel and the sale ribbons, and it patches galleries in place for avatar, promo and VIP
	 * changes, finding them through galleryPositions.
	 */
	public class ItemsAdapter extends HeterogeneousAdapter<ViewHolder, Gallery> implements ObservableTickableTimer.TickableTimerObserver {
		public static final int RECOMMENDED_SECTION = 1;

        // Current items adapter contains.
		public List<Gallery> galleries;
        // Mapping from section type to gallery index.
        private Map<String, Integer> galleryPositions;
        // Mapping from section type to section index.
        private Map<String, Integer> sectionPositions;

		private MarketplaceGalleryLargeFeatureView largeFeatureHolder;
		/**
		 * Ticks call onTick; startTimer registers this adapter and clearTimer stops it.
		 */
		private ObservableTickableTimer countdownTimer = new ObservableTickableTimer();

		/**
		 * Read once when the adapter is built; setSectionPositions and setup both index into this
		 * list.
		 */
		public List<MarketplaceSection> marketplaceSections =
                core.marketplaceFeatureStore.getMarketplaceSections();

		// List of avatars in Avatar Section.
		private List<Model> avatarModels = new ArrayList<>();

		public TypedArray sectionHeaderImages = getResources().obtainTypedArray(R.array.marketplace_section_header_images);

		@SuppressWarnings("unchecked")
		public ItemsAdapter(ImmutableList<Item.SortType> sortTypes) {
			// Layouts and holder classes are paired by index, and getViewType picks among the same
			// classes. The list given to super starts empty because getCount and getItem read
			// galleries instead. setSectionPositions must run before setup, since setup can reach
			// updateAvatarsList's inputs.
			super(MarketplaceGridActivity.this,
					new int[] {R.layout.marketplace_gallery, R.layout.marketplace_side_by_side_item, R.layout.marketplace_gallery_large},
					new Class[] {MarketplaceGalleryView.class, MarketplaceSideBySideView.class, MarketplaceGalleryLargeFeatureView.class},
					Lists.newArrayList());

            setSectionPositions();
			setup();
		}

        @Override
        public void bindView(int position, final Gallery galleryItem, View v,
                             ViewGroup parent, ViewHolder holder) {
			// Side-by-side rows wire the offerwall buttons and return before any gallery handling.
			// An offerwall promo of 20 shows the promo background and "+20%".
			if (galleryItem.type == GalleryType.SIDE_BY_SIDE) {
				MarketplaceSideBySideView sideBySideHolder = (MarketplaceSideBySideView) holder;
				sideBySideHolder.offerwallButton.setOnClickListener(MarketplaceGridActivity.ItemsAdapter.this::onOfferwallClicked);
				if (core.offerRewardManager.getOfferWallPromo() > 0) {
					sideBySideHolder.offerwallButton.setBackgroundResource(R.drawable.bg_earn_ec_selector_promo);
					sideBySideHolder.promoText.setText("+" + core.offerRewardManager.getOfferWallPromo() + "%");
				}

				if (core.offerRewardManager.revUOfferwallEnabled()) {
					sideBySideHolder.offerwallRevUButton.setOnClickListener(ItemsAdapter.this::onRevUOfferwallClicked);
				} else {
					sideBySideHolder.offerwallRevUButton.setVisibility(View.GONE);
				}
				return;
			}

            // 10 dp of horizontal padding, 30 px at density 3.
            int padding = (int) (10 * getResources().getDisplayMetrics().density);


            if (galleryItem.type == GalleryType.LARGE_FEATURE) {
                final MarketplaceGalleryLargeFeatureView largeFeatureView = (MarketplaceGalleryLargeFeatureView) holder;

                HorizontalListView galleryView = largeFeatureView.horizontalListView;
                galleryView.setPadding(padding, 0, padding, 0);
                galleryView.setVisibility(View.VISIBLE);
                galleryView.setPaginated(true);

                // A new carousel adapter is made on every bind, so the pages reflect the current
                // result of getAllItems.
                GalleryLargeFeatureItemsAdapter itemAdapater = new GalleryLargeFeatureItemsAdapter(galleryItem.getAllItems());
                galleryView.setAdapter(itemAdapater);
                largeFeatureView.dotIndicator.initDots(itemAdapater.getCount());

                // The page is read before the listener is attached and written back afterwards, so
                // the page restored below is the one held before this bind, whatever the listener
                // reports in between.
                int savedPage = currentLargeFeaturePage;
                galleryView.setOnPageChangedListener(galleryView.new OnPageChangeListener() {
                    @Override
                    public void onPageChanged(int page, int oldPage) {
                        currentLargeFeaturePage = page;
                        largeFeatureView.dotIndicator.selectDot(currentLargeFeaturePage);
                    }
                });
                currentLargeFeaturePage = savedPage;
                galleryView.setPage(currentLargeFeaturePage);
                largeFeatureView.dotIndicator.selectDot(currentLargeFeaturePage);

                // The holder is kept so scrollToNextItem can reach the carousel;
                // enableLargeFeatureScrollTimer does nothing until this is set.
                this.largeFeatureHolder = largeFeatureView;
                shouldScrollLargeFeature = true;
                this.enableLargeFeatureScrollTimer();
                // Tracks one gesture. ACTION_DOWN pauses auto-scroll and records the start; moves
                // check velocity to claim the gesture from the vertical list; UP or CANCEL
                // restores auto-scroll and snaps to a page, and an UP with no claimed drag taps
                // the current page. Every event is also passed to the view's own onTouchEvent, and
                // the listener returns false.
                galleryView.setOnTouchListener(new View.OnTouchListener() {
                    Long previousTime = null;
                    Float previousX = null;
                    Float previousY = null;
                    Float initialX = null;
                    boolean dragged = false;

                    // Speeds are px per ms since the previous sample. If horizontal speed exceeds
                    // vertical and their sum exceeds 1, the parent list may not intercept and the
                    // gesture counts as a drag: 30 px sideways and 5 px down in 10 ms gives 3 and
                    // 0.5, which locks. A purely horizontal move gives an infinite ratio, which
                    // also passes. The baseline always moves to the new sample.
                    private void lockIfThresholdReached(Long time, Float x, Float y) {
                        if (previousTime == null || previousX == null) {
                            return;
                        }
                        float dx = (x - previousX) / (time - previousTime);
                        float dy = (y - previousY) / (time - previousTime);
                        if (Math.abs(dx) / Math.abs(dy) > 1 && Math.abs(dx) + Math.abs(dy) > 1) {
                            parent.requestDisallowInterceptTouchEvent(true);
                            dragged = true;
                        }
                        previousTime = time;
                        previousX = x;
                        previousY = y;
                    }

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                previousTime = event.getDownTime();
                                previousX = event.getX();
                                initialX = event.getX();
                                previousY = event.getY();
                                disableLargeFeatureScrollTimer();
                                shouldScrollLargeFeature = false;
                                dragged = false;
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                previousTime = null;
                                previousX = null;
                                previousY = null;
                                parent.requestDisallowInterceptTouchEvent(false);
                                enableLargeFeatureScrollTimer();
                                shouldScrollLargeFeature = true;
                                if (initialX != null) {
                                    float dx = initialX - event.getX();
                                    // A release more than half the view's width from the start
                                    // moves one page toward the swipe. On a 1000 px view, ending
                                    // 600 px left of the start gives dx 600 and the next page; 600
                                    // px right gives the previous page. Shorter moves snap back to
                                    // the current page.
                                    if (Math.abs(dx) > v.getWidth() / 2) {
                                        ((HorizontalListView)v).setPage(currentLargeFeaturePage + (int) Math.signum(dx));
                                    } else {
                                        ((HorizontalListView) v).setPage(currentLargeFeaturePage);
                                    }
                                }
                                // Only a real ACTION_UP without a drag counts as a tap; CANCEL
                                // never does.
                                if (!dragged && event.getActionMasked() == MotionEvent.ACTION_UP && null != itemAdapater) {
                                    itemAdapater.tappedFeatureAt(currentLargeFeaturePage);
                                }
                                break;
                            case MotionEvent.ACTION_MOVE:
                                final int historySize = event.getHistorySize();
                                // Batched samples are replayed oldest first. Sample 0 only seeds
                                // the baseline when none exists; the loop checks samples 1 onward
                                // and then the current position.
                                if (historySize > 0) {
                                    if (previousTime == null || previousX == null) {
                                        previousTime = event.getHistoricalEventTime(0);
                                        previousX = event.getHistoricalX(0);
                                    }
                                    // Traverse in the order of the event history
                                    for (int i = 1; i < historySize; i++) {
                                        lockIfThresholdReached(event.getHistoricalEventTime(i),
                                                event.getHistoricalX(i),
                                                event.getHistoricalY(i));
                                    }
                                    lockIfThresholdReached(event.getEventTime(), event.getX(), event.getY());
                                } else {
                                    if (previousTime == null || previousX == null) {
                                        previousTime = event.getEventTime();
                                        previousX = event.getX();
                                        previousY = event.getY();
                                    } else {
                                        lockIfThresholdReached(event.getEventTime(), event.getX(), event.getY());
                                    }
                                }
                                break;
                        }
                        // Forwarding the event keeps the carousel's own paging and scrolling
                        // working; returning false leaves the event unconsumed.
                        v.onTouchEvent(event);
                        return false;
                    }
                });
                return;
            }

			final MarketplaceGalleryView galleryHolder = (MarketplaceGalleryView) holder;
			RecyclerView.OnScrollListener listener = null;
			RecyclerViewWithPosition galleryView = galleryHolder.horizontalView;
            ViewGroup.LayoutParams lp = galleryView.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			galleryHolder.horizontalView.setPadding(padding, 0, padding, 0);
			galleryHolder.horizontalView.setVisibility(View.VISIBLE);
			galleryHolder.noAvatars.setVisibility(View.GONE);
			galleryHolder.ribbon_layout.setVisibility(View.GONE);
			if (galleryItem.type != GalleryType.LARGE_FEATURE) {
                final DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// Avatar sections use the avatar tile layout and the taller row. Row heights use
				// the same factors as the tiles, so each gallery is one tile high.
				if (galleryItem.displayType == MarketplaceSection.SectionType.AVATAR.value) {
					GalleryItemsAdapter itemsAdapter =
                            new GalleryItemsAdapter(galleryItem.items, R.layout.marketplace_list_avatar_item, true);
					galleryView.setAdapter(itemsAdapter);
                    lp.height = (int) (metrics.widthPixels * 0.509375);
				} else {
					GalleryItemsAdapter itemsAdapter =
                            new GalleryItemsAdapter(galleryItem.items, R.layout.marketplace_list_item, false);
					galleryView.setAdapter(itemsAdapter);
                    lp.height = (int) (metrics.widthPixels * 0.3375);
				}

				galleryHolder.header.setVisibility(View.VISIBLE);
				// Header titles are shown in upper case.
				galleryHolder.headerTitle.setText(galleryItem.name.toUpperCase());

                // A non-zero end date shows the ribbon; its text is written by doTick on the next
                // tick.
                if (galleryItem.endDate != 0) {
                    galleryHolder.ribbon_layout.setVisibility(View.VISIBLE);
                    galleryHolder.setEndDate(galleryItem.endDate);
                }

                // Specify padding for smooth scrolling
                galleryHolder.horizontalView.setPadding((int)(metrics.widthPixels * 0.035), 0,
                        (int)(metrics.widthPixels * 0.035), 0);
				// Snaps to the nearest tile after a drag. needToScroll is set when dragging starts
				// and cleared at the first idle state, so the idle state after the snap's own
				// smooth scroll starts no second snap.
				listener = new RecyclerView.OnScrollListener() {
				    Boolean needToScroll = true;

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE && needToScroll) {
                            needToScroll = false;
                            // Scroll to the closest item
                            int scrollTo = Math.round(recyclerView.computeHorizontalScrollOffset()
                                    / (float) recyclerView.getChildAt(0).getWidth());
                            // The target is the scroll offset over the first attached child's
                            // width, rounded: 700 px with 334 px tiles gives 2.1, so tile 2. The
                            // scroller spends 100 ms per inch, about 0.21 ms per pixel at 480 dpi,
                            // and SNAP_TO_START aligns the tile's left edge.
                            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(MarketplaceGridActivity.this) {
                                private static final float MILLISECONDS_PER_INCH = 100f;

                                @Override
                                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                                    return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
                                }

                                @Override
                                protected int getHorizontalSnapPreference() {
                                    // Snaps to left edge of item, so that items that don't fit
                                    // within the width of the view can still be viewed, when
                                    // scrolled to.
                                    return LinearSmoothScroller.SNAP_TO_START;
                                }
                            };
                            smoothScroller.setTargetPosition(scrollTo);
                            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                            if (null != layoutManager) {
                                layoutManager.startSmoothScroll(smoothScroller);
                            }
                        } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                            needToScroll = true;
			            }
                    }

					// Offsets are stored only while the gallery moves, keyed by the row position
					// in RecyclerViewWithPosition.position; onEnter uses them to restore the
					// gallery later.
					@Override
					public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
						super.onScrolled(recyclerView, dx, dy);
						int scrollState = recyclerView.getScrollState();

						if (scrollState != RecyclerView.SCROLL_STATE_IDLE) {
							int offset = recyclerView.computeHorizontalScrollOffset();
							setOffsetForGallery(((RecyclerViewWithPosition) recyclerView).position, offset);
						}
					}
				};
			}
			// A new layout manager per bind resets the gallery to offset 0. Old scroll listeners
			// are cleared first so a recycled row does not keep the previous gallery's listener,
			// and position is set before any scroll can record an offset.
			LinearLayoutManager layoutManager = new LinearLayoutManager(galleryHolder.horizontalView.getContext());
			layoutManager.setOrientation(RecyclerView.HORIZONTAL);
			galleryHolder.horizontalView.position = position;
			galleryHolder.horizontalView.clearOnScrollListeners();
			galleryHolder.horizontalView.setLayoutManager(layoutManager);
			galleryHolder.horizontalView.addOnScrollListener(listener);

			// Empty galleries are hidden, except avatar galleries, which stay visible to show the
			// no-avatars message.
			if (galleryItem.getAllItems().isEmpty() && galleryItem.type != GalleryType.AVATAR
					&& galleryItem.type != GalleryType.SIDE_BY_SIDE) {
				galleryHolder.gallery.setVisibility(View.GONE);
			} else {
				galleryHolder.gallery.setVisibility(View.VISIBLE);
			}


			// "See All" button only available for avatars.
			if (galleryItem.type == GalleryType.AVATAR) {
				// getAvatars is computed again here, so the no-avatars message tracks current
				// inventory even when the gallery's own list is older.
				if (getAvatars().size() == 0) {
					galleryHolder.horizontalView.setVisibility(View.GONE);
					galleryHolder.noAvatars.setVisibility(View.VISIBLE);
				}
				galleryHolder.seeAllButton.setVisibility(View.VISIBLE);
				galleryHolder.seeAllButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The see-all button opens the avatar shop tab or the photo screen,
                        // depending on avatarStoreV1Enabled.
                        if (core.avatarStoreV1Enabled) {
                            ChangeAvatarActivity.startOnShopTab(MarketplaceGridActivity.this);
                        } else {
                            startActivity(new Intent(MarketplaceGridActivity.this, ChangePhotoActivity.class));
                        }
                    }
                });
			} else {
				galleryHolder.seeAllButton.setVisibility(View.GONE);
			}
		}

		@Override
		public int getCount() {
			return galleries.size();
		}

		@Override
		public Gallery getItem(int position) {
			return galleries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
        public int getSectionForPosition(int pos) {
            return pos;
		}

        @Override
        public Object[] getSections() {
		    return galleries.toArray();
		}

		/**
		 * Clamps the section into range: 7 with 5 galleries gives 4, -2 gives 0. With no galleries
		 * at all the result is -1.
		 */
		@Override
		public int getPositionForSection(int section) {
		    if (section < 0) {
		        section = 0;
            }

		    if (section >= galleries.size()) {
		        section = galleries.size() - 1;
            }

		    return section;
		}

		@Override
		public Class<? extends ViewHolder> getViewType(int row) {
			// Maps gallery type to row class; avatar, regular and pet outfit galleries share
			// MarketplaceGalleryView.
			GalleryType type = getItem(row).type;
			if (type == GalleryType.SIDE_BY_SIDE) {
				return MarketplaceSideBySideView.class;
			} else if (type == GalleryType.LARGE_FEATURE) {
				return MarketplaceGalleryLargeFeatureView.class;
			} else {
				return MarketplaceGalleryView.class;
			}
		}

		private void onOfferwallClicked(View view) {
			MarketplaceGridActivity.this.openOfferwall();
		}

		private void onRevUOfferwallClicked(View view) {
			MarketplaceGridActivity.this.openRevUOfferwall();
		}

		public void disableLargeFeatureScrollTimer() {
			// Resets the counter so that, once re-enabled, a full interval passes before the next
			// advance.
			largeFeatureTickCount = 0;
			largeFeatureScrollTimerRunning = false;
		}

		public void enableLargeFeatureScrollTimer() {
			// Does nothing until a carousel row has bound, so enabling auto-scroll before that has
			// no effect.
			if (largeFeatureHolder == null) {
				return;
			}
			largeFeatureTickCount = 0;
			largeFeatureScrollTimerRunning = true;
		}

		public void scrollToNextItem() {
			if (largeFeatureHolder == null) {
				return;
			}
			if (!shouldScrollLargeFeature) {
				return;
			}
			HorizontalListView listView = largeFeatureHolder.horizontalListView;
			if (listView.getAdapter().getCount() == 0 ) {
				return;
			}
			// Wraps to the first page: on page 3 of 4, (3 + 1) % 4 = 0. The page is stored first
			// so the dots and the next advance start from it.
			int nextItemIndex = (currentLargeFeaturePage + 1) % listView.getAdapter().getCount();
			listView.setPage(currentLargeFeaturePage = nextItemIndex);
		}

		@Override
		public void onTick() {
			// Counting runs only while the carousel is enabled, and shouldScrollLargeFeature is
			// checked again inside scrollToNextItem.
			if (largeFeatureScrollTimerRunning) {
				largeFeatureTickCount++;
				if (largeFeatureTickCount % LARGE_FEATURE_SCROLL_INTERVAL_TICKS == 0) {
					scrollToNextItem();
				}
			}
            // update all galleries
            for (int i = 0; i < itemslist.getChildCount(); ++i) {
                ViewHolder holder = (ViewHolder)itemslist.getChildAt(i).getTag();
                if (null != holder && holder instanceof MarketplaceGalleryView)
                    ((MarketplaceGalleryView) holder).doTick();
            }
		}

		public void clearTimer() {
			disableLargeFeatureScrollTimer();
			countdownTimer.clear();
		}

		public void startTimer() {
			// Clearing first keeps the adapter from being registered twice on the same timer.
			clearTimer();
			countdownTimer.addObserver(this);
			countdownTimer.start();
		}

		/**
		 * Recommended avatars the player does not own come first, each marked "HOT". They are
		 * followed by section tiles that are not recommended, not owned and active, so an avatar
		 * never appears twice. While recommendations have not loaded, all such section tiles are
		 * listed.
		 */
		private List<Model> getAvatars() {
			List<Model> avatars = new ArrayList<>();
			List<Model> tileAvatars = new ArrayList<>();
			Inventory userInventory = core.accountStore.getInventory();
			if (core.recommenderStore.hasLoadedRecommendedAvatars()) {
				for (int thisItemId : core.recommenderStore.getRecommendedAvatars()) {
					if (!userInventory.hasItem(thisItemId)) {
						Item thisItem = core.techTree.getItem(thisItemId);
						thisItem.highlightText = "HOT";
						avatars.add(thisItem);
					}
				}
			}

			for (Model itemModel : avatarModels) {
                final MarketplaceTile thisTile = (MarketplaceTile)itemModel;
                final Item thisItem = thisTile.item;
				if ((!core.recommenderStore.hasLoadedRecommendedAvatars() ||
						!core.recommenderStore.getRecommendedAvatars().contains(thisItem.id))
						&& !userInventory.hasItem(thisItem.id)
						&& thisItem.isActive()) {
					tileAvatars.add(thisTile);
				}
			}

			avatars.addAll(tileAvatars);

			return avatars;
		}

		/**
		 * Builds one gallery per section in section order, reading marketplaceFeatureLists at the
		 * same index. The large-feature section becomes a SpecialGallery carrying bundles and
		 * inAppPurchases; side-by-side and avatar sections get their own types; all others are
		 * REGULAR.
		 */
		private void setup() {
			galleries = new ArrayList<>();
            galleryPositions = new HashMap<>();

			//add the manually ordered features

			for (int idx = 0; idx < marketplaceSections.size(); ++idx) {
				MarketplaceSection section = marketplaceSections.get(idx);
				String header = getHeader(section);

				// Records the gallery index for each section type so updateAvatarsList,
				// addPromoBundleAndVipLounge and removePromoBundle can find it later. A repeated
				// section type keeps the last index.
				galleryPositions.put(section.type, galleries.size());
				if (section.type.equals(MarketplaceFeature.Type.LARGE_FEATURE_ITEM.getName())) {
                    galleries.add(new SpecialGallery(header,
                            marketplaceFeatureLists.get(idx),
                            bundles,
                            inAppPurchases,
                            null,
                            GalleryType.LARGE_FEATURE));
                } else {
					GalleryType type = GalleryType.REGULAR;
					if (section.type.equals(MarketplaceFeature.Type.SIDE_BY_SIDE.getName())) {
						type = GalleryType.SIDE_BY_SIDE;
					} else if (section.type.equals(MarketplaceFeature.Type.AVATAR.getName())) {
						type = GalleryType.AVATAR;
					}

					List<Model> items = getFeatures(section.type, idx);
					galleries.add(new Gallery(header, items, type,
							section.endDate,
							section.sectionDisplayType));
				}
            }

            // Adds promo and VIP here when products loaded before this adapter was built;
            // otherwise displayInAppPurchases adds them when they load.
            if (storePromoHasLoaded) {
                addPromoBundleAndVipLounge();
            }

			startTimer();
		}

		/**
		 * Returns one list per sort type, in the given order. Each list holds active items that
		 * pass the quest filter, with vanity and showcase items added for SPEAKER, and with gift
		 * items removed.
		 */
		private List<List<Model>> getAllItemsByType(ImmutableList<Item.SortType> sortTypes) {
			List<List<Model>> items = new ArrayList<>();

			for (Item.SortType thisType : sortTypes) {

				final TreeSet<Integer> userQuestIDsWithProgress = core.questData.getShowableInProgressUserQuestIDs() ;

				ArrayList<Item> activeItems = new ArrayList<>();

				addItemsFilteredByUserQuestIDs(activeItems, core.techTree.getActiveItemsForSortType(thisType), userQuestIDsWithProgress);

				if (thisType == Item.SortType.SPEAKER) {
					// Special case for pets and speakers to display vanity items -- add vanity items.
					addItemsFilteredByUserQuestIDs(activeItems, core.techTree.getActiveItemsForSortType(Item.SortType.VANITY_MITHRIL), userQuestIDsWithProgress);
					addItemsFilteredByUserQuestIDs(activeItems, core.techTree.getActiveItemsForSortType(Item.SortType.SORT_SHOWCASE_ITEM), userQuestIDsWithProgress);

				}

				// Strip out all the gift items
				List<Model> tempArrayList = new ArrayList<>();
				for (Item thisItem : activeItems) {
					if (!thisItem.gift) {
						tempArrayList.add(thisItem);
					}
				}

                items.add(tempArrayList);
			}
			return items;
		}

        /**
         * Items with no quest restriction are kept. Restricted items are kept when any of their
         * quests is in progress, and the break adds each item at most once.
         */
        private void addItemsFilteredByUserQuestIDs(ArrayList<Item> arrayListOfFilteredItems, ImmutableList<Item> startingItems, TreeSet<Integer> filterByUserQuestIDs) {
            for(Item item : startingItems) {
                if(item.storeQuestRestrictions == null || item.storeQuestRestrictions.size() == 0) {
                    arrayListOfFilteredItems.add(item);
                } else {
                    for(Integer questID : item.storeQuestRestrictions) {
                        if(filterByUserQuestIDs.contains(questID)) {
                            arrayListOfFilteredItems.add(item);
                            break;
                        }
                    }
                }
            }
        }

		/**
		 * A null header gives an empty title; otherwise it is formatted with the player's
		 * username.
		 */
		private String getHeader(MarketplaceSection section) {
		    if (section.header == null) {
		        return "";
            }
			return Formatting.plainFormattedString(section.header, core.accountStore.getPlayer().username);
		}

		/**
		 * Avatar sections save their raw tiles in avatarModels, which getAvatars and
		 * updateAvatarsList read later, and return the filtered avatars. Pet outfit sections
		 * ignore their tiles and list active marketplace skins. Side-by-side sections get no
		 * items. Any other section returns its tiles, or an empty list when they are null.
		 */
		private  List<Model> getFeatures(String sectionType, int index) {
            List<Model> tiles = marketplaceFeatureLists.get(index);
            if (sectionType.equals(MarketplaceFeature.Type.AVATAR.getName())) {
                avatarModels = tiles;
                return getAvatars();
            }

            if (sectionType.equals(MarketplaceFeature.Type.PET_OUTFIT.getName())) {
                return getPetOutfits();
            }

            if (sectionType.equals(MarketplaceFeature.Type.SIDE_BY_SIDE.getName())) {
                return new ArrayList<>();
            }

            if (tiles != null) {
                return tiles;
            }

            return new ArrayList<>();
        }

        private List<Model> getPetOutfits() {
            List<Model> result = new ArrayList<>();
            List<CompanionSkin> unpurchasedSkins = core.techTree.getMarketplaceSkins();

            for (CompanionSkin skin: unpurchasedSkins) {
                if (skin.isActive()) {
                    result.add(skin);
                }
            }

            return result;
        }

        /**
         * Rebuilds the avatar gallery in place, with end date 0 so no ribbon. It does nothing
         * unless the avatar section is in both position maps.
         */
        public void updateAvatarsList() {
            final String sectionType = MarketplaceFeature.Type.AVATAR.getName();

            if (galleryPositions.containsKey(sectionType) && sectionPositions.containsKey(sectionType)) {
                int galleryPosition = galleryPositions.get(sectionType);
                int sectionPosition = sectionPositions.get(sectionType);
                MarketplaceSection section = marketplaceSections.get(sectionPosition);
                Gallery gallery = new Gallery(getHeader(section), getAvatars(),
                        GalleryType.AVATAR, 0, section.sectionDisplayType);
                galleries.set(galleryPosition, gallery);
                this.notifyDataSetChanged();
            }
        }

        /**
         * Maps each section type to its index in marketplaceSections; with repeated types, the
         * last index wins.
         */
        private void setSectionPositions() {
	        sectionPositions = new HashMap<>();

	        for (int i = 0; i < marketplaceSections.size(); i++) {
	            sectionPositions.put(marketplaceSections.get(i).type, i);
            }
        }

        /**
         * Requires the large-feature gallery to be a SpecialGallery, as setup makes it. An active
         * promo replaces promoItems with a one-entry list, and a cached VIP product with the VIP
         * feature enabled adds a new VIPLounge. The list is notified only when one of them
         * changed.
         */
        public void addPromoBundleAndVipLounge() {
	        Product storePromoProduct = core.androidStoreManager.getCachedPromoProduct();
	        Product storeVIPProduct = core.androidStoreManager.getCachedVIPProduct();
            final String sectionType = MarketplaceFeature.Type.LARGE_FEATURE_ITEM.getName();

            boolean shouldNotify = false;
            if (galleryPositions.containsKey(sectionType)) {
                int galleryPosition = galleryPositions.get(sectionType);
                Gallery storePromoSpecialGallery = galleries.get(galleryPosition);

                // promo
                if (storePromoProduct != null && storePromoProduct.isPromoActive() &&
                    storePromoSpecialGallery instanceof SpecialGallery) {
                    shouldNotify = true;

                    SpecialGallery specialGallery = (SpecialGallery) storePromoSpecialGallery;
                    specialGallery.promoItems = new ArrayList<>();
                    specialGallery.promoItems.add(storePromoProduct);
                }

                // VIP
                if (storeVIPProduct != null && core.marketplaceFeatureStore.getVipLoungeFeature() &&
                        storePromoSpecialGallery instanceof SpecialGallery) {
                    shouldNotify = true;
                    SpecialGallery specialGallery = (SpecialGallery) storePromoSpecialGallery;
                    specialGallery.vipLoungeItem = new VIPLounge();
                }

                if (shouldNotify) {
                    this.notifyDataSetChanged();
                }
            }
        }

        /**
         * Empties the promo list of the large-feature gallery and notifies, so the next carousel
         * bind drops the promo page.
         */
        public void removePromoBundle() {
	        final String sectionType = MarketplaceFeature.Type.LARGE_FEATURE_ITEM.getName();
            if (galleryPositions.containsKey(sectionType)) {
                int galleryPosition = galleryPositions.get(sectionType);
                Gallery storePromoSpecialGallery = galleries.get(galleryPosition);
                if (storePromoSpecialGallery instanceof SpecialGallery) {
                    SpecialGallery specialGallery = (SpecialGallery) storePromoSpecialGallery;
                    specialGallery.promoItems.clear();
                    this.notifyDataSetChanged();
                }
            }
        }
	}

	/**
	 * Waits for productIdMap; until it exists nothing happens, and the loadInAppPurchases callback
	 * calls this again. Once the map exists the flag and the extra are cleared whether or not the
	 * product was found, so the dialog is attempted only once.
	 */
	private void tryDisplaySpecificIAP() {
	    if (null != productIdMap) {
            String specificProductId = getIntent().getStringExtra(ARGS_OPEN_SPECIFIC_IAP);
            Product specificProduct = productIdMap.get(specificProductId);

            if (specificProduct != null) {
                IAPBundleDialog.showIAPBundleDialog(specificProduct, getSupportFragmentManager());
            }

            shouldDisplaySpecificIAP = false;
            getIntent().removeExtra(ARGS_OPEN_SPECIFIC_IAP);
        }
    }

    /**
     * Sorts loaded products into the two buckets: regen and points products are skipped, products
     * that cannot be bought are dropped, V1 subscriptions go to subscriptionProducts, and the rest
     * go into inAppPurchases by id. The list is then notified, and the promo and VIP entries are
     * added to an adapter that already exists.
     */
    private void displayInAppPurchases(List<Product> products) {
        inAppPurchases.clear();
        subscriptionProducts.clear();
        for (Product product : products) {
            if (product.productId.startsWith(DOCTORS_NOTES_ID_PREFIX) ||
                    product.productId.startsWith(EXTRA_CREDITS_ID_PREFIX)) {
                // Regen and points products are not listed in the marketplace
                continue;
            } else if (TunaUtility.checkIAPCanBePurchased(product)) {
                if (product.isSubscription && TunaUtility.productIsV1Subscription(product)) {
                    subscriptionProducts.add(product);
                } else {
                    inAppPurchases.put(product.productId, product);
                }
            }
        }

        refreshList(false);
        showStorePromo();

        storePromoHasLoaded = true;
        if (null != adapter) {
            // if it's in scrollable list, add it there
            adapter.addPromoBundleAndVipLounge();
        }

    }

    private void showStorePromo() {
    }

    /**
     * Removes products that can no longer be bought, and refreshes only when something was
     * removed. Iterating over a copy of the key set allows removing from the map inside the loop.
     */
    private void processIAPAfterPurchase() {
        if (inAppPurchases == null) {
            return;
        }

        //Remove purchased items from cache
        Set<String> keySetCopy = new HashSet<>(inAppPurchases.keySet());
        boolean isRefreshList = false;
        for (String productId : keySetCopy) {
            Product product = inAppPurchases.get(productId);
            if (null != product && !TunaUtility.checkIAPCanBePurchased(product)) {
                isRefreshList = true;
                inAppPurchases.remove(productId);
            }
        }

        if (isRefreshList) {
            refreshList(false);
        }
    }

	/**
	 * Only one of the three opening extras takes effect, tested in the order mr cash, EC, DN.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Bundle args = getIntent().getExtras();
        if (null != args) {
            if (args.getBoolean(ARGS_OPEN_MR_CASH, false)) {
                openMrCash();
            } else if (args.getBoolean(ARGS_OPEN_EC, false)) {
                openEC();
            } else if (args.getBoolean(ARGS_OPEN_DN, false)) {
                openDN();
            }
        }

        // The request key is the same string the offer dialog is shown with in
        // onOfferInstanceClicked.
        getSupportFragmentManager()
                .setFragmentResultListener("targeted_offers_dialog", this,
                        (requestKey, result) -> onTargetedOfferPurchaseResult(requestKey, result));
	}

	@Override
    public void onPause() {
        super.onPause();
        // Stops auto-scroll, the adapter's tick timer and every countdown runnable, so no timer
        // writes to the screen while it is paused.
        shouldScrollLargeFeature = false;
        if (null != adapter)
            adapter.clearTimer();
        clearLargeFeatureTimers();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows details deferred from onActivityResult; Android delivers activity results before
        // onResume.
        if (null != showTrendingItemDetailsItemId) {
            showItemDetails(core.techTree.getItem(showTrendingItemDetailsItemId), false, false, true);
            showTrendingItemDetailsItemId = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the offer data that onLogin loads with loadOffers.
        core.offerRewardData.clearOffers();
    }

	@Override
	public void onStop() {
        super.onStop();
		// Clearing the flag makes the next onLogin run the full setup again, with new offset and
		// timer maps.
		activityHasLoadedOnce = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Cancelled or failed results are ignored for every request code.
		if (resultCode != RESULT_OK) {
			return;
		}

		if (requestCode == SHOW_EC_FLOW) {
			// Do nothing since we don't need to handle the user's EC flow
		} else if (requestCode == BUY_AMOUNT_REQUEST) {
			buyItem(ChooseItemAmountCommonActivity.getItemId(intent), ChooseItemAmountCommonActivity.getPickedAmount(intent));
		} else if (requestCode == SELL_AMOUNT_REQUEST) {
			sellItem(ChooseItemAmountCommonActivity.getItemId(intent), ChooseItemAmountCommonActivity.getPickedAmount(intent));
		} else if (requestCode == SHOW_ITEM_DETAILS) {
			// Only the id is stored here; onResume opens the details.
			showTrendingItemDetailsItemId = MarketplaceSimplePopUpActivity.getItemId(intent);
		} else if (requestCode == BUY_PACK) {
			// Drops products that are no longer purchasable, then opens the dialog for the bought
			// bundle, found by id in the loaded bundles.
			processIAPAfterPurchase();

			final int purchasedBundleId = MarketplacePopUpActivity.getBundleId(intent);
			for (Model m : bundles) {
				if (m instanceof ata.squid.core.models.store.Bundle) {
					ata.squid.core.models.store.Bundle bundle = (ata.squid.core.models.store.Bundle) m;
					if (bundle.id == purchasedBundleId) {
						showBundleDialog(bundle, null);
						return;
					}
				}
			}
		} else if (requestCode == VIP_LOUNGE_SPLASH) {
		    if (adapter != null) {
		        // Notifying rebinds the carousel, so the VIP banner reflects the new expiry.
		        adapter.notifyDataSetChanged();
            }
        } else if(requestCode == TargetedOfferBaseActivity.TARGETED_OFFER_PURCHASED) {
            // Reloads targeted offers after an offer activity reports a purchase; the result
            // itself is not used here.
            core.targetedOfferManager.getTargetedOffers(new ProgressCallback<TargetedOfferPacket>("Loading...") {
                @Override
                public void onResult(TargetedOfferPacket result) throws RemoteClient.FriendlyException {
                }
            });
        }
	}

	/**
	 * Returns the stored offset capped at defaultVal: stored 500 with a cap of 300 gives 300, with
	 * the maximum int cap gives 500. A gallery with nothing stored gives 0, not defaultVal.
	 */
	private int getOffsetForGallery(int idx, int defaultVal) {
		Integer foundValue = galleryOffsets.get(idx);
		if (foundValue == null) {
			return 0;
		}
		if (foundValue >= defaultVal) {
			return defaultVal;
		}
		return foundValue;
	}

	private int getOffsetForGallery(int idx) {
		return getOffsetForGallery(idx, Integer.MAX_VALUE);
	}

	private void setOffsetForGallery(int idx, int offset) {
		galleryOffsets.put(idx, offset);
	}

	private void getOne(final int itemId) {
        buyItem(itemId, 1);
	}

	private void buyItem(final int itemId, final int amount) {
		Item item = core.techTree.getItem(itemId);
		if (item.getType() == Item.Type.AVATAR) {
			buyAvatar(item);
		} else {
            // Decides how a no-points failure is shown: points purchases offer the EC dialog,
            // other purchases show the no-cash notice.
            boolean isPointsPurchase = item.pointsCost > 0;
			// An amount of 0 or less sends no request.
			if (amount > 0) {
				if (item.hasMarketplaceConversion()) {
					core.purchaseManager.convert(itemId, 1, amount, new ProgressCallback<Void>(getString(R.string.store_buying_item)) {
						@Override
						public void onFailure(RemoteClient.Failure e) {
							if (e instanceof RemoteClient.ServerFailure) {
								RemoteClient.ServerFailure serverFailure = (RemoteClient.ServerFailure)e;
								// A server response with "expired" true gets the default failure
								// handling. A message found in points_store_no_points_failures
								// shows the no-cash notice and ends the progress with onComplete.
								// Other server failures also get the default handling.
								if (!serverFailure.response.isNull("expired") && serverFailure.response.optBoolean("expired")) {
									super.onFailure(e);
									return;
								}
								CharSequence failureMessage = getFailureMessage(e);
                                final String[] noPointsErrorMessages = getResources().getStringArray(R.array.points_store_no_points_failures);

                                if (Arrays.asList(noPointsErrorMessages).contains(failureMessage)) {
                                    ActivityUtils.showPointsStoreFailure(MarketplaceGridActivity.this, getResources().getString(R.string.marketplace_no_cash));
                                    onComplete();
                                    return;
								}

								super.onFailure(e);
							}
						}

						@Override
						public void onResult(Void result) {

                            showToast(R.string.marketplace_bought);

							// A dialog whose view is gone is dropped instead of refreshed;
							// otherwise it refreshes to show the new ownership.
							if (presentedItemDetailsDialog != null) {
                                if (null == presentedItemDetailsDialog.getView()) {
                                    presentedItemDetailsDialog = null;
                                    return;
                                }
                                presentedItemDetailsDialog.refreshUI();
                            }
						}
					});
				} else {
					core.purchaseManager.buyItem(itemId, amount, new ProgressCallbackPointsStoreFailure<JSONObject>(getString(R.string.store_buying_item)) {
						@Override
						public void onFailure(RemoteClient.Failure e) {
							if (e instanceof RemoteClient.ServerFailure) {
								RemoteClient.ServerFailure serverFailure = (RemoteClient.ServerFailure)e;
								if (!serverFailure.response.isNull("expired") && serverFailure.response.optBoolean("expired")) {
									super.onFailure(e);
									return;
								}
								CharSequence failureMessage = getFailureMessage(e);
                                final String[] noPointsErrorMessages = getResources().getStringArray(R.array.points_store_no_points_failures);

                                if (Arrays.asList(noPointsErrorMessages).contains(failureMessage)) {
                                    if (isPointsPurchase) {
                                        showECDialog();
                                    } else {
                                        ActivityUtils.showPointsStoreFailure(MarketplaceGridActivity.this, getResources().getString(R.string.marketplace_no_cash));
                                    }
                                    onComplete();
                                    return;
								}

								super.onFailure(e);
							}
						}

						@Override
						public void onResult(JSONObject result) {
							try {
								// Reads "purchased_count" and the purchased object's id for the
								// message; any failure while parsing falls back to the generic
								// bought message.
								final int numBought = result.getInt("purchased_count");
								int id = result.getJSONObject("purchased_object").getInt("id");
								CharSequence message = ActivityUtils.tr(R.string.marketplace_you_got, numBought, core.techTree.getItem(id).name);
								showToast(message);
							} catch (Exception ex) {
								showToast(R.string.marketplace_bought);
							}

							if (presentedItemDetailsDialog != null) {
                                if (null == presentedItemDetailsDialog.getView()) {
                                    presentedItemDetailsDialog = null;
                                    return;
                                }
                                presentedItemDetailsDialog.refreshUI();
                            }
						}
					});
				}
			}
		}
	}


    /**
     * Opens the promo dialog only while the cached promo exists and is active.
     */
    public void displayStorePromoDialog() {
        Product storePromoProduct = core.androidStoreManager.getCachedPromoProduct();
        if (null != storePromoProduct && storePromoProduct.isPromoActive()) {
            // Displays Store Promo Dialog
            StorePromoDialog promoDialog = StorePromoDialog.newInstance(storePromoProduct);
            promoDialog.show(getSupportFragmentManager(), StorePromoDialog.class.getName());
        }
    }

	private void sellItem(final int itemId, final int amount) {
		if (amount > 0) {
			core.purchaseManager.sellItem(itemId, amount, new ProgressCallback<Long>(getString(R.string.store_selling_item)) {
				@Override
				public void onResult(Long newBalance) throws RemoteClient.FriendlyException {
					// The server returns the new balance, which the message shows.
					CharSequence message = ActivityUtils.tr(R.string.marketplace_sold, TunaUtility.formatDecimal(newBalance));
					showLongToast(message);
				}
			});
		}
	}

    /**
     * Cancels any pending run for the id before removing it, so the runnable cannot post again.
     */
    public void endLargeFeatureTimer(String timerId) {
        //remove callback if exists
        TimerCountDownRunnable runnable = largeFeatureTimers.get(timerId);
        if (null != runnable) {
            largeFeatureTimerHandler.removeCallbacks(runnable);
        }
        largeFeatureTimers.remove(timerId);
    }

    public void clearLargeFeatureTimers() {
        // Can run before the first onLogin has created the map, as from onPause.
        if (null == largeFeatureTimers) {
            return;
        }

        for (TimerCountDownRunnable runnable : largeFeatureTimers.values()) {
            largeFeatureTimerHandler.removeCallbacks(runnable);
        }
        largeFeatureTimers.clear();
    }

	/**
	 * Labels are written only when they exist in the current layout. The account is stored and the
	 * list notified so tiles bind against the new balance.
	 */
	ObserverActivity.Observes<BankAccount> bankAccountChanged = new BaseActivity.BaseObserves<BankAccount>() {
		public void onUpdate(BankAccount bankAccount, Object extra) {
			TextView tv = findViewById(R.id.marketplace_list_nobility);
			if (tv != null) {
				tv.setText(TunaUtility.formatDecimal(bankAccount.getPoints()));
				tv = findViewById(R.id.marketplace_list_cash);
				tv.setText(TunaUtility.formatDecimal(bankAccount.getBalance()));
			}
			MarketplaceGridActivity.this.bankAccount = bankAccount;

			refreshList(false);

		}
	};

	/**
	 * Any change to targeted offers rebuilds all sections, because offer tiles are built into the
	 * section lists in setUpFeatures.
	 */
	ObserverActivity.Observes<TargetedOfferStore> targetedOfferStoreChanged = new BaseActivity.BaseObserves<TargetedOfferStore>() {
		@Override
		public void onUpdate(TargetedOfferStore resource, @Nullable Object extra) {
			setUpFeatures();
		}
	};

	/**
	 * Feature or section changes rebuild every section list and, when any feature exists, the
	 * adapter.
	 */
	ObserverActivity.Observes<MarketplaceFeatureStore> marketplaceFeatureStoreChanged = new BaseActivity.BaseObserves<MarketplaceFeatureStore>() {
		@Override
		public void onUpdate(MarketplaceFeatureStore resource, Object extra) {
			setUpFeatures();
		}
	};

	/**
	 * Updates the regen label and list, then re-checks products, since an inventory change can
	 * make a product no longer purchasable.
	 */
	ObserverActivity.Observes<Inventory> inventoryChanged = new BaseActivity.BaseObserves<Inventory>() {
		public void onUpdate(Inventory inventory, Object extra) {
			ownedRegenItem = inventory.getRegenItem();
			TextView tv = findViewById(R.id.marketplace_list_regen);
			if (tv != null) {
				if( ownedRegenItem != null) {
					tv.setText(TunaUtility.formatDecimal(ownedRegenItem.getCount()));
				} else {
					tv.setText("0");
				}
			}
			refreshList(false);

			processIAPAfterPurchase();
		}
	};

	// Runs whenever the list of recommended avatars is updated.
	ObserverActivity.Observes<RecommenderStore> recommenderStoreChanged = new BaseObserves<RecommenderStore>() {
		@Override
		public void onUpdate(RecommenderStore resource, Object extra) {
			if (adapter != null) {
				adapter.updateAvatarsList();
			}
		}
	};

	@Override
	public void onLogin() throws RemoteClient.FriendlyException {
        // Auto-scroll resumes unless a details dialog is still attached.
        shouldScrollLargeFeature = true;

        if (null != this.presentedItemDetailsDialog && null != presentedItemDetailsDialog.getView())
            shouldScrollLargeFeature = false;

        // Repeat logins only re-attach the observers and replay current bank and inventory values,
        // keeping the layout and loaded data.
        if (activityHasLoadedOnce) {
            observe(core.accountStore.getBankAccount(), bankAccountChanged);
            bankAccountChanged.onUpdate(core.accountStore.getBankAccount(), null);

			observe(core.accountStore.getInventory(), inventoryChanged);
			inventoryChanged.onUpdate(core.accountStore.getInventory(), null);

			observe(core.marketplaceFeatureStore, marketplaceFeatureStoreChanged);

			observe(core.targetedOfferStore, targetedOfferStoreChanged);
			return;
		}
		activityHasLoadedOnce = true;

        // Both maps must exist before any gallery binds, since binding reads offsets and starts
        // timers.
        galleryOffsets = new HashMap<>();
        largeFeatureTimers = new HashMap<>();

		setContentViewWithChatShell(R.layout.marketplace_list);
		setTitle("Store");

		observe(core.accountStore.getBankAccount(), bankAccountChanged);
		bankAccountChanged.onUpdate(core.accountStore.getBankAccount(), null);

		observe(core.accountStore.getInventory(), inventoryChanged);
		inventoryChanged.onUpdate(core.accountStore.getInventory(), null);

		observe(core.marketplaceFeatureStore, marketplaceFeatureStoreChanged);

		observe(core.recommenderStore, recommenderStoreChanged);

		observe(core.targetedOfferStore, targetedOfferStoreChanged);

        // All four loads run asynchronously, so setUpFeatures may run several times as sections,
        // features and products arrive.
        loadInAppPurchases();
		loadBundles();
        loadSections();
		loadPointsStore();

		// Requests recommendations only when none are loaded; recommenderStoreChanged then
		// refreshes the avatar gallery.
		if (!core.recommenderStore.hasLoadedRecommendedAvatars()) {
			core.purchaseManager.getRecommendedAvatars(null);
		}

        // The bank bar's three buttons open the same screens as the three opening extras.
        bankBarFragment = ((PimdFragmentFactory) FragmentFactory.sharedInstance).createBankBarFragment(null);
        bankBarFragment.setBalanceButtonOnClick(v -> openMrCash());
        bankBarFragment.setPointsButtonOnClick(v -> openEC());
        bankBarFragment.setRegenButtonOnClick(v -> openDN());
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.add(R.id.bank_bar_holder, bankBarFragment, null);
        // commitAllowingStateLoss lets the commit go through even after the activity state has
        // been saved.
        trans.commitAllowingStateLoss();

        ((ImageView)findViewById(R.id.menu_shop_icon)).setImageResource(ata.squid.common.R.drawable.hamburger_ico_shop_active);
        ((TextView)findViewById(R.id.menu_shop_text)).setTextColor(getResources().getColor(R.color.ui_light_purple));
        // Removing the listener makes the store's own menu entry do nothing while the store is
        // open.
        findViewById(R.id.btn_menu_shop).setOnClickListener(null);

        core.offerRewardData.loadOffers(this);

        if (getIntent().hasExtra(ARGS_OPEN_SPECIFIC_IAP)) {
            shouldDisplaySpecificIAP = true;
            tryDisplaySpecificIAP();
        }
	}

    private void loadInAppPurchases() {
        core.androidStoreManager.getProducts(null, new ProgressCallback<List<Product>>("Loading...") {
            @Override
            public void onResult(List<Product> products) throws RemoteClient.FriendlyException {
                // The product map and lists are set only while the activity is not finishing. The
                // sections are reloaded in any case, so product tiles held back for missing data
                // can now be built.
                if (!isFinishing()) {
                    Map<String, Product> tmpProductIdMap = new HashMap<>();
                    for (Product product : products) {
                        tmpProductIdMap.put(product.productId, product);
                    }
                    productIdMap = tmpProductIdMap;
                    if (!marketplaceFeatureLists.isEmpty()) {
                        filterInvalidMarketplaceTiles();
                    }
                    displayInAppPurchases(products);
                }
                loadSections();
                if (shouldDisplaySpecificIAP) {
                    tryDisplaySpecificIAP();
                }
            }
        });
    }

    /**
     * Needs productIdMap to be set. Product tiles whose id is not in the map are dropped; item
     * tiles and non-tile models are kept.
     */
    public void filterInvalidMarketplaceTiles() {
        for (int i = 0; i < marketplaceFeatureLists.size(); i++) {
            List<Model> tileList = marketplaceFeatureLists.get(i);
            List<Model> filterTileList = new ArrayList<>();
            for (Model tile : tileList) {
                if (tile instanceof MarketplaceTile) {
                    MarketplaceTile mplTile = (MarketplaceTile) tile;
                    if (mplTile.productId != null) {
                        if (!productIdMap.containsKey(mplTile.productId)) {
                            continue;
                        }
                    }
                }
                filterTileList.add(tile);
            }
            marketplaceFeatureLists.set(i, filterTileList);
        }
        refreshList(false);
    }

    private void showToast(int resId) {
		showToast(ActivityUtils.tr(resId));
	}

	private void showToast(CharSequence message) {
		showToast(message, Toast.LENGTH_SHORT);
	}

	private void showLongToast(CharSequence message) { showToast(message, Toast.LENGTH_LONG); }

	/**
	 * The toast's duration and text are set again on each call, so successive messages reuse the
	 * one instance.
	 */
	private void showToast(CharSequence message, int duration) {
		if (prettyToast == null) {
			prettyToast = ActivityUtils.makePrettyToast(this, "", Toast.LENGTH_SHORT);
		}

		prettyToast.setDuration(duration);
		ActivityUtils.updatePrettyToastMessage(prettyToast, message);
		prettyToast.show();
	}

	/**
	 * Server failures follow the same rules as buyItem, except that a no-points failure always
	 * offers the EC dialog. A success refreshes any open dialog and rebuilds the avatar gallery so
	 * the avatar just bought disappears.
	 */
	private void buyAvatar(final Item item) {
		core.purchaseManager.buyChangeAvatarType(
		        3, item.id, new ProgressCallbackPointsStoreFailure<Void>(ActivityUtils.tr(R.string.change_photo_changing)) {
					@Override
					public void onResult(Void result) throws RemoteClient.FriendlyException {
						ActivityUtils.makePrettyToast(MarketplaceGridActivity.this, getString(R.string.change_photo_success), Toast.LENGTH_LONG).show();
						if (presentedItemDetailsDialog != null) {
						    presentedItemDetailsDialog.refreshUI();
                        }

                        adapter.updateAvatarsList();
					}

                    @Override
                    public void onFailure(RemoteClient.Failure e) {
                        if (e instanceof RemoteClient.ServerFailure) {
                            RemoteClient.ServerFailure serverFailure = (RemoteClient.ServerFailure)e;
                            if (!serverFailure.response.isNull("expired") && serverFailure.response.optBoolean("expired")) {
                                super.onFailure(e);
                                return;
                            }
                            CharSequence failureMessage = getFailureMessage(e);
                            final String[] noPointsErrorMessages = getResources().getStringArray(R.array.points_store_no_points_failures);

                            if (Arrays.asList(noPointsErrorMessages).contains(failureMessage)) {
                                showECDialog();
                                onComplete();
                                return;
                            }

                            super.onFailure(e);
                        }
                    }
                });
	}

	/**
	 * Every call in this class passes null for itemViews, so only the toast, list update and
	 * refresh follow a purchase.
	 */
	private void showBundleDialog(final ata.squid.core.models.store.Bundle bundle, final ItemViewUnlocked itemViews) {
		View dialogView = getLayoutInflater().inflate(R.layout.marketplace_bundle_dialog, null);
		((TextView) dialogView.findViewById(R.id.marketplace_bundle_dialog_nobility)).setText(TunaUtility.formatDecimal(bundle.pointsCost.intValue()));
		((TextView) dialogView.findViewById(R.id.marketplace_bundle_dialog_bundle_name)).setText(bundle.name);
		((TextView) dialogView.findViewById(R.id.marketplace_bundle_dialog_bundle_description)).setText(bundle.description);
		core.mediaStore.fetchBundleImage(bundle.id, (ImageView) dialogView.findViewById(R.id.marketplace_bundle_dialog_image));

		final CustomDialog dialog = new CustomDialog(this);
		((GridView) dialogView.findViewById(R.id.marketplace_bundle_dialog_grid)).setAdapter(new BundleContentAdapter(bundle.content));

		Button buyButton = dialogView.findViewById(R.id.marketplace_bundle_dialog_action);
		buyButton.setText("Buy");
		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				core.pointsManager.buyBundle(bundle.id, new ProgressCallback<Void>(getString(R.string.store_buying_propack)) {
					@Override
					public void onResult(Void result) {
						ActivityUtils.makePrettyToast(MarketplaceGridActivity.this, R.string.marketplace_bundle_bought, Toast.LENGTH_SHORT).show();
						if (itemViews != null) {
							itemViews.owned.setText("OWNED: 1 / 1");
							itemViews.pointsBuy.setEnabled(false);
							itemViews.pointsBuy.setOnClickListener(null);
						}
						// Remove the bought bundle from the list
						for (int i = 0; i < bundles.size(); i++) {
							if (((ata.squid.core.models.store.Bundle) bundles.get(i)).id == bundle.id) {
								bundles.remove(i);
								break;
							}
						}
						refreshList(false);
					}
				});
				// The dialog closes right after the request starts; the result is handled by the
				// callback.
				dialog.dismiss();
			}
		});

		((Button) dialogView.findViewById(R.id.marketplace_bundle_dialog_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setDialogView(dialogView);
		dialog.show();
	}

	private void showECDialog() {
		ActivityUtils.showConfirmationDialog(
				this,
				getResources().getString(R.string.marketplace_no_ec_message),
		        R.string.marketplace_no_ec_ok,
		        R.string.marketplace_no_ec_cancel,
		        new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onEcDialogOkClicked(v);
					}
				},
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onEcDialogCancelClicked(v);
					}
				});
	}

	/**
	 * false only notifies an existing adapter and does nothing when there is none. true stops the
	 * old adapter's timer, builds a new ItemsAdapter from the current data and installs a fresh
	 * scroll listener.
	 */
	private void refreshList(boolean recreateAdapter) {
		if (!recreateAdapter) {
			if (adapter != null){
				adapter.notifyDataSetChanged();
			}
			return;
		}

		if (adapter != null) {
			adapter.clearTimer();
		}
		adapter = new ItemsAdapter(itemTypes);
		itemslist.setAdapter(adapter);

		itemslist.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int oldFirstVisibleItem = 0;
			private int oldLastVisibleItem = 0;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Compares the visible window with the last call: moving the first visible row
				// from 2 to 4 exits rows 2 to 4; moving back from 4 to 2 enters rows 2 and 3. The
				// last visible row is handled the same way at the bottom edge.
				if (firstVisibleItem > oldFirstVisibleItem) {
					for (int i = oldFirstVisibleItem; i <= firstVisibleItem; i++) {
						onExit(i);
					}
				} else if (firstVisibleItem < oldFirstVisibleItem) {
					for (int i = firstVisibleItem; i < oldFirstVisibleItem; i++) {
						onEnter(i);
					}
				}

				int lastVisibleItem = (firstVisibleItem + visibleItemCount) - 1;
				if (lastVisibleItem < oldLastVisibleItem) {
					for (int i = lastVisibleItem; i <= oldLastVisibleItem; i++) {
						onExit(i);
					}
				}	else if (lastVisibleItem > oldLastVisibleItem) {
					for (int i = oldLastVisibleItem + 1; i <= lastVisibleItem; i++) {
						onEnter(i);
					}
				}

				oldFirstVisibleItem = firstVisibleItem;
				oldLastVisibleItem = lastVisibleItem;
			}

			// onEnter and onExit are called when a row enters or exits the visible window. They are not supported by the android provided OnScrollListener
			public void onEnter(int pos) {
				// The child index is the list position minus the first visible position, and a row
				// not attached gives null. scrollBy moves the gallery from where its new layout
				// manager put it, offset 0, back to its stored offset.
				View row = itemslist.getChildAt(pos - itemslist.getFirstVisiblePosition());
				if (row != null) {
					RecyclerViewWithPosition gallery = row.findViewById(R.id.gallery_horizontal_view);
					if (gallery != null) {
						gallery.scrollBy(getOffsetForGallery(gallery.position), 0);
					}
				}
			}

			public void onExit(int pos) {

			}
		});
	}

    private void openDN() {
        MarketplaceUtils.openDN(this);
    }

	private void openMrCash() {
	    MarketplaceUtils.openMrCash(this);
	}

	private void openEC() {
	    MarketplaceUtils.openEC(this);
	}

	private void openOfferwall() {
        // When consent is needed the offerwall opens only after the player agrees, and the
        // acceptance is sent first; declining does nothing.
        if (core.gdprManager.shouldShowGDPRDialog()) {
            ActivityUtils.showConfirmationDialog(this,
                    core.gdprManager.getGDPRMessage(3),
                    R.string._gdpr_agree, R.string._gdpr_disagree,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            core.gdprManager.sendGDPRAcceptance();
                            core.offerRewardData.showOffers(MarketplaceGridActivity.this);
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // do nothing
                        }
                    },
                    "Warning!");
        } else {
            core.offerRewardData.showOffers(this);
        }
    }

    private void openRevUOfferwall() {
        int userId = core.accountStore.getPlayer().userId;
        core.offerRewardManager.openRevUOfferwall(MarketplaceGridActivity.this, userId);
    }

	/**
	 * Avatars already in use are refused with an alert. When maxCount is set the picker allows
	 * only the remaining room, so maxCount 10 with 3 owned allows 7. Selling allows up to the
	 * amount owned.
	 */
	private void showItemPicker(Item item, ItemViewUnlocked itemViews, boolean toBuy) {
		Inventory inventory = core.accountStore.getInventory();
		PlayerItem inventoryItem = inventory.getItem(item.id);
		int owned = inventoryItem == null ? 0 : inventoryItem.getCount();

		if (toBuy) {
			if ((item.getType() == Item.Type.AVATAR) && (core.accountStore.getPlayer().avatarId == item.id)) {
				ActivityUtils.showAlertDialog(this, getString(R.string.change_photo_already_selected));
				return;
			}

			if (item.maxCount > 0) {
				startActivityForResult(
						ChooseItemAmountCommonActivity.createIntent(item.id, item.maxCount - owned, toBuy),
						BUY_AMOUNT_REQUEST);
			} else {
				startActivityForResult(
						ChooseItemAmountCommonActivity.createIntent(item.id, toBuy),
						BUY_AMOUNT_REQUEST);
			}

		} else {
			startActivityForResult(
					ChooseItemAmountCommonActivity.createIntent(item.id, owned, toBuy),
					SELL_AMOUNT_REQUEST);
		}
	}
    /**
     * Connects the details dialog's buttons: get more opens the amount picker, get one buys a
     * single unit, and sell opens the sell picker.
     */
    private ItemDetailsCommonDialog.OnItemDetailsCommonDialogResult newItemDialogResult() {
        return new ItemDetailsCommonDialog.OnItemDetailsCommonDialogResult() {
            @Override
            public void getMore(int id) {
                showItemPicker(core.techTree.getItem(id), null, true);
            }
            @Override
            public void getOne(int id) {
                MarketplaceGridActivity.this.getOne(id);
            }
            @Override
            public void sell(int id) {
                MarketplaceGridActivity.this.showItemPicker(core.techTree.getItem(id), null, false);
            }
        };
    }

	/**
	 * Stops auto-scroll and closes any open details dialog before showing this one. For items
	 * bought by conversion, the bank bar shows how many of the conversion's first input item the
	 * player holds, or 0.
	 */
	private void showItemDetails(Item item, boolean hideCombinations, boolean isAvatar, boolean isMarketplaceFeature) {
        //disable large feature timer so it doesn't move in the background
        shouldScrollLargeFeature = false;
        if (null != adapter)
            adapter.disableLargeFeatureScrollTimer();

		if (presentedItemDetailsDialog != null) {
		    dismissItemDetails();
        }

        presentedItemDetailsDialog = ItemDetailsCommonDialog.showItemDetails(
                item.id,
                hideCombinations,
                isAvatar,
                isMarketplaceFeature,
                getSupportFragmentManager()
        );

        presentedItemDetailsDialog.setDialogResult(newItemDialogResult());


        if (item.hasMarketplaceConversion()) {
            final Conversion conversion = item.conversionMap.get(item.defaultConversionId);
            final Integer itemId = conversion.getItems().entrySet().asList().get(0).getKey();
            final PlayerItem inventoryItem = core.accountStore.getInventory().getItem(itemId);
            if (null != inventoryItem) {
                bankBarFragment.setCurrencyLabel(core.techTree.getItem(itemId), inventoryItem.getCount());
            } else {
                bankBarFragment.setCurrencyLabel(core.techTree.getItem(itemId), 0);
            }
        }
	}

    @Override
    public void onDialogDismiss() {
        // Restores auto-scroll and the default bank bar label that showItemDetails may have
        // changed.
        dismissItemDetails();
        //reenable large feature timer
        shouldScrollLargeFeature = true;
        if (null != adapter)
            adapter.enableLargeFeatureScrollTimer();

        if (null != bankBarFragment) {
            bankBarFragment.resetCurrencyLabel();
        }
    }

    /**
     * A dialog with no view is only forgotten. Dismiss is skipped once the fragment manager has
     * saved state, and the reference is cleared in every case.
     */
    private void dismissItemDetails() {
        if (presentedItemDetailsDialog == null)
            return;
        if (null == presentedItemDetailsDialog.getView()) {
            presentedItemDetailsDialog = null;
            return;
        }

        if (!presentedItemDetailsDialog.isStateSaved()) {
            presentedItemDetailsDialog.dismiss();
        }
        presentedItemDetailsDialog = null;
    }

    @Override
    public void onDismissStorePromo() {

    }

    @Override
    public void onPurchaseStorePromo(String productId) {
        // A non-null result clears the cached promo, which also ends its countdown, and removes
        // the promo page from the carousel.
        core.androidStoreManager.purchaseProduct(productId, this, new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
                if (null != result) {
                    core.androidStoreManager.updateCachedPromoProduct(null);
                    adapter.removePromoBundle();
                }
            }

            @Override
            public void onFailure(RemoteClient.Failure e) {

            }
        });
    }

    //endregion

	public void onRoomButtonClicked(View view) {
		hamburgerMenuButtonClickEffect(view);
		showRoom(this);
	}

	public void onPetsButtonClicked(View view) {
		hamburgerMenuButtonClickEffect(view);
		showOwnPets(this);
	}

	private void onEcDialogOkClicked(View v) {
		// Both EC dialog buttons close the details dialog first; OK then opens the EC screen.
		dismissItemDetails();
		openEC();
	}

	private void onEcDialogCancelClicked(View v) {
		dismissItemDetails();
	}

    /**
     * Moves loading forward one stage at a time: seed sections from the tech tree and request
     * features, request features only, or build the lists once both are loaded. setUpFeatures runs
     * through marketplaceFeatureStoreChanged when the store reports an update.
     */
    private void loadSections() {
        if (!core.marketplaceFeatureStore.hasLoadedSections()) {
            core.marketplaceFeatureStore.setMarketplaceSections(core.techTree.getMarketplaceSections());
            core.pointsManager.getMarketplaceFeatures(null);
        } else if (!core.marketplaceFeatureStore.hasLoadedFeatures()) {
            core.pointsManager.getMarketplaceFeatures(null);
        } else {
            setUpFeatures();
        }
    }

    // Keeps models whose item has no quest restriction or is restricted to a quest the user has in progress.
    private void addItemsFilteredByUserQuestIDsModels(List<Model> filteredModels, ImmutableList<Model> startingModels, TreeSet<Integer> filterByUserQuestIDs) {
        // Each model is cast to MarketplaceTile, so the list must hold only tiles. Product tiles
        // are always kept, whatever their item's quest restrictions.
        for (Model model : startingModels) {
            MarketplaceTile tile = (MarketplaceTile) model;
            Item item = tile.item;
            if (tile.productId != null || item.storeQuestRestrictions == null || item.storeQuestRestrictions.size() == 0) {
                filteredModels.add(model);
            } else {
                for (Integer questID : item.storeQuestRestrictions) {
                    if (filterByUserQuestIDs.contains(questID)) {
                        filteredModels.add(model);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Rebuilds marketplaceFeatureLists with one list per section, in section order. Each list
     * takes the features of that section's type, product features only with loaded product data,
     * active targeted offers for feature sections, the quest filter when asked, and then the
     * section's sort. The adapter is rebuilt only when some section has a tile or the essentials
     * banner exists; the progress bar is hidden either way.
     */
    private void setUpFeatures() {
	    Map<String, List<MarketplaceFeature>> marketplaceFeatures =
                core.marketplaceFeatureStore.getMarketplaceFeatures();
	    List<MarketplaceSection> marketplaceSections =
                core.marketplaceFeatureStore.getMarketplaceSections();
        Map<String, List<TargetedOfferInstance>> marketplaceOffersBySection =
                core.targetedOfferStore.marketplaceInstancesBySection;
        marketplaceFeatureLists.clear();

        boolean hasFeature = false;
        for (MarketplaceSection section : marketplaceSections) {
            List<MarketplaceFeature> featureList = marketplaceFeatures.get(section.type);
            List<Model> tileList = new ArrayList<>();
            if (null != featureList) {
               for (MarketplaceFeature feature : featureList) {
                   // ITEM features also belong in the recommended and essential item sections,
                   // even though their type differs from the section type.
                   boolean isSectionItemFeature = (feature.type.equals(MarketplaceFeature.Type.ITEM.getName())) &&
                           (section.type.equals(MarketplaceFeature.Type.ITEM_RECOMMENDED.getName()) ||
                                   section.type.equals(MarketplaceFeature.Type.ITEM_ESSENTIAL.getName()));
                   if (!feature.type.equals(section.type) && !isSectionItemFeature) {
                       // If section contains different types of features, take features under Recommended.
                       if (section.type.equals(MarketplaceFeature.Type.ITEM_RECOMMENDED.getName())) {
                           tileList.add(feature);
                       }
                       continue;
                   }

                   // Product features are skipped until productIdMap holds their id;
                   // loadInAppPurchases calls loadSections again once products load, which brings
                   // them back.
                   if (feature.productId != null) {
                       if (productIdMap == null || !productIdMap.containsKey(feature.productId)) {
                           continue;
                       }
                   }

                   Item item = core.techTree.getItem(feature.itemId);
                   MarketplaceTile tile = new MarketplaceTile(item, feature.productId, feature.sortRank);
                   tileList.add(tile);
               }
            }

            // Targeted offers are added only to sections sorted as FEATURE, so they take part in
            // the rank sort below.
            boolean isFeatureSection =
                    null != section.sortType && section.sortType.equals(MarketplaceSection.SortType.FEATURE.getName());
            List<TargetedOfferInstance> offerList = marketplaceOffersBySection.get(section.type);
            if (null != offerList && isFeatureSection) {
                for (TargetedOfferInstance offer : offerList) {
                    // Inactive offers are skipped; the tile is bound from its offer instance.
                    if (!offer.isOfferActive()) continue;
                    Item item = core.techTree.getItem(0);
                    MarketplaceTile tile = new MarketplaceTile(item, offer, offer.sortRank);
                    tileList.add(tile);
                }
            }

            if (section.questRestrictions) {
                // Filtered through a copy so tileList can be cleared and refilled with the kept
                // tiles.
                ImmutableList<Model> filterList = ImmutableList.copyOf(tileList);
                tileList.clear();
                addItemsFilteredByUserQuestIDsModels(tileList, filterList,
                        core.questData.getShowableInProgressUserQuestIDs());
            }

            if (null != section.sortType && section.sortType.equals(MarketplaceSection.SortType.SPEEDUP.getName())) {
                Collections.sort(tileList, new Comparator<Model>() {
                    @Override
                    public int compare(Model o1, Model o2) {
                        // Sorts by speedup duration, shortest first; a null duration is written
                        // back into the item as 0. Durations 300, null, 60 sort to 0, 60, 300.
                        Item item1 = ((MarketplaceTile)o1).item;
                        Item item2 = ((MarketplaceTile)o2).item;
                        if (null == item1.speedupDuration) {
                            item1.speedupDuration = 0;
                        }
                        if (null == item2.speedupDuration) {
                            item2.speedupDuration = 0;
                        }

                        return item1.speedupDuration - item2.speedupDuration;
                    }
                });
            } else if (null != section.sortType && section.sortType.equals(MarketplaceSection.SortType.REGULAR.getName())) {
                Collections.sort(tileList, new Comparator<Model>() {
                    @Override
                    public int compare(Model o1, Model o2) {
                        // Regular sections use the items' own compareTo.
                        Item item1 = ((MarketplaceTile)o1).item;
                        Item item2 = ((MarketplaceTile)o2).item;

                        return item1.compareTo(item2);
                    }
                });
            } else if (isFeatureSection) {
                // Highest sort rank first
                Collections.sort(tileList, (model, model2) -> {
                    // Non-tile models rank 0. Ranks 5, 2, 9 sort to 9, 5, 2.
                    int rank1 = model instanceof MarketplaceTile ? ((MarketplaceTile) model).sortRank : 0;
                    int rank2 = model2 instanceof MarketplaceTile ? ((MarketplaceTile) model2).sortRank : 0;
                    return rank2 - rank1;
                });
            }
            hasFeature = hasFeature || !tileList.isEmpty();
            marketplaceFeatureLists.add(tileList);
        }

        // The essentials banner alone is enough to build the adapter, because SpecialGallery can
        // show it with no tiles.
        hasFeature = hasFeature || core.marketplaceFeatureStore.getLargeFeatureEssentialsInfo() != null;

        if (hasFeature) {
		    refreshList(true);
        }

        // INVISIBLE keeps the bar's space in the layout while hiding it.
        progressBarContainer.setVisibility(View.INVISIBLE);
    }

    private void loadPointsStore() {
        core.pointsManager.getPointsStore(new UICallback<PointsStore>() {
            @Override
            public void onResult(PointsStore result) throws RemoteClient.FriendlyException {
                // A null result leaves the previous points store and skips the refresh.
                if (null != result) {
                    pointsStore = result;
                    refreshList(false);
                }
            }
        });
    }

    private void loadBundles() {
		if (null == bundles) {
			bundles = new ArrayList<Model>();
			core.pointsManager.getBundles(new ProgressCallback<ImmutableList<ata.squid.core.models.store.Bundle>>("Loading...", true) {

				@Override
				public void onResult(ImmutableList<ata.squid.core.models.store.Bundle> result) {
					for (ata.squid.core.models.store.Bundle bun : result) {
						bundles.add(bun);
					}
				}

				@Override
				public void onComplete() {
					// Sorting runs after the results have been added; bundles are ordered by
					// points cost, cheapest first.
					super.onComplete();
					Collections.sort(bundles, new Comparator<Model>() {

						@Override
						public int compare(Model m1, Model m2) {
							ata.squid.core.models.store.Bundle b1 = (ata.squid.core.models.store.Bundle) m1;
							ata.squid.core.models.store.Bundle b2 = (ata.squid.core.models.store.Bundle) m2;
							return b1.pointsCost.compareTo(b2.pointsCost);
						}
					});
				}
			});
		}
	}

    private void openEssentials() {
        // The simple pop-up may return an item id under SHOW_ITEM_DETAILS, which onResume then
        // opens.
        Intent intent = new Intent(MarketplaceGridActivity.this, MarketplaceSimplePopUpActivity.class);
        intent.putExtra("essentials", true);
        startActivityForResult(intent, SHOW_ITEM_DETAILS);
    }

    private void openIAP() {
        // The pop-up's result arrives under BUY_PACK, which refreshes products and opens the
        // bought bundle's dialog.
        Intent intent = new Intent(MarketplaceGridActivity.this, MarketplacePopUpActivity.class);
        intent.putExtra("iap", true);
        intent.putExtra("show_description", true);
        startActivityForResult(intent, BUY_PACK);
    }

    private void openVIP() {
        // The result arrives under VIP_LOUNGE_SPLASH, which refreshes the list.
        startActivityForResult(new Intent(this, VIPLoungeSplashActivity.class), VIP_LOUNGE_SPLASH);
    }

    private void openTabbedFeature(MarketplaceFeature feature) {
	    TabbedMarketplaceFeature tabbedFeature = TabbedMarketplaceFeature.newInstance(feature);
	    tabbedFeature.show(getSupportFragmentManager(), "tabbed_popup");
    }

    private void openSubscription() {
        MarketplaceSubscriptionFragment.showMarketplaceSubscriptionFragment(getSupportFragmentManager());
    }

    /**
     * Only the buy action is wired; get more and sell do nothing for skins. Failures follow
     * buyAvatar's rules, except that non-server failures also get the default handling.
     */
    private void showPetSkinDetails(CompanionSkin skin) {
        presentedItemDetailsDialog = ItemDetailsCommonDialog.showCompanionSkinDetails(
                skin.skinId, true, getSupportFragmentManager());

        presentedItemDetailsDialog.setDialogResult(new ItemDetailsCommonDialog.OnItemDetailsCommonDialogResult() {
            @Override
            public void getMore(int id) {

            }

            @Override
            public void getOne(int id) {
                core.companionManager.purchaseCompanionSkin(
                        id, new BaseActivity.ProgressCallbackPointsStoreFailure<JSONObject>
                                (ActivityUtils.tr(R.string.purchasing_pet_skin)) {
                    @Override
                    public void onResult(JSONObject result) throws RemoteClient.FriendlyException {
                        ActivityUtils.makePrettyToast(MarketplaceGridActivity.this, "Purchase Successful", Toast.LENGTH_LONG).show();
                        if (null != presentedItemDetailsDialog) {
                            presentedItemDetailsDialog.refreshUI();
                        }
                    }

                    @Override
                    public void onFailure(RemoteClient.Failure e) {
                        if (e instanceof RemoteClient.ServerFailure) {
                            RemoteClient.ServerFailure serverFailure = (RemoteClient.ServerFailure)e;
                            if (!serverFailure.response.isNull("expired") && serverFailure.response.optBoolean("expired")) {
                                super.onFailure(e);
                                return;
                            }

                            CharSequence failureMessage = getFailureMessage(e);
                            final String[] noPointsErrorMessages = getResources().getStringArray(R.array.points_store_no_points_failures);

                            if (Arrays.asList(noPointsErrorMessages).contains(failureMessage)) {
                                showECDialog();
                                onComplete();
                                return;
                            }
                        }

                        super.onFailure(e);
                    }
                });
            }

            @Override
            public void sell(int id) {

            }
        });
    }

    // Handle result of targeted offer interaction
    void onTargetedOfferPurchaseResult(String requestKey, Bundle result) {
        // Only a successful purchase reloads offers. When the offer store then reports an update,
        // targetedOfferStoreChanged rebuilds the sections.
        if (result.getBoolean("is_purchase_successful", false)) {
            core.targetedOfferManager.getTargetedOffers(new ProgressCallback<TargetedOfferPacket>("Loading...") {
                @Override
                public void onResult(TargetedOfferPacket result) throws RemoteClient.FriendlyException {

                }
            });
        }
    }
}
