/*
 * Keeps one shared holder of device and app facts. Most values live in a private SharedPreferences
 * file named from the app's package name: location, an install marker with a random tracking id,
 * and advertising-id data. Other values are read on demand: the manifest app key, screen size, app
 * version and a platform name. The package-private context field must be set before setters,
 * getPreferences or getAppKey run, because they use it without a check. Some getters return 0,
 * null or false while context is null.
 */
package com.brarinex.connectsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectDeviceInfo {

    // Static Properties
    private static ConnectDeviceInfo instance;

    // Instance Properties
    private final String logTag = "CONNECTSDK";
    String settings;
    Context context;

    Object writeLock = new Object();
    Object readLock = new Object();

    private SharedPreferences preferences;

    /**
     * Evaluated once, when the singleton is first constructed.
     */
    String sdkTag = SdkConfig.getInstance().tag;

    /**
     * Package-private constructor for singleton pattern
     */
    ConnectDeviceInfo() {
    }

    /**
     * Creates the object on the first call and returns that same object on every later call.
     */
    public static ConnectDeviceInfo instance() {
        if (instance == null) {
            instance = new ConnectDeviceInfo();
        }

        return instance;
    }

    final boolean isAdvertisingIdRegistered() {

        SharedPreferences prefs = getPreferences();

        // Stays false until loadAdvertisingId has stored true.
        return prefs.getBoolean("advertising_id_registered", false);
    }

    final void setLastLocationTimestamp(long timestamp) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong("last_location_timestamp", timestamp);
        editor.apply();
    }

    final long getLastLocationTimestamp() {
        if (context != null)
            return getPreferences().getLong("last_location_timestamp", 0);
        else
            return 0;
    }

    final void setLatitude(float latitude) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putFloat("latitude", latitude);
        editor.apply();
    }

    final float getLatitude() {
        if (context != null)
            return getPreferences().getFloat("latitude", 0);
        else
            return 0;
    }

    final void setLongitude(float longitude) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putFloat("longitude", longitude);
        editor.apply();
    }

    /**
     * Stamps the install time with Date.toString() and stores a random UUID. After this,
     * isNewInstall returns false and getTrackingId returns the UUID. apply() updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    final void generateTrackingId() {

        SharedPreferences.Editor editor = getPreferences().edit();

        editor.putString("installed", new Date().toString());
        editor.putString("tracking_id", UUID.randomUUID().toString());
        editor.apply();
    }

    /**
     * True only when a context is set and the install marker is missing or empty, so a null
     * context reports an existing install.
     */
    final boolean isNewInstall() {
        boolean result = false;

        if (context != null) {
            String installed = getPreferences().getString("installed", "");
            if (installed.isEmpty())
                result = true;
        }

        return result;
    }

    private String appKey;
    /**
     * The key comes from the manifest meta-data entry CONNECTED_APP_KEY and is cached after the
     * first success. If the lookup throws, for example because there is no meta-data bundle, the
     * error is logged and null is returned, so the next call tries again.
     */
    final String getAppKey() {

        if (appKey == null) {
            try {

                PackageManager pm = context.getPackageManager();
                ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

                Bundle bundle = applicationInfo.metaData;

                appKey = (String) bundle.get("CONNECTED_APP_KEY");

            } catch (Exception ex) {
                SdkLog.logError();
            }
        }
        return appKey;
    }

    /**
     * Blocks on Google Play services, which refuses calls from the main thread. It writes through
     * the singleton's preferences, so that instance needs a context first. Each commit() is a
     * separate synchronous write.
     */
    static void loadAdvertisingId(Context context) throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {

        AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

        if (advertisingIdInfo == null)
            return;

        String advertisingId = advertisingIdInfo.getId();

        ConnectDeviceInfo.instance().getPreferences().edit().putBoolean("advertising_id_registered", true).commit();
        ConnectDeviceInfo.instance().getPreferences().edit().putString("advertising_id", advertisingId).commit();

        Boolean optOutEnabled = advertisingIdInfo.isLimitAdTrackingEnabled();
        ConnectDeviceInfo.instance().getPreferences().edit().putBoolean("advertising_id_opt_out_enabled", optOutEnabled).commit();
    }

    final String getTrackingId() {
        String result = null;

        if (context != null)
            result = getPreferences().getString("tracking_id", null);

        return result;
    }

    final SharedPreferences getPreferences() {

        if (preferences == null) {
            // Reads the same file name that ConnectTrackerNotification builds to find
            // notificationActivityClass.
            preferences = context.getSharedPreferences("BrariNexPrefsFile_" + context.getPackageName(), Context.MODE_PRIVATE);
        }
        return preferences;
    }

    final String getScreenResolution() {
        // Kept as the result when any step throws, for example with a null context.
        String screenResolution = "0x0";

        try {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            android.view.Display display = windowManager.getDefaultDisplay();
            display.getMetrics(dm);

            screenResolution = dm.widthPixels + "x" + dm.heightPixels;

        } catch (Exception ex) {
        }

        return screenResolution;
    }

    /**
     * Picks a public field of Build.VERSION_CODES by index and returns its name. For SDK_INT 21 to
     * 27 it reads the next index: 26 reads fields[27], while 30 reads fields[30]. An index out of
     * range is caught and logged, and the result is "".
     */
    public static String getPlatform() {

        String result = "";

        try {
            Class<?> cl = Build.VERSION_CODES.class;
            Field[] fields = cl.getFields();

            int codeNumber = Build.VERSION.SDK_INT;
            if (codeNumber > 20 && codeNumber < 28) {
                int newCodeNumber = codeNumber + 1;
                result = fields[newCodeNumber].getName();
            } else {
                result = fields[codeNumber].getName();
            }
        } catch (Exception ex) {
            SdkLog.logError();
        }

        return result;
    }

    final String getPackageName(){
        // Returned when getPackageName throws, such as with a null context.
        String result = "notification_background";

        try {
            result = context.getPackageName();
        } catch ( Exception ex){
        }
        return result;
    }

    /**
     * Returns "" only when the package is not found, and other exceptions propagate. The value is
     * whatever versionName the package manager reports.
     */
    final String getVersionName() {
        String result = "";

        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = null;
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            result = pi.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            Logger.getLogger(ConnectDeviceInfo.class.getName()).log(Level.SEVERE, null, e);
        }

        return result;
    }
}
