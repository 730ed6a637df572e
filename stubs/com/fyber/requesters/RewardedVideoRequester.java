// Stand-in for com.fyber.requesters.RewardedVideoRequester (Fyber SDK, not served): every request
// answers that no rewarded video is available.
package com.fyber.requesters;

import android.content.Context;

import com.fyber.ads.AdFormat;

public class RewardedVideoRequester {
    private final RequestCallback callback;

    private RewardedVideoRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static RewardedVideoRequester create(RequestCallback callback) {
        return new RewardedVideoRequester(callback);
    }

    public RewardedVideoRequester notifyUserOnCompletion(boolean notify) {
        return this;
    }

    public void request(Context context) {
        // The answer comes at once, inside request and on the caller's thread; the Fyber SDK
        // answers only after its ad request completes.
        callback.onAdNotAvailable(AdFormat.REWARDED_VIDEO);
    }
}
