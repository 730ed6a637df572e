/*
 * Sets up the game's application object. On creation it builds the Guice injector, installs the
 * game's fragment factory as the shared one and starts the Singular SDK. After each login packet
 * has gone through the superclass, it sends Singular the player id and a hashed email, uploads and
 * then deletes stored notification metrics off the main thread, sets up the mini-tutorial manager
 * and reads the dorm flag.
 */
package ata.squid.pimd;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.fight.ActionSelectCommonFragment;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.MiniTutorialStateManager;
import ata.squid.core.models.link.EmailMeta;
import ata.squid.core.notifications.metrics.NotificationMetric;
import ata.squid.core.notifications.metrics.NotificationMetricsRepository;
import ata.squid.pimd.fight.ActionSelectFragment;
import ata.squid.pimd.room.RoomViewManager;

import com.google.inject.Binder;
import com.google.inject.Guice;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PimdApplication extends SquidApplication {
	/**
	 * Runs the work on AsyncTask's shared executor so the database read and upload stay off the
	 * main thread; the metrics are deleted only after dumpNotificationEvents returns, and a null
	 * or empty list skips both steps.
	 */
	private void dumpNotificationMetrics() {
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				final NotificationMetricsRepository repository = new NotificationMetricsRepository(getApplicationContext());
				// Get all metrics stored for this device
				List<NotificationMetric> metrics = repository.getAllNotificationMetricsForDevice(ata.core.util.Utility.getAndroidId(getApplicationContext()));
				if (metrics != null && metrics.size() > 0) {
					// Send notification metrics
					notificationsManager.dumpNotificationEvents(metrics);
					// Delete metrics
					repository.deleteNotificationMetrics(metrics);
				}
			}
		});
	}

	private void updateSingularEmailHash() {
		String email = "";
		EmailMeta emailMeta = accountStore.getEmailMeta();
		if (emailMeta != null && emailMeta.email != null) {
			email = emailMeta.email.trim().toLowerCase(Locale.ROOT);
		}

		// A missing or blank email clears the property, so no hash of an empty string is ever
		// sent.
		if (email.isEmpty()) {
			Singular.unsetGlobalProperty("ehash");
		} else {
			Singular.setGlobalProperty("ehash", Utility.sha256Hex(email));
		}
	}

	@Override
	public void initNotificationSettings(){
		//initNotificationSettings for any shared preferences
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		// Only seeds the default when the key is absent, so a vibrate setting the user already
		// chose is kept.
		if (!preferences.contains("vibrate")) {
			editor.putBoolean("vibrate", true);
		}
		// commit writes synchronously, so the default is stored before this method returns.
		editor.commit();
	}

	@Override
	public void processLoginPacket(JSONObject packet) throws RemoteClient.FriendlyException {
		super.processLoginPacket(packet);

		// Player-specific reporting is skipped when the login packet leaves no account.
		if(!hasNoAccount()) {
			String id = String.valueOf(accountStore.getPlayer().userId);
			Singular.setCustomUserId(id);

			// Singular gets the plain id as its custom user id and, as a separate property, its
			// SHA-256 hex.
			Singular.setGlobalProperty("external_id_hash", Utility.sha256Hex(id));

			updateSingularEmailHash();

			// The metric upload needs notificationsManager, so it is skipped while that is null.
			if (notificationsManager != null){
				dumpNotificationMetrics();
			}
		}
		MiniTutorialStateManager.initializeInstance(sessionClient, getApplicationContext());

		// Reset on every login so the flag from an earlier packet does not carry over; it ends
		// false only when the packet holds "disable_pimd_dorm" as true.
		RoomViewManager.dormEnabled = true;
		try {
			RoomViewManager.dormEnabled = !packet.getBoolean("disable_pimd_dorm");
		} catch (JSONException e) {
			// key absent: the dorm stays enabled
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Built after super.onCreate, so this injector replaces whatever the superclass set, with
		// PimdModule's binding in place.
		injector = Guice.createInjector(new PimdModule());
		// create and set factory
		PimdFragmentFactory.makePimdFragmentFactory();

		// The SDK key and secret come from string resources.
		SingularConfig config = new SingularConfig(getResources().getString(R.string.singular_sdk_key), getResources().getString(R.string.singular_sdk_secret));
		config.logLevel = 0;
		config.enableLogging = true;

		// Initializing the SDK
		boolean isInitSuccessful = false;
		Singular.init(getApplicationContext(), config);
		// The result is only logged; a failed init does not stop the application from starting.
		isInitSuccessful = Singular.isInitialized();

		Log.i("Singular", "Initialization result: " + isInitSuccessful);
	}
	
	/**
	 * Binds the common action-select fragment type to the game's ActionSelectFragment, so
	 * injection requests for the common type get the game's class.
	 */
	public static class PimdModule implements com.google.inject.Module {
		@Override
		public void configure(Binder binder) {
			binder.bind(ActionSelectCommonFragment.class).to(ActionSelectFragment.class);
		}
	}
}
