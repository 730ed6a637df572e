/*
 * Sends analytics pings to the server's game/metrics endpoints without reporting any result.
 * One-time events are remembered in this manager's private shared preferences so each event name
 * is pinged once per install. Tutorial pings carry client information that is gathered on a
 * background thread the first time and cached in a field for later pings. The client-ready ack
 * goes through the application's session client rather than this manager's client.
 */
package ata.squid.core.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.managers.BaseRemoteManager;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.squid.core.application.SquidApplication;

/**
 * Ping the server with metrics
 */
public class MetricsManager extends BaseRemoteManager {
    public static final String CHOOSE_ATA = "login-oauth_ATA";
    public static final String CHOOSE_FB = "login-oauth_FB";
    public static final String CHOOSE_GUEST = "login-oauth_Guest";

    public static final String LOGIN_ATA = "login-oauth_Login_ATA";
    public static final String LOGIN_FB = "login-oauth_Login_FB";
    public static final String LOGIN_GUEST = "login-oauth_Login_Guest";

    public static final String VIEW_LOGIN = "login-oauth_view";
    public static final String VIEW_LOGIN_FIRST = "login-oauth_first_view";

    public static final String OPEN_C2DM = "c2dm_open";
    public static final String RECEIVE_C2DM = "c2dm_receive";
    public static final String RECEIVE_ADM = "adm_receive";
    public static final String SEND_INVITE = "send_invite-v1";

    public static final String CLIENT_LOGIN_METRIC_ID_KEY = "client_login_metric_id";
    /**
     * Marks "no login metric id"; trackClientReady sends nothing for it.
     */
    public static final long CLIENT_LOGIN_METRIC_ID_DEFAULT = -1;

    private String clientInformation;
    /**
     * Read at construction, so the shared application must exist before this manager is created.
     */
    private final SharedPreferences prefs = SquidApplication.sharedApplication.getSharedPreferences("MetricsManager", Context.MODE_PRIVATE);

    /**
     * Holds only the most recently started gathering thread; nothing joins or cancels it.
     */
    private Thread pingTutorialThread;

    public MetricsManager(Client client) {
        super(client);
    }


    /**
     * Each tutorial ping sends the stage name under "key" along with the session refresh token and
     * the cached client information.
     */
    private void pingTutorialHelper(String stage) {
        Bundle params = new Bundle();
        params.putInt("channel_id", 16);
        params.putString("client_id", SquidApplication.sharedApplication.getPackageName());
        params.putString("client_secret", "YOUR_CLIENT_SECRET");
        params.putString("grant_type", "refresh_token");
        params.putString("refresh_token", SquidApplication.sharedApplication.getRefreshToken());
        params.putString("client_information", clientInformation);
        params.putString("key", stage);
        client.performRemoteCall("game/metrics/tutorial/track_tutorial/", params, new VoidCallback(null));
    }

    public void pingEvent(String event) {
        Bundle params = new Bundle();
        params.putString("key", event);
        client.performRemoteCall("game/metrics/android/event/", params, new VoidCallback(null));
    }

    public void pingEventOnce(String event) {
        // Locking on prefs keeps two threads in this process from both seeing the event as unsent
        // and both pinging it.
        synchronized (prefs) {
            if (prefs.getString(event, null) == null) {
                pingEvent(event);

                // The event name is stored as its own value, and only its presence matters; it is
                // written as soon as the request is issued, whatever the server replies, and
                // commit writes it before the lock is released.
                prefs.edit().putString(event, event).commit();
            }
        }
    }

    public void pingTutorial(final String stage) {
        // While the information is still unknown, each call starts its own thread, so two quick
        // calls both gather it and both ping.
        if (clientInformation == null) {
            // the client information is gathered off the calling thread
            pingTutorialThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    clientInformation = Utility.getClientInformationMap();
                    pingTutorialHelper(stage);
                }
            });
            pingTutorialThread.start();
        } else {
            pingTutorialHelper(stage);
        }
    }

    public void trackClientReady(long clientLoginMetricId) {
        // Skips the request for the -1 default, meaning no login metric id was recorded.
        if (clientLoginMetricId == CLIENT_LOGIN_METRIC_ID_DEFAULT) {
            return;
        }

        Bundle params = new Bundle();
        params.putLong(CLIENT_LOGIN_METRIC_ID_KEY, clientLoginMetricId);
        // Anything performRemoteCall throws is logged with the id and not passed on to the caller.
        try {
            SquidApplication.sharedApplication.sessionClient.performRemoteCall("game/metrics/track_client_ready/", params, new VoidCallback(null));
        } catch (Exception e) {
            DebugLog.e("Unable to send ack for " + CLIENT_LOGIN_METRIC_ID_KEY + ": " + clientLoginMetricId, e);
        }
    }

}
