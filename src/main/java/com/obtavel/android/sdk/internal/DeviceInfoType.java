/*
 * Kinds of device identifier, each carrying a byte code and a text prefix, "ifa:" or "sha:". The
 * static block builds a map from code to constant once, when the class loads, and valueOf uses it
 * for reverse lookup.
 */
package com.obtavel.android.sdk.internal;

import java.util.HashMap;
import java.util.Map;

public enum DeviceInfoType {
    IFA((byte)1, "ifa:"),
    SHA((byte)2, "sha:");

    private static final Map<Byte, DeviceInfoType> DEVICE_INFO_TYPE_MAP;

    static {
        DEVICE_INFO_TYPE_MAP = new HashMap<Byte, DeviceInfoType>();
        for (DeviceInfoType deviceInfoType : values()) {
            DEVICE_INFO_TYPE_MAP.put(deviceInfoType.getValue(), deviceInfoType);
        }
    }

    private byte value;
    private String identifier;

    DeviceInfoType(byte value, String identifier) {
        this.value = value;
        this.identifier = identifier;
    }

    public final byte getValue() {
        return value;
    }
    
    public final String getIdentifier() {
    	return identifier;
    }

    /**
     * Returns null for a byte with no matching constant.
     */
    public static DeviceInfoType valueOf(byte value) {
        return DEVICE_INFO_TYPE_MAP.get(value);
    }
}
