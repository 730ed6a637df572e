/*
 * Base screen for a targeted offer. After login it reads the offer instance id and display
 * location from the launching intent, loads the instance from the store, and fills the shared
 * views: title, banner, description, background, ribbon colour, close controls and countdown.
 * Subclasses supply the layout through setOfferContentView and can bind bundle entries with
 * OfferItemsAdapter and the clickable info helpers. Buy buttons lead either to an in-game purchase
 * by bundle id or to a store purchase by product id, and both end in checkAndFinish with
 * RESULT_OK. Closing without buying returns RESULT_CANCELED, and a missing instance returns
 * TARGETED_OFFER_ERROR.
 */
package ata.squid.pimd.targeted_offers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.common.SquareImageView;
import ata.common.timer.ObservableTickableTimer;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.models.Product;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.profile.BoxKeyDetailsCommonActivity;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.targeted_offers.TargetedOfferBundle;
import ata.squid.core.models.targeted_offers.TargetedOfferBundleItem;
import ata.squid.core.models.targeted_offers.TargetedOfferDisplayProperties;
import ata.squid.core.models.targeted_offers.TargetedOfferInstance;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;
import ata.squid.pimd.widget.ButtonCurrencyView;

import com.qwerjk.better_text.MagicTextView;
import com.safedk.android.utils.Logger;

import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONObject;

/**
 * Observes the countdown timer, so onTick refreshes the expiry label on each tick while the offer
 * has an end date.
 */
public abstract class TargetedOfferBaseActivity extends BaseActivity implements ObservableTickableTimer.TickableTimerObserver {

    @Injector.InjectView(R.id.targeted_offer_background) protected ImageView background;
    @Injector.InjectView(R.id.targeted_offer_banner_text) protected TextView bannerText;
    @Injector.InjectView(R.id.targeted_offer_description) protected TextView description;
    @Injector.InjectView(R.id.targeted_offer_content_frame) protected View descriptionFrame;

    @Injector.InjectView(R.id.targeted_offer_close_button) protected TextView closeButton;
    @Injector.InjectView(R.id.targeted_offer_no_thanks) protected TextView noThanks;
    @Injector.InjectView(R.id.targeted_offer_close_x) protected ImageButton closeX;

    @Injector.InjectView(R.id.targeted_offer_timer_text) protected TextView timerLabel;
    @Injector.InjectView(R.id.targeted_offer_timer_layout) protected View timerLayout;

    /**
     * Started in onLogin only for offers with a non-zero end date, and cleared in both onPause and
     * onDestroy.
     */
    private ObservableTickableTimer offerTimer = new ObservableTickableTimer();

    protected static final int NUM_COLUMNS = 4;

    /**
     * Null until onLogin finds the instance. onTick treats null as a signal to stop observing the
     * timer.
     */
    protected TargetedOfferInstance offerInstance;
    protected TargetedOfferDisplayProperties.DisplayLocation displayLocation;

    /**
     * Keys for the launching intent's extras. A missing instance id reads as 0, and the store
     * lookup then decides whether such an instance exists.
     */
    public static final String OFFER_INSTANCE_ID_KEY = "targeted_offer_instance_id";
    public static final String OFFER_DISPLAY_LOCATION_KEY = "targeted_offer_display_location";

    public static final int TARGETED_OFFER_ERROR = 2;
    public static final int TARGETED_OFFER_PURCHASED = 3014;


    /**
     * Caches the image, the tappable container and the quantity label of one
     * targeted_offer_list_item row, so binding does not search the views again.
     */
    public static class OfferItemViewHolder extends RecyclerView.ViewHolder {
        public SquareImageView offerItem;
        public LinearLayout offerItemContainer;
        public MagicTextView offerItemCount;

        public OfferItemViewHolder(View itemView) {
            super(itemView);

            this.offerItem = (SquareImageView) itemView.findViewById(R.id.offer_item_image);
            this.offerItemContainer = (LinearLayout) itemView.findViewById(R.id.targeted_offer_item_container);

            this.offerItemCount = (MagicTextView) itemView.findViewById(R.id.offer_item_quantity);
        }
    }

    /**
     * Declared as an inner class so that binding can call the activity's click helpers, which need
     * the activity's fragment manager.
     */
    public class OfferItemsAdapter extends RecyclerView.Adapter<OfferItemViewHolder> {

        List<TargetedOfferViewItem> viewItems;

