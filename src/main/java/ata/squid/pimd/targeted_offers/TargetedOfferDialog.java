package ata.squid.pimd.targeted_offers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.common.timer.ObservableTickableTimer;
import ata.core.clients.RemoteClient;
import ata.core.models.Product;
import ata.core.util.Utility;
import ata.squid.common.BaseDialogFragment;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.targeted_offers.TargetedOfferBundle;
import ata.squid.core.models.targeted_offers.TargetedOfferBundle.PriceType;
import ata.squid.core.models.targeted_offers.TargetedOfferBundleIAP;
import ata.squid.core.models.targeted_offers.TargetedOfferBundleItem;
import ata.squid.core.models.targeted_offers.TargetedOfferDisplayProperties;
import ata.squid.core.models.targeted_offers.TargetedOfferInstance;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.tech_tree.TechTree;
import ata.squid.pimd.R;
import ata.squid.pimd.widget.CompactButtonCurrencyView;
import ata.squid.pimd.widget.ProductItemCard;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class TargetedOfferDialog extends BaseDialogFragment {
  private static final String ARGS_TARGETED_OFFER = "targeted_offer";
  private static final int MIN_LIST_SPAN_COUNT = 1;
  private static final int MAX_LIST_SPAN_COUNT = 4;

  public static final String DIALOG_TAG = "targeted_offers_dialog";

  // Inserted into the fragment result bundle when the dialog is dismissed.
  public static final String DIALOG_DISMISSED_KEY = "TargetedOfferDialog.dismissed";

  // Inserted into the fragment result bundle when the offer has been
  // successfully purchased
  public static final String IS_PURCHASE_SUCCESSFUL_KEY = "is_purchase_successful";

  // Set from the fragment arguments in onViewCreated.
  private TargetedOfferInstance offerInstance;

  private ImageView dialogBackground;
  private View itemsContainer;
  private View quantityItemsContainer;
  private CompactButtonCurrencyView freeOrBuyButton;
  private TextView promotionLabel;
  private TextView promotionDurationLabel;
  private RecyclerView rewardRecyclerView;

  // Cards for offers with multiple quantities. These are ordered to match the
  // display order, so the offer bundles from the backend should be mapped to
  // the list in that same order.
  private final List<ProductItemCard> productItemCardContainer = new ArrayList<>();

  // Ticks the promotion countdown while the dialog is resumed.
  private ObservableTickableTimer promotionTimer;

  private final ObservableTickableTimer.TickableTimerObserver promotionTimerObserver =
      () -> updatePromotionTimer();

  private final View.OnClickListener onItemClickListener = (v) -> {
    Object objTargetedOfferBundleItem = v.getTag();
    // Ignore clicks whose tag isn't a bundle item instead of crashing.
    if (!(objTargetedOfferBundleItem instanceof TargetedOfferBundleItem)) {
      return;
    }

    TargetedOfferBundleItem targetedOfferBundleItem = (TargetedOfferBundleItem) objTargetedOfferBundleItem;
    TargetedOfferBundleItem.ItemType itemType =
        TargetedOfferBundleItem.ItemType.fromInt(targetedOfferBundleItem.itemType);

    if (itemType == null) {
      return;
    }

    switch (itemType) {
      case POINTS:
        ItemDetailsCommonDialog.showPointsItemDetails(getChildFragmentManager(), targetedOfferBundleItem.count);
        break;
      case ITEM:
        // A missing tech tree means the item can't be looked up, so the click is ignored.
        TechTree techTree = core.techTree;
        if (techTree == null) {
          return;
        }
        Item item = techTree.getItem(targetedOfferBundleItem.itemId);
        ActivityUtils.showItemDetails(getActivity(), item, targetedOfferBundleItem.count);
        break;
      case PET:
        ItemDetailsCommonDialog.showCompanionDetails(targetedOfferBundleItem.itemId, getChildFragmentManager());
        break;
      case PET_SKIN:
        ItemDetailsCommonDialog.showCompanionSkinDetails(
            targetedOfferBundleItem.itemId, false, getChildFragmentManager());
        break;
      default:
        break;
    }
  };

  // Handles purchase requests for the buy button and product item cards. The
  // tag should be a String for an IAP product ID or Integer for a non-IAP
  // targeted offer bundle ID.
  private final View.OnClickListener onPurchaseClickListener = (v) -> {
    Object objPurchaseTag = v.getTag();

    if (offerInstance == null || getActivity() == null) {
      dismiss();
      return;
    }

    TargetedOfferDisplayProperties.DisplayLocation displayLocation =
        TargetedOfferDisplayProperties.DisplayLocation.valueOf(offerInstance.displayProperties.displayLocation);

    // A display location is required because both purchase paths record or send it with the
    // purchase.
    if (displayLocation == null) {
      dismiss();
      return;
    }

    // The tag type must agree with the offer kind: a String tag is only honoured for IAP offers
    // and an Integer tag only for regular offers; any other pairing does nothing.
    if (objPurchaseTag instanceof String && offerInstance.isIapOffer()) {
      String productId = (String) objPurchaseTag;
      core.androidStoreManager.purchaseProduct(
          productId, getActivity(), new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject object) throws RemoteClient.FriendlyException {
              // For store purchases the location is recorded only after the store reports success.
              core.targetedOfferManager.recordTargetedOfferPurchaseLocation(
                  offerInstance.id, displayLocation);
              sendPurchaseSuccessToastAndDismiss();
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {}
          });
    } else if (objPurchaseTag instanceof Integer && offerInstance.isRegularOffer()) {
      int offerBundleId = (int) objPurchaseTag;
      core.targetedOfferManager.purchaseTargetedOffer(
          offerInstance.id,
          offerBundleId,
          displayLocation,
          new ProgressCallback<JSONObject>(
              getBaseActivity(), ActivityUtils.tr(R.string.buy_offer_loading_message)) {
            @Override
            public void onResult(JSONObject result) throws RemoteClient.FriendlyException {
              sendPurchaseSuccessToastAndDismiss();
            }
          });
    }
  };

  /**
   * Three cases: with no product, defPrice is formatted as a plain decimal; with a store product,
   * its localized price wins; otherwise defPrice is shown in dollars, so 5 gives "$5.00".
   */
  private String getPrice(int defPrice, Product product) {
    if (product == null) {
      return TunaUtility.formatDecimal(defPrice);
    }

    if (product.localizedPrice != null) {
      return product.localizedPrice;
    }

    // Fall back to a dollar price string based on the given price.
    DecimalFormat priceFormat = new DecimalFormat("$0.00");
    return priceFormat.format(defPrice);
  }

  private void updatePromotionTimer() {
    // Both times are assumed to be in the same unit as endDate; at or below zero the label
    // switches to the ended message.
    long timeRemaining = offerInstance.endDate - core.getCurrentServerTime();
    if (timeRemaining <= 0x0) {
      promotionDurationLabel.setText(R.string.offer_ended_message);
      // The offer has ended, so stop ticking.
      promotionTimer.clear();
    } else {
      promotionDurationLabel.setText(Utility.formatDHHMMSS(timeRemaining));
    }
  }

  public static TargetedOfferDialog newInstance(TargetedOfferInstance targetedOfferInstance) {
    TargetedOfferDialog dialog = new TargetedOfferDialog();

    Bundle args = new Bundle();
    args.putParcelable(ARGS_TARGETED_OFFER, targetedOfferInstance);
    dialog.setArguments(args);

    return dialog;
  }

  private void sendPurchaseSuccessToastAndDismiss() {
    ActivityUtils
        .makePrettyToast(
            getActivity(), ActivityUtils.trPlain(R.string.offer_successful_purchase), Toast.LENGTH_LONG)
        .show();
    Bundle dialogResultBundle = new Bundle();
    dialogResultBundle.putBoolean(IS_PURCHASE_SUCCESSFUL_KEY, true);
    // The success result is set before dismissing, so the parent gets it ahead of the
    // dismissed-key result set in onDismiss.
    getParentFragmentManager().setFragmentResult(DIALOG_TAG, dialogResultBundle);
    // dismiss() is used only once the fragment is at least STARTED; earlier,
    // dismissAllowingStateLoss avoids an exception from committing after state may have been
    // saved, since the purchase callback can arrive late.
    if (getLifecycle()
            .getCurrentState()
            .compareTo(androidx.lifecycle.Lifecycle.State.STARTED)
        >= 0) {
      dismiss();
    } else {
      dismissAllowingStateLoss();
    }
  }

  private void setContent(TargetedOfferInstance targetedOfferInstance) {
    offerInstance = targetedOfferInstance;

    TargetedOfferDisplayProperties.TemplateType templateType =
        TargetedOfferDisplayProperties.TemplateType.fromInt(
            offerInstance.displayProperties.templateType);
    if (templateType == null) {
      dismiss();
      return;
    }

    // Dismiss if the template type isn't supported.
    switch (templateType) {
      case ONE_ITEM_AND_FREE:
      case FREE_GIFT:
      case AVATARS_AND_ITEMS:
        setupFreeOrBuyButton(offerInstance, templateType);
        break;
      case ONE_ITEM_QUANTITIES:
        setupQuantityButtons(offerInstance);
        break;
      default:
        dismiss();
        return;
    }

    core.mediaStore.fetchTargetedOfferBackground(
        offerInstance.displayProperties.getBackgroundAssetForViewType(
            TargetedOfferDisplayProperties.DisplayViewType.DIALOG),
        dialogBackground);

    // Show the promotion timer if the end date is valid.
    if (offerInstance.endDate != 0x0) {
      // The timer is only created here; ticking begins in onResume and stops in onPause.
      promotionTimer = new ObservableTickableTimer();
      promotionTimer.addObserver(promotionTimerObserver);
      promotionLabel.setVisibility(View.VISIBLE);
      promotionDurationLabel.setVisibility(View.VISIBLE);
    }
  }

  private void setViews(View fragmentView) {
    fragmentView.findViewById(R.id.dialog_close_btn)
        .setOnClickListener(v -> dismiss());
    dialogBackground = fragmentView.findViewById(R.id.dialog_background);
    itemsContainer = fragmentView.findViewById(R.id.items_container);
    rewardRecyclerView = fragmentView.findViewById(R.id.reward_item_list);
    quantityItemsContainer = fragmentView.findViewById(R.id.quantity_items_container);
    promotionLabel = fragmentView.findViewById(R.id.timer_label);
    promotionDurationLabel = fragmentView.findViewById(R.id.timer_text);
    freeOrBuyButton = fragmentView.findViewById(R.id.free_or_buy_button);
    // The three cards are added in display order; setupQuantityButtons maps bundle index i to card
    // i, so bundles past the third are never shown.
    productItemCardContainer.add(fragmentView.findViewById(R.id.first_quantity_product));
    productItemCardContainer.add(fragmentView.findViewById(R.id.second_quantity_product));
    productItemCardContainer.add(fragmentView.findViewById(R.id.third_quantity_product));
  }

  /**
   * Sets a button with the given parameters.
   *
   * @param button Button the parameters should be applied to.
   * @param tag Identifier for the button used to associate it with internal data. Should
   *     identify the object the button is purchasing.
   * @param label Purchase button text.
   * @param priceType {@link TargetedOfferBundle.PriceType} indicating what the price vector is.
   * @param priceItemId Item ID which is used to specify the item for the priceType ITEM. Needn't be
   *     set otherwise.
   * @param priceStr The price string to show on the button.
   */
  private void setupButton(
      CompactButtonCurrencyView button,
      Object tag,
      String label,
      PriceType priceType,
      Integer priceItemId,
      String priceStr) {
    button.setTag(tag);
    button.setOnClickListener(onPurchaseClickListener);
    button.setCurrencyLabel(label);

    // Check that the cost string is not composed of white space.
    boolean isPriceStrWhiteSpace = true;
    // Walks by code point rather than char so supplementary characters are tested as a whole; an
    // empty string counts as white space and leads to setHasNoCost.
    for (int i = 0; i < priceStr.length();) {
      int priceChar = priceStr.codePointAt(i);
      if (!Character.isWhitespace(priceChar)) {
        isPriceStrWhiteSpace = false;
        break;
      }
      i += Character.charCount(priceChar);
    }

    // Check whether there is something to display.
    if (isPriceStrWhiteSpace) {
      button.setHasNoCost();
      return;
    } else {
      button.setCurrencyCost(priceStr);
    }

    // Check whether a price icon should be shown.
    if (priceType == null || (priceType == PriceType.ITEM && priceItemId == null)) {
      button.setNoIcon();
      return;
    }

    switch (priceType) {
      case POINTS:
        button.setPointsIcon();
        break;
      case CASH:
        button.setCashIcon();
        break;
      case ITEM:
        button.setItemIcon(priceItemId);
        break;
      default:
        button.setNoIcon();
    }
  }

  /**
   * Sets up the single free or buy tab content.
   *
   * @param targetedOfferInstance Ensured to be either an IAP or non-IAP targeted offer instance.
   * @param templateType FREE_GIFT, ONE_ITEM_AND_FREE, or AVATARS_AND_ITEMS. Notably these all
   *     display a single targeted offer bundle.
   */
  private void setupFreeOrBuyButton(
      TargetedOfferInstance targetedOfferInstance,
      TargetedOfferDisplayProperties.TemplateType templateType) {
    freeOrBuyButton.setVisibility(View.VISIBLE);
    itemsContainer.setVisibility(View.VISIBLE);
    quantityItemsContainer.setVisibility(View.GONE);
    setupRewardItems(templateType, targetedOfferInstance);

    // A free gift has no tag or purchase listener set here, so tapping the button does not start a
    // purchase.
    if (templateType == TargetedOfferDisplayProperties.TemplateType.FREE_GIFT) {
      freeOrBuyButton.setCurrencyLabel(targetedOfferInstance.displayProperties.buyButtonText);
      freeOrBuyButton.setHasNoCost();
    } else if (targetedOfferInstance.isIapOffer()) {
      // Template offers show a single bundle, so only the first entry is used; an empty bundle
      // list would throw here.
      TargetedOfferBundleIAP iapOfferBundle = targetedOfferInstance.offerBundlesIap.get(0);
      setupIapButton(freeOrBuyButton, iapOfferBundle, false /* showItemCount */);
    } else if (targetedOfferInstance.isRegularOffer()) {
      TargetedOfferBundle offerBundle = targetedOfferInstance.offerBundles.get(0);
      // A quantity of zero keeps the count out of the button text.
      setupNonIapButton(freeOrBuyButton, offerBundle, 0x0 /* quantity */);
    }
  }

  /**
   * Sets up the main purchase button for the IAP offers with dynamic pricing.
   *
   * @param purchaseButton Button the info should be applied to.
   * @param iapOfferBundle Purchase bundle which corresponds to <code>targetedOfferInstance</code>.
   * @param showItemCount Flag for whether to show the item count in the button. It is assumed that
   *     only one value is properly set.
   */
  private void setupIapButton(
      CompactButtonCurrencyView purchaseButton,
      TargetedOfferBundleIAP iapOfferBundle,
      boolean showItemCount) {
    // It is incorrect to display an offer with no product provided by the
    // store.
    Product product = core.androidStoreManager.getTargetedOfferProduct(iapOfferBundle.productId);
    // Without a store product there is no price or ID to show, so the button is hidden instead.
    if (product == null) {
      purchaseButton.setVisibility(View.GONE);
      return;
    }

    // Put the item count in the label and the price as the cost when requested;
    // otherwise the price goes in the label and no cost is shown.
    String price = getPrice(product.price, product);
    String priceInfoText = "";
    if (showItemCount && product.productItemList != null && !product.productItemList.isEmpty()) {
      // The IAP product items only have one item each.
      priceInfoText = String.valueOf(product.productItemList.get(0).itemCount);
    } else {
      priceInfoText = price;
      price = "";
    }

    String buttonText =
        String.format(Locale.getDefault(), "%s %s", offerInstance.displayProperties.buyButtonText, priceInfoText);
    // The tag is a String product ID, which is what routes a click on this button to the store
    // purchase path in onPurchaseClickListener.
    Object productIdObj = product.productId;

    // The price type and priceItemId is null since the price will
    // (probably) always be in real money with an attached string that
    // doesn't need any special formatting.
    setupButton(
        purchaseButton,
        productIdObj,
        buttonText,
        null /* priceType */,
        null /* priceItemId */,
        price);
  }

  private void setupIapProductItemCard(ProductItemCard card, TargetedOfferBundleIAP iapOfferBundle) {
    Product product = core.androidStoreManager.getTargetedOfferProduct(iapOfferBundle.productId);

    // A card needs at least one product item to show an icon and quantity; otherwise it is hidden.
    if (product == null || product.productItemList == null || product.productItemList.isEmpty()) {
      card.setVisibility(View.GONE);
      return;
    }

    // Assume the backend sends items as a product item list
    Product.ProductItem singleProductItem = product.productItemList.get(0);
    // Store products are shown as ITEM-type bundle items built from the first product item only.
    TargetedOfferBundleItem offerBundleItem =
        new TargetedOfferBundleItem(
            singleProductItem.itemId,
            singleProductItem.itemCount,
            singleProductItem.priority,
            TargetedOfferBundleItem.ItemType.ITEM.value);
    String quantity = getString(R.string.spinner_multiplier_text, singleProductItem.itemCount);
    String price = getPrice(product.price, product);
    setupProductItemCard(
        card,
        offerBundleItem,
        product.productId,
        null /* priceItemId */,
        quantity,
        null /* priceType */,
        price);
  }

  /**
   * Sets up non-IAP costing offers with a button.
   *
   * @param purchaseButton Button the info should be applied to.
   * @param offerBundle Bundle which has a corresponding <code>targetedOfferInstance</code>.
   * @param offerQuantity Quantity the offer provides. If this value is 0, no quantity will be
   *     displayed.
   */
  private void setupNonIapButton(
      CompactButtonCurrencyView purchaseButton, TargetedOfferBundle offerBundle, int offerQuantity) {
    // An unknown price type hides the button, so an offer with no valid price can't be bought.
    PriceType priceType = PriceType.valueOf(offerBundle.priceType);
    if (priceType == null) {
      purchaseButton.setVisibility(View.GONE);
      return;
    }

    String buttonText = offerInstance.displayProperties.buyButtonText;
    if (offerQuantity != 0x0) {
      buttonText = String.format(Locale.getDefault(), "%s %d", buttonText, offerQuantity);
    }

    String priceStr = getPrice(offerBundle.price, null);
    // The tag is the Integer bundle ID, which routes a click to purchaseTargetedOffer in
    // onPurchaseClickListener.
    setupButton(purchaseButton, offerBundle.id, buttonText, priceType, offerBundle.priceItemId, priceStr);
  }

  private void setupNonIapProductItemCard(ProductItemCard card, TargetedOfferBundle offerBundle) {
    PriceType priceType = PriceType.valueOf(offerBundle.priceType);
    // A card with no valid price type or no items is hidden instead of partly filled.
    if (priceType == null || offerBundle.offerBundleItems == null || offerBundle.offerBundleItems.isEmpty()) {
      card.setVisibility(View.GONE);
      return;
    }

    // Assume the backend sends offers with a single item at the start of offerBundleItems.
    TargetedOfferBundleItem item = offerBundle.offerBundleItems.get(0);
    String quantity = getString(R.string.spinner_multiplier_text, item.count);
    String price = getPrice(offerBundle.price, null);
    setupProductItemCard(
        card, item, offerBundle.id, offerBundle.priceItemId, quantity, priceType, price);
  }

  /**
   * Sets up a product item card for the quantity tab.
   *
   * @param card Card the info should be applied to.
   * @param offerItem Offer item corresponding to <code>tag</code>.
   * @param tag Identifier for the button used to associate it with internal data. Should identify
   *     the object the button is purchasing.
   * @param quantity Offer quantity shown in the top-right corner of the card.
   * @param priceStr The price string to show on the button.
   */
  private void setupProductItemCard(
      ProductItemCard card,
      TargetedOfferBundleItem offerItem,
      Object tag,
      Integer priceItemId,
      String quantity,
      PriceType priceType,
      String priceStr) {
    card.setPurchaseButtonClickListener(onPurchaseClickListener, tag);
    card.setItemDetailsClickListener(onItemClickListener, offerItem);

    TargetedOfferUtils.itemImageHelper(offerItem, false, card.getItemIcon());

    // Specify the quantity.
    card.setItemQuantity(quantity);

    // Set the costs of the purchase.
    card.setCost(priceStr);

    // Check whether a price icon should be shown.
    if (priceType == null || (priceType == PriceType.ITEM && priceItemId == null)) {
      card.setNoCostIcon();
      return;
    }

    switch (priceType) {
      case POINTS:
        card.setPointsCostIcon();
        break;
      case CASH:
        card.setCashCostIcon();
        break;
      case ITEM:
        card.setItemsCostIcon(priceItemId);
        break;
      default:
        card.setNoCostIcon();
    }
  }

  /**
   * Sets up any offer for the quantity tab.
   *
   * @param targetedOfferInstance Ensured to be either an IAP or non-IAP targeted offer instance.
   */
  private void setupQuantityButtons(TargetedOfferInstance targetedOfferInstance) {
    freeOrBuyButton.setVisibility(View.GONE);
    itemsContainer.setVisibility(View.GONE);
    quantityItemsContainer.setVisibility(View.VISIBLE);

    // Determine how many product item cards should be displayed.
    int numProductCards = 0;
    if (targetedOfferInstance.isIapOffer()) {
      numProductCards = targetedOfferInstance.offerBundlesIap.size();
    } else if (targetedOfferInstance.isRegularOffer()) {
      numProductCards = targetedOfferInstance.offerBundles.size();
    }

    // Cards beyond the bundle count are hidden; with zero bundles every card is hidden and the
    // dialog shows no purchase option at all.
    for (int i = 0; i < productItemCardContainer.size(); ++i) {
      ProductItemCard card = productItemCardContainer.get(i);
      if (i >= numProductCards) {
        card.setVisibility(View.GONE);
      } else if (targetedOfferInstance.isIapOffer()) {
        setupIapProductItemCard(card, targetedOfferInstance.offerBundlesIap.get(i));
      } else if (targetedOfferInstance.isRegularOffer()) {
        setupNonIapProductItemCard(card, targetedOfferInstance.offerBundles.get(i));
      }
    }
  }

  /**
   * Sets up the RecyclerView with all the targeted offer items.
   *
   * @param templateType Indicates the form the display items may take.
   * @param targetedOfferInstance Contains the info for the targeted offer items to display.
   */
  private void setupRewardItems(
      TargetedOfferDisplayProperties.TemplateType templateType,
      TargetedOfferInstance targetedOfferInstance) {
    // Flatten all the offer items into a single list.
    ArrayList<TargetedOfferBundleItem> targetedOfferBundleItemList = new ArrayList<>();
    if (targetedOfferInstance.isIapOffer()) {
      for (TargetedOfferBundleIAP iapTargetedOfferBundle : targetedOfferInstance.offerBundlesIap) {
        Product productItem =
            core.androidStoreManager.getTargetedOfferProduct(iapTargetedOfferBundle.productId);
        if (productItem == null) {
          continue;
        }

        // Add product points if available.
        if (productItem.productPoints > 0) {
          targetedOfferBundleItemList.add(new TargetedOfferBundleItem(
              -1 /* itemId */,
              (int) productItem.productPoints,
              productItem.pointsPriority,
              TargetedOfferBundleItem.ItemType.POINTS
                  .value /* itemType */));
        }

        // Add all product items.
        if (productItem.productItemList == null) {
          continue;
        }
        for (Product.ProductItem item : productItem.productItemList) {
          targetedOfferBundleItemList.add(new TargetedOfferBundleItem(
              item.itemId, item.itemCount, item.priority, TargetedOfferBundleItem.ItemType.ITEM.value));
        }
      }
    } else if (targetedOfferInstance.isRegularOffer()) {
      for (TargetedOfferBundle targetedOfferBundle : targetedOfferInstance.offerBundles) {
        // Regular bundles add their items in bundle order; each bundle's item list is assumed
        // non-null.
        targetedOfferBundleItemList.addAll(targetedOfferBundle.offerBundleItems);
      }
    }

    TargetedOfferRewardAdapter rewardAdapter =
        new TargetedOfferRewardAdapter(templateType, targetedOfferBundleItemList, onItemClickListener);
    if (rewardRecyclerView.getLayoutManager() instanceof GridLayoutManager) {
      // The column count follows the item count but is kept between 1 and 4; for example 2 items
      // give 2 columns, 7 give 4, and 0 still gives 1.
      int spanCount = Math.min(rewardAdapter.getItemCount(), MAX_LIST_SPAN_COUNT);
      ((GridLayoutManager) rewardRecyclerView.getLayoutManager())
          .setSpanCount(Math.max(MIN_LIST_SPAN_COUNT, spanCount));
    }
    rewardRecyclerView.setAdapter(rewardAdapter);
  }

  @Override
  public CreationExtras getDefaultViewModelCreationExtras() {
    // Always use empty creation extras for this dialog.
    return CreationExtras.Empty.INSTANCE;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    // Transparent window background and no title bar.
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      // requestFeature has to run before the dialog's content is added.
      window.requestFeature(Window.FEATURE_NO_TITLE);
    }
    return dialog;
  }

  @Nullable
  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    // Passing the container without attachToRoot=false attaches the view to it when the container
    // is non-null.
    return inflater.inflate(R.layout.targeted_offers_dialog, container);
  }

  @Override
  public void onDestroyView() {
    // The timer is cleared and dropped with the view because its observer writes to views that are
    // gone after this.
    super.onDestroyView();
    if (promotionTimer != null) {
      promotionTimer.clear();
      promotionTimer = null;
    }
  }

  @Override
  public void onDismiss(@NonNull DialogInterface dialog) {
    super.onDismiss(dialog);
    // Put an empty fragment result just so the key exists.
    getParentFragmentManager().setFragmentResult(DIALOG_DISMISSED_KEY, new Bundle());
  }

  @Override
  public void onPause() {
    super.onPause();
    if (promotionTimer != null) {
      promotionTimer.stop();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (promotionTimer != null) {
      promotionTimer.start(true /* runOnStart */);
    }
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Bundle arguments = getArguments();

    // All of these are used while setting up or buying, so the dialog closes rather than showing a
    // partial offer.
    if (arguments == null || core == null || core.mediaStore == null ||
        core.androidStoreManager == null || core.targetedOfferManager == null) {
      dismiss();
      return;
    }

    Parcelable targetedOffer = arguments.getParcelable(ARGS_TARGETED_OFFER);
    if (!(targetedOffer instanceof TargetedOfferInstance)) {
      dismiss();
      return;
    }

    // The offer has to be set before setContent and before any click can reach the listeners,
    // which dismiss when it is null.
    this.offerInstance = (TargetedOfferInstance) targetedOffer;
    setViews(view);
    setContent(offerInstance);
    // The offer is marked viewed only once the arguments and services have been checked.
    core.targetedOfferManager.setOfferInstanceAsViewed(offerInstance);
  }
}
