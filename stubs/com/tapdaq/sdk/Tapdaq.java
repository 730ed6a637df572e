// Stand-in for com.tapdaq.sdk.Tapdaq (Tapdaq SDK, not served): initialising fails and no rewarded video
// ever loads; the listeners hear those failures.
package com.tapdaq.sdk;

import android.app.Activity;

import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMInitListener;

public class Tapdaq {
    private static final Tapdaq instance = new Tapdaq();

    public static Tapdaq getInstance() {
        return instance;
    }

    public void initialize(Activity activity, String appId, String clientKey, TapdaqConfig config, TMInitListener listener) {
        listener.didFailToInitialise(new TMAdError("Ad network not available"));
    }

    public void setUserId(Activity activity, String userId) {
    }

    public void loadRewardedVideo(Activity activity, String placementTag, TMAdListener listener) {
        listener.didFailToLoad(new TMAdError("No rewarded video available"));
    }

    public void showRewardedVideo(Activity activity, String placementTag, String hashedUserId, TMAdListener listener) {
    }
}