        public OfferItemsAdapter(List<TargetedOfferViewItem> viewItems) {
            this.viewItems = viewItems;
        }

        @Override
        public int getItemCount() {
            return viewItems.size();
        }

        @Override
        public void onBindViewHolder(@NonNull OfferItemViewHolder holder, int position) {
            // The bounds check skips binding when the position falls past the end of the list.
            if (position < viewItems.size()) {
                TargetedOfferViewItem viewItem = viewItems.get(position);

                // A positive pointsQuantity makes the row a points row, with the points count and
                // the points details. Otherwise the bundle item supplies the image, count and
                // click action.
                if (viewItem.pointsQuantity > 0) {
                    clickablePointsInfoViewHelper(holder.offerItem, true, holder.offerItemContainer, viewItem.pointsQuantity,
                            holder.offerItemCount);
                } else {
                    TargetedOfferBundleItem item = viewItem.bundleItem;
                    clickableInfoViewHelper(item, true, holder.offerItem, holder.offerItemContainer, holder.offerItemCount);
                }
            }
        }

        @Override
        @NonNull
        public OfferItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The third argument is false because RecyclerView attaches the row itself.
            View v = getLayoutInflater().inflate(R.layout.targeted_offer_list_item, parent, false);
            return new OfferItemViewHolder(v);
        }
    }

    public String getLocalizedPrice(Product product) {
        // Falls back to a dollar price built from product.price divided by 100, so 499 formats as
        // "$4.99". A non-null localizedPrice replaces it.
        String price = new DecimalFormat("$0.00").format(product.price / 100.0);
        if (product.localizedPrice != null) {
            price = product.localizedPrice;
        }

        return price;
    }

    public void finishWithError() {
        // Sets the error result code before finish so the caller can tell a failed offer from a
        // cancel (RESULT_CANCELED) or a purchase (RESULT_OK).
        setResult(TARGETED_OFFER_ERROR, new Intent());

        // This can run before the instance is loaded, so the manager is told about the error only
        // when there is an instance to remove.
        if (offerInstance != null) {
            core.targetedOfferManager.removeTargetedOfferError(offerInstance);
        }

        finish();
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        Intent intent = getIntent();
        int instanceId = intent.getIntExtra(OFFER_INSTANCE_ID_KEY, 0);
        displayLocation = (TargetedOfferDisplayProperties.DisplayLocation) intent.getSerializableExtra(OFFER_DISPLAY_LOCATION_KEY);

        // A null result means the id is unknown to the store, and the screen finishes with the
        // error result instead of showing anything.
        offerInstance = this.core.targetedOfferStore.getTargetedOfferInstance(instanceId);

        if (offerInstance != null) {
            // setOfferContentView runs first because every later step reads or writes views that
            // come from that layout.
            setOfferContentView();
            setCloseButtonVisibility();

            setTheme(offerInstance.displayProperties.isDarkTheme);

            if (actionBar != null) {
                actionBar.clearHomeAction();
            }
            setTitle(offerInstance.displayProperties.title);

            if (timerLayout != null) {
                // An endDate of 0 marks an offer with no expiry. The timer never starts for it, so
                // onTick is never called.
                if (offerInstance.endDate == 0) {
                    // offer has no timer
                    timerLayout.setVisibility(View.GONE);
                } else {
                    // offer has a timer
                    timerLayout.setVisibility(View.VISIBLE);

                    offerTimer.addObserver(this);
                    offerTimer.start(true);
                }
            }

            setCloseButtonListeners();
            setCloseButtonVisibility();

            // The fullscreen background asset is chosen because this activity shows the offer full
            // screen.
            String bgAsset = offerInstance.displayProperties.getBackgroundAssetForViewType(
                    TargetedOfferDisplayProperties.DisplayViewType.FULLSCREEN
            );
            core.mediaStore.fetchTargetedOfferBackground(bgAsset, background);

            bannerText.setText(offerInstance.displayProperties.bannerText);

            description.setText(offerInstance.displayProperties.description);
            // A scrolling movement method lets a long description scroll inside its fixed-size
            // TextView.
            description.setMovementMethod(new ScrollingMovementMethod());

            TargetedOfferDisplayProperties.RibbonColor ribbonColor = TargetedOfferDisplayProperties.RibbonColor.fromInt(
                    offerInstance.displayProperties.ribbonColor
            );
            // fromInt can yield null, and then the banner keeps the colour from the layout.
            if (ribbonColor != null) {
                TargetedOfferUtils.setBannerColor(ribbonColor, bannerText);
            }

            // Marks the instance as viewed only after the screen is populated, which also means
            // only when the instance was found.
            core.targetedOfferManager.setOfferInstanceAsViewed(offerInstance);
        } else {
            finishWithError();
        }
    }

    /**
     * Each control is checked for null because a subclass layout may leave some of them out. All
     * three lead to the same cancel result.
     */
    private void setCloseButtonListeners() {
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finishWithNoPurchase();
                }
            });
        }

        if (closeX != null) {
            closeX.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finishWithNoPurchase();
                }
            });
        }

        if (noThanks != null) {
            // ORing in the underline flag keeps the paint flags the view already has.
            noThanks.setPaintFlags(noThanks.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            noThanks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finishWithNoPurchase();
                }
            });
        }
    }

    @Override
    public boolean handleBackPress() {
        // disable the back button
        return true;
    }

    /**
     * closeType picks one of the three controls. The CLOSE_BUTTON value shows the text button, the
     * NO_THANKS value shows the underlined link, and any other value falls back to the X. Missing
     * views are skipped.
     */
    public void setCloseButtonVisibility() {
        int closeButtonType = offerInstance.displayProperties.closeType;
        if (closeButtonType == TargetedOfferDisplayProperties.CloseType.CLOSE_BUTTON.value) {
            setButtonVisibility(View.VISIBLE, closeButton);
            setButtonVisibility(View.GONE, closeX);
            setButtonVisibility(View.GONE, noThanks);
        } else if (closeButtonType == TargetedOfferDisplayProperties.CloseType.NO_THANKS.value) {
            setButtonVisibility(View.GONE, closeButton);
            setButtonVisibility(View.GONE, closeX);
            setButtonVisibility(View.VISIBLE, noThanks);
        } else {
            setButtonVisibility(View.GONE, closeButton);
            setButtonVisibility(View.VISIBLE, closeX);
            setButtonVisibility(View.GONE, noThanks);
        }
    }

    private void setButtonVisibility(int visibility, View button) {
        if (button != null) {
            button.setVisibility(visibility);
        }
    }

    /**
     * With no instance the observer removes itself, so later ticks do nothing.
     */
    public void onTick() {
        if (offerInstance == null) {
            offerTimer.removeObserver(this);
        } else {
            long currentTime = this.core.getCurrentServerTime();
            long offerEndDate = offerInstance.endDate;
            // Example: endDate 1000 and server time 1200 give -200. The ended message is shown and
            // the observer is removed, so the label stays fixed after that.
            long remainingTime = offerEndDate - currentTime;
            if (remainingTime < 0) {
                timerLabel.setText(ActivityUtils.tr(R.string.offer_ended_message));
                offerTimer.removeObserver(this);
            } else {
                SpannableStringBuilder timerText = new SpannableStringBuilder("Expires in ");
                timerText.append(Utility.formatDHHMMSS(remainingTime));
                // "Expires in " has 11 characters, so the span from index 11 to the end colours
                // only the formatted time red.
                timerText.setSpan(new ForegroundColorSpan(Color.RED), 11, timerText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                timerLabel.setText(timerText);
            }
        }
    }

    public void clickableInfoViewHelper(TargetedOfferBundleItem item, boolean shouldShowBundle, ImageView offerItem,
                                        View container, TextView quantity) {
        // Writes the bundle count into the quantity label, then binds the image and click action
        // like the overload without a label.
        quantity.setText(Utility.formatDecimal(item.count, true));

        clickableInfoViewHelper(item, shouldShowBundle, offerItem, container);
    }

    public void clickableInfoViewHelper(TargetedOfferBundleItem item, boolean shouldShowBundle, ImageView offerItem, View container) {
        // The image is set for every type, including types that get no click action.
        TargetedOfferUtils.itemImageHelper(item, shouldShowBundle, offerItem);
        switch (TargetedOfferBundleItem.ItemType.fromInt(item.itemType)) {
            case ITEM:
                // The tech item is looked up once when the row is bound and kept by the listener.
                // A later click opens details for that same object.
                Item techItem = core.techTree.getItem(item.itemId);
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickItemWithCount(techItem, item, view);
                    }
                });
                break;
            case POINTS:
                // Points rows reuse the points helper without a count. The quantity is written
                // only by the five-argument overload.
                clickablePointsInfoViewHelper(offerItem, shouldShowBundle, container);
                break;
            case PET:
                container.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                            ItemDetailsCommonDialog.showCompanionDetails(item.itemId, getSupportFragmentManager());
                    }
                });
                break;
            case PET_SKIN:
                container.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        ItemDetailsCommonDialog.showCompanionSkinDetails(item.itemId, false, getSupportFragmentManager());
                    }
                });
                break;
            default:
                break;
        }
    }

    private void clickItemWithCount(Item item, TargetedOfferBundleItem bundleItem, View view) {
        // Passes the bundle count so the details show the quantity offered rather than a single
        // item.
        onClickItem(item, bundleItem.count);
    }

    private void showPointsItemDetails(View view) {
        ItemDetailsCommonDialog.showPointsItemDetails(getSupportFragmentManager());
    }

    public void clickablePointsInfoViewHelper(ImageView image, boolean shouldShowBundle, View container, long points,
                                              TextView quantity) {
        quantity.setText(Utility.formatDecimal(points, true));
        clickablePointsInfoViewHelper(image, shouldShowBundle, container);
    }

    public void clickablePointsInfoViewHelper(ImageView image, boolean shouldShowBundle, View container) {
        TargetedOfferUtils.pointsImageHelper(image, shouldShowBundle);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPointsItemDetails(view);
            }
        });
    }

    public void onClickItem(Item item) {
        // Boxes and keys open their own details activity. Every other item shows the shared
        // item-details dialog.
        if (item.isBox() || item.isKey()) {
            Intent openItemIntent = ActivityUtils.appIntent(BoxKeyDetailsCommonActivity.class);

            openItemIntent.putExtra("item_id", item.id);
            openItemIntent.putExtra("reward_item", 0);
            // The activity is started with FLAG_ACTIVITY_NEW_TASK.
            openItemIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityLogged(this, openItemIntent);
        } else {
            ItemDetailsCommonDialog.showItemDetails(item.id, true, true, getSupportFragmentManager());
        }
    }

    /**
     * Same as onClickItem(Item), but forwards a quantity. For boxes and keys it adds item_count
     * and sets use_quantity, and for other items it passes the quantity to the dialog.
     */
    public void onClickItem(Item item, int quantity) {
        if (item.isBox() || item.isKey()) {
            Intent openItemIntent = ActivityUtils.appIntent(BoxKeyDetailsCommonActivity.class);

            openItemIntent.putExtra("item_id", item.id);
            openItemIntent.putExtra("item_count", quantity);
            openItemIntent.putExtra("reward_item", 0);
            openItemIntent.putExtra("use_quantity", true);
            openItemIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityLogged(this, openItemIntent);
        } else {
            ItemDetailsCommonDialog.showItemDetails(item.id, quantity, true, false, getSupportFragmentManager());
        }
    }

    public void purchaseTargetedOffer(int bundleId) {
        // Buys by bundle id on the server while a loading message is shown. The callback's result
        // closes the screen with the success toast.
        core.targetedOfferManager.purchaseTargetedOffer(offerInstance.id, bundleId, displayLocation, new ProgressCallback<JSONObject>(ActivityUtils.tr(R.string.buy_offer_loading_message)) {
            @Override
            public void onResult(JSONObject response) throws RemoteClient.FriendlyException {
                checkAndFinish();
            }
        });
    }

    public abstract void setOfferContentView();

    public void setupBuyButtonNonIAP(final TargetedOfferBundle bundle, ButtonCurrencyView buyButton, String buyText) {
        // priceType selects the currency icon: cash, points, or the icon of the item used as
        // payment. Any unrecognised value shows no icon.
        if (bundle.priceType == TargetedOfferBundle.PriceType.CASH.value) {
            buyButton.setCashIcon();
        } else if (bundle.priceType == TargetedOfferBundle.PriceType.POINTS.value) {
            buyButton.setPointsIcon();
        } else if (bundle.priceType == TargetedOfferBundle.PriceType.ITEM.value) {
            buyButton.setItemIcon(bundle.priceItemId);
        } else {
            buyButton.setNoIcon();
        }
        buyButton.setCurrencyLabel(buyText);

        // The bundle's price is shown formatted, and the bundle id used on click comes from the
        // same bundle.
        buyButton.setCurrencyCost(TunaUtility.formatDecimal(bundle.price));

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purchaseTargetedOffer(bundle.id);
            }
        });
    }

    public void setupBuyButtonNonIAP(final TargetedOfferBundle bundle, ButtonCurrencyView buyButton) {
        // Uses the offer's own buy-button text when the caller gives none.
        String buyText = offerInstance.displayProperties.buyButtonText;
        setupBuyButtonNonIAP(bundle, buyButton, buyText);
    }

    public void setupBuyButtonIAP(final Product product, ButtonCurrencyView buy, String buyText) {
        // Store products always show no icon, and their cost is the localized price or the dollar
        // fallback.
        String localizedPrice = getLocalizedPrice(product);
        buy.setNoIcon();
        buy.setCurrencyLabel(buyText);
        buy.setCurrencyCost(localizedPrice);

        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purchaseTargetedOfferIAP(product.productId);
            }
        });
    }

    public void setupBuyButtonIAP(final Product product, ButtonCurrencyView buy) {
        String buyText = offerInstance.displayProperties.buyButtonText;
        setupBuyButtonIAP(product, buy, buyText);
    }

    public void purchaseTargetedOfferIAP(String productId) {
        // The product id goes to the store manager, with this activity as the host for the store
        // flow.
        core.androidStoreManager.purchaseProduct(productId, this, new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) throws RemoteClient.FriendlyException {
                // Success is acted on only when a response body arrives. On failure nothing is
                // done, so the offer stays on screen.
                if (response != null) {
                    checkAndFinish();
                    // The purchase location is recorded after checkAndFinish has requested the
                    // finish. offerInstance is still read here, so it must not be cleared before
                    // this point.
                    core.targetedOfferManager.recordTargetedOfferPurchaseLocation(offerInstance.id, displayLocation);
                }
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
            }
        });
    }

    /**
     * An offer counts as non-IAP when it has at least one bundle. A null or empty bundle list
     * means it is sold as a store product.
     */
    public boolean isNonIAPOffer() {
        List<TargetedOfferBundle> offerBundles = offerInstance.offerBundles;
        return (offerBundles != null && !offerBundles.isEmpty());
    }

    public void makePurchaseSuccessfulToast() {
        String successMsg = ActivityUtils.trPlain(R.string.offer_successful_purchase);
        ActivityUtils.makePrettyToast(this, successMsg, Toast.LENGTH_LONG).show();
    }

    public void checkAndFinish() {
        // The toast appears even when the screen is already closing.
        makePurchaseSuccessfulToast();
        // The result and finish are skipped once the activity is finishing or destroyed, so a late
        // purchase callback cannot finish it a second time.
        if (!isFinishing() && !isDestroyed) {
            // Returns the launching intent with RESULT_OK, so the caller gets back the same extras
            // it sent.
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    public void finishWithNoPurchase() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the timer on pause stops countdown updates while the screen is not in front.
        offerTimer.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        offerTimer.clear();
    }

    /**
     * A null tag uses INVISIBLE rather than GONE, so the tag's space in the layout is kept.
     */
    public void setTag(String tagText, TextView tagTextView) {
        if (tagText == null) {
            tagTextView.setVisibility(View.INVISIBLE);
        } else {
            tagTextView.setVisibility(View.VISIBLE);
            tagTextView.setText(tagText);
        }
    }

    /**
     * The dark theme pairs white text with the dark text background, and the light theme pairs
     * dark gray text with the light one. The no-thanks link follows the text colour when it
     * exists.
     */
    public void setTheme(boolean isDarkTheme) {
        if (isDarkTheme) {
            description.setTextColor(getResources().getColor(R.color.white));
            descriptionFrame.setBackgroundResource(ata.squid.common.R.drawable.bg_promo_text_dark);

            if (noThanks != null) {
                noThanks.setTextColor(getResources().getColor(R.color.white));
            }
        } else {
            description.setTextColor(getResources().getColor(R.color.even_darker_gray));
            descriptionFrame.setBackgroundResource(ata.squid.common.R.drawable.bg_promo_text_light);

            if (noThanks != null) {
                noThanks.setTextColor(getResources().getColor(R.color.even_darker_gray));
            }
        }
    }

    public static void startActivityLogged(Context context, Intent intent) {
        // Logs a fixed debug message before starting the activity. A null intent returns without
        // starting anything.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
