/*
 * Position values keyed by hyphenated strings: forValue("top-center") gives TOPCENTER, while
 * "topcenter" gives null.
 */
package com.obtavel.android.sdk.internal.mraid;

import java.util.HashMap;
import java.util.Map;

public enum MRAIDPosition {

    TOPLEFT("top-left"),
    TOPRIGHT("top-right"),
    BOTTOMLEFT("bottom-left"),
    BOTTOMRIGHT("bottom-right"),
    TOPCENTER("top-center"),
    BOTTOMCENTER("bottom-center");

    private final String value;

    MRAIDPosition(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }

    /**
     * Declared above the static block, which fills it once after every constant is built; enum
     * constructors cannot use it.
     */
    private static final Map<String, MRAIDPosition> VALUE_TYPE_MAP = new HashMap<>();

    static {
        MRAIDPosition[] types = values();
        for (MRAIDPosition type : types)
            VALUE_TYPE_MAP.put(type.getValue(), type);
    }

    public static MRAIDPosition forValue(String value) {
        return VALUE_TYPE_MAP.get(value);
    }

}
