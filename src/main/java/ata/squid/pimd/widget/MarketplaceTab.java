/*
 * A four-button tab strip for the store screens that marks the button matching the hosting
 * activity as selected and wires each other button to open its screen in place of the current one.
 * It shows a badge on the deals button and on the EC/DN button. The EC/DN badge follows whether
 * the promotion asset store has recorded the EC/DN target as seen. The view listens for changes to
 * that target only while attached to a window. The PLANS button is shown only when the store
 * manager reports v2 subscription products. The strip must be inflated with a BaseActivity context
 * whose application is a PimdApplication.
 */
package ata.squid.pimd.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import ata.squid.common.BaseActivity;
import ata.squid.core.models.promotion_asset.PromotionAssetTarget;
import ata.squid.core.stores.PromotionAssetStore;
import ata.squid.pimd.PimdApplication;
import ata.squid.pimd.R;
import ata.squid.pimd.store.MarketplaceGridActivity;
import ata.squid.pimd.store.MollyCornerActivity;
import ata.squid.pimd.store.ec_dn.EcDnTabActivity;
import ata.squid.pimd.store.subscriptions.SubscriptionsTabActivity;

import com.safedk.android.utils.Logger;

import java.beans.PropertyChangeListener;

public class MarketplaceTab extends RelativeLayout {
    private MarketplaceTabButton marketplaceButton;
    private MarketplaceTabButton ecDnTabButton;
    private MarketplaceTabButton subscriptionsBtn;
    private MarketplaceTabButton mollyCornerButton;

    /**
     * Kept in a final field so the same instance is passed to addTargetListener and
     * removeTargetListener; any change to the target re-runs the EC/DN badge check.
     */
    private final PropertyChangeListener assetChangeListener = evt -> setEcDnBadgeVisibility();

    public MarketplaceTab(Context context) {
        super(context);
        initializeViews(context);
    }

