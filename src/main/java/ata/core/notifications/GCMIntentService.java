/*
 * Base IntentService for cloud messaging intents: each intent is checked for a non-empty
 * registration_id extra, which goes to onRegistered, and separately for the data-message type,
 * which goes to the subclass's onMessage, so one intent can trigger both.
 */
package ata.core.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public abstract class GCMIntentService extends IntentService {

    public GCMIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // On new tokens
        String regId = intent.getExtras().getString("registration_id");
        if ((regId != null) && !regId.equals("")) {
            onRegistered(regId);
        }

        // On messages
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            onMessage(intent);
        }
        // Runs after both checks so the wake lock held for this intent is released only once
        // handling is done.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    protected abstract void onMessage(Intent intent);

    protected void onRegistered(final String registrationId) {
        PushNotificationUtils.broadcastRegistrationID(this, registrationId);
    }
}
