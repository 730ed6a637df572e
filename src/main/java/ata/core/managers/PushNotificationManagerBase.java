/*
 * Sends push-token registration, unregistration, notification settings and message
 * acknowledgements, all under an endpoint prefix with no callback. API_URL and TOKEN are static.
 * The prefix of the last constructed instance and the token last passed to register or unregister
 * are therefore shared by every instance.
 */
package ata.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;

public class PushNotificationManagerBase extends BaseRemoteManager {
    private static String API_URL;
    /**
     * Starts empty, so updateSettings sends an empty token until register or unregister has been
     * called.
     */
    private static String TOKEN = "";
    public PushNotificationManagerBase(String api_url, Client client) {
        super(client);
        PushNotificationManagerBase.API_URL = api_url;
    }

    public void register(String token) {
        // Registers with a null fcm_project.
        register(token, null);
    }

    public void register(String token, String fcm_project) {
        Bundle params = RequestBundles.of("token", token,
                "fcm_project", fcm_project);
        TOKEN = token;
        RequestBundles.send(null, client, API_URL + "/register/", params);
    }

    public void unregister(String token) {
        Bundle params = RequestBundles.of("token", token);
        TOKEN = token;
        RequestBundles.send(null, client, API_URL + "/unregister/", params);
    }

    public void updateSettings(int settings) {
        Bundle params = new Bundle();
        // Sends the stored TOKEN rather than a parameter, so the settings apply to the last token
        // registered or unregistered.
        params.putString("token", TOKEN);
        params.putInt("settings", settings);

        RequestBundles.send(null, client, API_URL + "/update_settings/", params);
    }

    public void acknowledge(int batchId, int actionId) {
        Bundle params = RequestBundles.of(batchId, actionId,
                "batchId", "actionId");
        RequestBundles.send(null, client, API_URL + "/acknowledge/", params);
    }

}
