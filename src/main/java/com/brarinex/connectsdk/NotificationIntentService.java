package com.brarinex.connectsdk;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

public class NotificationIntentService extends IntentService {

    public  NotificationIntentService() {
        // The string names the worker thread and the log prefix.
        super("NotIntentService");
    }
    @Override
    protected void onHandleIntent(Intent intent) {

        SdkLog.info(String.format("%s - NotificationIntentService onHandleIntent", "NotIntentService"));

        // Only logs the message_id; the intent is not acted on otherwise.
        Bundle bundle = intent.getExtras();

        // Check if intent has any extras to determine if it is coming from notification (message_id mode)
        if (bundle != null) {
            if ( bundle.containsKey("message_id") ) {
                SdkLog.info(String.format("%s - NotificationActivityService onNewIntent %s", "NotIntentService", bundle.getString("message_id")));
            }
        }
    }
}
