// Stand-in for com.google.android.gcm.GCMBaseIntentService (old GCM client library, not served): an
// IntentService whose callbacks subclasses override. GCM delivers nothing here, so no callback is
// ever made.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    protected GCMBaseIntentService() {
        super("GCMBaseIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    /**
     * This stub returns an empty array. The library throws IllegalStateException when no sender
     * ids were given to its constructor.
     */
    protected String[] getSenderIds(Context context) {
        return new String[0];
    }
}
