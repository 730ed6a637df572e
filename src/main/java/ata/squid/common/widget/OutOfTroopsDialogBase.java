/*
 * Base activity that offers the player ways to get a regen: redeeming one, buying one with points,
 * buying a store product, or watching a video ad. onCreate reads the requested mode from the
 * launching intent and hands a matching click handler to a subclass hook, which builds the layout.
 * Each handler sends its request through a manager on the shared application object and closes the
 * activity once a result arrives. The regen cost and any purchasable product are read from the
 * intent during setup and kept in fields for subclasses and handlers.
 */
package ata.squid.common.widget;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.models.Product;
import ata.squid.common.BaseActivity;
import ata.squid.common.BaseIABActivity;
import ata.squid.common.R;
import ata.squid.common.video_ads.AppLovinVideoManager;
import ata.squid.core.application.SquidApplication;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OutOfTroopsDialogBase extends BaseIABActivity {
	private static String LOG_TAG = "OutOfTroopsDialogBase";
	/**
	 * Intent extra keys read by setup; SETUP_KEY selects one of the mode constants below.
	 */
	public static final String SETUP_KEY = "setup";
	public static final String REGEN_COST_KEY = "regen_cost";
	public static final String PRODUCT_KEY = "product";
	public static final String REMAINING_VIDEO_WATCH_COUNT_KEY = "remaining_watch_count";
	public static final String MAX_VIDEO_WATCH_COUNT_KEY = "max_watch_count";
	/**
	 * Setup modes. A value that matches none of them calls no subclass hook, so no handler is
	 * wired up.
	 */
	public static final int REDEEM_REGEN = 1;
	public static final int BUY_REGEN = 2;
	public static final int PURCHASE_REGEN = 3;
	public static final int WATCH_REGEN = 4;
	
	/**
	 * Shared application object whose managers carry out each regen request.
	 */
	final SquidApplication core = SquidApplication.sharedApplication;
	
	/**
	 * Converts density-independent pixels to pixels, rounding to nearest: at density 2.0, dp(38) =
	 * (int)(76 + 0.5) = 76, and at 1.5, dp(10) = (int)15.5 = 15.
	 */
	private int dp(int p) {
		final float scale = this.getApplicationContext().getResources().getDisplayMetrics().density;
		return (int) (p * scale + 0.5f);
	}
	
	private void setup() {
		// getExtras() returns null for an intent with no extras, so the launching intent must
		// carry at least one extra.
		int setup = this.getIntent().getExtras().getInt(SETUP_KEY);
		// Defaults to 10 when the intent has no cost extra; it is set before the subclass hooks
		// run, so they can show it.
		regenCost = this.getIntent().getIntExtra(REGEN_COST_KEY, 10);
	
		switch (setup) {
			case REDEEM_REGEN: {
				// The subclass builds the layout and wires the given listener to its button; a
				// click then runs redeemRegen.
				setupForRedeemRegen(this::redeemRegen);
				break;
			}
			case BUY_REGEN: {
				setupForBuyRegen(this::buyRegen);
				break;
			}
			case WATCH_REGEN: {
				// This is the only mode that gets no listener. The default hook is empty, so a
				// subclass supporting it overrides the hook and can call watchForRegen.
				setupForWatchRegen();
				break;
			}
			case PURCHASE_REGEN: {
				// Kept in a field because purchaseRegen reads its productId later, when the button
				// is clicked.
				purchasableProduct = (Product) this.getIntent().getExtras().getParcelable(PRODUCT_KEY);
				setupForPurchaseRegenIAP(purchasableProduct, this::purchaseRegen);
				break;
			}
		}
	}
	
	/**
	 * Asks the points manager to buy a regen behind a progress alert; the activity closes when any
	 * result arrives, whatever its value.
	 */
	public void buyRegen(View v) {
		core.pointsManager.buyRegen(new BaseActivity.AlertProgressCallback(getString(R.string.store_buying_regen)) {
			@Override
			public void onComplete() {
				super.onComplete();
			}
			@Override
			public void onResult(String e) {
				finish();
			}							
		});
	}

	/**
	 * The zero width with weight 1 makes buttons in one horizontal LinearLayout share its width
	 * evenly, each 38dp high with 10dp margins.
	 */
	public Button createButton(CharSequence text, View.OnClickListener listener, int bg) {
		Button button = (Button) getLayoutInflater().inflate(R.layout.out_of_troops_dialog_button, null);
		button.setText(text);
		button.setBackgroundResource(bg);
		button.setOnClickListener(listener);
		
		int height = dp(38);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, height, 1);
		layoutParams.setMargins(dp(10), dp(10), dp(10), dp(10));
		button.setLayoutParams(layoutParams);
		return button;
	}
	
	protected CharSequence message;
	protected Integer regenCost;
	Product purchasableProduct;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate so that the subclass hooks called from setup can set content
		// views.
		this.setup();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Empty by default, unlike the three abstract hooks, so subclasses need not support the watch
	 * mode.
	 */
	public void setupForWatchRegen() {
	}
	abstract public void setupForRedeemRegen(View.OnClickListener onClickListener);
	abstract public void setupForBuyRegen(View.OnClickListener onClickListener);
	abstract public void setupForPurchaseRegenIAP(Product purchasableProduct, View.OnClickListener onClickListener);

	public void purchaseRegen(View v) {
		// On a non-null response, this builds an intent with REDEEM_REGEN as the setup mode,
		// starts it and closes this activity. A null response leaves the dialog open.
		core.androidStoreManager.purchaseProduct(purchasableProduct.productId, this, new RemoteClient.Callback<JSONObject>() {
			@Override
			public void onSuccess(JSONObject response) throws RemoteClient.FriendlyException {
				if (response != null) {
					Intent intent = ActivityUtils.appIntent(OutOfTroopsDialogBase.class);
					intent.putExtra(SETUP_KEY, REDEEM_REGEN);
					startActivity(intent);
					finish();
				}
			}

			@Override
			public void onFailure(RemoteClient.Failure e) {
				// Any purchase failure closes the dialog.
				finish();
			}			
		});
	}
	
	@Override
	public void onLogin() throws RemoteClient.FriendlyException {
	}

	/**
	 * Same flow as buyRegen, but it redeems a regen through the points manager.
	 */
	public void redeemRegen(View v) {
		core.pointsManager.redeemRegen(new BaseActivity.AlertProgressCallback(getString(R.string.store_using_regen)) {
			@Override
			public void onComplete() {
				super.onComplete();
			}

			@Override
			public void onResult(String a) {
				finish();
			}
		});
	}

	public void setMessage(CharSequence m) {
		message = m;
	}

	/**
	 * Last step of the watch flow: it applies the reward response to the account store, logs bad
	 * JSON instead of failing, and closes the dialog either way.
	 */
	private RemoteClient.Callback<JSONObject> onWatchRedeemedCallback = new RemoteClient.Callback<JSONObject>() {

		@Override
		public void onFailure(RemoteClient.Failure failure) {
			finish();
		}

		@Override
		public void onSuccess(JSONObject response)
				throws RemoteClient.FriendlyException {

			try {
				SquidApplication.sharedApplication.accountStore.update(response);
			} catch (JSONException e) {
				Log.e(LOG_TAG, "Failed to update account store", e);
			}
			finish();
		}
	};	

	/**
	 * Middle step of the watch flow: a watched ad requests the regen reward at once, and a failed
	 * ad closes the dialog.
	 */
	private AppLovinVideoManager.AdWatchedCallback onAdWatchedCallback = new AppLovinVideoManager.AdWatchedCallback() {

		@Override
		public void onAdWatchSuccess() {
			core.videoRewardManager.requestImmediateRewards("regen", onWatchRedeemedCallback);
		}

		@Override
		public void onAdWatchFailure() {
			finish();
		}
	};

	/**
	 * Entry to the watch flow. skipVideoAd answers with a Boolean under a loading progress, and
	 * that value goes to watchVideoReward together with onAdWatchedCallback, which leads on to
	 * onWatchRedeemedCallback.
	 */
	public void watchForRegen() {
		// Captured because, inside the anonymous callback, this refers to the callback rather than
		// the activity.
		final OutOfTroopsDialogBase activity = this;
		core.videoRewardManager.skipVideoAd(new BaseActivity.ProgressCallback<Boolean>(this.getResources().getString(R.string._loading)) {
			@Override
			public void onResult(Boolean result) {
				core.videoRewardData.watchVideoReward(activity, result, "regen", onAdWatchedCallback);
			}
		}, "regen");
	}
}
