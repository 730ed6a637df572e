/*
 * Orientation values paired with lowercase strings; forValue maps a string back and yields null
 * for anything else.
 */
package com.obtavel.android.sdk.internal.mraid;

import java.util.HashMap;
import java.util.Map;

public enum MRAIDOrientation {

    PORTRAIT("portrait"),
    LANDSCAPE("landscape"),
    NONE("none");

    private final String value;

    MRAIDOrientation(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }

    /**
     * Declared above the static block so the map exists when the block fills it.
     */
    private static final Map<String, MRAIDOrientation> VALUE_TYPE_MAP = new HashMap<>();

    static {
        MRAIDOrientation[] types = values();
        for (MRAIDOrientation type : types)
            VALUE_TYPE_MAP.put(type.getValue(), type);
    }

    public static MRAIDOrientation forValue(String value) {
        return VALUE_TYPE_MAP.get(value);
    }

}
