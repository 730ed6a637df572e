// Stand-in for com.tapdaq.sdk.listeners.TMAdListener (Tapdaq SDK, not served): callbacks with empty
// defaults that subclasses override.
package com.tapdaq.sdk.listeners;

import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.model.rewards.TDReward;

public abstract class TMAdListener {
    public void didLoad() {
    }

    public void didFailToLoad(TMAdError error) {
    }

    public void didVerify(TDReward reward) {
    }

    public void didClose() {
    }
}
