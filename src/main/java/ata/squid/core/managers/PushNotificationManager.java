/*
 * Registers and unregisters a push token and sends an integer of notification settings to the
 * server. Each call is fire-and-forget: the VoidCallback wraps no callback, so success and failure
 * are both dropped and callers get no confirmation.
 */
package ata.squid.core.managers;

import ata.squid.core.clients.RemoteOAuthClient;

import com.google.common.collect.Maps;

import java.util.Map;

public class PushNotificationManager extends BaseRemoteManager {
    public PushNotificationManager(RemoteOAuthClient client) {
        super(client);
    }

    public void register(String pushToken) {
        Map<String, Object> params = Maps.newTreeMap();
        params.put("token", pushToken);
        client.performRemoteCall("game/notification/gcm/register/", params, new VoidCallback(null));
    }

    public void unregister() {
        client.performRemoteCall("game/notification/gcm/unregister/", new VoidCallback(null));
    }

    public void updateSettings(int settings) {
        Map<String, Object> params = Maps.newTreeMap();
        params.put("settings", settings);
        client.performRemoteCall("game/notification/gcm/update_settings/", params, new VoidCallback(null));
    }
}
