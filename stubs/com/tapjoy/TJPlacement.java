// Stand-in for com.tapjoy.TJPlacement (Tapjoy SDK, not served): content is never available; a request
// tells the listener it failed.
package com.tapjoy;

public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public void requestContent() {
        if (listener != null) {
            listener.onRequestFailure(this, new TJError("No content available for " + name));
        }
    }

    public boolean isContentReady() {
        return false;
    }

    public void showContent() {
    }
}