    public MarketplaceTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public MarketplaceTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews(context);
    }

    private void hideSubscriptionsTab() {
        subscriptionsBtn.setVisibility(GONE);
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.marketplace_tab, this, true);

        marketplaceButton = (MarketplaceTabButton) findViewById(R.id.marketplace_button);
        ecDnTabButton = (MarketplaceTabButton) findViewById(R.id.ec_dn_tab_button);
        subscriptionsBtn = (MarketplaceTabButton) findViewById(R.id.subscriptions_tab_btn);
        mollyCornerButton = (MarketplaceTabButton) findViewById(R.id.molly_corner_button);

        marketplaceButton.setText("featured");
        ecDnTabButton.setText("EC/DN");
        subscriptionsBtn.setText("PLANS");
        mollyCornerButton.setText("deals");

        // Precondition: the context must be a BaseActivity, or this cast throws
        // ClassCastException; the application cast on the next line has the same requirement for
        // PimdApplication.
        BaseActivity activity = (BaseActivity) context;
        PimdApplication app = ((PimdApplication) context.getApplicationContext());
        boolean isMollyCornerPage = activity instanceof MollyCornerActivity;

        // On the deals page its own badge stays hidden whatever the targeted offer store reports.
        if (isMollyCornerPage) {
            setOfferBadgeVisibility(false);
        } else {
            setOfferBadgeVisibility(app.targetedOfferStore.hasNewInstance);
        }

        PromotionAssetStore promotionAssetStore = app.promotionAssetStore;
        if (promotionAssetStore != null) {
            // Opening the EC/DN page records its target as seen, so the EC/DN badge no longer
            // shows once the user has visited that page.
            if (activity instanceof EcDnTabActivity) {
                promotionAssetStore.setTargetSeen(PromotionAssetTarget.STORE_EC_DN_TAB.getTarget());
            }
        }
        setEcDnBadgeVisibility();

        // If the host is none of the four screens, no button is selected and all four keep their
        // unselected colours.
        if (activity instanceof MarketplaceGridActivity) {
            selectMarketplace();
        } else if (activity instanceof EcDnTabActivity) {
            selectEcDnTab();
        } else if (activity instanceof SubscriptionsTabActivity) {
            selectSubscriptionsTab();
        } else if (isMollyCornerPage) {
            selectMollyCorner();
        }

        // Buttons are wired only for the screens other than the current one, so tapping the
        // current screen's button does nothing.
        setListeners(activity);

        if (app.androidStoreManager.hasSubscriptionV2Products) {
            showSubscriptionsTab();
        } else {
            hideSubscriptionsTab();
        }
    }

    private void selectEcDnTab() {
        marketplaceButton.setSelected(false);
        ecDnTabButton.setSelected(true);
        subscriptionsBtn.setSelected(false);
        mollyCornerButton.setSelected(false);
    }

    private void selectMarketplace() {
        marketplaceButton.setSelected(true);
        ecDnTabButton.setSelected(false);
        subscriptionsBtn.setSelected(false);
        mollyCornerButton.setSelected(false);
    }

    private void selectMollyCorner() {
        marketplaceButton.setSelected(false);
        ecDnTabButton.setSelected(false);
        subscriptionsBtn.setSelected(false);
        mollyCornerButton.setSelected(true);
    }

    private void selectSubscriptionsTab() {
        marketplaceButton.setSelected(false);
        ecDnTabButton.setSelected(false);
        subscriptionsBtn.setSelected(true);
        mollyCornerButton.setSelected(false);
    }

    /**
     * The badge is hidden first so that each early exit, or a null store, leaves it hidden. For
     * example, on MarketplaceGridActivity with the EC/DN target not yet seen, isTargetSeen is
     * false and the badge becomes visible.
     */
    private void setEcDnBadgeVisibility() {
        ecDnTabButton.setBadgeVisibility(false);

        Context context = getContext();
        if (context instanceof EcDnTabActivity) {
            // don't show the badge on the ec/dn tab, we're on it!
            return;
        }

        if (context.getApplicationContext() instanceof PimdApplication) {
            // Like onAttachedToWindow, a null promotionAssetStore is skipped, leaving the badge
            // hidden.
            PromotionAssetStore promotionAssetStore = ((PimdApplication) context.getApplicationContext()).promotionAssetStore;
            if (promotionAssetStore != null) {
                boolean isSeen = promotionAssetStore.isTargetSeen(PromotionAssetTarget.STORE_EC_DN_TAB.getTarget());
                ecDnTabButton.setBadgeVisibility(!isSeen);
            }
        }
    }

    /**
     * Each tab listener starts the target screen and then finishes the current one. Zero
     * transition animations make the tab switch look instant, and the finish keeps tab screens
     * from piling up on the back stack. The other three listeners follow the same pattern.
     */
    private void setEcDnTabListener(BaseActivity activity) {
        ecDnTabButton.setOnClickListener(v -> {
            startActivityLogged(activity, new Intent(activity, EcDnTabActivity.class));
            activity.overridePendingTransition(0, 0);
            activity.finish();
        });
    }

    /**
     * Each instanceof check leaves out exactly one listener, the one for the screen that is
     * already showing.
     */
    private void setListeners(BaseActivity activity) {
        if (!(activity instanceof MarketplaceGridActivity)) {
            setMarketplaceListener(activity);
        }

        if (!(activity instanceof EcDnTabActivity)) {
            setEcDnTabListener(activity);
        }

        if (!(activity instanceof SubscriptionsTabActivity)) {
            setSubscriptionsListener(activity);
        }

        if (!(activity instanceof MollyCornerActivity)) {
            setMollyCornerListener(activity);
        }
    }

    private void setMarketplaceListener(BaseActivity activity) {
        marketplaceButton.setOnClickListener(v -> {
            startActivityLogged(activity, new Intent(activity, MarketplaceGridActivity.class));
            activity.overridePendingTransition(0, 0);
            activity.finish();
        });
    }

    private void setMollyCornerListener(BaseActivity activity) {
        mollyCornerButton.setOnClickListener(v -> {
            startActivityLogged(activity, new Intent(activity, MollyCornerActivity.class));
            activity.overridePendingTransition(0, 0);
            activity.finish();
        });
    }

    private void setOfferBadgeVisibility(boolean isVisible) {
        mollyCornerButton.setBadgeVisibility(isVisible);
    }

    private void setSubscriptionsListener(BaseActivity activity) {
        subscriptionsBtn.setOnClickListener(v -> {
            startActivityLogged(activity, new Intent(activity, SubscriptionsTabActivity.class));
            activity.overridePendingTransition(0, 0);
            activity.finish();
        });
    }

    private void showSubscriptionsTab() {
        subscriptionsBtn.setVisibility(VISIBLE);
    }

    /**
     * Registration here pairs with removal in onDetachedFromWindow. A null store or a
     * non-PimdApplication application skips both.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Context context = getContext();
        if (context != null && context.getApplicationContext() instanceof PimdApplication) {
            PromotionAssetStore promotionAssetStore = ((PimdApplication) context.getApplicationContext()).promotionAssetStore;
            if (promotionAssetStore != null) {
                promotionAssetStore.addTargetListener(
                        PromotionAssetTarget.STORE_EC_DN_TAB.getTarget(),
                        assetChangeListener
                );
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // The listener is removed before the superclass detach, so the store stops calling
        // setEcDnBadgeVisibility on this view once it leaves the window.
        Context context = getContext();
        if (context != null && context.getApplicationContext() instanceof PimdApplication) {
            PromotionAssetStore promotionAssetStore = ((PimdApplication) context.getApplicationContext()).promotionAssetStore;
            if (promotionAssetStore != null) {
                promotionAssetStore.removeTargetListener(
                        PromotionAssetTarget.STORE_EC_DN_TAB.getTarget(),
                        assetChangeListener
                );
            }
        }
        super.onDetachedFromWindow();
    }

    /**
     * Writes a debug log line on every call, including when the intent is null. A null intent then
     * returns without starting anything.
     */
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
