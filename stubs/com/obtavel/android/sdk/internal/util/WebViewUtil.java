// Stands in for a class missing from the project's partial copy of the obtaVel ad SDK (src/main/java/com/obtavel):
// pauses and resumes ObtaVelBrowser's WebView with its activity.
package com.obtavel.android.sdk.internal.util;

import android.webkit.WebView;

public class WebViewUtil {
    public static void onPause(WebView webView, boolean isFinishing) {
        if (isFinishing) {
            webView.stopLoading();
        }
        webView.onPause();
    }

    public static void onResume(WebView webView) {
        webView.onResume();
    }
}
