/*
 * Carries the device and app version strings as one map, serialized under the usermeta key, for
 * the user-details request body.
 */
package ata.helpfish.remote.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class UserDetails {
    private static final String HARDWARE_VERSION_KEY = "hardwareVersion";
    private static final String OS_VERSION_KEY = "osVersion";
    private static final String APP_VERSION_KEY = "bundleVersion";

    /**
     * The field is final and filled only by the constructor, so it always holds exactly the three
     * version keys.
     */
    @SerializedName("usermeta")
    private final Map<String, String> metadata = new HashMap<>();

    public UserDetails(String hardwareVersion, String osVersion, String appVersion) {
        metadata.put(HARDWARE_VERSION_KEY, hardwareVersion);
        metadata.put(OS_VERSION_KEY, osVersion);
        metadata.put(APP_VERSION_KEY, appVersion);
    }

    @Override
    public String toString() {
        return "UserDetails{" +
                "metadata=" + metadata +
                '}';
    }
}
