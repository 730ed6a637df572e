// Stand-in for com.helpshift.Helpshift (Helpshift SDK X, not served): install() reports the
// UnsupportedOSVersionException that HelpshiftManager handles by offering its web page instead;
// every other call does nothing and nothing is sent.
package com.helpshift;

import android.app.Activity;
import android.app.Application;

import java.util.Map;

public class Helpshift {
    public static void install(Application application, String platformId, String domain, Map<String, Object> config) throws UnsupportedOSVersionException {
        throw new UnsupportedOSVersionException();
    }

    public static void registerPushToken(String token) {
    }

    public static void setHelpshiftEventsListener(HelpshiftEventsListener listener) {
    }

    public static void requestUnreadMessageCount(boolean fromServer) {
    }

    public static void login(Map<String, String> userData) {
    }

    public static void logout() {
    }

    public static void showConversation(Activity activity, Map<String, Object> config) {
    }

    public static void showFAQs(Activity activity, Map<String, Object> config) {
    }
}
