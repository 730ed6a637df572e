// Stands in for a class missing from the project's partial copy of the obtaVel ad SDK (src/main/java/com/obtavel):
// reads the advertising id through the served play-services-ads-identifier; null when it can't
// be read (no Play services, or called on the main thread).
package com.obtavel.android.sdk.internal.util;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obtavel.android.sdk.internal.AdvertiserInfo;
import com.obtavel.android.sdk.internal.DeviceInfoType;

public class AdvertisingInfoUtil {
    public static AdvertiserInfo getAdvertiserInfo(Context context) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (info == null || info.getId() == null) {
                return null;
            }
            return new AdvertiserInfo(DeviceInfoType.IFA, info.getId(), info.isLimitAdTrackingEnabled());
        } catch (Exception e) {
            return null;
        }
    }
}
