package com.obtavel.android.sdk.internal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.obtavel.android.sdk.ObtaVelSettings;
import com.obtavel.android.sdk.internal.util.AdvertisingInfoUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 *  Representation of data that is sent with ad requests to the server. All values that are
 *  dependent upon the environment are included here.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public final class RequestData {
    /**
     * Singleton instance of RequestData.
     */
    private static volatile RequestData REQUEST_DATA = null;

    private final Context context;

    private String userIdentifier;

    private String userAgent;

    private String deviceManufacturer;

    private String deviceModel;

    private String deviceProduct;

    private String networkOperator;

    private String isoCountryCode;

    private String networkOperatorName;

    private String appVersion;

    /**
     * Optimization to only set the user identifier one time.
     */
    private boolean isUserIdentifierSet;

    /**
     * Representation of whether ad tracking should be disabled in case the user has opted out of
     * all tracking on a device.
     */
    private boolean doNotTrack = false;

    /**
     * Singleton accessor.
     *
     * @param context The context of the current environment.
     * @return A singleton RequestData object.
     */
    public static RequestData getInstance(final Context context) {
        // If this instance is not null, just return it.
        if (RequestData.REQUEST_DATA != null) {
            return RequestData.REQUEST_DATA;
        }
        synchronized (RequestData.class) {
            // Test again
            if (RequestData.REQUEST_DATA == null) {
                // Built under the class lock so that two threads arriving together cannot each
                // create an instance; the first caller's context decides which application context
                // is kept.
                RequestData.REQUEST_DATA = new RequestData(context);
            }
        }
        return RequestData.REQUEST_DATA;
    }

    /**
     * Constructor for the request data.
     *
     * @param context The context; its application context is kept.
     */
    private RequestData(final Context context) {
        // The application context is kept rather than the caller's, so the singleton does not hold
        // an Activity alive after it finishes.
        this.context = context.getApplicationContext();
        // Read once at construction; later calls to getUserAgent return this cached value without
        // touching WebSettings again.
        userAgent = WebSettings.getDefaultUserAgent(this.context);
        deviceManufacturer = Build.MANUFACTURER;
        deviceModel = Build.MODEL;
        deviceProduct = Build.PRODUCT;
        appVersion = getAppVersion(context);

        TelephonyManager telephony = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The network operator is cached at construction, so a later change of network or SIM is
        // not reflected in requests.
        networkOperator = telephony.getNetworkOperator();
        if (
                telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA
                        && telephony.getSimState() == TelephonyManager.SIM_STATE_READY
        ) {
            // On CDMA phones with a ready SIM the SIM operator replaces the network operator value
            // read just above.
            networkOperator = telephony.getSimOperator();
        }

        isoCountryCode = telephony.getNetworkCountryIso();

        // getNetworkOperatorName can throw a SecurityException.
        try {
            // If the caller lacks permission this throws SecurityException; the operator name then
            // stays null for the life of the singleton.
            networkOperatorName = telephony.getNetworkOperatorName();
        } catch (final SecurityException e) {
            networkOperatorName = null;
        }


    }

    /**
     * Synchronized so that concurrent first callers do not both query the advertising info and
     * race on userIdentifier and doNotTrack.
     */
    public synchronized String getUserIdentifier() {
        // Only check the user identifier if it hasn't been done before.
        if (!isUserIdentifierSet) {
            final AdvertiserInfo info = AdvertisingInfoUtil.getAdvertiserInfo(
                    context
            );
            // With no advertiser info the identifier stays null and doNotTrack stays false, and
            // the lookup is never retried because the flag below is still set.
            if (info != null) {
                userIdentifier = info.getDeviceInfoType().getIdentifier()
                        + info.getAdvertiserId();
                // doNotTrack is only meaningful after getUserIdentifier has run once; isDoNotTrack
                // before that returns the default false.
                doNotTrack = info.isLimitAdTrackingEnabled();
            }
            isUserIdentifierSet = true;
        }
        return userIdentifier;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceProduct() {
        return deviceProduct;
    }

    /**
     * @return The device's current orientation, u, l, or p.
     */
    public String getOrientation() {
        // Any orientation other than portrait or landscape, including undefined, reports "u".
        String orientation = "u";
        int deviceOrientation = context.getResources().getConfiguration().orientation;
        if (deviceOrientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = "p";
        } else if (deviceOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = "l";
        }

        return orientation;

    }

    /**
     * @return The width of the screen in dips.
     */
    public int getScreenWidth() {

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        // Real pixel width divided by density, truncated toward zero; for example 1080 px at
        // density 2.625 gives 411 dips.
        return (int) (metrics.widthPixels / metrics.density);

    }

    /**
     * @return The height of the screen in dips.
     */
    public int getScreenHeight() {

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return (int) (metrics.heightPixels / metrics.density);
    }

    /**
     * @return The density scale factor.
     */
    public float getDensity() {

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics.density;
    }

    /**
     * @return The package name.
     */
    public String getPackageName() {
        return context.getPackageName();
    }

    public String getLocation() {
        final Location lastKnownLocation = LocationService.getLastKnownLocation(
                context, ObtaVelSettings.getLocationSetting(), ObtaVelSettings.getLocationPrecision()
        );
        // Returns an empty string, never null, when no location is known or allowed by the
        // settings.
        return lastKnownLocation != null ? String.format(
                "%s,%s", lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()
        ) : "";
    }

    /**
     * @return The current timezone string of the device.
     */
    public String getTimeZone() {
        // The "Z" pattern yields the current UTC offset such as "-0800"; it is computed per call
        // so daylight saving changes are picked up.
        final SimpleDateFormat format = new SimpleDateFormat("Z", Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(new Date());
    }

    public String getNetworkOperator() {
        return networkOperator;
    }

    public String getIsoCountryCode() {
        return isoCountryCode;
    }

    public String getNetworkOperatorName() {
        return networkOperatorName;
    }

    public NetworkType getNetworkType() {
        // Stays -1 when the permission is missing or there is no active network;
        // NetworkType.toNetworkType receives that value.
        int connectionType = -1;
        if (context.checkCallingOrSelfPermission(
                "android.permission.ACCESS_NETWORK_STATE"
        ) == PackageManager.PERMISSION_GRANTED) {
            final ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            @SuppressLint("MissingPermission") final NetworkInfo networkInfo =
                    connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                connectionType = networkInfo.getType();
            }
        }
        return NetworkType.toNetworkType(connectionType);
    }

    public String getAppVersion() {
        return appVersion;
    }

    public boolean isDoNotTrack() {
        return doNotTrack;
    }

    private static String getAppVersion(final Context context) {
        String appVersion = null;
        try {
            final String packageName = context.getPackageName();
            final PackageInfo info = context.getPackageManager().getPackageInfo(
                    packageName, 0
            );
            // Any failure, including the package lookup, leaves the version null rather than
            // propagating.
            appVersion = info.versionName;
        } catch (final Exception ignored) {

        }
        return appVersion;
    }

}
