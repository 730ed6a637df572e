// Stands in for a class missing from the project's partial copy of the obtaVel ad SDK (src/main/java/com/obtavel):
// the events internal.Interstitial reports.
package com.obtavel.android.sdk;

public interface ObtaVelInterstitialListener {
    void onInterstitialLoaded(ObtaVelInterstitial interstitial);

    void onInterstitialFailed(ObtaVelInterstitial interstitial);

    void onInterstitialShow(ObtaVelInterstitial interstitial);

    void onInterstitialShown(ObtaVelInterstitial interstitial);

    void onInterstitialDismiss(ObtaVelInterstitial interstitial);

    void onInterstitialDismissed(ObtaVelInterstitial interstitial);
}
