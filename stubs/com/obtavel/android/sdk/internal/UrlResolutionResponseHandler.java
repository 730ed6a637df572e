// Stands in for a class missing from the project's partial copy of the obtaVel ad SDK (src/main/java/com/obtavel):
// receives the outcome of UrlResolutionRequestHandler.resolve.
package com.obtavel.android.sdk.internal;

public interface UrlResolutionResponseHandler {
    void processUrlResolutionResponse(String url);

    void processUrlResolutionError();
}
