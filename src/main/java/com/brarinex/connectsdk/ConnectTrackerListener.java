package com.brarinex.connectsdk;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class ConnectTrackerListener extends FirebaseInstanceIdService {

    /**
     * Called if InstanceID token is updated.
     * This may occur if the security of the previous token had been compromised.
     * Note that this is called when the InstanceID token is initially generated so
     * this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {

        // Any failure is only logged, so a token refresh is never retried from here.
        try {
            SdkLog.debug("ConnectTrackerListener - FCM - onTokenRefresh");
            TrackerCore.refreshToken(this);
        } catch (Exception ex) {
            ex.getMessage();
            SdkLog.logError();
        }
    }
}
