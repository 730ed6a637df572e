// Stands in for a class missing from the project's partial copy of the obtaVel ad SDK (src/main/java/com/obtavel):
// URL scheme checks and intent resolution for ObtaVelBrowser and UrlResolutionRequestHandler.
package com.obtavel.android.sdk.internal.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentUtil {
    public static boolean isHttpUrl(String url) {
        String scheme = url == null ? null : Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public static boolean isDeepLinkUrl(String url) {
        String scheme = url == null ? null : Uri.parse(url).getScheme();
        return scheme != null && !isHttpUrl(url) && !"about".equalsIgnoreCase(scheme);
    }

    public static boolean isIntentPresent(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
