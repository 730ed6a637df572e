// Stands in for a class missing from the project's partial copy of the obtaVel ad SDK (src/main/java/com/obtavel):
// the events MRAIDView reports to MRAIDInterstitialViewController.
package com.obtavel.android.sdk.internal.mraid;

import android.net.Uri;

import java.util.Map;

public interface MRAIDViewListener {
    void onLoaded(MRAIDView view);

    void onFailed(MRAIDView view);

    void onReorient(MRAIDView view);

    void onExpand(MRAIDView view, Uri uri);

    void onResize(MRAIDView view);

    void onClose(MRAIDView view);

    void onOpen(MRAIDView view, Uri uri);

    void onBridge(MRAIDView view, String command, Map<String, String> params);
}
