// Stands in for a class missing from the project's partial copy of the obtaVel ad SDK (src/main/java/com/obtavel):
// receives the outcome of an ad request.
package com.obtavel.android.sdk.internal;

public interface AdResponseHandler {
    void processResponse(AdResponse response);

    void processError(AdResponse error);
}
