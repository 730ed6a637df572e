/*
 * Shows a list of boosters that the player activates by watching a rewarded video ad or by paying
 * points, and tracks the one booster that is active. The flow runs: onLogin builds the list and
 * registers listeners; a row click goes through onGetBoosterClicked, then watch, then a store
 * request; then onWatchCallback either resets state or restarts the timer, shows a toast and
 * schedules an expiry notification. inProgressWatchData marks a request in flight, and
 * cancellingBoosterId holds the booster being replaced. The timer ticks the adapter so remaining
 * times refresh while a booster is active.
 */
package ata.squid.pimd.rewarded_video;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.common.InventoryUtils;
import ata.common.timer.ObservableTickableTimer;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.video_ads.VideoAdUserPreferences;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.notifications.NotificationUtils;
import ata.squid.core.notifications.v2.types.ItemWillExpireNotification;
import ata.squid.core.stores.RewardedVideoStore;
import ata.squid.pimd.R;
import ata.squid.pimd.settings.SettingsPagerActivity;
import ata.squid.pimd.store.subscriptions.SubscriptionsTabActivity;

import com.qwerjk.better_text.MagicTextView;
import com.safedk.android.utils.Logger;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class BoosterActivity extends BaseActivity implements ObservableTickableTimer.TickableTimerObserver {
	/**
	 * Quantity passed into the points confirmation text; this screen buys one booster at a time.
	 */
	private static final int PURCHASE_COUNT = 1;

	private MagicTextView blurbTitleText;
	private MagicTextView blurbDescriptionText;
	private View viewVipButton;

	private ListView boosterList;
	private BoosterArrayAdapter boosterArrayAdapter;
	private List<Item> boosterItems;

	/**
	 * Non-null from a click until the request ends or is cancelled; it blocks a second click and
	 * keeps store or inventory changes from resetting state mid-flow.
	 */
	private JSONObject inProgressWatchData;
	private SkinnedProgressDialog watchProgressDialog;
	/**
	 * Id of the booster being replaced, so its expiry notification can be cancelled after success.
	 */
	private Integer cancellingBoosterId;

	private final ObservableTickableTimer timer = new ObservableTickableTimer();
	private final PropertyChangeListener rewardedVideoStoreListener = (evt) ->
		onRewardedVideoStoreChanged(evt);
	private final Observer inventoryObserver = (o, arg) ->
		onInventoryChanged(o, arg);
	/**
	 * Shared by both the ad and points paths; either outcome ends the in-flight watch.
	 */
	private final RemoteClient.Callback<JSONObject> onWatchCallback = new RemoteClient.Callback<JSONObject>() {
		@Override
		public void onFailure(RemoteClient.Failure failure) {
			resetWatchState();

			CharSequence errorMessage = failure.friendlyMessage;
			// An empty server message falls back to the generic ad error text.
			if (errorMessage.length() <= 0) {
				errorMessage = ActivityUtils.tr(R.string.other_ad_error);
			}

			ActivityUtils.makePrettyToast(BoosterActivity.this, errorMessage, Toast.LENGTH_LONG).show();
		}
		@Override
		public void onSuccess(JSONObject json) {
			Integer replacedBoosterId = cancellingBoosterId;
			resetWatchState();

			// The order matters: the timer and toast read the newly active booster, and
			// scheduleNotification still needs cancellingBoosterId. That value is set to null
			// inside resetWatchState, so it is put back here.
			cancellingBoosterId = replacedBoosterId;
			startTimerIfNecessary();
			showActivatedToast();
			scheduleNotification();
		}
	};

	public void onViewVipClicked(View v) {
		Intent subscriptionsPageIntent = new Intent(this, SubscriptionsTabActivity.class);
		startActivityLogged(this, subscriptionsPageIntent);
	}

	/**
	 * Returns without starting anything when the intent is null.
	 */
	public static void startActivityLogged(Context context, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		context.startActivity(intent);
	}

	public interface GetItemCallback {
		void onGetItem(Item item);
	}

	private void findViews() {
		blurbTitleText = (MagicTextView) findViewById(R.id.booster_blurb_title);
		blurbDescriptionText = (MagicTextView) findViewById(R.id.booster_blurb_description);
		viewVipButton = findViewById(R.id.booster_vip_button);

		boosterList = findListViewById(R.id.booster_list);
	}

	/**
	 * Call back for {@link RewardedVideoStore#addPropertyChangeListener(PropertyChangeListener)}.
	 */
	private void onRewardedVideoStoreChanged(PropertyChangeEvent evt) {
		// Ignored while a watch is in flight, so a pending progress dialog and watch data are not
		// cleared before the callback arrives.
		if (inProgressWatchData == null) {
			resetWatchState();
		}
	}

	/**
	 * Observer call back for changes to the account inventory.
	 */
	private void onInventoryChanged(Observable o, Object arg) {
		// The blurb is refreshed on every inventory change, even mid-watch, because skip status
		// can change.
		layoutBlurb();

		if (inProgressWatchData == null) {
			resetWatchState();
		}
	}

	private void layoutBlurb() {
		blurbTitleText.setText(ActivityUtils.tr(R.string.booster_blurb_title, core.accountStore.getPlayer().username));

		// When the booster video can be skipped, the VIP pitch and button are hidden.
		if (core.rewardedVideoStore.canSkip("booster")) {
			blurbDescriptionText.setText(R.string.booster_blurb_description_vip);
			viewVipButton.setVisibility(View.GONE);
		} else {
			blurbDescriptionText.setText(R.string.booster_blurb_description);
			viewVipButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Needs boosterItems loaded first; every later resetWatchState call relies on the adapter
	 * created here.
	 */
	private void layoutBoosters() {
		boosterArrayAdapter = new BoosterArrayAdapter(this, boosterItems, false, new GetItemCallback() {
			@Override
			public void onGetItem(Item item) {
				onGetBoosterClicked(item);
			}
		});
		boosterList.setAdapter(boosterArrayAdapter);

		startTimerIfNecessary();
	}

	/**
	 * Besides clearing the in-flight state, this switches rows to points pricing whenever no video
	 * ad is ready.
	 */
	private void resetWatchState() {
		inProgressWatchData = null;
		cancellingBoosterId = null;
		if (watchProgressDialog != null) {
			ActivityUtils.hideProgressDialog(watchProgressDialog);
		}

		boosterArrayAdapter.setUsePoints(!core.appLovinVideoManager.isAdReady());
	}

	/**
	 * Uses notification type 352, keyed by booster id. The replaced booster's notification is
	 * cancelled, then the new booster's, so only one fresh notification is left for the active
	 * booster.
	 */
	private void scheduleNotification() {
		// First cancel any existing booster notifications.
		if (cancellingBoosterId != null) {
			NotificationUtils.cancelType(this, 352, String.valueOf(cancellingBoosterId));
		}

		PlayerItem activeBooster = core.rewardedVideoTransientItemStore.getActiveTransientPlayerItem();
		if (activeBooster == null) {
			return;
		}

		NotificationUtils.cancelType(this, 352, String.valueOf(activeBooster.id));

		ItemWillExpireNotification itemWillExpireNotification = ItemWillExpireNotification.fromPlayerItem(activeBooster);
		// Returns without a notification when none can be built for this item.
		if (itemWillExpireNotification == null) {
			return;
		}

		NotificationUtils.generateNotification(this, itemWillExpireNotification);
	}

	private void showActivatedToast() {
		PlayerItem activeBooster = core.rewardedVideoTransientItemStore.getActiveTransientPlayerItem();
		if (activeBooster == null) {
			return;
		}

		Item item = core.techTree.getItem(activeBooster.id);
		Toast boosterActivatedToast = ActivityUtils.makePrettyToast(
				this,
				ActivityUtils.tr(R.string.booster_activated, item.name),
				Toast.LENGTH_LONG
		);
		boosterActivatedToast.show();
	}

	/**
	 * Clearing first means the timer stays stopped when no booster is active, and a call after a
	 * switch starts it once, not twice.
	 */
	private void startTimerIfNecessary() {
		stopTimer();

		PlayerItem activeBooster = core.rewardedVideoTransientItemStore.getActiveTransientPlayerItem();
		if (activeBooster == null) {
			return;
		}

		timer.addObserver(this);
		timer.start();
	}

	private void stopTimer() {
		timer.clear();
	}

	/**
	 * usePoints comes from the row state at click time; cancelling at any prompt ends the attempt
	 * via resetWatchState.
	 */
	private void watch(Item item, boolean usePoints) {
		if (usePoints) {
			ActivityUtils.showConfirmationDialog(this,
				ActivityUtils.tr(R.string.points_purchase_warning, PURCHASE_COUNT, item.name, TunaUtility.formatDecimal(item.pointsCost)),
				(v) -> {
					watchProgressDialog = ActivityUtils.showProgressDialog(this, ActivityUtils.tr(R.string._loading));
					core.rewardedVideoStore.skipWithPoints(
							"booster", inProgressWatchData, onWatchCallback);
				},
				(v) -> {
					resetWatchState();
				});
		} else {
			// The second action sends the user to the ad preferences screen.
			VideoAdUserPreferences.getInstance().checkDisplayAdPrefs(this,
				() -> {
					watchProgressDialog = ActivityUtils.showProgressDialog(BoosterActivity.this, ActivityUtils.tr(R.string._loading));
					core.rewardedVideoStore.watch("booster", inProgressWatchData, onWatchCallback);
				}, () -> {
					resetWatchState();
					Intent intent = new Intent(this, SettingsPagerActivity.class);
					intent.putExtra("tabIndex", SettingsPagerActivity.SettingsTab.PREFERENCES.index);
					startActivityLogged(this, intent);
				});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		stopTimer();
	}

	public void onGetBoosterClicked(Item item) {
		// Only one watch may run at a time.
		if (inProgressWatchData != null) {
			ActivityUtils.makePrettyToast(this, R.string.booster_already_watching_ad_error, Toast.LENGTH_LONG).show();
			return;
		}

		// A booster already at its active limit does nothing; the row shows it as maxed.
		if (InventoryUtils.atMaxActiveCount(core.accountStore.inventory.getItem(item.id))) {
			return;
		}

		boolean usePoints = boosterArrayAdapter.getUsePoints();

		inProgressWatchData = new JSONObject();
		try {
			inProgressWatchData.put("item_id", item.id);
		} catch (JSONException e) {
			inProgressWatchData = null;
			ActivityUtils.makePrettyToast(this, R.string.other_ad_error, Toast.LENGTH_LONG).show();
			return;
		}

		cancellingBoosterId = null;

		// A fresh watch of the active booster goes straight ahead. A different active booster
		// needs confirmation first, and only on confirmation is its id recorded for notification
		// cancelling.
		PlayerItem activeBooster = core.rewardedVideoTransientItemStore.getActiveTransientPlayerItem();
		if (activeBooster == null || activeBooster.id == item.id) {
			watch(item, usePoints);
		} else {
			Item activeBoosterItem = core.techTree.getItem(activeBooster.id);
			ActivityUtils.showConfirmationDialog(this,
					ActivityUtils.tr(R.string.another_booster_already_active, activeBoosterItem.name, item.name),
					(v) -> {
						cancellingBoosterId = activeBooster.id;
						watch(item, usePoints);
					});
		}
	}

	@Override
	public void onLogin() throws RemoteClient.FriendlyException {
		setContentView(R.layout.booster_dialog);
		findViews();

		// The list holds only items whose ids the transient item store provides.
		boosterItems = core.techTree.getItems(core.rewardedVideoTransientItemStore.getTransientItemIdList());

		layoutBlurb();
		layoutBoosters();

		// Loading starts early so resetWatchState can later see whether an ad is ready.
		core.appLovinVideoManager.startLoadingAd(this);
		core.rewardedVideoStore.addPropertyChangeListener(rewardedVideoStoreListener);
		core.accountStore.inventory.addObserver(inventoryObserver);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Guards cover a pause before the core or its stores are set up.
		if (core != null) {
			if (core.rewardedVideoStore != null) {
				core.rewardedVideoStore.removePropertyChangeListener(rewardedVideoStoreListener);
			}
			if (core.accountStore != null) {
				core.accountStore.inventory.deleteObserver(inventoryObserver);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		stopTimer();
	}

	// TickObserver

	@Override
	public void onTick() {
		// With no active booster the timer stops, but this tick still refreshes rows once so they
		// show the expired state.
		PlayerItem activeBooster = core.rewardedVideoTransientItemStore.getActiveTransientPlayerItem();
		if (activeBooster == null) {
			stopTimer();
		}

		boosterArrayAdapter.onTick();
	}
}
