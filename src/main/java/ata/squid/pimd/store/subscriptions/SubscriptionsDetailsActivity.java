/*
 * Shows a details page for one subscription tier: the tier's daily, weekly and bonus reward lists,
 * a monthly and a quarterly price card, and buy or manage buttons. onLogin drives it in a fixed
 * order: it binds views, reads the tier's products from the launching intent, requests the user's
 * subscription statuses, resolves tier-specific drawables and colors by name, fills the lists and
 * price cards, then wires the buttons. The first product's display details and tier key feed every
 * styling lookup, so tier must be set before any asset or adapter code runs. The status callback
 * stores the active status and the other-platform flag, then rewires the buttons; a successful
 * purchase requests statuses again so the cards switch from buy to manage.
 */
package ata.squid.pimd.store.subscriptions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.models.Product;
import ata.core.models.SubscriptionTierDisplayDetails;
import ata.core.models.SubscriptionTierDisplayDetails.SubscriptionViewItemDetails;
import ata.squid.common.BaseActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.store.UserSubscriptionStatus;
import ata.squid.core.models.store.subscriptions.Platform;
import ata.squid.core.models.store.subscriptions.Tier;
import ata.squid.pimd.R;

import com.google.common.collect.ImmutableMap;
import com.qwerjk.better_text.MagicTextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SubscriptionsDetailsActivity extends BaseActivity {
    /**
     * Each display string is uppercased for a price card header, and each key is compared with
     * TunaUtility.getDurationFromProductId to sort the products into monthly and quarterly.
     */
    private static final String QUARTERLY = "every 3 months";
    private static final String QUARTERLY_KEY = "q";
    private static final String MONTHLY = "every month";
    private static final String MONTHLY_KEY= "m";


    private ScrollView scrollContainer;
    private RelativeLayout detailsDialogContainer;
    private MagicTextView closeDetailsDialogBtn;

    private LinearLayout detailsDailyContainer;
    private LinearLayout detailsWeeklyContainer;
    private LinearLayout detailsBonusContainer;

    /**
     * All three lists share one view id inside different containers, so initializeViews finds each
     * one through its own container.
     */
    private ListView detailsDailyItems;
    private ListView detailsBonusItems;
    private  ListView detailsWeeklyItems;

    /**
     * Replaced by new instances on every configureItemDetails call.
     */
    private SubscriptionsItemDetailsAdapater detailsDailyItemsAdapter;
    private SubscriptionsItemDetailsAdapater detailsWeeklyItemsAdapter;
    private SubscriptionsItemDetailsAdapater detailsBonusItemsAdapter;

    private LinearLayout priceCardMonthlyContainer;
    private LinearLayout priceCardQuarterlyContainer;

    private MagicTextView monthlyPriceCardBuyBtn;
    private MagicTextView monthlyPriceCardManageBtn;
    private MagicTextView quarterlyPriceCardBuyBtn;
    private MagicTextView quarterlyPriceCardManageBtn;

    /**
     * Set by configurePriceCards from the product whose duration key matches; if none matches the
     * field stays null and that price card is hidden.
     */
    @Nullable
    Product monthlyProduct;
    @Nullable
    Product quarterlyProduct;

    /**
     * The active status for this tier's monthly or quarterly product, or null; written by the
     * status callback and read by configureButtons.
     */
    private UserSubscriptionStatus userSubscriptionStatus;

    private SubscriptionTierDisplayDetails subscriptionDisplayDetails;
    private Tier tier;
    private SubscriptionDetailsAssets subscriptionDetailsAssets;

    private List<Product> subscriptionProducts = new ArrayList<>();

    /**
     * Becomes true only when both products exist and both carry a localized price string;
     * otherwise cent prices with a dollar format are shown.
     */
    private boolean useLocalizedPrice;
    /**
     * When true, both buy buttons show a notice instead of starting a purchase.
     */
    private boolean userHasSubscriptionWithOtherPlatforms = false;

    /**
     * Each row shows an item's amount and name, colored by tier-keyed color resources; it reads
     * the activity's tier, so tier must be non-null whenever rows are drawn.
     */
    public class SubscriptionsItemDetailsAdapater extends ArrayAdapter<SubscriptionViewItemDetails> {

        public SubscriptionsItemDetailsAdapater(Context context, List<SubscriptionViewItemDetails> items) {
            super(context, R.layout.subscription_details_item_cell, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row view and inflates a new one only when the list supplies
            // none.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.subscription_details_item_cell, parent, false);
            }
            SubscriptionViewItemDetails item = getItem(position);
            configureItemAmountDescription(convertView, item);
            configureItemDescription(convertView, item);

            return convertView;
        }

        private void configureItemDescription(View view, SubscriptionViewItemDetails item) {
            MagicTextView itemDescription = view.findViewById(R.id.subscription_details_item_description);
            itemDescription.setText(item.name);

            // Looks up a color named by prefix plus tier key; getIdentifier returns 0 when no such
            // resource exists, and ContextCompat.getColor then throws Resources.NotFoundException.
            int cardIconTextColor = getResources().getIdentifier("subscription_card_icon_description_" + tier.key, "color", getPackageName());
            itemDescription.setTextColor(ContextCompat.getColor(getBaseContext(), cardIconTextColor));
        }

        private void configureItemAmountDescription(View view, SubscriptionViewItemDetails item) {
            MagicTextView itemAmountDescription = view.findViewById(R.id.subscription_details_item_amount_description);
            itemAmountDescription.setText(item.amountDescription);

            int detailsItemAmountTextColor = getResources().getIdentifier("subscription_details_item_amount_description_" + tier.key, "color", getPackageName());
            itemAmountDescription.setTextColor(ContextCompat.getColor(getBaseContext(), detailsItemAmountTextColor));
        }
    }

    private void initializeViews() {
        scrollContainer = findViewById(R.id.subscription_details_scroll_container);
        detailsDialogContainer = findViewById(R.id.subscription_details_container);

        detailsDailyContainer = findViewById(R.id.subscription_details_daily_container);
        detailsWeeklyContainer = findViewById(R.id.subscription_details_weekly_container);
        detailsBonusContainer = findViewById(R.id.subscription_details_bonus_container);

        // Same id in three containers, so each lookup is scoped to its container.
        detailsDailyItems = detailsDailyContainer.findViewById(R.id.subscription_details_items_list);
        detailsWeeklyItems = detailsWeeklyContainer.findViewById(R.id.subscription_details_items_list);
        detailsBonusItems = detailsBonusContainer.findViewById(R.id.subscription_details_items_list);

        priceCardMonthlyContainer = findViewById(R.id.subscription_details_price_card_monthly);
        priceCardQuarterlyContainer = findViewById(R.id.subscription_details_price_card_quarterly);

        // Both price cards reuse the same button ids, so each pair is found through its own card.
        monthlyPriceCardBuyBtn = priceCardMonthlyContainer.findViewById(R.id.subscription_details_buy_btn);
        monthlyPriceCardManageBtn = priceCardMonthlyContainer.findViewById(R.id.subscription_details_manage_btn);

        quarterlyPriceCardBuyBtn = priceCardQuarterlyContainer.findViewById(R.id.subscription_details_buy_btn);
        quarterlyPriceCardManageBtn = priceCardQuarterlyContainer.findViewById(R.id.subscription_details_manage_btn);
    }

    private void getSubscriptionProducts() {
        // The extra's list replaces the field, so a missing extra leaves it null.
        this.subscriptionProducts = getIntent().getExtras().getParcelableArrayList("subscriptionProducts");
        if (this.subscriptionProducts != null && this.subscriptionProducts.size() > 0) {
            // Only the first product's display details are used; an empty or missing list leaves
            // subscriptionDisplayDetails and tier null.
            this.subscriptionDisplayDetails = subscriptionProducts.get(0).subscriptionDisplayDetails;
            this.tier = Tier.fromString(subscriptionDisplayDetails.tierKey);
        }
    }

    private void getUserSubscriptionsStatuses() {
        final int userId = core.accountStore.getPlayer().userId;

        core.tunaAndroidStoreManager.getUserSubscriptions(userId, new ProgressCallback<ImmutableMap<String, UserSubscriptionStatus>>("Loading Subscriptions...") {

            @Override
            public void onResult(ImmutableMap<String, UserSubscriptionStatus> result) {
                // getSubscriptionStatusForTier needs monthlyProduct and quarterlyProduct, which
                // configurePriceCards fills in; while both are null, no product lookup matches and
                // only the other-platform check runs.
                userSubscriptionStatus = getSubscriptionStatusForTier(result);
            }

            @Override
            public void onComplete() {
                super.onComplete();

                // Skips view work once the activity is finishing or destroyed.
                if (isFinishing() || isDestroyed) {
                    return;
                }

                // Rewires the buttons with the status just stored.
                configureButtons();
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                String message = "Unable to retrieve subscription status, please try again later.";
                String title = "Subscription Error";

                ActivityUtils.showAlertDialog(SubscriptionsDetailsActivity.this, message, title);

                dlg.dismiss();
            }
        });
    }

    /**
     * Resolves every tier-specific resource id by name, prefix plus tier key, as a color or
     * drawable; the title icon is one common drawable for every tier.
     */
    private void initializeDetailsAssets() {
        subscriptionDetailsAssets = new SubscriptionDetailsAssets();

        subscriptionDetailsAssets.detailsBGColor = getResources().getIdentifier("subscription_details_bg_" + tier.key, "color", getPackageName());
        subscriptionDetailsAssets.detailsBGImage = getResources().getIdentifier( "subscription_details_bg_" + tier.key, "drawable", getPackageName());
        subscriptionDetailsAssets.detailsBGShine = getResources().getIdentifier("subscription_details_bg_shine_" + tier.key, "drawable", getPackageName());

        subscriptionDetailsAssets.detailsTitleImage = getResources().getIdentifier("subscription_details_title_" + tier.key, "drawable", getPackageName());
        subscriptionDetailsAssets.detailsTitleIcon = ata.squid.common.R.drawable.subscription_card_title_icon_fire_gold;

        subscriptionDetailsAssets.detailsCloseBtn = getResources().getIdentifier("subscription_details_dialog_close_" + tier.key, "drawable", getPackageName());

        subscriptionDetailsAssets.detailsItemListTopRoundedHeader = getResources().getIdentifier("subscription_details_item_list_header_top_rounded_" + tier.key, "drawable", getPackageName());
        subscriptionDetailsAssets.detailsItemListHeader = getResources().getIdentifier("subscription_details_item_list_header_" + tier.key, "drawable", getPackageName());

        subscriptionDetailsAssets.detailsPriceCardMonthly = getResources().getIdentifier("subscription_details_price_card_" + tier.key, "drawable", getPackageName());
        subscriptionDetailsAssets.detailsPriceCardHeaderMonthly = getResources().getIdentifier("subscription_details_price_card_monthly_header_" + tier.key, "drawable", getPackageName());

        subscriptionDetailsAssets.detailsItemAmountTextColor = getResources().getIdentifier("subscription_details_item_amount_description_" + tier.key, "color", getPackageName());
        subscriptionDetailsAssets.detailsItemDescriptionTextColor =getResources().getIdentifier("subscription_card_icon_description_" + tier.key, "color", getPackageName());
    }

    /**
     * Active only with a non-null status and expiry strictly later than the server time; an expiry
     * equal to the current time counts as expired.
     */
    private boolean isSubscribed(UserSubscriptionStatus userSubscriptionStatus) {
        if (userSubscriptionStatus == null) {
            return false;
        }

        if (userSubscriptionStatus.expiryDate == null) {
            return false;
        }

        return userSubscriptionStatus.expiryDate > core.getCurrentServerTime();
    }

    /**
     * Checks monthly before quarterly, so when both are active the monthly status wins; only
     * active statuses are returned, a null map returns null and leaves the flag as it was.
     */
    private UserSubscriptionStatus getSubscriptionStatusForTier(ImmutableMap<String, UserSubscriptionStatus> userSubscriptionsStatuses) {
        if (userSubscriptionsStatuses != null) {
            if (monthlyProduct != null && userSubscriptionsStatuses.containsKey(monthlyProduct.productId)) {
                UserSubscriptionStatus monthlyUserSubscriptionStatus = userSubscriptionsStatuses.get(monthlyProduct.productId);
                if (isSubscribed(monthlyUserSubscriptionStatus)) {
                    return monthlyUserSubscriptionStatus;
                }
            }

            if (quarterlyProduct != null && userSubscriptionsStatuses.containsKey(quarterlyProduct.productId)) {
                UserSubscriptionStatus quarterlyUserSubscriptionStatus = userSubscriptionsStatuses.get(quarterlyProduct.productId);
                if (isSubscribed(quarterlyUserSubscriptionStatus)) {
                    return quarterlyUserSubscriptionStatus;
                }
            }

            // Reached only when neither of this tier's products is active.
            checkForOtherPlatformSubscriptions(userSubscriptionsStatuses);
        }

        return null;
    }

    /**
     * Skips statuses that isV2SubscriptionStatus rejects; the first accepted Google status clears
     * the flag and stops, any other accepted status sets it. With map order [other, Google] the
     * flag ends false; with [other] alone it ends true; with no accepted status it keeps its
     * value. Expiry is not checked here.
     */
    private void checkForOtherPlatformSubscriptions(ImmutableMap<String, UserSubscriptionStatus> userSubscriptionsStatuses) {
        for (UserSubscriptionStatus userSubscriptionStatus : userSubscriptionsStatuses.values()) {
            if (!core.tunaAndroidStoreManager.isV2SubscriptionStatus(userSubscriptionStatus)) {
                continue;
            }

            if (userSubscriptionStatus.platform == Platform.GOOGLE) {
                this.userHasSubscriptionWithOtherPlatforms = false;
                return;
            }

            this.userHasSubscriptionWithOtherPlatforms = true;
        }
    }

    private void configureDetailsAssets() {
        // detailsBGColor holds a resource id, so getColor turns it into the color value.
        scrollContainer.setBackgroundColor(ContextCompat.getColor(this.getBaseContext(), subscriptionDetailsAssets.detailsBGColor));

        LinearLayout detailsContentContainer = detailsDialogContainer.findViewById(R.id.subscription_details_content_container);
        detailsContentContainer.setBackgroundResource(subscriptionDetailsAssets.detailsBGImage);
        // setBackgroundResource can apply the drawable's own padding, so top and bottom are reset
        // to 0 while the current left and right are kept.
        detailsContentContainer.setPadding(detailsContentContainer.getPaddingLeft(), 0, detailsContentContainer.getPaddingRight(),0);

        ImageView detailsBGShineImg = detailsDialogContainer.findViewById(R.id.subscription_details_bg_shine);
        detailsBGShineImg.setImageResource(subscriptionDetailsAssets.detailsBGShine);

        ImageView detailsTitleImg = detailsDialogContainer.findViewById(R.id.subscription_details_title);
        detailsTitleImg.setImageResource(subscriptionDetailsAssets.detailsTitleImage);

        ImageView titleIcon = detailsDialogContainer.findViewById(R.id.subscription_details_title_icon);
        if(subscriptionDisplayDetails.showTitleIcon){
            titleIcon.setImageResource(subscriptionDetailsAssets.detailsTitleIcon);
            titleIcon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space in the title row.
            titleIcon.setVisibility(View.INVISIBLE);
        }

        // The close button is bound here, not in initializeViews, so configureButtons must run
        // after this method.
        closeDetailsDialogBtn = (MagicTextView) detailsDialogContainer.findViewById(R.id.subscription_details_close_btn);
        int closeDetailsBtnResourceIdentifier = getResources().getIdentifier("subscription_details_dialog_close_" + tier.key, "drawable", getPackageName());
        closeDetailsDialogBtn.setBackgroundResource(closeDetailsBtnResourceIdentifier);
    }

    /**
     * Returns the localized amount or the plain price; useLocalizedPrice picks the same field for
     * both products, so formatPriceDiscount compares like with like.
     */
    private long getPrice(@NonNull Product subProduct) {
        return useLocalizedPrice ? subProduct.localizedPriceAmount : subProduct.price;
    }

    /**
     * Returns the localized string unchanged, or divides the price by 100 and formats it: a price
     * of 499 gives "$4.99", and 1000 gives "$10.00".
     */
    private String formatPrice(@NonNull Product subProduct) {
        if(useLocalizedPrice) {
            return subProduct.localizedPrice;
        } else {
            DecimalFormat decimalFormat = new DecimalFormat("$0.00");
            return decimalFormat.format(subProduct.price/100.0);
        }
    }

    private String formatPriceDiscount(@NonNull Product monthlyPrice, @NonNull Product quarterlyPrice) {

        long regularPrice = getPrice(monthlyPrice);
        long discountPrice = getPrice(quarterlyPrice);
        // Three months at the monthly rate is the baseline the quarterly price is measured
        // against.
        long priceAtMonthlyForThreeMonths = regularPrice*3;

        float percentSaved = (priceAtMonthlyForThreeMonths - discountPrice)/(float)priceAtMonthlyForThreeMonths;
        // Floors the percentage: monthly 499 and quarterly 1299 give a baseline of 1497, saving
        // 198/1497 = 0.1322, shown as "SAVE 13%". A quarterly price above the baseline yields a
        // negative percentage.
        int percentage  = (int)Math.floor(percentSaved*100);

        return "SAVE " + percentage + "%";
    }

    private void configureDiscount(){
        //Don't show discount on monthly price card
        MagicTextView monthlyDiscount = priceCardMonthlyContainer.findViewById(R.id.subscription_details_price_discount);
        monthlyDiscount.setVisibility(View.INVISIBLE);
        // Only the quarterly card shows the savings label, computed from both products.
        MagicTextView discountPercent = priceCardQuarterlyContainer.findViewById(R.id.subscription_details_price_discount);
        discountPercent.setVisibility(View.VISIBLE);
        discountPercent.setText(formatPriceDiscount(monthlyProduct, quarterlyProduct));
    }

    private void configureMonthlyPriceCard(){
        if(monthlyProduct == null){
          // INVISIBLE keeps the empty card's space in the layout.
          priceCardMonthlyContainer.setVisibility(View.INVISIBLE);
          return;
        }

        priceCardMonthlyContainer.setBackgroundResource(subscriptionDetailsAssets.detailsPriceCardMonthly);
        MagicTextView monthlyPriceHeader = priceCardMonthlyContainer.findViewById(R.id.subscription_details_price_header);
        monthlyPriceHeader.setBackgroundResource(subscriptionDetailsAssets.detailsPriceCardHeaderMonthly);

        monthlyPriceHeader.setText(MONTHLY.toUpperCase());

        // add monthly price here
        MagicTextView priceView = priceCardMonthlyContainer.findViewById(R.id.subscription_details_price);
        priceView.setText(formatPrice(monthlyProduct));
    }

    private void configureQuarterlyPriceCard(){
        if(quarterlyProduct == null){
            priceCardQuarterlyContainer.setVisibility(View.INVISIBLE);
            return;
        }

        // The quarterly card uses fixed common drawables, unlike the tier-keyed monthly card.
        priceCardQuarterlyContainer.setBackgroundResource(ata.squid.common.R.drawable.subscription_details_price_card_quarterly);
        MagicTextView quarterlyPriceHeader = priceCardQuarterlyContainer.findViewById(R.id.subscription_details_price_header);
        quarterlyPriceHeader.setBackgroundResource(ata.squid.common.R.drawable.subscription_details_price_card_quarterly_header);

        quarterlyPriceHeader.setText(QUARTERLY.toUpperCase());

        //add quarterly price here
        MagicTextView priceView = priceCardQuarterlyContainer.findViewById(R.id.subscription_details_price);
        priceView.setText(formatPrice(quarterlyProduct));
    }

    private void configurePriceCards() {
        // Products whose duration key is neither monthly nor quarterly are ignored; a later
        // product with the same key overwrites an earlier one.
        for (Product subProduct : subscriptionProducts) {
            String durationKey = TunaUtility.getDurationFromProductId(subProduct.productId);
            if (durationKey.equals(MONTHLY_KEY))
                monthlyProduct = subProduct;
            if (durationKey.equals(QUARTERLY_KEY))
                quarterlyProduct = subProduct;
        }

        // useLocalizedPrice changes only when both products exist, so prices and the discount are
        // never computed from a mix of localized and plain values.
        if(monthlyProduct !=null && quarterlyProduct != null) {
            if(monthlyProduct.localizedPrice != null && quarterlyProduct.localizedPrice !=null)
                useLocalizedPrice = true;
            else
                useLocalizedPrice = false;
        }

        // Runs after both products are chosen, since the cards and the discount read them.
        configureMonthlyPriceCard();
        configureQuarterlyPriceCard();
        configureDiscount();
    }

    private void configureItemDetails() {
        MagicTextView detailsDailyHeader =  detailsDailyContainer.findViewById(R.id.subscription_details_items_header);
        // Only the daily list, the first one, gets the top-rounded header; weekly and bonus use
        // the plain header.
        detailsDailyHeader.setBackgroundResource(subscriptionDetailsAssets.detailsItemListTopRoundedHeader);
        detailsDailyHeader.setText(subscriptionDisplayDetails.details.daily.title);

        MagicTextView detailsWeeklyHeader =  detailsWeeklyContainer.findViewById(R.id.subscription_details_items_header);
        detailsWeeklyHeader.setBackgroundResource(subscriptionDetailsAssets.detailsItemListHeader);
        detailsWeeklyHeader.setText(subscriptionDisplayDetails.details.weekly.title);

        MagicTextView detailsBonusHeader =  detailsBonusContainer.findViewById(R.id.subscription_details_items_header);
        detailsBonusHeader.setBackgroundResource(subscriptionDetailsAssets.detailsItemListHeader);
        detailsBonusHeader.setText(subscriptionDisplayDetails.details.bonus.title);

        // Existing adapters are detached before new ones are built over the current display
        // details.
        clearItemDetailsAdapters();
        initializeItemDetailsAdapters();
    }

    /**
     * Each list gets its own adapter over the matching section's items from
     * subscriptionDisplayDetails.
     */
    private void initializeItemDetailsAdapters() {
        List<SubscriptionViewItemDetails> itemDetails = subscriptionDisplayDetails.details.daily.items;
        detailsDailyItemsAdapter = new SubscriptionsItemDetailsAdapater(this, itemDetails);
        detailsDailyItems.setAdapter(detailsDailyItemsAdapter);
        itemDetails = subscriptionDisplayDetails.details.weekly.items;
        detailsWeeklyItemsAdapter = new SubscriptionsItemDetailsAdapater(this, itemDetails);
        detailsWeeklyItems.setAdapter(detailsWeeklyItemsAdapter);
        itemDetails = subscriptionDisplayDetails.details.bonus.items;
        detailsBonusItemsAdapter = new SubscriptionsItemDetailsAdapater(this, itemDetails);
        detailsBonusItems.setAdapter(detailsBonusItemsAdapter);
    }

    private void clearItemDetailsAdapters() {
        detailsDailyItems.setAdapter(null);
        detailsWeeklyItems.setAdapter(null);
        detailsBonusItems.setAdapter(null);
    }

    private void scrollToTenthOfHeight() {
        // Scrolls down a tenth of the container's height: a 2400 px container scrolls to 240.
        int height = (int) (findViewById(R.id.subscription_details_container).getHeight() / 10);
        scrollContainer.scrollTo(0, height);
    }

    private void setScrollPosition() {
        // Posted so the container has been laid out before its height is read
        scrollContainer.post(() -> scrollToTenthOfHeight());
    }

    /**
     * Opens the Play Store subscriptions page for this product id and the app's package through an
     * ACTION_VIEW intent.
     */
    private void manageSubscription(@NonNull Product product) {
        String url =  "https://play.google.com/store/account/subscriptions?sku=" + product.productId + "&package=" + core.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        this.startActivity(intent);
    }

    private void purchaseSubscription(@NonNull Product product) {
        core.tunaAndroidStoreManager.subscribeProductV2(product, this, new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                // A null response shows nothing; a non-null one alerts the user and fetches
                // statuses again, so configureButtons swaps the bought card to its manage button.
                if (response != null) {
                    String message = "You're now a subscriber!";
                    String title = "Subscription Successful";

                    ActivityUtils.showAlertDialog(SubscriptionsDetailsActivity.this, message, title);
                    getUserSubscriptionsStatuses();
                }
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                String message = "Unable to subscribe, please try again later.";
                String title = "Subscription Error";

                ActivityUtils.showAlertDialog(SubscriptionsDetailsActivity.this, message, title);
            }
        });
    }

    /**
     * Runs from onLogin and again from the status callback, replacing listeners each time; the
     * close button always finishes the activity.
     */
    private void configureButtons() {
        closeDetailsDialogBtn.setOnClickListener(_v -> finish());

        // The buy buttons keep their current visibility and only show the notice; the manage
        // buttons are left untouched.
        if (this.userHasSubscriptionWithOtherPlatforms) {
            this.monthlyPriceCardBuyBtn.setOnClickListener(_v -> showNotSubscribedWithGoogleModal());
            this.quarterlyPriceCardBuyBtn.setOnClickListener(_v -> showNotSubscribedWithGoogleModal());

            return;
        }

        // Each card is checked on its own: an active monthly status shows monthly manage while the
        // quarterly card still shows buy.
        if (isSubscribed(this.userSubscriptionStatus) && this.userSubscriptionStatus.productId.equals(this.monthlyProduct.productId)) {
            showMonthlyManageBtn();
            this.monthlyPriceCardManageBtn.setOnClickListener(_v -> manageSubscription(this.monthlyProduct));
        } else {
            showMonthlyBuyBtn();
            this.monthlyPriceCardBuyBtn.setOnClickListener(_v -> purchaseSubscription(this.monthlyProduct));
        }

        if (isSubscribed(this.userSubscriptionStatus) && this.userSubscriptionStatus.productId.equals(this.quarterlyProduct.productId)) {
            showQuarterlyManageBtn();
            this.quarterlyPriceCardManageBtn.setOnClickListener(_v -> manageSubscription(this.quarterlyProduct));
        } else {
            showQuarterlyBuyBtn();
            this.quarterlyPriceCardBuyBtn.setOnClickListener(_v -> purchaseSubscription(this.quarterlyProduct));
        }
    }

    private void showNotSubscribedWithGoogleModal() {
        String message = "You already have an active subscription on another platform. Contact support for further assistance.";

        // Uses the single-argument alert with no title, unlike the error dialogs.
        ActivityUtils.showAlertDialog(SubscriptionsDetailsActivity.this, message);
    }

    private void showMonthlyBuyBtn(){
        monthlyPriceCardBuyBtn.setVisibility(View.VISIBLE);
        // GONE removes the hidden button from layout so buy and manage occupy the same place.
        monthlyPriceCardManageBtn.setVisibility(View.GONE);
    }

    private void showMonthlyManageBtn(){
        monthlyPriceCardBuyBtn.setVisibility(View.GONE);
        monthlyPriceCardManageBtn.setVisibility(View.VISIBLE);
    }

    private void showQuarterlyBuyBtn(){
        quarterlyPriceCardBuyBtn.setVisibility(View.VISIBLE);
        quarterlyPriceCardManageBtn.setVisibility(View.GONE);
    }

    private void showQuarterlyManageBtn(){
        quarterlyPriceCardBuyBtn.setVisibility(View.GONE);
        quarterlyPriceCardManageBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        // Views must be inflated before initializeViews binds them.
        setContentView(R.layout.subscription_details_page);

        initializeViews();

        // Sets tier and subscriptionDisplayDetails, which asset, item and adapter code all read.
        getSubscriptionProducts();
        // The response is handled in the callback, which stores the status and rewires the
        // buttons.
        getUserSubscriptionsStatuses();
        initializeDetailsAssets();
        configureDetailsAssets();
        configureItemDetails();
        // Chooses monthlyProduct and quarterlyProduct, which configureButtons reads, so it must
        // come first.
        configurePriceCards();
        // Posted so the container is laid out before its height is read.
        setScrollPosition();
        // Uses whatever status the callback has stored so far; while it is still null, both cards
        // show buy buttons.
        configureButtons();
    }
}
