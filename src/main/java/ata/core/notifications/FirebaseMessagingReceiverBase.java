/*
 * Stores each new Firebase Cloud Messaging token under the FCM_TOKEN key of the private TOKEN_PREF
 * preferences, replacing any earlier token; PushNotificationRegister reads the same file and key.
 */
package ata.core.notifications;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;

public abstract class FirebaseMessagingReceiverBase extends FirebaseMessagingService {
    @Override
    public void onNewToken(@NonNull String token) {
        // keep the latest token so that PushNotificationRegister can pick it up
        SharedPreferences sharedPreferences =
                getSharedPreferences("TOKEN_PREF", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("FCM_TOKEN", token);
        // commit writes to disk before onNewToken returns.
        editor.commit();
    }
}
