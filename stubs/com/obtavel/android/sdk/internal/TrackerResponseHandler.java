// Stands in for a class missing from the project's partial copy of the obtaVel ad SDK (src/main/java/com/obtavel):
// receives the outcome of a tracking call made by TrackerRequestHandler.
package com.obtavel.android.sdk.internal;

public interface TrackerResponseHandler {
    void processTrackerResponse(String response);

    void processTrackerError(Throwable error);
}
