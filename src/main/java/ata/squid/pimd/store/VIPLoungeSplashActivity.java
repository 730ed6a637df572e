/*
 * Shows a VIP lounge splash screen that looks different depending on whether the account's VIP
 * expiry lies ahead of the current server time. onLogin builds the whole screen through setupUI.
 * setupUI inflates the layout, picks the background and purchase wording, starts the countdown
 * timer while the membership is active, and wires the click handlers. Each onTick recomputes the
 * remaining time from the shared expireDate field and switches back to the non-member look once it
 * runs out, while onPause clears the timer. A successful purchase calls setupUI again so the
 * screen picks up the new expiry.
 */
package ata.squid.pimd.store;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.timer.ObservableTickableTimer;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.models.Product;
import ata.core.util.Utility;
import ata.squid.common.BaseIABActivity;
import ata.squid.common.profile.BoxKeyDetailsCommonActivity;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.pimd.R;

import org.json.JSONObject;

public class VIPLoungeSplashActivity extends BaseIABActivity implements ObservableTickableTimer.TickableTimerObserver {

    @Injector.InjectView(R.id.vip_lounge_splash_bg)
    private ImageView backgroundImage;

    @Injector.InjectView(R.id.vip_lounge_text)
    private TextView expiryTextView;

    @Injector.InjectView(R.id.vip_bt1)
    private ImageView ecView;
    @Injector.InjectView(R.id.vip_bt2)
    private ImageView dnView;
    @Injector.InjectView(R.id.vip_bt3)
    private ImageView vipBoxView;
    @Injector.InjectView(R.id.vip_bt4)
    private ImageView keyView;

    @Injector.InjectView(R.id.vip_bt5)
    private ImageView partyCashView;
    @Injector.InjectView(R.id.vip_bt6)
    private ImageView bonusTokenView;
    @Injector.InjectView(R.id.vip_lounge_splash_close)
    private Button closeButton;

    @Injector.InjectView(R.id.vip_lounge_splash_whole)
    private RelativeLayout fullSplashLayout;

    @Injector.InjectView(R.id.vip_lounge_splash_content)
    private RelativeLayout contentSplashLayout;

    @Injector.InjectView(R.id.vip_lounge_purchase_text)
    private TextView purchaseTextView;

    /**
     * Each item button click replaces this with the dialog it just opened.
     */
    private ItemDetailsCommonDialog presentedItemDetailsDialog;

    /**
     * Drives onTick while the membership is active; setupUI registers this activity and starts it,
     * and onPause and onTick clear it.
     */
    ObservableTickableTimer vipTimer = new ObservableTickableTimer();
    /**
     * Caches the localized price after the first successful lookup. It stays null while no VIP
     * product is cached or the lounge feature is off, so the lookup is retried on every call.
     */
    String vipLoungePriceString = null;

    /**
     * Expiry read in setupUI and compared against core.getCurrentServerTime(); when it is null,
     * onTick just stops the timer.
     */
    private Long expireDate;

