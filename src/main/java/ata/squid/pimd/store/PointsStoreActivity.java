/*
 * Runs the points store screen: after login it sets the layout, adds a list header with the
 * player's avatar and account buttons plus a footer container, then fetches in-app products into
 * the list and the points store settings for money conversion and an optional web footer. The bank
 * account and inventory observers are registered and then run once by hand, so the points and
 * regen labels are filled before any change arrives. A promo banner is shown only while the cached
 * promo product is active. While it shows, a Timer posts a countdown refresh to the UI thread
 * every second, and that Timer is cancelled on pause, on expiry, or before a new one starts.
 * Buying from the promo dialog disables the banner until the store call fails or returns.
 */
package ata.squid.pimd.store;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ata.core.activity.Injector;
import ata.core.activity.ObserverActivity;
import ata.core.clients.RemoteClient;
import ata.core.models.Product;
import ata.squid.common.BaseActivity;
import ata.squid.common.store.PointsConversionCommonFragment;
import ata.squid.common.store.PointsStoreCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.BankAccount;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.store.PointsStore;
import ata.squid.pimd.R;
import ata.squid.pimd.profile.ChangePhotoActivity;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PointsStoreActivity extends PointsStoreCommonActivity implements StorePromoDialog.StorePromoPurchaseListener {

    @Injector.InjectView(saveState = true, value = R.id.points_store_list)
    ListView lv;
    @Injector.InjectView(saveState = true, value = R.id.store_promo_banner)
    private ViewGroup storePromoView;
    /**
     * At most one countdown timer is live, because every place that stops it also sets this field
     * to null, and showStorePromo cancels any old timer before making a new one.
     */
    private Timer storePromoTimer;

    /**
     * Created in setUpHeader, so setWebView depends on setUpHeader having run first.
     */
    private LinearLayout footers;

    @Override
    public void onLogin() {

        // setUpHeader and both observers look views up by id, so the layout is set before any of
        // them run.
        setContentViewWithActionBarShell(R.layout.points_store);

        getLayoutInflater().inflate(R.layout.store_promo_banner_view, storePromoView);

        super.onLogin();

        setUpHeader();

        observe(core.accountStore.getBankAccount(), bankAccountChanged);
        // The observer is called once with the current account and null metadata so the label
        // shows a value at once instead of waiting for the first change.
        bankAccountChanged.onUpdate(core.accountStore.getBankAccount(), null);
        observe(core.accountStore.getInventory(), inventoryChanged);
        inventoryChanged.onUpdate(core.accountStore.getInventory(), null);

    }

    /**
     * Called from the product fetch callback. If the activity is no longer resumed the views are
     * left alone. An empty product list leaves the "no upgrades" label visible.
     */
    private void displayInAppPurchases(View header, List<Product> products) {
        if (!isActivityResumed()) {
            return;
        }
        if (products.size() > 0) {
            header.findViewById(R.id.points_store_header_no_upgrades).setVisibility(View.GONE);
        }

        lv.setAdapter(new PIMDPointsStoreAdapter(products));

        // The promo banner is evaluated only after the products arrive, using the store manager's
        // cached promo product.
        showStorePromo();
    }

    private void setUpHeader() {
        final View header = getLayoutInflater().inflate(R.layout.points_store_header, null);
        lv.addHeaderView(header);



        // The header and footer are added here, and the adapter is set later in
        // displayInAppPurchases.
        lv.addFooterView(footers = new LinearLayout(this));
        footers.setOrientation(LinearLayout.VERTICAL);

        DialogInterface.OnCancelListener showActivity = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        };
        ImageView avatarImage = header.findViewById(R.id.points_store_profile_avatar);
        Player player = core.accountStore.getPlayer();
        core.mediaStore.fetchAvatarImage(player.avatarType, player.avatarId, player.superpowerExpireDate,
            true, avatarImage);

        // Products load asynchronously under a "Loading..." progress callback, and the header is
        // captured so the result can update it.
        core.androidStoreManager.getProducts(null, new BaseActivity.ProgressCallback<List<Product>>("Loading...") {
            @Override
            protected void onResult(List<Product> products) throws RemoteClient.FriendlyException {
                displayInAppPurchases(header, products);
            }
        });

        ((Button) header.findViewById(R.id.points_store_choose_id)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        startActivity(new Intent(PointsStoreActivity.this, ChangePhotoActivity.class));
            }
        });

        ((Button) header.findViewById(R.id.points_store_change_username)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(PointsStoreActivity.this, ChangeUsernameActivity.class);
                startActivityForResult(intent, 0);
            }
        });

        ((Button) header.findViewById(R.id.points_store_buy_regen)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                core.pointsManager.buyRegen(new AlertProgressCallback(getString(R.string.store_buying_regen)));
            }
        });

        ((Button) header.findViewById(R.id.points_store_redeem_regen)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                core.pointsManager.redeemRegen(new AlertProgressCallback(getString(R.string.store_using_regen)));
            }
        });

        // The money purchase section is set up only for a non-null store, and the web footer is
        // added only when that store also has a url.
        core.pointsManager.getPointsStore(new BaseActivity.UICallback<PointsStore>() {
            @Override
            protected void onResult(PointsStore pointsStore) throws RemoteClient.FriendlyException {
                if (pointsStore != null) {
                    setUpMoneyPurchase(header, pointsStore);
                }

                if(pointsStore != null && pointsStore.url != null) {
                    setWebView(pointsStore.url);
                }

            }
        });

    }

    /**
     * If the header has no exchanged-money label, the whole section is skipped, including the
     * button. For a moneyCost of 5 the button reads "Use 5 Extra Credits".
     */
    private void setUpMoneyPurchase(View layout, final PointsStore store) {
        TextView moneyExchanged = layout.findViewById(R.id.points_store_money_exchanged);
        if(moneyExchanged != null) {
            moneyExchanged.setText(TunaUtility.formatDecimal(store.moneyExchanged));
            Button moneyButton = layout.findViewById(R.id.points_store_money_button);
            moneyButton.setText("Use " + store.moneyCost + " Extra Credits");
            moneyButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A tap opens the conversion fragment with the cost and the exchanged amount
                    // from the same store object.
                    PointsConversionCommonFragment fragment = new PointsConversionCommonFragment(store.moneyCost, store.moneyExchanged);
                    fragment.show(getSupportFragmentManager(), PointsConversionCommonFragment.class.getName());
                }
            });
        }
    }

    /**
     * Each call appends a new web view to the footer container, with JavaScript enabled.
     */
    private void setWebView(String url) {
        WebView webview = new WebView(this);
        footers.addView(webview);
        webview.getSettings().setJavaScriptEnabled(true);
        WebViewClient webViewClient = new WebViewClient(){
            // Resize the footer to fit the loaded content
            @Override
            public void onPageFinished(WebView view, String url) {
                // The content height is in density-independent units, so it is scaled to pixels. A
                // height of 400 at density 2.0 gives an 800 px footer. AbsListView params are used
                // because the footer is a list child.
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (view.getContentHeight() * view.getResources().getDisplayMetrics().density));
                footers.setLayoutParams(params);
            }

            // Links open in an external browser
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                PointsStoreActivity.this.startActivity(i);
                // Returning true stops the web view from navigating itself, so the link opens only
                // through the ACTION_VIEW intent.
                return true;
            }
        };

        webview.setWebViewClient(webViewClient);
        webview.loadUrl(url);
    }

    ObserverActivity.Observes<BankAccount> bankAccountChanged = new BaseActivity.BaseObserves<BankAccount>() {
        @Override
        public void onUpdate(BankAccount bankAccount, Object metadata) {
            // The label is null-checked, so an update that arrives when the view is not found is
            // ignored.
            TextView pointsText = findViewById(R.id.points_store_nobility);
            if (pointsText != null) {
                pointsText.setText(TunaUtility.formatDecimal(bankAccount.getPoints()));
            }
        }
    };

    ObserverActivity.Observes<Inventory> inventoryChanged = new BaseActivity.BaseObserves<Inventory>() {
        @Override
        public void onUpdate(Inventory inventory, Object metadata) {
            // With no regen item the label shows "0" rather than a formatted count.
            PlayerItem regenItem = inventory.getRegenItem();
            TextView regenText = findViewById(R.id.points_store_regen);
            if (regenText != null) {
                if (regenItem != null) {
                    regenText.setText(TunaUtility.formatDecimal(regenItem.getCount()));
                } else {
                    regenText.setText("0");
                }
            }
        }
    };

    /**
     * A product that is missing or not active hides the banner. Otherwise the image and both click
     * targets open the promo dialog.
     */
    private void showStorePromo() {
    	Product product = core.androidStoreManager.getCachedPromoProduct();
    	if (product != null && product.isPromoActive()) {
        	storePromoView.setVisibility(View.VISIBLE);

            ImageView promoBanner = storePromoView.findViewById(R.id.store_promo_banner_image_view);

            core.mediaStore.fetchStorePromoBannerImage(product.promoImageName, promoBanner, R.drawable.store_promo_banner);

            promoBanner.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				displayStorePromoDialog();
    			}
    		});

        	TextView buyButton = storePromoView.findViewById(R.id.store_promo_buy_button);
        	// The price is in cents, so 499 becomes "$4.99". It is used only when the product has
        	// no localized price.
        	String defaultPriceText = (new DecimalFormat("$0.00")).format(product.price / 100.0);
        	buyButton.setText((product.localizedPrice != null) ? product.localizedPrice : defaultPriceText);
            buyButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				displayStorePromoDialog();
    			}
    		});
            // A promoEndTime of 0 hides the countdown label and starts no timer.
            if (product.promoEndTime == 0) {
            	storePromoView.findViewById(R.id.store_promo_timer_label).setVisibility(View.INVISIBLE);
            } else {
            	if (storePromoTimer != null) {
            		storePromoTimer.cancel();
            		storePromoTimer = null;
            	}
            	storePromoTimer = new Timer();
            	// A delay of 0 fills the label at once, and the task then repeats every 1000 ms.
            	storePromoTimer.scheduleAtFixedRate(new UpdateCountDownTask(), 0, 1000);
            }
    	} else {
        	storePromoView.setVisibility(View.GONE);
    	}
    }

    /**
     * The promo is checked again because it may have expired or been cleared after the banner was
     * shown.
     */
    void displayStorePromoDialog() {
    	Product product = core.androidStoreManager.getCachedPromoProduct();
    	if (product != null && product.isPromoActive()) {
            StorePromoDialog dialog = StorePromoDialog.newInstance(product);
            dialog.show(getSupportFragmentManager(), StorePromoDialog.class.getName());
    	}
    }

    @Override
    public void onPause() {
    	super.onPause();
    	// Stops the countdown ticks while the activity is paused.
    	if (storePromoTimer != null) {
    		storePromoTimer.cancel();
    		storePromoTimer = null;
    	}
    }

	@Override
	public void onPurchaseStorePromo(String productId) {
		// Disabled while the purchase is in flight.
		storePromoView.setEnabled(false);
		core.androidStoreManager.purchaseProduct(productId, this, new RemoteClient.Callback<JSONObject>() {
			@Override
			public void onFailure(RemoteClient.Failure error) {
		        storePromoView.setEnabled(true);
			}

			@Override
			public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
				// A non-null result counts as a completed purchase. Clearing the cached promo
				// makes later checks treat it as inactive. A null result re-enables the banner.
				if (result != null) {
					core.androidStoreManager.updateCachedPromoProduct(null);
			    	storePromoView.setVisibility(View.GONE);
				} else {
		            storePromoView.setEnabled(true);
				}
			}
		});
	}

	@Override
	public void onDismissStorePromo() {
		// The promo banner stays, so the promo can be opened again from it.
	}

	/**
	 * Runs on the UI thread for each timer tick. Both views must exist, otherwise the tick does
	 * nothing.
	 */
	void updateCountdown() {
		TextView countdownLabel = storePromoView.findViewById(R.id.store_promo_timer_label);
		View buyButton = storePromoView.findViewById(R.id.store_promo_buy_button);
        if (countdownLabel != null && buyButton != null) {
        	Product product = core.androidStoreManager.getCachedPromoProduct();
            if (product != null && product.isPromoActive()) {
            	// The remaining time is clamped at 0. An end of 10,000 with a server time of 9,500
            	// gives 500, and a server time of 10,200 gives 0.
            	long timeLeft = Math.max(product.promoEndTime - core.getCurrentServerTime(), 0);
				countdownLabel.setText(TunaUtility.formatHHMMSS(timeLeft));
            } else {
            	// Once the promo is no longer active, this branch disables the buy button, shows
            	// zero, hides the banner and stops the timer, so no further ticks follow.
            	buyButton.setEnabled(false);
				countdownLabel.setText(TunaUtility.formatHHMMSS(0));
            	storePromoView.setVisibility(View.GONE);
            	if (storePromoTimer != null) {
            		storePromoTimer.cancel();
            		storePromoTimer = null;
            	}
            }
        }
	}

    class UpdateCountDownTask extends TimerTask {
        @Override
        public void run() {
        	// TimerTask runs on the Timer's own thread, and views may only be touched on the UI
        	// thread, so the update is posted there.
        	runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateCountdown();
				}
        	});
        }
    }

    class PIMDPointsStoreAdapter extends PointsStoreCommonActivity.PointsStoreAdapter {

        public PIMDPointsStoreAdapter(List<Product> products) {
            super(products);
        }

        @Override
        protected void bindView(int pos, final Product product, View view, ViewGroup parent, PointsStoreCommonActivity.ViewHolder holder) {
            super.bindView(pos, product, view, parent, holder);

            LinearLayout inAppPurchaseItemLayout = view.findViewById(R.id.in_app_store_item_layout);
            // Rows alternate in color: even positions use more_off_white and odd positions use
            // off_white.
            inAppPurchaseItemLayout.setBackgroundColor(pos % 2 == 0 ?
                    getResources().getColor(R.color.more_off_white) : getResources().getColor(R.color.off_white));

            Button itemButton = (Button) holder.itemButton;
            String defaultPriceText = (new DecimalFormat("$0.00")).format(product.price / 100.0);
            // The label set by the parent adapter is replaced with a price label, for example "Buy
            // for $4.99" for a price of 499 cents with no localized price.
            itemButton.setText("Buy for " + ((product.localizedPrice != null) ? product.localizedPrice : defaultPriceText));
        }
    }
}
