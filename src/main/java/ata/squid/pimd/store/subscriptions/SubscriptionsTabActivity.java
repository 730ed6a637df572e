/*
 * Store tab activity that lists one card per subscription tier in a ListView. On login, if the
 * store manager reports v2 subscription products, it adds the bank bar fragment, builds each
 * tier's card resource ids by name lookup, requests products if none are held, and attaches the
 * adapter at once. Products arrive through a progress callback: onResult stores the list and
 * onComplete rebuilds the adapter, both skipped once the activity is finishing or destroyed. The
 * adapter keeps the first product per tier, places cards by orderPriority, and each card's details
 * button opens SubscriptionsDetailsActivity with every product of that tier. The scroll position
 * saved in onPause is reapplied each time the adapter is rebuilt.
 */
package ata.squid.pimd.store.subscriptions;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ata.core.clients.RemoteClient;
import ata.core.models.Product;
import ata.core.models.SubscriptionTierDisplayDetails;
import ata.squid.common.BaseActivity;
import ata.squid.core.models.store.subscriptions.Tier;
import ata.squid.pimd.PimdFragmentFactory;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.store.MarketplaceUtils;
import ata.squid.pimd.widget.PlayerStatsBankBar;
import ata.squid.util.FragmentFactory;

import com.qwerjk.better_text.MagicTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SubscriptionsTabActivity extends BaseActivity implements ActivityNavigator {

    /**
     * Extra key under which a tier's products travel to SubscriptionsDetailsActivity.
     */
    public static final String subscriptionProductsIntentKey = "subscriptionProducts";

    /**
     * Row position and pixel top of that row, written by saveScrollState in onPause and applied by
     * restoreScrollState after each adapter rebuild; both start at 0, so the first display begins
     * at the top.
     */
    private int scrollIndex;
    private int scrollOffset;

    private ListView subscriptionCardsContainer;
    private SubscriptionCardsAdapter subscriptionCardsAdapter;

    /**
     * Replaced wholesale by onResult; an empty list tells onLogin that a fetch is still needed.
     */
    private List<Product> subscriptionProducts = new ArrayList<>();

    /**
     * Filled with one entry per Tier by initializeSubscriptionCardAssetsData; getView reads a
     * card's assets from here by tier.
     */
    private HashMap<Tier, SubscriptionCardAssets> subscriptionCardAssetsData = new HashMap<>();

    /**
     * Keeps only the first product met for each tier, so [goldMonthly, goldYearly, silverMonthly]
     * yields goldMonthly and silverMonthly. The result follows HashMap iteration order, not input
     * order; the adapter's getItem reorders cards by orderPriority.
     */
    private List<Product> getSubscriptionCardProducts() {
        HashMap<Tier, Product> subscriptionCardProducts = new HashMap<>();
        for(Product product: subscriptionProducts) {
            Tier tier = Tier.fromString(product.subscriptionDisplayDetails.tierKey);
            if(!subscriptionCardProducts.containsKey(tier)) {
                subscriptionCardProducts.put(tier, product);
            }
        }
        return new ArrayList<>(subscriptionCardProducts.values());
    }

    private void getSubscriptionProducts() {
        core.androidStoreManager.getProducts(Product.ProductType.SUBSCRIPTION.type, new ProgressCallback<List<Product>>("Loading Subscriptions...") {
            @Override
            public void onComplete() {
                super.onComplete();

                // Skips the rebuild once the activity is finishing or destroyed, so no adapter is
                // attached to a screen that is going away.
                if(!SubscriptionsTabActivity.this.isFinishing() && !SubscriptionsTabActivity.this.isDestroyed) {
                    initializeAdapter();
                }
            }

            @Override
            public void onResult(List<Product> result) {
                // The same guard keeps a late result from replacing the held list after the
                // activity has gone.
                if(!SubscriptionsTabActivity.this.isFinishing() && !SubscriptionsTabActivity.this.isDestroyed) {
                    subscriptionProducts = result;
                }
            }
        });
    }

    /**
     * Returns every product of the tier in list order, or an empty list if none match; always a
     * new ArrayList, which setDetailsBtn's cast relies on.
     */
    private List<Product> getSubscriptionProductsForTier(Tier tier) {
        List<Product> products = new ArrayList<>();
        for(Product product: subscriptionProducts) {
            if(Tier.fromString(product.subscriptionDisplayDetails.tierKey) == tier) {
                products.add(product);
            }
        }
        return products;
    }

    private void initializeAdapter() {
        subscriptionCardsContainer.setAdapter(null);

        // One card per tier, taken from whatever products are held at the time of the call.
        List<Product> subscriptionProductsForCardDisplay = getSubscriptionCardProducts();
        subscriptionCardsAdapter = new SubscriptionCardsAdapter(this, subscriptionProductsForCardDisplay);
        subscriptionCardsContainer.setAdapter(subscriptionCardsAdapter);

        // Runs after setAdapter so the saved position applies to the rows of the new adapter.
        restoreScrollState();
    }

    private void initializePlayerBankBar() {
        // Requires FragmentFactory.sharedInstance to be a PimdFragmentFactory, otherwise this cast
        // throws.
        PlayerStatsBankBar bankBar = ((PimdFragmentFactory) FragmentFactory.sharedInstance).createBankBarFragment(null);
        bankBar.setBalanceButtonOnClick(v -> openMrCash());
        bankBar.setPointsButtonOnClick(v -> openEC());
        bankBar.setRegenButtonOnClick(v -> openDN());

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.bank_bar_holder, bankBar, null);
        // The commit goes ahead even if the activity state was already saved, at the cost that the
        // add may be lost if that state is restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Looks resources up by name built from tier.key; getIdentifier returns 0 when no resource of
     * that name and type exists, so a tier without matching resources gets zero ids.
     */
    private void initializeSubscriptionCardAssetsData() {
        for(Tier tier: Tier.values()) {
            SubscriptionCardAssets subscriptionCardAssets = new SubscriptionCardAssets();
            subscriptionCardAssets.cardBackground = getResources().getIdentifier("subscription_card_bg_" + tier.key, "drawable", getPackageName());
            subscriptionCardAssets.cardTitle = getResources().getIdentifier("subscription_card_title_" + tier.key, "drawable", getPackageName());
            // DAILY and WEEKLY get the same icon for every tier, while BONUS varies by tier; every
            // entitlement type ends up with an entry, which setEntitlementsForTier relies on when
            // it unboxes the map value.
            for(EntitlementType entitlementType: EntitlementType.values()) {
                switch (entitlementType) {
                    case DAILY:
                        subscriptionCardAssets.entitlementIcons.put(entitlementType, ata.squid.common.R.drawable.subscription_card_icon_vip);
                        break;
                    case WEEKLY:
                        subscriptionCardAssets.entitlementIcons.put(entitlementType, ata.squid.common.R.drawable.subscription_card_icon_ec);
                        break;
                    case BONUS:
                        switch (tier) {
                            case GOLD:
                                subscriptionCardAssets.entitlementIcons.put(entitlementType, ata.squid.common.R.drawable.subscription_card_icon_drop);
                                break;
                            case SILVER:
                                subscriptionCardAssets.entitlementIcons.put(entitlementType, ata.squid.common.R.drawable.subscription_card_icon_ad);
                                break;
                            case BRONZE:
                                subscriptionCardAssets.entitlementIcons.put(entitlementType, ata.squid.common.R.drawable.subscription_card_icon_timer);
                                break;
                            default:
                                subscriptionCardAssets.entitlementIcons.put(entitlementType, ata.squid.common.R.drawable.subscription_card_icon_timer);
                                break;
                        }
                        break;
                    default:
                        subscriptionCardAssets.entitlementIcons.put(entitlementType, ata.squid.common.R.drawable.subscription_card_icon_vip);
                        break;
                }
            }
            // These are colour resource ids, not colour values; setEntitlementsForTier resolves
            // them with ContextCompat.getColor, which throws if no colour has that id.
            subscriptionCardAssets.cardItemAmountColor = getResources().getIdentifier("subscription_card_icon_amount_" + tier.key, "color", getPackageName());
            subscriptionCardAssets.cardItemAmountStrokeColor = getResources().getIdentifier("subscription_card_icon_amount_stroke_" + tier.key, "color", getPackageName());
            subscriptionCardAssets.cardItemDescriptionColor = getResources().getIdentifier("subscription_card_icon_description_" + tier.key, "color", getPackageName());

            subscriptionCardAssetsData.put(tier, subscriptionCardAssets);
        }
    }

    /**
     * Must run after the content view is set, or findViewById finds nothing.
     */
    private void initializeViews() {
        subscriptionCardsContainer = findViewById(R.id.subscriptions_content_container);
    }

    private void openDN() {
        MarketplaceUtils.openDN(this);
    }

    private void openEC() {
        MarketplaceUtils.openEC(this);
    }

    private void openMrCash() {
        MarketplaceUtils.openMrCash(this);
    }

    private void restoreScrollState() {
        subscriptionCardsContainer.setSelectionFromTop(scrollIndex, scrollOffset);
    }

    /**
     * The null check covers a pause before onLogin has found the list view.
     */
    private void saveScrollState() {
        if (subscriptionCardsContainer != null) {
            // Saves the last visible row, not the first: with rows 4 to 7 on screen, scrollIndex
            // is 7, child 3 supplies the offset, and restoring puts row 7 back at the same pixel
            // top.
            this.scrollIndex = subscriptionCardsContainer.getLastVisiblePosition();
            // Child views are indexed relative to the first visible position
            View itemView = subscriptionCardsContainer.getChildAt(scrollIndex - subscriptionCardsContainer.getFirstVisiblePosition());
            // With no rows on screen there is no child at that index, so the offset falls back to
            // 0.
            this.scrollOffset = itemView != null ? itemView.getTop() : 0;
        }
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        // The layout is set before initializeViews because the list view is looked up from it.
        setContentViewWithChatShell(R.layout.marketplace_subscriptions_tab);
        setTitle("Store");
        initializeViews();

        // When this is false none of the bank bar, asset map or adapter is set up and the tab
        // stays empty.
        if(core.androidStoreManager.hasSubscriptionV2Products) {
            initializePlayerBankBar();

            // Must come before initializeAdapter, since getView reads this map for every card.
            initializeSubscriptionCardAssetsData();

            // Fetches only when no products are held, so a repeat login reuses the list already
            // loaded.
            if(subscriptionProducts.isEmpty()) {
                getSubscriptionProducts();
            }

            // Shows cards at once from the held list, which is empty on first login; the fetch
            // callback's onComplete rebuilds the adapter later.
            initializeAdapter();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on pause lets the next adapter rebuild return the list to the same place.
        saveScrollState();
    }

    public void onPetsButtonClicked(View v) {
        // The click effect runs on the tapped view before navigating away.
        hamburgerMenuButtonClickEffect(v);
        showOwnPets(this);
    }

    public void onRoomButtonClicked(View v) {
        hamburgerMenuButtonClickEffect(v);
        showRoom(this);
    }

    /**
     * Card adapter that reads the activity's asset map and product list, so it only works as an
     * inner class of this activity.
     */
    public class SubscriptionCardsAdapter extends ArrayAdapter<Product> {

        /**
         * Width passed to MagicTextView.setStroke for the outline around each amount.
         */
        private static final float SUBSCRIPTION_CARD_ITEM_AMOUNT_STROKE_WIDTH = 10f;

        /**
         * The same list given to the superclass; getItem searches it by orderPriority instead of
         * indexing it.
         */
        private List<Product> subscriptionCardProducts;

        public SubscriptionCardsAdapter(Context context, List<Product> subscriptionCardProducts) {
            super(context, R.layout.subscription_card, subscriptionCardProducts);
            this.subscriptionCardProducts = subscriptionCardProducts;
        }

        private void setCardBGDetails(View cardView, SubscriptionCardAssets cardAssets, boolean showTitleIcon) {
            ImageView cardBG = cardView.findViewById(R.id.subscription_card_bg);
            cardBG.setBackgroundResource(cardAssets.cardBackground);

            ImageView cardTitle = cardView.findViewById(R.id.subscription_card_title);
            cardTitle.setImageResource(cardAssets.cardTitle);

            ImageView cardIcon = cardView.findViewById(R.id.subscription_card_title_icon);
            // GONE rather than INVISIBLE, so a hidden icon takes up no space in the card.
            cardIcon.setVisibility(showTitleIcon ? View.VISIBLE : View.GONE);
        }

        private void setDetailsBtn(View cardView, Tier tier) {
            // The tier's products are captured when the card is bound, so a click sends the list
            // as it was at that moment.
            List<Product> products = getSubscriptionProductsForTier(tier);

            View detailsBtn = cardView.findViewById(R.id.subscription_card_details_btn);
            detailsBtn.setOnClickListener(v -> {
                Intent intent = new Intent(getContext(), SubscriptionsDetailsActivity.class);
                // The cast holds because getSubscriptionProductsForTier always builds an
                // ArrayList.
                intent.putParcelableArrayListExtra(subscriptionProductsIntentKey, (ArrayList<? extends Parcelable>) products);
                startActivity(intent);
            });
        }

        /**
         * For each entitlement type it picks the matching card details and fills a row found by a
         * built id name, e.g. WEEKLY gives "subscription_card_details_item_weekly"; the card
         * layout must contain a view with each such id.
         */
        private void setEntitlementsForTier(View cardView, SubscriptionTierDisplayDetails.SubscriptionCardDetails cardDetails, SubscriptionCardAssets cardAssets) {
            for(EntitlementType entitlementType: EntitlementType.values()) {
                SubscriptionTierDisplayDetails.SubscriptionCardItemDetails cardItemDetails;

                switch (entitlementType) {
                    case DAILY:
                        cardItemDetails = cardDetails.daily;
                        break;
                    case WEEKLY:
                        cardItemDetails = cardDetails.weekly;
                        break;
                    case BONUS:
                        cardItemDetails = cardDetails.bonus;
                        break;
                    default:
                        cardItemDetails = cardDetails.daily;
                        break;
                }

                String cardItemLayoutViewID = "subscription_card_details_item_" + entitlementType.value;

                LinearLayout cardItem = cardView.findViewById(getResources().getIdentifier(cardItemLayoutViewID, "id", getPackageName()));

                TextView title = cardItem.findViewById(R.id.subscription_card_icon_title);
                ImageView iconImage = cardItem.findViewById(R.id.subscription_card_icon);
                MagicTextView amount = cardItem.findViewById(R.id.subscription_card_icon_amount);
                TextView description = cardItem.findViewById(R.id.subscription_card_icon_description);

                iconImage.setImageResource(cardAssets.entitlementIcons.get(entitlementType));
                title.setText(cardItemDetails.title);

                amount.setText(cardItemDetails.amountDescription);
                // Resolves the tier's colour ids against the base context each time a row is
                // bound.
                amount.setTextColor(ContextCompat.getColor(getBaseContext(), cardAssets.cardItemAmountColor));
                amount.setStroke(SUBSCRIPTION_CARD_ITEM_AMOUNT_STROKE_WIDTH, ContextCompat.getColor(getBaseContext(), cardAssets.cardItemAmountStrokeColor));

                description.setText(cardItemDetails.itemName);
                description.setTextColor(ContextCompat.getColor(getBaseContext(), cardAssets.cardItemDescriptionColor));
            }
        }

        /**
         * Every view field on the card is rewritten here, including the click listener, so a
         * recycled convertView keeps nothing from the card it showed before.
         */
        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            Product cardContents = getItem(position);
            SubscriptionTierDisplayDetails displayDetails = cardContents.subscriptionDisplayDetails;
            Tier cardTier = Tier.fromString(displayDetails.tierKey);
            SubscriptionTierDisplayDetails.SubscriptionCardDetails cardDetails = displayDetails.card;
            // Assets exist for every Tier value once initializeSubscriptionCardAssetsData has run,
            // which onLogin does before any adapter is attached.
            SubscriptionCardAssets cardAssets = subscriptionCardAssetsData.get(cardTier);

            View cardView = convertView;
            if (cardView == null) {
                cardView = getLayoutInflater().inflate(R.layout.subscription_card, parent, false);
            }

            setCardBGDetails(cardView, cardAssets, displayDetails.showTitleIcon);
            setEntitlementsForTier(cardView, cardDetails, cardAssets);
            setDetailsBtn(cardView, cardTier);

            return cardView;
        }

        // Cards are placed by their display order priority rather than list index
        public Product getItem(int position) {
            // Linear search: with priorities 2, 0, 1, position 0 returns the second product.
            // Priorities must cover 0 to count minus 1 without gaps, because a position with no
            // match returns null and getView then reads from it; with duplicates the first match
            // wins and the other product is never shown.
            for (Product product : subscriptionCardProducts) {
                if (product.subscriptionDisplayDetails.orderPriority == position) {
                    return product;
                }
            }

            return null;
        }
    }
}
