// Stand-in for com.tapdaq.sdk.TapdaqConfig (Tapdaq SDK, not served): holds the settings TapdaqStore
// passes; the stand-in SDK uses none of them.
package com.tapdaq.sdk;

public class TapdaqConfig {
    private STATUS userSubjectToGDPR;
    private STATUS consentStatus;
    private String userId;

    public void setUserSubjectToGDPR(STATUS status) {
        userSubjectToGDPR = status;
    }

    public void setConsentStatus(STATUS status) {
        consentStatus = status;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
