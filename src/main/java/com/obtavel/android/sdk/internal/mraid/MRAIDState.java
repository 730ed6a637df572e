/*
 * Five lifecycle states with lowercase strings; forValue reverses the mapping, for example
 * "expanded" to EXPANDED, and gives null for anything else.
 */
package com.obtavel.android.sdk.internal.mraid;

import java.util.HashMap;
import java.util.Map;

public enum MRAIDState {

    LOADING("loading"),
    DEFAULT("default"),
    EXPANDED("expanded"),
    RESIZED("resized"),
    HIDDEN("hidden");

    private final String value;

    MRAIDState(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }

    /**
     * Filled once by the static block at class initialisation; after that, lookups only read it.
     */
    private static final Map<String, MRAIDState> VALUE_TYPE_MAP = new HashMap<>();

    static {
        MRAIDState[] types = values();
        for (MRAIDState type : types)
            VALUE_TYPE_MAP.put(type.getValue(), type);
    }

    public static MRAIDState forValue(String value) {
        return VALUE_TYPE_MAP.get(value);
    }

}
