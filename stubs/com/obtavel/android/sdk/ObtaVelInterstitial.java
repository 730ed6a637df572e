// Stands in for a class missing from the project's partial copy of the obtaVel ad SDK (src/main/java/com/obtavel):
// the public interstitial type that internal.Interstitial extends.
package com.obtavel.android.sdk;

import java.util.Map;

public abstract class ObtaVelInterstitial {
    public abstract void loadAd();

    public abstract void loadAd(Map<String, String> parameters);

    public abstract void showAd();
}
