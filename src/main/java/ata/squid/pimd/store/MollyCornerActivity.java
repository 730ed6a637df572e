/*
 * Shows a store screen with targeted-offer banners followed by purchasable products in a
 * two-section recycler list. On login it loads offers and products from the core managers, or
 * reuses what is already cached. It then builds the adapter and posts a main-thread timer that
 * refreshes each bound offer banner's countdown. Intent extras can ask for a store promo dialog
 * and a popup offer; the promo goes first, and the popup waits until the promo is dismissed or
 * bought. Purchases reported by the offer dialog or the offer template screen reload offers and
 * products, and the scroll position is saved on pause and restored on login.
 */
package ata.squid.pimd.store;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.common.SectionedRecyclerView;
import ata.common.timer.TickableTimerDelegate;
import ata.common.timer.TickableTimerRunnable;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.models.Product;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.targeted_offers.TargetedOfferDisplayProperties;
import ata.squid.core.models.targeted_offers.TargetedOfferInstance;
import ata.squid.core.models.targeted_offers.TargetedOfferPacket;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.store.offer_banners.AvatarOfferBannerViewHolder;
import ata.squid.pimd.store.offer_banners.BannerHeaderViewHolder;
import ata.squid.pimd.store.offer_banners.ItemAndFreeBannerViewHolder;
import ata.squid.pimd.store.offer_banners.ItemsOfferBannerViewHolder;
import ata.squid.pimd.store.offer_banners.OfferBannerViewHolder;
import ata.squid.pimd.store.offer_banners.OverrideViewHolder;
import ata.squid.pimd.store.offer_banners.ProductBannerViewHolder;
import ata.squid.pimd.targeted_offers.TargetedOfferBaseActivity;
import ata.squid.pimd.targeted_offers.TargetedOfferDialog;
import ata.squid.pimd.targeted_offers.TargetedOfferUtils;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MollyCornerActivity extends BaseActivity
    implements StorePromoDialog.StorePromoPurchaseListener, ActivityNavigator {

  /**
   * Boolean intent extra read in onCreate; when true, onLogin shows the cached store promo dialog
   * once.
   */
  public static final String SHOW_PROMO_KEY = "show_store_promo";

  /**
   * Boolean intent extra read in onCreate; when true, the home targeted offer pops up at most once
   * for this activity instance.
   */
  public static final String SHOW_TARGETED_OFFER_KEY = "show_targeted_offer";

  /**
   * Product ids starting with this prefix are left out of the product section by getProducts.
   */
  private static final String EXTRA_CREDITS_ID_PREFIX = "pimd.points";

  private static final String DOCTORS_NOTES_ID_PREFIX = "pimd.regen";

  @Injector.InjectView(R.id.banner_list)
  private SectionedRecyclerView bannerListView;

  /**
   * Cleared in onLogin before the promo is shown, so the guard in showPopupTargetedOffer lets the
   * popup through once the promo closes.
   */
  private boolean shouldShowPromo;

  /**
   * Cleared as soon as showPopupTargetedOffer passes its guard, even if no home instance exists,
   * so the popup is tried only once.
   */
  private boolean shouldShowTargetedOffer;

  /**
   * Drives the countdown ticks; pending callbacks are removed on pause and on destroy, and the
   * reference is nulled on destroy.
   */
  private Handler timerDriver = new Handler(Looper.getMainLooper());

  /**
   * Maps a targeted offer instance id to the holder currently showing it, so each tick can look up
   * that instance's end date and update the holder's expiration text.
   */
  private Map<Integer, OfferBannerViewHolder> offerViewHolders = new HashMap<>();

  /**
   * First fully visible row saved in onPause; onLogin scrolls back to it and resets it to 0, so 0
   * means there is nothing to restore.
   */
  private int bannerPosition;

  /**
   * Rows of the product section; an empty list is also read as "products not loaded yet" by
   * onLogin and getTargetedOffersAndProducts.
   */
  private List<Product> otherProducts = new ArrayList<>();

  /**
   * Static entry point that lets MollyCornerActivityListener reach the private dialog-result
   * handler.
   */
  public static void handleFragmentResult(MollyCornerActivity activity, String requestKey, Bundle data) {
    activity.onTargetedOffersDialogResult(requestKey, data);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // TARGETED_OFFER_ERROR is treated as a load failure and shows an alert; every other non-OK
    // result is ignored.
    if (resultCode == TargetedOfferBaseActivity.TARGETED_OFFER_ERROR) {
      ActivityUtils.showAlertDialog(
          MollyCornerActivity.this,
          "There was an issue loading the contents of this offer",
          "An error occurred"
      );
      return;
    }

    if (resultCode != RESULT_OK) {
      return;
    }

    // Only the offer screen opened with request code TARGETED_OFFER_PURCHASED triggers a reload,
    // so a completed offer purchase refreshes the banners.
    if (requestCode == TargetedOfferBaseActivity.TARGETED_OFFER_PURCHASED
        && resultCode == RESULT_OK) {
      getTargetedOffersAndProducts();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    shouldShowPromo = intent.getBooleanExtra(SHOW_PROMO_KEY, false);
    shouldShowTargetedOffer = intent.getBooleanExtra(SHOW_TARGETED_OFFER_KEY, false);

    // The key matches the tag used when the offer dialog is shown in showTargetedOffer; class id 0
    // makes the listener route to handleFragmentResult.
    getSupportFragmentManager().setFragmentResultListener(
        "targeted_offers_dialog",
        this,
        new MollyCornerActivityListener(this, 0));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (timerDriver != null) {
      // Drops every pending tick so nothing updates views after the activity is destroyed.
      timerDriver.removeCallbacksAndMessages(null);
      timerDriver = null;
    }
  }

  @Override
  public void onDismissStorePromo() {
    // shouldShowPromo is already false here, so a requested popup offer can now appear.
    showPopupTargetedOffer();
  }

  @Override
  public void onLogin() throws RemoteClient.FriendlyException {
    setContentViewWithChatShell(R.layout.molly_corner);
    setTitle("Store");

    // With no cached offers, it fetches offers and then products if needed. With offers but no
    // products, it fetches products only. With both cached, it builds the adapter at once. Each
    // path ends in initializeAdapter, which restarts the timer.
    if (core.targetedOfferStore.mollyCornerInstances.isEmpty()) {
      getTargetedOffersAndProducts();
    } else if (otherProducts.isEmpty()) {
      getProducts();
    } else {
      initializeAdapter();
    }
    core.targetedOfferManager.setOffersAsViewed();
    // A layout manager exists only after initializeAdapter has run; without one, the saved
    // position is kept for a later login.
    if (bannerListView.getLayoutManager() != null && bannerPosition != 0) {
      bannerListView.getLayoutManager().scrollToPosition(bannerPosition);
      bannerPosition = 0;
    }
    // The promo takes priority, and its flag is cleared first so the popup offer can follow it.
    if (shouldShowPromo) {
      shouldShowPromo = false;
      showStorePromo();
    } else if (shouldShowTargetedOffer) {
      showPopupTargetedOffer();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stops ticks while paused; they resume when onLogin rebuilds the adapter.
    timerDriver.removeCallbacksAndMessages(null);
    if (bannerListView != null && bannerListView.getLayoutManager() != null) {
      bannerPosition =
          ((LinearLayoutManager) bannerListView.getLayoutManager())
              .findFirstCompletelyVisibleItemPosition();
    }
  }

  public void onPetsButtonClicked(View view) {
    hamburgerMenuButtonClickEffect(view);
    showOwnPets(this);
  }

  @Override
  public void onPurchaseStorePromo(String productId) {
    // Only a non-null result counts as a completed purchase: the cached promo is cleared so it is
    // not offered again, then any pending popup offer is shown. Failures are ignored.
    core.androidStoreManager.purchaseProduct(productId, this, new RemoteClient.Callback<JSONObject>() {
      @Override
      public void onSuccess(JSONObject jsonObject) throws RemoteClient.FriendlyException {
        if (jsonObject != null) {
          core.androidStoreManager.updateCachedPromoProduct(null);
          showPopupTargetedOffer();
        }
      }

      @Override
      public void onFailure(RemoteClient.Failure failure) {

      }
    });
  }

  public void onRoomButtonClicked(View view) {
    hamburgerMenuButtonClickEffect(view);
    showRoom(this);
  }

  // Logged wrapper around startActivityForResult that skips a null intent.
  public static void startActivityForResultLogged(
      ComponentActivity activity, Intent intent, int requestCode) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/activity/ComponentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
    if (intent == null) {
      return;
    }
    activity.startActivityForResult(intent, requestCode);
  }

  private void getProducts() {
    // A fresh list is assigned before the request, so rows from an earlier load are not
    // duplicated. onResult fills it and onComplete builds the adapter from it.
    otherProducts = new ArrayList<>();

    core.androidStoreManager.getProducts(null, new ProgressCallback<List<Product>>("Loading...") {

      @Override
      public void onComplete() {
        super.onComplete();
        // The callback can arrive after the screen is finishing or destroyed, and then no views
        // are built.
        if (isFinishing() || isDestroyed) {
          return;
        }
        initializeAdapter();
      }


      @Override
      public void onResult(List<Product> result) throws RemoteClient.FriendlyException {
        if (isFinishing() || isDestroyed) {
          return;
        }
        // A product is skipped if its id starts with either excluded prefix, if it is a
        // subscription, or if TunaUtility reports it cannot be bought. For example, an id such as
        // "pimd.regen5" never reaches the list.
        for (final Product product : result) {
          if (product.productId.startsWith(DOCTORS_NOTES_ID_PREFIX) ||
              product.productId.startsWith(EXTRA_CREDITS_ID_PREFIX) ||
              product.isSubscription ||
              !TunaUtility.checkIAPCanBePurchased(product)) {
            continue;
          }
          otherProducts.add(product);
        }
      }
    });
  }

  private void getTargetedOffersAndProducts() {
    // The packet itself is not read here; the adapter reads the offers from
    // core.targetedOfferStore.mollyCornerInstances.
    core.targetedOfferManager.getTargetedOffers(
        new ProgressCallback<TargetedOfferPacket>("Loading...") {

          @Override
          public void onResult(TargetedOfferPacket result) throws RemoteClient.FriendlyException {
            if (otherProducts.isEmpty()) {
              // getProducts builds the adapter itself when it completes, so only the
              // cached-products branch builds it here.
              getProducts();
            } else {
              if (isFinishing() || isDestroyed) {
                return;
              }

              initializeAdapter();
            }
          }
        });
  }

  private void initializeAdapter() {
    // The new adapter rebinds every row, so holders from the old adapter must stop receiving
    // countdown updates.
    offerViewHolders.clear();
    bannerListView.setLayoutManager(new LinearLayoutManager(bannerListView.getContext()));
    bannerListView.setAdapter(
        new OfferBannerAdapter(core.targetedOfferStore.mollyCornerInstances, otherProducts));
    initializeTimers();
  }

  private void initializeTimers() {
    final TickableTimerRunnable runnable =
        new TickableTimerRunnable(
            timerDriver,
            new TickableTimerDelegate() {
              @Override
              public void onTick() {
                if (offerViewHolders == null) {
                  return;
                }

                // Server time is used so the countdown is measured against the same clock as the
                // offers' end dates.
                final int now = core.getCurrentServerTime();

                for (final var entry : offerViewHolders.entrySet()) {
                  final TargetedOfferInstance instance =
                      core.targetedOfferStore.getTargetedOfferInstance(entry.getKey());
                  // An offer that is no longer in the store leaves its holder's text unchanged.
                  if (instance == null) {
                    continue;
                  }
                  // For example, an end date of 1000 at server time 940 gives 60 seconds left and
                  // shows the time-left message. At 1001 the value is -1 and shows the ended
                  // message. Exactly 0 still shows the time-left form.
                  final long secondsLeft = (instance.endDate - now);

                  if (secondsLeft < 0) {
                    entry.getValue()
                        .bannerExpiration.setText(ActivityUtils.tr(R.string.offer_ended_message));
                    continue;
                  }

                  entry.getValue()
                      .bannerExpiration.setText(
                      ActivityUtils.tr(
                          R.string.offer_time_left_message,
                          Utility.formatDHHMMSS(secondsLeft)));
                }
              }
            });
    timerDriver.post(runnable);
  }

  private void onTargetedOffersDialogResult(final String requestKey, final Bundle data) {
    // A missing flag defaults to false, so only a reported successful purchase reloads the
    // banners.
    if (data.getBoolean("is_purchase_successful", false)) {
      getTargetedOffersAndProducts();
    }
  }

  private void showPopupTargetedOffer() {
    // Nothing is shown unless a popup was requested, and nothing is shown while a promo is still
    // pending.
    if (!shouldShowTargetedOffer || shouldShowPromo) {
      return;
    }

    shouldShowTargetedOffer = false;
    // The popup uses the store's home instance, not one of the banner instances; a null instance
    // is ignored by showTargetedOffer.
    final TargetedOfferInstance targetedOfferInstance = core.targetedOfferStore.getHomeInstance();
    showTargetedOffer(targetedOfferInstance);
  }

  private void showStorePromo() {
    final Product product = core.androidStoreManager.getCachedPromoProduct();
    // No dialog opens when there is no cached promo product or its promo is not active.
    if (product == null || !product.isPromoActive()) {
      return;
    }
    StorePromoDialog.newInstance(product)
        .show(getSupportFragmentManager(), StorePromoDialog.class.getName());
  }

  private void showTargetedOffer(TargetedOfferInstance instance) {
    if (instance == null) {
      return;
    }

    // The display properties choose between an in-place dialog, which reports back through the
    // "targeted_offers_dialog" fragment result, and a separate template screen, which reports back
    // through onActivityResult with code TARGETED_OFFER_PURCHASED.
    if (instance.displayProperties.shouldDisplayAsDialog(TargetedOfferDisplayProperties.DisplayLocation.MOLLYS_CORNER)) {
      TargetedOfferDialog.newInstance(instance).show(getSupportFragmentManager(), "targeted_offers_dialog");
    } else {
      final Intent intent =
          TargetedOfferUtils.getIntentForTemplateType(this, instance.displayProperties.templateType);
      if (intent != null) {
        // The template screen receives the instance id and this display location through these
        // extras.
        intent.putExtra("targeted_offer_instance_id", instance.id);
        intent.putExtra("targeted_offer_display_location", TargetedOfferDisplayProperties.DisplayLocation.MOLLYS_CORNER);
        startActivityForResultLogged(this, intent, TargetedOfferBaseActivity.TARGETED_OFFER_PURCHASED);
      }
    }


  }

  /**
   * Section 0 lists the offer instances under one header, and section 1 lists the products with no
   * header. Both lists are held by reference, as passed in by initializeAdapter.
   */
  public class OfferBannerAdapter
      extends SectionedRecyclerView.Adapter<RecyclerView.ViewHolder> {

    List<TargetedOfferInstance> offerInstances;
    List<Product> productList;

    private static final int AVATAR_BANNER_TYPE = 1;
    private static final int ITEM_AND_FREE_BANNER_TYPE = 2;
    private static final int BANNER_OVERRIDE_TYPE = 3;
    private static final int PRODUCT_BANNER_TYPE = 4;
    private static final int ITEMS_BANNER_TYPE = 5;
    private static final int MOLLY_HEADER_TYPE = 6;

    /**
     * Section indexes used by every row callback below; there are exactly two sections.
     */
    private static final int TOTAL_SECTION_COUNT = 2;
    private static final int TARGETED_OFFER_SECTION = 0;
    private static final int PRODUCTS_SECTION = 1;

    public OfferBannerAdapter(final List<TargetedOfferInstance> offerInstances, final List<Product> productList) {
      this.offerInstances = offerInstances;
      this.productList = productList;
    }

    @Override
    public int getNumberOfSections() {
      return TOTAL_SECTION_COUNT;
    }

    @Override
    public int getNumberOfRowsInSection(int section) {
      if (section == TARGETED_OFFER_SECTION) {
        // A null list counts as zero rows rather than failing.
        return offerInstances != null ? offerInstances.size() : 0;
      }
      if (section == PRODUCTS_SECTION) {
        return productList != null ? productList.size() : 0;
      }
      return 0;
    }

    @Override
    public boolean hasHeaderForSection(int section) {
      return section == TARGETED_OFFER_SECTION;
    }

    @Override
    public int getHeaderViewTypeForSection(int section) {
      // Only the offer section has a header, so one header type is enough for every section asked
      // about.
      return MOLLY_HEADER_TYPE;
    }

    @Override
    public void onBindHeaderViewHolderForSection(@NonNull RecyclerView.ViewHolder holder, int section) {

    }

    @Override
    public int getViewTypeForSectionAndRow(int section, int row) {
      if (section == TARGETED_OFFER_SECTION) {
        final var instance = offerInstances.get(row);
        final var displayProperties = instance.displayProperties;
        final var templateType = displayProperties.templateType;

        // The order of checks matters: a banner override wins over any template type, and
        // templates other than the two named ones fall back to the items layout. For example, a
        // ONE_ITEM_AND_FREE offer that has an override still gets the override layout.
        if (displayProperties.bannerOverride != null) {
          return BANNER_OVERRIDE_TYPE;
        } else if (templateType
            == TargetedOfferDisplayProperties.TemplateType.ONE_ITEM_AND_FREE.value) {
          return ITEM_AND_FREE_BANNER_TYPE;
        } else if (templateType
            == TargetedOfferDisplayProperties.TemplateType.AVATARS_AND_ITEMS.value) {
          return AVATAR_BANNER_TYPE;
        } else {
          return ITEMS_BANNER_TYPE;
        }
      }
      return PRODUCT_BANNER_TYPE;
    }

    @Override
    public void onBindViewHolderForSectionAndRow(@NonNull RecyclerView.ViewHolder holder, int section, int row) {
      if (section == TARGETED_OFFER_SECTION) {
        // The cast depends on each offer view type producing an OfferBannerViewHolder.
        final OfferBannerViewHolder castedHolder = (OfferBannerViewHolder) holder;
        final TargetedOfferInstance instance = offerInstances.get(row);
        // Tapping a banner opens the same dialog-or-screen path used for the popup offer.
        castedHolder.offerBanner.setOnClickListener(v -> MollyCornerActivity.this.showTargetedOffer(instance));
        // Holders are recycled, so any earlier offer id mapped to this holder is dropped before
        // mapping it to the offer it now shows.
        offerViewHolders.values().removeIf(h -> h == castedHolder);
        offerViewHolders.put(instance.id, castedHolder);
        castedHolder.setupForInstance(instance);
      } else if (section == PRODUCTS_SECTION) {
        final Product product = productList.get(row);
        ProductBannerViewHolder castedHolder = (ProductBannerViewHolder) holder;
        castedHolder.offerBanner.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // Tapping a product row opens the bundle purchase dialog for that product.
                IAPBundleDialog.showIAPBundleDialog(
                    product,
                    MollyCornerActivity.this.getSupportFragmentManager());
              }
            });
        castedHolder.setupForProduct(product);
      }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      View itemView;
      // Each view type maps to one layout and holder; any type not matched below,
      // ITEMS_BANNER_TYPE included, gets the items layout.
      if (viewType == MOLLY_HEADER_TYPE) {
        itemView = getLayoutInflater()
            .inflate(R.layout.targeted_offer_banner_header, parent, false);
        return new BannerHeaderViewHolder(itemView);
      }

      if (viewType == ITEM_AND_FREE_BANNER_TYPE) {
        itemView = getLayoutInflater()
            .inflate(R.layout.targeted_offer_banner_item_and_free, parent, false);

        return new ItemAndFreeBannerViewHolder(itemView);
      }
      if (viewType == PRODUCT_BANNER_TYPE) {
        itemView = getLayoutInflater()
            .inflate(R.layout.targeted_offer_banner_product, parent, false);
        return new ProductBannerViewHolder(itemView);
      }
      if (viewType == BANNER_OVERRIDE_TYPE) {

        itemView = getLayoutInflater()
            .inflate(R.layout.targeted_offer_banner_override, parent, false);

        return new OverrideViewHolder(itemView);
      }

      if (viewType == AVATAR_BANNER_TYPE) {
        itemView = getLayoutInflater()
            .inflate(R.layout.targeted_offer_banner_avatars, parent, false);

        return new AvatarOfferBannerViewHolder(itemView);
      }

      itemView = getLayoutInflater()
          .inflate(R.layout.targeted_offer_banner_items, parent, false);

      return new ItemsOfferBannerViewHolder(itemView);
    }
  }
}
