package com.brarinex.connectsdk;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;

import com.google.firebase.iid.FirebaseInstanceId;

public class RegistrationIntentService extends JobIntentService {

    /**
     * Constant to identify the service on the logs
     */
    private static final String _logTag = "RegIntentService";

    /**
     * Not used in this class.
     */
    private static final String[] TOPICS = {"global"};

    /**
     * Base class constructor
     */
    public RegistrationIntentService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected final void onHandleWork(Intent intent) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Enclosed in try-catch to have a fallback in case of any error.
        try {
            // Make sure there is no db update access while the sdk is getting the new registrationToken since notification
            // may be happening at the same time.
            synchronized (_logTag) {
                // Get InstanceID and the registration token.
                String token = FirebaseInstanceId.getInstance().getToken();
                String message = String.format("%s - FCM Registration Token: %s", _logTag, token);

                SdkLog.info(message, true);

                // Store the registration token and send to our server and tracker.
                if (ConnectDeviceInfo.instance().context == null)
                    ConnectDeviceInfo.instance().context = this;

                SharedPreferences.Editor editor = ConnectDeviceInfo.instance().getPreferences().edit();
                // The key is spelled "registrantion_token", so anything that reads it must use the
                // same spelling.
                editor.putString("registrantion_token", token);
                editor.apply();

                if (!SdkUtils.isNullOrEmpty(token)) {
                    // Invoke method to handle the retrieved token.
                    ConnectTracker.fcmRegister(token);

                    // Set right after fcmRegister starts its thread, so it does not confirm the
                    // server got the token.
                    sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
                }
            }
        } catch (Exception ex) {
            String message = String.format("%s - Failed to complete token refresh", _logTag);
            SdkLog.warn();

            // If an exception happened while fetching the new token or updating our registration data
            // on a third-party server, this ensures that we'll attempt the update at a later time.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
    }
}
