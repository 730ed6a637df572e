// Stands in for a class missing from the project's partial copy of the obtaVel ad SDK (src/main/java/com/obtavel):
// the result of one ad request as the request handlers and ad types read it. A null error code
// means success.
package com.obtavel.android.sdk.internal;

import com.obtavel.android.sdk.ObtaVelErrorCode;

public abstract class AdResponse {
    protected String url;
    protected String response;
    protected String impressionTrackingUrl;
    protected ObtaVelErrorCode errorCode;

    public String getURL() {
        return url;
    }

    public String getResponse() {
        return response;
    }

    public String getImpressionTrackingUrl() {
        return impressionTrackingUrl;
    }

    public ObtaVelErrorCode getErrorCode() {
        return errorCode;
    }
}
