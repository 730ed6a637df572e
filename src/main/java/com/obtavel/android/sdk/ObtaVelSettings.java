/*
 * Process-wide SDK settings kept in static fields with plain getters and setters and no locking.
 * The URL builder reads the secure-connection flag on every URL it builds, choosing https or http.
 * Each interstitial copies the prefetch flag once in its constructor, so a later change reaches
 * only instances created afterwards.
 */
package com.obtavel.android.sdk;

public final class ObtaVelSettings {
	/**
	 * Sent as the v parameter of every ad request URL.
	 */
	public static final String SDK_VERSION = "2.0.4";
	private static boolean SECURE_CONNECTION = true;
	private static LocationSetting LOCATION_SETTING = LocationSetting.TRUNCATED;
	private static int LOCATION_PRECISION = 6;
	private static boolean PREFETCH = true;
	
	public static boolean isSecureConnection() {
		return SECURE_CONNECTION;
	}
	
	public static void setSecureConnection(boolean value) {
		SECURE_CONNECTION = value;		
	}
	
	public static LocationSetting getLocationSetting() {
		return LOCATION_SETTING;
	}
	
	public static void setLocationSetting(LocationSetting value) {
		LOCATION_SETTING = value;		
	}

	public static int getLocationPrecision() {
		return LOCATION_PRECISION;
	}
	
	public static void setLocationPrecision(int value) {
		LOCATION_PRECISION = value;		
	}

	public static boolean getPrefetch() {
		return PREFETCH;
	}
	
	public static void setPrefetch(boolean value) {
		PREFETCH = value;		
	}
}
