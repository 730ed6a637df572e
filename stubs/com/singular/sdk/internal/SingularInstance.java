// Stand-in for the Singular SDK's internal singleton com.singular.sdk.internal.SingularInstance (SDK not
// served): only the members the project's Singular copies read. No instance is ever made, so
// `instance` stays null and the copies take their "SDK not started" paths; errors are only logged.
package com.singular.sdk.internal;

import android.app.Application;

public class SingularInstance {
    private static final SingularLog logger = new SingularLog("SingularInstance");

    public static SingularInstance instance;

    public Application context;

    public Boolean getLimitDataSharing() {
        return null;
    }

    public static void collectError(String error) {
        logger.debug("collectError: " + error);
    }
}
