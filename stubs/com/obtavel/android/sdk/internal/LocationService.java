// Stands in for a class missing from the project's partial copy of the obtaVel ad SDK (src/main/java/com/obtavel):
// the device's last known location for ad requests. DISABLED gives none; TRUNCATED rounds both
// coordinates to the given number of decimals. Without location permission there is none.
package com.obtavel.android.sdk.internal;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.obtavel.android.sdk.LocationSetting;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class LocationService {
    public static Location getLastKnownLocation(Context context, LocationSetting setting, int precision) {
        if (setting == LocationSetting.DISABLED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        Location best = null;
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location;
            try {
                location = locationManager.getLastKnownLocation(provider);
            } catch (SecurityException | IllegalArgumentException e) {
                location = null;
            }
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        if (best != null && setting == LocationSetting.TRUNCATED) {
            best.setLatitude(BigDecimal.valueOf(best.getLatitude()).setScale(precision, RoundingMode.HALF_DOWN).doubleValue());
            best.setLongitude(BigDecimal.valueOf(best.getLongitude()).setScale(precision, RoundingMode.HALF_DOWN).doubleValue());
        }
        return best;
    }
}
