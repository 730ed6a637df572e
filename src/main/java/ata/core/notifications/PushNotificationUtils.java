/*
 * Sends a registration ID to receivers in this process as a local broadcast. The action, category
 * and extra key all come from string resources, so a receiver must filter and read with the same
 * resources.
 */
package ata.core.notifications;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ata.core.R;

public class PushNotificationUtils {
    public static void broadcastRegistrationID(Context context, String registrationID) {
        String intentAction = context.getString(R.string.intent_reg_action);
        String intentCat = context.getString(R.string.intent_reg_category);
        // The ID travels as an extra under this key; a receiver that reads another key gets
        // nothing.
        String intentIDKey = context.getString(R.string.json_data_regId_key);

        String packageName = context.getApplicationContext().getPackageName();

        Intent intent = new Intent();
        intent.setAction(intentAction);
        intent.addCategory(intentCat);
        intent.putExtra(intentIDKey, registrationID);

        // Restricts the intent to this app's package name.
        intent.setPackage(packageName);

        // A local broadcast: PushNotificationInterface's receiver takes no other app's broadcasts.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
