// Stand-in for com.tapdaq.sdk.listeners.TMInitListener (Tapdaq SDK, not served): callbacks with empty
// defaults that subclasses extend.
package com.tapdaq.sdk.listeners;

import com.tapdaq.sdk.common.TMAdError;

public abstract class TMInitListener {
    public void didInitialise() {
    }

    public void didFailToInitialise(TMAdError error) {
    }
}
