/*
 * Sends the player's points-store actions to the server: buying bundles, converting points to gold
 * or regen, redeeming regen and changing the username. It also fetches the bundle list, the
 * marketplace features and the points store model. Each action builds its request parameters,
 * posts to a game/points or game/purchase endpoint, and applies the server's answer in a chain
 * callback before giving the caller its result. buyBundle, buyRegen and redeemRegen pass the
 * response to the shared account store. The conversion and rename actions return a translated
 * message for display. Fetched marketplace features are also handed to the injected feature store.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.common.ActivityUtils;
import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.JSONObjects;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.store.MarketplaceFeature;
import ata.squid.core.models.store.PointsStore;
import ata.squid.core.stores.MarketplaceFeatureStore;
import ata.squid.pimd.R;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PointsManager extends BaseRemoteManager {

	/**
	 * Event name logged to Firebase Analytics, with no parameters, each time a regen redemption
	 * succeeds.
	 */
	private final static String FIREBASE_REDEEM_REGEN_TAG = "ANDROID_REDEEM_REGEN";
	private final MarketplaceFeatureStore marketplaceFeatureStore;

	public PointsManager(Client client, MarketplaceFeatureStore marketplaceFeatureStore) {
		super(client);
		this.marketplaceFeatureStore = marketplaceFeatureStore;
	}

	public void buyBundle(int bundleId, RemoteClient.Callback<Void> callback) {
		Bundle data = new Bundle();
		data.putInt("bundle_id", bundleId);
		client.performRemoteCall("game/points/buy_bundle/", data, new BaseRemoteManager.ChainCallback<Void>(callback) {
			@Override
			public Void chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
				// The whole response goes to the account store, so changes to the account from the
				// purchase are applied locally from this reply.
				SquidApplication.sharedApplication.accountStore.update(response);
				return null;
			}
		});
	}

	public void buyGold(RemoteClient.Callback<String> callback) {
		// Sends no count, unlike buyGoldWithCount, and does not pass the response to the account
		// store; the only result is the success text.
		client.performRemoteCall("game/points/convert_to_money/", new BaseRemoteManager.ChainCallback<String>(callback) {
			@Override
			public String chain(JSONObject response) {
				return ActivityUtils.tr(R.string.points_store_success).toString();
			}
		});
	}

	public void buyGoldWithCount(int count, RemoteClient.Callback<String> callback) {
		Bundle data = new Bundle();
		data.putInt("count", count);
		// Same endpoint as buyGold, with an added count parameter; this path also uses nothing
		// from the response except success.
		client.performRemoteCall("game/points/convert_to_money/", data, new BaseRemoteManager.ChainCallback<String>(callback) {
			@Override
			public String chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
				return ActivityUtils.tr(R.string.points_store_success).toString();
			}
		});
	}

	public void buyRegen(RemoteClient.Callback<String> callback) {
		client.performRemoteCall("game/points/convert_to_regen/", new BaseRemoteManager.ChainCallback<String>(callback) {
			@Override
			public String chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
				SquidApplication.sharedApplication.accountStore.update(response);
				return ActivityUtils.tr(R.string.points_store_regen).toString();
			}
		});
	}

	public void changeUsername(final String username, boolean useNameToken, RemoteClient.Callback<String> callback) {
		Bundle bundle = new Bundle();
		bundle.putString("username", username);
		bundle.putBoolean("use_name_token", useNameToken);
		client.performRemoteCall("game/points/change_username/", bundle, new BaseRemoteManager.ChainCallback<String>(
				callback) {
			@Override
			public String chain(JSONObject response) {
				// Only the in-memory player's username changes, and it is set from the requested
				// name, not from anything in the response.
				SquidApplication.sharedApplication.accountStore.getPlayer().username = username;
				return ActivityUtils.tr(R.string.points_store_username, username).toString();
			}
		});
	}

	public void getBundles(RemoteClient.Callback<ImmutableList<ata.squid.core.models.store.Bundle>> callback) {
		Bundle data = new Bundle();
		// Both bundle and feature lookups send the running app's package name with the request.
		data.putString("package_name", SquidApplication.sharedApplication.getPackageName());
		client.performRemoteCall("game/points/get_bundles/", data, new BaseRemoteManager.ModelListCallback<ata.squid.core.models.store.Bundle>(
				callback, ata.squid.core.models.store.Bundle.class));
	}

	public void getMarketplaceFeatures(RemoteClient.Callback<List<MarketplaceFeature>> callback) {
		Bundle data = new Bundle();
		data.putString("package_name", ATAApplication.sharedApplication.getPackageName());
		client.performRemoteCall("game/points/get_marketplace_features", data, new BaseRemoteManager.ChainCallback<List<MarketplaceFeature>>(
				callback) {
			@Override
			public List<MarketplaceFeature> chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
				// Features are built from the response's array field and handed to the store
				// before the list is returned to the caller.
				List<MarketplaceFeature> list = JSONObjects.buildList(response.getJSONArray("array"),
						MarketplaceFeature.class);
				marketplaceFeatureStore.setMarketplaceFeatures(list);
				return list;
			}
		});
	}

	public void getPointsStore(RemoteClient.Callback<PointsStore> callback) {
		client.performRemoteCall("game/points/get_store/", new BaseRemoteManager.ModelCallback<PointsStore>(callback,
				PointsStore.class));
	}

	public void redeemRegen(RemoteClient.Callback<String> callback) {
		client.performRemoteCall("game/purchase/redeem_regen/", new BaseRemoteManager.ChainCallback<String>(callback) {
			@Override
			public String chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
				// The analytics event is logged before the account update, so it is recorded even
				// if the account store update throws.
				SquidApplication.sharedApplication.firebaseAnalytics.logEvent(FIREBASE_REDEEM_REGEN_TAG, null);
				SquidApplication.sharedApplication.accountStore.update(response);
				return ActivityUtils.tr(R.string.points_store_regen).toString();
			}
		});
	}
}
