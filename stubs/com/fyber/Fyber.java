// Stand-in for com.fyber.Fyber (Fyber SDK, not served): the start-up chain FyberStore calls; nothing is
// contacted.
package com.fyber;

import android.app.Activity;

public class Fyber {
    public static Fyber with(String appKey, Activity activity) {
        return new Fyber();
    }

    public Fyber withUserId(String userId) {
        return this;
    }

    public Fyber withSecurityToken(String securityToken) {
        return this;
    }

    public Fyber withManualPrecaching() {
        return this;
    }

    public Settings start() {
        return new Settings();
    }

    public static class Settings {
        public static void updateUserId(String userId) {
        }
    }
}
