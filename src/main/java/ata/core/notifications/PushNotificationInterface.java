/*
 * Registers the device for cloud messaging off the caller's thread and hands the resulting token
 * to the PushNotificationManager. register() first asks the messaging library directly; on success
 * the token is cached in default shared preferences under GCM_TOKEN. If that call throws
 * IOException, a local broadcast listener waits for a token delivered later, while the previously
 * cached token is sent right away.
 */
package ata.core.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ata.core.MetaData;
import ata.core.R;
import ata.core.managers.PushNotificationManager;
import ata.core.util.DebugLog;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PushNotificationInterface extends PushNotificationInterfaceBase {
	public static String TAG = PushNotificationInterface.class.getSimpleName();
	private static final String GCM_TOKEN = "GCM_TOKEN";

	private final MetaData metaData;
	private final ScheduledExecutorService WORKERS;

	public PushNotificationInterface(final Context context, final PushNotificationManager pushNotificationManager,
	                                 final MetaData metaData, final ScheduledExecutorService WORKERS) {
		super(context, pushNotificationManager);

		this.metaData = metaData;
		this.WORKERS = WORKERS;
	}

	@Override
	public void register() {
		// Zero delay: scheduling only moves the blocking register call onto the worker pool.
		WORKERS.schedule(new Runnable() {
			public void run() {
				try {
					final String regId;
					regId = GoogleCloudMessaging.getInstance(context).register(metaData.gcmSenderId());
					PreferenceManager.getDefaultSharedPreferences(context).edit().putString(GCM_TOKEN, regId).apply();
					pushNotificationManager.register(regId);
				} catch (IOException e) {
					DebugLog.w(TAG, "Unable to register with GCM by GoogleCloudMessaging.register()", e);
					startListener();
					// Null when no token was ever cached; the manager then gets null now and
					// possibly a second call once the broadcast arrives.
					final String regId = PreferenceManager.getDefaultSharedPreferences(context).getString(GCM_TOKEN, null);
					pushNotificationManager.register(regId);
				}
			}
		}, 0, TimeUnit.SECONDS);
	}

	/**
	 * Waits for the registration id that the intent service broadcasts
	 * ({@link PushNotificationUtils#broadcastRegistrationID}); the first one is cached and sent to
	 * the manager, then the listener stops.
	 */
	private void startListener() {
		IntentFilter filter = new IntentFilter(context.getString(R.string.intent_reg_action));
		filter.addCategory(context.getString(R.string.intent_reg_category));
		final String idKey = context.getString(R.string.json_data_regId_key);
		// Registered with the app's local broadcasts only, so no other app can hand it an id.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				String regId = intent.getStringExtra(idKey);
				// Broadcasts lacking the id extra are ignored and the receiver stays registered
				// for the next one.
				if (regId == null) {
					return;
				}
				// Unregistering first keeps a repeated broadcast from registering again.
				LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
				PreferenceManager.getDefaultSharedPreferences(context).edit().putString(GCM_TOKEN, regId).apply();
				pushNotificationManager.register(regId);
			}
		}, filter);
	}
}
