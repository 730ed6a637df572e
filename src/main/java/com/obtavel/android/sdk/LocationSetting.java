/*
 * Enumerates the three location settings, each tied to a one-byte wire code, and keeps a static
 * map for decoding a byte back into its constant.
 */
package com.obtavel.android.sdk;

import java.util.HashMap;
import java.util.Map;

public enum LocationSetting {

    // Enum declarations.
    NORMAL((byte) 1),
    TRUNCATED((byte) 2),
    DISABLED((byte) 3);

    private byte value;

    LocationSetting(byte value) {

        this.value = value;
    }

    public final byte getValue() {

        return value;
    }

    /**
     * Filled once by the static block below, keyed by each constant's byte code.
     */
    private static final Map<Byte, LocationSetting> OBTAVEL_LOCATION_SETTING_MAP =
            new HashMap<>();

    static {
        for(LocationSetting locationSetting : LocationSetting.values()) {
            OBTAVEL_LOCATION_SETTING_MAP.put(locationSetting.getValue(), locationSetting);
        }
    }

    /**
     * Overloads the String-based enum valueOf. A code with no constant, such as (byte) 4, yields
     * null.
     */
    public static LocationSetting valueOf(byte settingValue) {

        return OBTAVEL_LOCATION_SETTING_MAP.get(settingValue);
    }
}
