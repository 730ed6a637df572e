/*
 * Keeps notification push settings in step between the server and a local store, and uploads
 * notification metrics. getSettings sorts the fetched settings into natural order and writes that
 * sorted list to the store. updateSettings changes one category in the store only inside the
 * success chain, after the server accepts the change. cacheSettingsInBackground fills the store by
 * calling getSettings with no callback on the serial executor.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.ModelException;
import ata.core.task.AsyncTask;
import ata.squid.core.models.settings.NotificationSetting;
import ata.squid.core.notifications.metrics.NotificationMetric;
import ata.squid.core.stores.NotificationStore;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsManager extends BaseRemoteManager {
	
	private final NotificationStore notificationStore;

	public NotificationsManager(Client client, NotificationStore notificationStore) {
		super(client);
		this.notificationStore = notificationStore;
	}
	
	public void cacheSettingsInBackground() {
		new AsyncTask<Void, Void, Void>() {
			
			@Override
			public Void doInBackground(Void...voids) {
				// Passes no callback, so this fetch runs only for the store update done in
				// getSettings' chain.
				NotificationsManager.this.getSettings(null);
				return null; 
			}
			
		}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}
	
	public void dumpNotificationEvents(List<NotificationMetric> events) {
		HashMap<String, Object[]> data = new HashMap<String, Object[]>();
		// All metrics go as one array under notification_events in a JSON body; an empty list
		// sends an empty array.
		data.put("notification_events", events.toArray());
		client.performJSONRemoteCall("game/notification/track_notification_events/", null, data,
			new BaseRemoteManager.VoidCallback(null));	
	}
	
	public void getSettings(final RemoteClient.Callback<ImmutableList<NotificationSetting>> callback) {
		client.performRemoteCall("game/notification/settings/get_settings/", new BaseRemoteManager.ModelListCallback<NotificationSetting>(callback, NotificationSetting.class) {
			@Override
			public ImmutableList<NotificationSetting> chain(JSONObject response) throws ModelException, JSONException {
				// Sorting comes before storing, so the store and the caller get the same ordered,
				// immutable list; Ordering.natural() needs NotificationSetting to be Comparable,
				// or Guava throws ClassCastException.
				ImmutableList<NotificationSetting> list = Ordering.natural().immutableSortedCopy(super.chain(response));
				notificationStore.updateNotifications(list);
				return list;
			}
		});
	}
	
	public void updateSettings(final NotificationSetting setting, final boolean pushEnabled,
							   final RemoteClient.Callback<Void> callback) {
		Bundle bundle = new Bundle();
		// categoryId is held as a string but sent as an int, so a non-numeric id throws
		// NumberFormatException here, before any request is made.
		bundle.putInt("category_id", Integer.parseInt(setting.categoryId));
		bundle.putBoolean("setting", pushEnabled);
		client.performRemoteCall("game/notification/settings/update_settings/", bundle, new BaseRemoteManager.ChainCallback<Void>(callback) {
			@Override
			public Void chain(JSONObject response) {
				notificationStore.updateNotification(setting.categoryId, pushEnabled);
				return null;
			}

			@Override
			public void onFailure(RemoteClient.Failure failure) {
				// The failure is passed on unchanged and the store is not touched, so it keeps the
				// old setting.
				callback.onFailure(failure);
			}
		});
	}
}
