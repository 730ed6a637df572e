// Stands in for a class missing from the project's partial copy of the obtaVel ad SDK (src/main/java/com/obtavel):
// the events MRAIDInterstitialViewController reports to Interstitial and Rewardable.
package com.obtavel.android.sdk.internal.mraid;

import java.util.Map;

public interface MRAIDInterstitialListener {
    void onShow(MRAIDInterstitialViewController interstitial);

    void onLoaded(MRAIDInterstitialViewController interstitial);

    void onFailed(MRAIDInterstitialViewController interstitial);

    void onDismiss(MRAIDInterstitialViewController interstitial);

    void onShown(MRAIDInterstitialViewController interstitial);

    void onDismissed(MRAIDInterstitialViewController interstitial);

    void onBridge(MRAIDInterstitialViewController interstitial, String command, Map<String, String> params);
}