    /**
     * Runs at the end of setupUI, after setContentView, so the handlers attach to the views of the
     * layout just inflated.
     */
    private void setupButtons() {
        ecView.setOnClickListener((View v) -> {
                presentedItemDetailsDialog = ItemDetailsCommonDialog.showPointsItemDetails(getSupportFragmentManager());
        });

        dnView.setOnClickListener((View v) -> {
            // Opens the details dialog for a fixed item id; the three flags are passed through to
            // ItemDetailsCommonDialog as given.
            presentedItemDetailsDialog = ItemDetailsCommonDialog.showItemDetails(146, true, false, false, getSupportFragmentManager());
        });

        vipBoxView.setOnClickListener((View v) -> {
            // Opens box key details for one fixed item with a count of one and the reward flag
            // set.
            Intent boxKeyDetailsActivity = ActivityUtils.appIntent(BoxKeyDetailsCommonActivity.class);
            boxKeyDetailsActivity.putExtra("use_quantity", true);
            boxKeyDetailsActivity.putExtra("item_id", 22485);
            boxKeyDetailsActivity.putExtra("item_count", 1);
            boxKeyDetailsActivity.putExtra("reward_item", true);
            boxKeyDetailsActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(boxKeyDetailsActivity);
        });

        keyView.setOnClickListener((View v) -> {
            presentedItemDetailsDialog = ItemDetailsCommonDialog.showItemDetails(16830, true, false, false, getSupportFragmentManager());
        });

        partyCashView.setOnClickListener((View v) -> {
                presentedItemDetailsDialog = ItemDetailsCommonDialog.showCustomItemDetails(ActivityUtils.tr(R.string.vip_lounge_party_cash_title).toString(), ActivityUtils.tr(R.string.vip_lounge_party_cash_details).toString(), ata.squid.common.R.drawable.icon_cash_medium, Boolean.TRUE, getSupportFragmentManager());
        });

        bonusTokenView.setOnClickListener((View v) -> {
                presentedItemDetailsDialog = ItemDetailsCommonDialog.showCustomItemDetails(ActivityUtils.tr(R.string.vip_lounge_prize_token_title).toString(), ActivityUtils.tr(R.string.vip_lounge_prize_token_details).toString(), ata.squid.common.R.drawable.icon_3p, Boolean.TRUE, getSupportFragmentManager());
        });

        closeButton.setOnClickListener((View v) -> {
            // Reports RESULT_OK before finishing, the same result handleBackPress sets.
            setResult(RESULT_OK);
            finish();
        });

        purchaseTextView.setOnClickListener((View v) -> {
            Product vipProduct = core.tunaAndroidStoreManager.getCachedVIPProduct();

            // A purchase needs both a cached VIP product and the lounge feature enabled; otherwise
            // only a failure toast appears and no store request is made.
            if (vipProduct != null && core.marketplaceFeatureStore.getVipLoungeFeature()) {
                core.tunaAndroidStoreManager.purchaseProduct(vipProduct.productId, this, new RemoteClient.Callback<JSONObject> () {
                   @Override
                   public void onFailure(RemoteClient.Failure e) {
                       ActivityUtils.makeToast(VIPLoungeSplashActivity.this, "Failed to purchase", 2).show();
                   }

                   @Override
                   public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
                       // A null result shows nothing and leaves the screen as it is. Otherwise
                       // setupUI rereads the expiry, so a future expiry brings up the renew
                       // wording and the countdown.
                       if (result != null) {
                           ActivityUtils.makeToast(VIPLoungeSplashActivity.this, "Item Purchased!", 2).show();
                           setupUI();
                       }
                   }
                });
            } else {
                ActivityUtils.makeToast(this, "Failed to purchase", 2).show();
            }
        });
    }

    /**
     * isRenew chooses between renew and first-purchase wording; it returns at once if the view is
     * absent.
     */
    private void setupPurchaseText(Boolean isRenew) {
        if (purchaseTextView == null)
            return;

        if (vipLoungePriceString == null) {
            Product vipProduct = core.tunaAndroidStoreManager.getCachedVIPProduct();
            if (vipProduct != null && core.marketplaceFeatureStore.getVipLoungeFeature()) {
                vipLoungePriceString = vipProduct.localizedPrice;
            } else {
                // Without a price the text is disabled, and the price is looked up again on the
                // next call.
                purchaseTextView.setText("Not purchasable");
                purchaseTextView.setEnabled(false);
                return;
            }
        }

        if (isRenew) {
            purchaseTextView.setText(ActivityUtils.tr(R.string.vip_lounge_splash_purchase_renew_text, vipLoungePriceString));
        } else {
            purchaseTextView.setText(ActivityUtils.tr(R.string.vip_lounge_splash_purchase_new_text, vipLoungePriceString));
        }
    }

    private void setupUI() {
        // Each call re-inflates the layout, so all the view state set below is rebuilt from
        // scratch.
        setContentView(R.layout.vip_lounge_splash);

        expireDate = core.accountStore.getVipLoungeExpireDate();

        // The membership counts as active only when the expiry is strictly after server time. For
        // example, an expiry of 1000 with a server time of 400 leaves 600, which
        // Utility.formatApproxTime turns into the countdown text; a null or equal expiry gives the
        // non-member look.
        if (expireDate != null && expireDate - core.getCurrentServerTime() > 0) {
            // Server time is read again here, so remainder can differ slightly from the value just
            // tested.
            long remainder = expireDate - core.getCurrentServerTime();
            backgroundImage.setImageResource(ata.squid.common.R.drawable.bg_vip_after);;
            expiryTextView.setVisibility(View.VISIBLE);
            expiryTextView.setText(ActivityUtils.tr(R.string.vip_lounge_splash_remainder_text, Utility.formatApproxTime(remainder)));
            setupPurchaseText(Boolean.TRUE);

            if (vipTimer != null) {
                vipTimer.addObserver(this);
                vipTimer.start(true);
            }
        } else {
            backgroundImage.setImageResource(ata.squid.common.R.drawable.bg_vip_before);
            expiryTextView.setVisibility(View.GONE);
            setupPurchaseText(Boolean.FALSE);
        }

        // Once laid out, scale the content to the splash height and let the background fill it
        backgroundImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the scaling run once per inflation; the layout
                // param change below would otherwise trigger further layout passes and rescale
                // again.
                backgroundImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // For example, a splash 1920 pixels tall over a background 960 tall gives 2.0,
                // applied to the content on both axes.
                float scaleFactor = (float) fullSplashLayout.getHeight() / backgroundImage.getHeight();

                contentSplashLayout.setScaleX(scaleFactor);
                contentSplashLayout.setScaleY(scaleFactor);

                // After the content is scaled, the background is switched to fill its parent with
                // centre-crop so it covers the whole splash.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)backgroundImage.getLayoutParams();
                params.width =  RelativeLayout.LayoutParams.MATCH_PARENT;
                params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                backgroundImage.setLayoutParams(params);
                backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        });

        setupButtons();
    }

    @Override
    public boolean handleBackPress() {
        // Back presses report RESULT_OK, matching the close button.
        setResult(RESULT_OK);
        return super.handleBackPress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onLogin() {
        // The screen is built only here, not in onCreate, so nothing is laid out until the login
        // callback fires.
        setupUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the countdown while the activity is paused; setupUI is where the timer gets
        // started again.
        if (vipTimer != null)
            vipTimer.clear();
    }

    @Override
    public void onTick() {
        // Without an expiry or a text view there is nothing to count down, so the timer is
        // stopped.
        if (expireDate != null && expiryTextView != null) {
            long remainder = expireDate - core.getCurrentServerTime();

            // Once the expiry is reached, the screen reverts to the non-member background and
            // first-purchase wording, hides the countdown and clears the timer so no further ticks
            // arrive.
            if (remainder <= 0) {
                backgroundImage.setImageResource(ata.squid.common.R.drawable.bg_vip_before);;
                setupPurchaseText(Boolean.FALSE);
                expiryTextView.setVisibility(View.GONE);
                vipTimer.clear();
            } else {
                expiryTextView.setText(ActivityUtils.tr(R.string.vip_lounge_splash_remainder_text, Utility.formatApproxTime(remainder)));
            }
        } else {
            vipTimer.clear();
        }
    }
}
