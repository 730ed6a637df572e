/*
 * Reads the token saved by FirebaseMessagingReceiverBase.onNewToken and passes it, with the
 * default Firebase app's project ID, to PushNotificationManager.register. The two classes are
 * linked only by the TOKEN_PREF file name and the FCM_TOKEN key, so both names must change
 * together.
 */
package ata.core.notifications;

import android.content.Context;
import android.content.SharedPreferences;

import ata.core.MetaData;
import ata.core.managers.PushNotificationManager;

import com.google.firebase.FirebaseApp;

import java.util.concurrent.ScheduledExecutorService;

public class PushNotificationRegister extends PushNotificationInterfaceBase {
    public static String TAG = PushNotificationRegister.class.getSimpleName();

    public PushNotificationRegister(Context context, PushNotificationManager pushNotificationManager, MetaData meta, ScheduledExecutorService exec) {
        super(context, pushNotificationManager);
    }

    @Override
    public void register() {
        SharedPreferences pref = context.getSharedPreferences("TOKEN_PREF", Context.MODE_PRIVATE);
        String token = pref.getString("FCM_TOKEN", null);
        // Before the first onNewToken call no token exists, so register() does nothing and has to
        // be called again later.
        if (token != null) {
            pushNotificationManager.register(token, FirebaseApp.getInstance().getOptions().getProjectId());
        }
    }
}
