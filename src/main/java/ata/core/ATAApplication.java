/*
 * Application base class that holds the process-wide session state: remote clients, managers, the
 * tech tree and the clock drift between device and server. onCreate builds the unauthenticated
 * clients from MetaData and starts a login timing trace. setupApplication loads the tech tree on a
 * background thread while LoginManager logs in. On success it waits for the tree, and
 * processLoginPacket stores the refresh token, creates the session client and managers, sets the
 * drift and registers for push. invalidateAssetCacheInBackground then hands the packet on, and
 * subclasses supply the tree and its database.
 */
package ata.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import ata.core.accounts.AccountAuthenticator;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.clients.RemoteOAuthClient;
import ata.core.clients.ResponseHooks;
import ata.core.managers.AndroidStoreManager;
import ata.core.managers.LoginManager;
import ata.core.managers.PushNotificationManager;
import ata.core.notifications.PushNotificationRegister;
import ata.core.util.AbstractDbHelper;
import ata.core.util.AbstractTechTree;
import ata.core.util.ErrorMessage;
import ata.core.util.Utility;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ATAApplication extends Application {

	/**
	 * Shared pool of three threads, also handed to PushNotificationRegister; pausePolling shuts it
	 * down for the whole process.
	 */
	public static ScheduledExecutorService WORKERS = Executors.newScheduledThreadPool(3);
	/**
	 * A single thread, so tree loads from successive setupApplication calls run one after another.
	 */
	private static ExecutorService techTreeWorker = Executors.newSingleThreadExecutor();

	/**
	 * Local time minus server time, as set by processLoginPacket; it stays zero until a packet
	 * with server_time arrives.
	 */
	public long clockDrift;
	public Client remoteClient;
	public Client mediaRemoteClient;
	public Client sessionClient;
	public LoginManager loginManager;
	public PushNotificationManager pushNotificationManager;
	public AndroidStoreManager androidStoreManager;
	private boolean loggedIn;
	private boolean wasLoggedIn;
	/**
	 * Set when the login packet carries no usable session: a pending auth code, a refresh token
	 * without an access token, or the tutorial flag.
	 */
	private boolean noAccount = false;
	
	public MetaData metaData;
	public AbstractTechTree techTree;
	public static String TAG = "ATAApplication";

	public Trace overallLoginTimeTrace;
	public String appSetId = "";

	public static ATAApplication sharedApplication;

	/**
	 * A LoginManager exists only after setupApplication; without one the callback fails at once.
	 * Otherwise the loaded tree's version is used in preference to the MetaData version.
	 */
	private void resumeConnection(final RemoteClient.Callback<Void> callback) {
		if (loginManager == null){
			callback.onFailure(new RemoteClient.Failure("Setup failed. Restart info."));
		} else if (techTree != null) {
			loginManager.resumeConnection(techTree.getVersion(), callback);
		} else{
			loginManager.resumeConnection(metaData.techtreeVersion(), callback);
		}
	}

	/**
	 * Finishes the activity's task, then ends the process with System.exit(0); with a null
	 * activity only the exit happens.
	 */
	public void forceShutdown(final Activity activity) {
		if(activity!=null){
			activity.finishAffinity();
			activity.finishAndRemoveTask();
		}
		System.exit(0);
	}

	/**
	 * Example: local time 1000 and drift 30 give server time 970. The int cast wraps values above
	 * Integer.MAX_VALUE.
	 */
	public int getCurrentServerTime() {
		return (int) (Utility.getLocalTime() - this.clockDrift);
	}

	/**
	 * Inverse of getServerTimeFromLocalTime: server time 970 with drift 30 maps back to local
	 * 1000.
	 */
	public long getLocalTimeFromServerTime(long serverTime) {
		return serverTime + this.clockDrift;
	}

	public long getServerTimeFromLocalTime(long localTime) {
		return localTime - this.clockDrift;
	}

	public synchronized boolean hasNoAccount() {
		return noAccount;
	}

	// By default this just passes the login packet on to the callback.
	public void invalidateAssetCacheInBackground(JSONObject jsonObject,
			RemoteClient.Callback<JSONObject> callback)
			throws RemoteClient.FriendlyException {

		callback.onSuccess(jsonObject);
	}


	public synchronized boolean isLoggedIn() {
		return loggedIn;
	}

	public boolean wasLoggedIn() {
		return wasLoggedIn;
	}

	@Override
	public void onCreate() {
		// Assigned first, so sharedApplication is non-null for any code that runs later in
		// onCreate.
		sharedApplication = this;
		overallLoginTimeTrace = FirebasePerformance.getInstance().newTrace("Overall Login time");
		overallLoginTimeTrace.start();
		metaData = new MetaData(this);
		remoteClient = new RemoteClient(metaData.serverUrl(), metaData.serverPort());
		// Media requests go over plain HTTP on port 80 with GET, separate from the login client
		// above.
		mediaRemoteClient = new RemoteClient("http", metaData.mediaUrl(), 80, RemoteClient.Method.GET);
		FirebaseCrashlytics.getInstance().setCustomKey("realm", metaData.realm());

		// The App Set ID arrives asynchronously. appSetId keeps its initial value until the
		// listener runs, and keeps it if the request fails.
		AppSet.getClient(getApplicationContext()).getAppSetIdInfo().addOnSuccessListener(
				new OnSuccessListener<AppSetIdInfo>() {
					@Override
					public void onSuccess(AppSetIdInfo appSetIdInfo) {
						appSetId = appSetIdInfo.getId();
					}
				}
		);

		super.onCreate();
	}

	public abstract AbstractTechTree createTechTree(Resources resources)
			throws RemoteClient.FriendlyException;

	public void onRestart(final RemoteClient.Callback<Void> callback) {
		resumeConnection(callback);
	}

	public void processLoginPacket(JSONObject data)
			throws RemoteClient.FriendlyException {
		getResources();

		// A pending authorization code ends processing here: noAccount is set and no token is
		// stored.
		if (data.has("request_auth_token")
				&& data.has("code_expiration_time")) {
			noAccount = true;
			return;
		}

		try {
			// getString throws when refresh_token is absent, which becomes a friendly login error.
			// The stored token is rewritten only when it differs.
			String newRefreshToken = data.getString("refresh_token");
			if (!newRefreshToken.equals(AccountAuthenticator.refreshToken(this,
					metaData.serverUrl()))) {
				AccountAuthenticator.updateRefreshToken(this,
						metaData.serverUrl(), newRefreshToken);
			}
		} catch (JSONException e) {
			throw new RemoteClient.FriendlyException(
					"Unable to login. Please try again.", e);
		} catch (SecurityException e) {
			throw new RemoteClient.FriendlyException(
					"Please re-install application.", e);
		}

		// These cases leave sessionClient, the managers and loggedIn as they were.
		if ((data.has("refresh_token") && !data.has("access_token"))
				|| data.optBoolean("tutorial")) {
			noAccount = true;
			return;
		}

		this.noAccount = false;
		String accessToken;
		String macKey;
		try {
			accessToken = data.getString("access_token");
			macKey = data.getString("mac_key");
		} catch (JSONException e) {
			throw new RemoteClient.FriendlyException(
					ErrorMessage.LOAD_GAME_SESSION.getMessage(), e);
		}
		// setupManagers then gives this client to LoginManager and to a new
		// PushNotificationManager.
		sessionClient = setupSessionClient(metaData.serverUrl(), metaData.serverPort(),
				accessToken, macKey);
		setupManagers(sessionClient);

		// Set the clock drift
		try {
			if (data.has("server_time")) {
				// Example: local 1000 and server_time 970 give clockDrift 30. Without server_time,
				// the previous drift is kept.
				clockDrift = Utility.getLocalTime() - data.getLong("server_time");
			}
		} catch (JSONException e) {
			throw new RemoteClient.FriendlyException("temporary error", e);
		}
		// Runs after setupManagers, so pushNotificationManager already holds the new session
		// client.
		PushNotificationRegister pnr = new PushNotificationRegister(this, pushNotificationManager, metaData, WORKERS);
		pnr.register();

		// Reached only when every step above succeeds; a thrown FriendlyException leaves both
		// flags unchanged.
		loggedIn = true;
		wasLoggedIn = true;
	}

	/**
	 * Clears loggedIn but not wasLoggedIn, and needs the loginManager that setupApplication
	 * creates.
	 */
	public synchronized void pausePolling() {
		WORKERS.shutdownNow();
		loginManager.logout();

		loggedIn = false;
	}

	public void restart() {
		loggedIn = false;
		wasLoggedIn = false;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	/**
	 * Returns true only when already logged in. Otherwise it starts the tree load and the login
	 * and returns false, and the outcome arrives through callback.
	 */
	public synchronized boolean setupApplication(String login,
			Bundle loginParams, final RemoteClient.Callback<JSONObject> callback) {
		if (loggedIn) {
			return true;
		}
		final Resources resources = getResources();
		// The app version is part of the file name, so a new app version never reads an older
		// cache file.
		final File techTreeFile = new File(getCacheDir(), "techtree-"
				+ Utility.getAppVersion());

		String techTreeVersion = null;
		// A cached version is read only when the cache file exists and, in database mode, the
		// internal database file exists too.
		if (techTreeFile.exists()) {
			if (metaData.useTechTreeDatabase()) {
				if (AbstractDbHelper
						.internalDatabaseFileExists(getApplicationContext(), false)) {
					SharedPreferences prefs = getSharedPreferences(
							"tech_tree_prefs", Context.MODE_PRIVATE);
					techTreeVersion = prefs.getString("version-"
							+ Utility.getAppVersion(), null);
				} else {
					// If files exist but techtree database doesn't it will
					// force a tree process
					techTreeVersion = null;
				}
			} else {
				SharedPreferences prefs = getSharedPreferences(
						"tech_tree_prefs", Context.MODE_PRIVATE);
				techTreeVersion = prefs.getString("version-"
						+ Utility.getAppVersion(), null);
			}
		}

		// With no cached version, the database file is deleted and the MetaData version becomes
		// the required one.
		if (techTreeVersion == null) {
			AbstractDbHelper.deleteInternalDatabaseFile(getApplicationContext());
			techTreeVersion = metaData.techtreeVersion();
		}

		final String techTreeVersionFinal = techTreeVersion;
		final FutureTask<AbstractTechTree> techTreeTask = new FutureTask<>(
				new Callable<AbstractTechTree>() {
					@Override
					public AbstractTechTree call()
							throws RemoteClient.FriendlyException {
						// Any failure clears the cached version preferences. FriendlyExceptions
						// pass through unchanged; others are wrapped with the TECH_TREE_READ
						// message.
						try {
							return setupTechTree(resources, techTreeFile,
									techTreeVersionFinal);
						} catch (Exception e) {
							// Clear the cached techtree SharedPreferences
							SharedPreferences.Editor editor = getSharedPreferences("tech_tree_prefs", Context.MODE_PRIVATE).edit();
							editor.clear();
							editor.apply();
							if (e instanceof RemoteClient.FriendlyException) {
								throw (RemoteClient.FriendlyException)e;
							}
							throw new RemoteClient.FriendlyException(ErrorMessage.TECH_TREE_READ.getMessage(), e);
						}
					}
				});

		// The tree loads while the network login below runs; LoginManager also receives the task.
		techTreeWorker.execute(techTreeTask);

		ResponseHooks.reset();
		loginManager = new LoginManager(remoteClient, techTreeTask);
		loginManager.login(login, loginParams, techTreeVersion,
				new RemoteClient.Callback<JSONObject>() {
					@Override
					public void onSuccess(JSONObject data)
							throws RemoteClient.FriendlyException {
						try {
							// Blocks this callback's thread until the load finishes; a load
							// failure arrives as ExecutionException and becomes a LOGIN_RETRY
							// error.
							techTree = techTreeTask.get();
						} catch (InterruptedException e) {
							throw new RemoteClient.FriendlyException(
									ErrorMessage.LOGIN_RETRY.getMessage(), e);
						} catch (ExecutionException e) {
							throw new RemoteClient.FriendlyException(
									ErrorMessage.LOGIN_RETRY.getMessage(), e);
						}

						// techTree is assigned before this, so resumeConnection can use the loaded
						// tree's version later.
						processLoginPacket(data);
						invalidateAssetCacheInBackground(data, callback);
					}

					@Override
					public void onFailure(RemoteClient.Failure failure) {
						Log.d(TAG, "login failed " + failure.friendlyMessage);
						callback.onFailure(failure);
					}
				});

		return false;
	}

	public void setupManagers(Client clientToUse) {
		// The same client fills both session roles of LoginManager.
		loginManager.setSessionClients(clientToUse, clientToUse);
		pushNotificationManager = new PushNotificationManager(clientToUse);
	}

	public Client setupSessionClient(String serverUrl, int port,
			String accessToken, String macKey) {
		return new RemoteOAuthClient(serverUrl, port, accessToken, macKey);
	}

	public abstract void ensureTechTreeDbCreated()
			throws RemoteClient.FriendlyException;


	public abstract AbstractDbHelper createTechTreeDb()
			throws RemoteClient.FriendlyException;

	/**
	 * Reads the serialized cache file if it exists, otherwise builds the tree from resources
	 * through the subclass.
	 */
	public AbstractTechTree setupTechTree(Resources resources, File techTreeFile,
			String requiredTechTreeVersion) throws RemoteClient.FriendlyException {
		AbstractTechTree techTree = null;
		// Integer.valueOf throws NumberFormatException on a non-numeric version, which
		// setupApplication wraps with TECH_TREE_READ.
		int requiredTechTreeVersionInt = Integer.valueOf(requiredTechTreeVersion);
		AbstractDbHelper helper = null;
		if (metaData.useTechTreeDatabase()) {
			helper = createTechTreeDb(); //ensure techtree created
		}
		if (techTreeFile.exists()) { // If file is already existing
			ObjectInputStream in = null;
			try {
				in = new ObjectInputStream(new BufferedInputStream(
						new FileInputStream(techTreeFile)));
				techTree = (AbstractTechTree) in.readObject();
			} catch (Exception e) {
				// there is something wrong with the cache
				techTreeFile.delete();
				throw new RemoteClient.FriendlyException(ErrorMessage.CACHE.getMessage(), e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		} else {
			techTree = createTechTree(resources);
		}

		// A null tree from either path also deletes the file and fails with the CACHE message.
		if (techTree == null) {
			techTreeFile.delete();
			throw new RemoteClient.FriendlyException(ErrorMessage.CACHE.getMessage());
		}
		// A cached tree file with a database older than the required version is discarded
		if (metaData.useTechTreeDatabase()) {
			// helper is non-null here, since it was created under the same condition above.
			FirebaseCrashlytics.getInstance()
					.setCustomKey("cachedTechDbTreeVersion", String.valueOf(helper.getVersion()));
			// Example: a required version of 12, a database at 11 and an existing file remove the
			// cached tree files and fail; with no cache file this check is skipped.
			if (techTreeFile.exists()
					&& requiredTechTreeVersionInt > helper.getVersion()) {
				techTree.removeCachedTechtreeFiles();
				throw new RemoteClient.FriendlyException(
						"Tech tree db version lagged behind!");
			}
		}

		return techTree;
	}

}
