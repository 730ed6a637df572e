// Stands in for a class missing from the project's partial copy of the obtaVel ad SDK (src/main/java/com/obtavel):
// the AdResponse DefaultRequestHandler fills in.
package com.obtavel.android.sdk.internal;

import com.obtavel.android.sdk.ObtaVelErrorCode;

public class DefaultAdResponse extends AdResponse {
    private String clickTrackingUrl;
    private Exception exception;

    public void setURL(String url) {
        this.url = url;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public void setClickTrackingUrl(String clickTrackingUrl) {
        this.clickTrackingUrl = clickTrackingUrl;
    }

    public void setImpressionTrackingUrl(String impressionTrackingUrl) {
        this.impressionTrackingUrl = impressionTrackingUrl;
    }

    public void setErrorCode(ObtaVelErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
