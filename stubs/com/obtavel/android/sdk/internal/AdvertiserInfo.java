// Stands in for a class missing from the project's partial copy of the obtaVel ad SDK (src/main/java/com/obtavel):
// the device's advertising identifier as RequestData reads it.
package com.obtavel.android.sdk.internal;

public class AdvertiserInfo {
    private final DeviceInfoType deviceInfoType;
    private final String advertiserId;
    private final boolean limitAdTrackingEnabled;

    public AdvertiserInfo(DeviceInfoType deviceInfoType, String advertiserId, boolean limitAdTrackingEnabled) {
        this.deviceInfoType = deviceInfoType;
        this.advertiserId = advertiserId;
        this.limitAdTrackingEnabled = limitAdTrackingEnabled;
    }

    public DeviceInfoType getDeviceInfoType() {
        return deviceInfoType;
    }

    public String getAdvertiserId() {
        return advertiserId;
    }

    public boolean isLimitAdTrackingEnabled() {
        return limitAdTrackingEnabled;
    }
}
