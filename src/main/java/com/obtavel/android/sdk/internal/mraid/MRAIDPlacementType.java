/*
 * Two placement kinds with their string forms; forValue turns a string back into its constant and
 * gives null for unknown strings.
 */
package com.obtavel.android.sdk.internal.mraid;

import java.util.HashMap;
import java.util.Map;

public enum MRAIDPlacementType {

    INLINE("inline"),
    INTERSTITIAL("interstitial");

    private final String value;

    MRAIDPlacementType(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }

    /**
     * Filled once in the static block below, after both constants exist.
     */
    private static final Map<String, MRAIDPlacementType> VALUE_TYPE_MAP = new HashMap<>();

    static {
        MRAIDPlacementType[] types = values();
        for (MRAIDPlacementType type : types)
            VALUE_TYPE_MAP.put(type.getValue(), type);
    }

    public static MRAIDPlacementType forValue(String value) {
        return VALUE_TYPE_MAP.get(value);
    }

}
