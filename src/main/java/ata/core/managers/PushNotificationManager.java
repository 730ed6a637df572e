/*
 * Push notification manager whose requests go under the "game/notification/gcm" prefix.
 */
package ata.core.managers;

import ata.core.clients.Client;

public class PushNotificationManager extends PushNotificationManagerBase {
    public PushNotificationManager(Client client) {
        super("game/notification/gcm", client);
    }
}
