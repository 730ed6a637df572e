/*
 * Connection categories, each with a byte code, with a map from code to constant filled once in
 * the static block. There is also a mapper from ConnectivityManager type ints into these
 * categories.
 */
package com.obtavel.android.sdk.internal;

import android.net.ConnectivityManager;

import java.util.HashMap;
import java.util.Map;

public enum NetworkType {
    UNKNOWN((byte)0),
    ETHERNET((byte)1),
    WIFI((byte)2),
    MOBILE((byte)3);

    private static final Map<Byte, NetworkType> NETWORK_TYPE_MAP;

    static {
        NETWORK_TYPE_MAP = new HashMap<Byte, NetworkType>();
        for (NetworkType networkType : values()) {
            NETWORK_TYPE_MAP.put(networkType.getValue(), networkType);
        }
    }

    private byte value;

    NetworkType(byte value) {
        this.value = value;
    }

    public final byte getValue() {
        return value;
    }

    /**
     * Returns null for an unknown code.
     */
    public static NetworkType valueOf(byte value) {
        return NETWORK_TYPE_MAP.get(value);
    }

	/**
	 * Every mobile variant maps to MOBILE. Every other int, TYPE_WIFI and TYPE_ETHERNET included,
	 * maps to WIFI, so this method never returns ETHERNET or UNKNOWN.
	 */
	public static NetworkType toNetworkType(int networkType) {
		NetworkType _networkType;

		switch (networkType) {
		case ConnectivityManager.TYPE_MOBILE:
		case ConnectivityManager.TYPE_MOBILE_MMS:
		case ConnectivityManager.TYPE_MOBILE_SUPL:
		case ConnectivityManager.TYPE_MOBILE_DUN:
		case ConnectivityManager.TYPE_MOBILE_HIPRI:
			_networkType = NetworkType.MOBILE;
			break;
		default:
			_networkType = NetworkType.WIFI;
			break;
		}

		return _networkType;
	}
}
