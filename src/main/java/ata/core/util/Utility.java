/*
 * Static helpers shared across the app: they turn second counts and large numbers into display
 * strings, build a device identity and a JSON description of the device and app, store string sets
 * and a referrer in SharedPreferences, and convert a Jackson token stream into org.json values.
 * Most device methods read the global ATAApplication.sharedApplication, so it must be set before
 * they run. getUuid, getAndroidId and the advertising entry of getClientInformationMap all yield
 * to UUID_OVERRIDE when it is set. getClientInformationMap collects the output of many of the
 * other getters into one JSON string, and readJsonObject and readJsonArray call each other once
 * per nesting level.
 */
package ata.core.util;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings.Secure;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ata.core.ATAApplication;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utility {
    /**
     * Content provider queried by getFbMobileCookie; ATTRIBUTION_ID_COLUMN_NAME is the only column
     * it asks for.
     */
    protected static final Uri ATTRIBUTION_ID_CONTENT_URI =
            Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
    protected static final String ATTRIBUTION_ID_COLUMN_NAME = "aid";
    /**
     * getAndroidId treats a device reporting exactly this value as having no usable ID and returns
     * null.
     */
    @SuppressWarnings("SpellCheckingInspection")
    protected static final String UNSEEDED_ANDROID_ID = "9774d56d682e549c";
    /**
     * Serves as both the preferences file name and the key inside it, for getReferrer and
     * setReferrer.
     */
    protected static final String REFERRER = "referrer";
    /**
     * Preferences file and key that hold the random fallback UUID written by getUuid.
     */
    protected static final String PREFS_FILE = "device_id.xml";
    protected static final String PREFS_DEVICE_ID = "device_id";
    private static final String TAG = Utility.class.getName();
    /**
     * Pattern for formatConversationTimestamp, giving text such as "3:05 PM | Mar 23"; month names
     * and AM/PM follow the default locale.
     */
    static final DateFormat conversationFormat = new SimpleDateFormat("h:mm a | MMM dd");
    public static final boolean DEBUG = false;
    /**
     * When non-null, this value is returned by getUuid and getAndroidId and sent as the
     * advertising id in getClientInformationMap.
     */
    public static String UUID_OVERRIDE = null;
    /**
     * Default significant-digit count used by the three-argument double formatDecimal.
     */
    public final static int DEFAULT_SIGNIFICANT_DIGITS = 3;

    /**
     * Returns elseval only when val is null; elseval may itself be null.
     */
    public static <E> E or(@Nullable E val, E elseval) {
        return val == null ? elseval : val;
    }

    @NonNull
    private static String UuidFromStrings(@NonNull String... strings) {
        StringBuilder builder = new StringBuilder();
        for (String s : strings) {
            builder.append(s);
        }
        try {
            return UUID.nameUUIDFromBytes(builder.toString().getBytes("utf8")).toString();
        } catch (UnsupportedEncodingException e) {
            // All implementations are required to support UTF-8, but
            // if *something* fails lets just get *a* UUID
            return UUID.randomUUID().toString();
        }
    }


    /**
     * Given a date, get the representative date string of that date.
     *
     * @param date The data to get the date string of.
     * @return the String representation of the date given.
     */
    public static String dateToDateString(Date date) {
        // A new formatter is built on each call and uses the default locale for the month name.
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, y"); //eg: March 23, 1986
        return sdf.format(date);
    }


    /**
     * Given a density in which a design is made for, computes the physical pixels required. Use this to convert density
     * pixels dp() to pixels px()
     *
     * @param context
     * @param dips
     * @return pixel units
     */
    public static float dipToPixels(Context context, float dips) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds to the nearest whole pixel: 10 dp at density 2.625
        // is 26.25, plus 0.5 is 26.75, giving 26. The float return always holds a whole number.
        return (int) (dips * metrics.density + 0.5);
    }

    /**
     * Only the largest non-zero unit is reported, truncated, with lower units dropped: 3725 gives
     * hours 1 and "1 Hour", 90061 gives "1 Day", and 0 gives "0 Seconds".
     */
    public static String formatApproxTime(long seconds) {
        long days = seconds / 60 / 60 / 24;
        long hours = seconds / 60 / 60 % 24;
        long minutes = seconds / 60 % 60;
        seconds = seconds % 60;

        String text;
        if (days == 0) {
            if (hours == 0) {
                if (minutes == 0) {
                    if (seconds == 1) text = "1 Second";
                    else text = String.format("%d Seconds", seconds);
                } else {
                    if (minutes == 1) text = "1 Minute";
                    else text = String.format("%d Minutes", minutes);
                }
            } else {
                if (hours == 1) text = "1 Hour";
                else text = String.format("%d Hours", hours);
            }
        } else {
            if (days == 1) text = "1 Day";
            else text = String.format("%d Days", days);
        }
        return text;
    }

    public static String formatConversationTimestamp(long unixStamp) {
        // The argument is seconds since the epoch; multiplying by 1000L turns it into milliseconds
        // in long arithmetic.
        return conversationFormat.format(new Date(unixStamp * 1000L));
    }

    /**
     * Splits off whole days, then hours, then minutes: 90061 leaves 3661 after 1 day, then 61
     * after 1 hour, then 1 after 1 minute, giving "1d 01:01:01"; below one day the day part is
     * omitted, as in "01:01:01".
     */
    public static String formatDHHMMSS(long seconds) {
        int days, hours, minutes;

        days = (int) (seconds / 86400);

        seconds -= days * 86400;

        hours = (int) (seconds / 3600);

        seconds -= hours * 3600;

        minutes = (int) (seconds / 60);

        seconds -= minutes * 60;

        if (days > 0) {
            return String.format(Locale.US, "%dd %02d:%02d:%02d", days, hours, minutes, seconds);
        } else {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }

    }

    public static String formatDHMSWord(long seconds) {
        long days, hours, minutes;

        // The comparisons are strict, so exact boundaries fall to the smaller unit: 86400 gives
        // "24 hours", 3600 gives "60 mins" and 60 gives "60 secs".
        if (seconds > 24 * 60 * 60) {
            days = seconds / (24 * 60 * 60);
            // The plural comes from the raw seconds, not the truncated count: 90000 gives days 1
            // and, being under 172800, "1 day".
            return String.format("%d day%s", days,
                    seconds >= (24 * 60 * 60) * 2 ? "s" : "");
        }
        if (seconds > 60 * 60) {
            hours = seconds / (60 * 60);
            return String.format("%d hour%s", hours, seconds >= 60 * 60 * 2 ? "s"
                    : "");
        }
        if (seconds > 60) {
            minutes = seconds / 60;
            return String.format("%d min%s", minutes, seconds >= 60 * 2 ? "s" : "");
        }

        return String.format("%d sec%s", seconds, seconds >= 2 ? "s" : "");
    }

    public static String formatDecimal(long number, boolean digits) {
        // Same as the three-argument form with no "k" suffix, so only values of a million or more
        // are scaled.
        return formatDecimal(number, digits, false);
    }

    public static String formatDecimal(long number, boolean digits, boolean kilos) {

        String scaler = "";
        double value = number;
        // A suffix is used only when digits is true and the number is at least 1,000,000, or at
        // least 1000 with kilos; negative numbers never get one.
        if (digits && (number >= 1000) && ((number >= 1000000) || (kilos == true))) {

            if ((number < 1000000) && (kilos == true)) {
                scaler = "k";
                value = number / 1000.0;
            } else if (number < 1000000000) {
                scaler = "M";
                value = number / 1000000.0;
            } else if (number < 1000000000000L) {
                scaler = "B";
                value = number / 1000000000.0;
            } else if (number < 1000000000000000L) {
                scaler = "T";
                value = number / 1000000000000.0;
            } else if (number < 1000000000000000000L) {
                scaler = "Q";
                value = number / 1000000000000000.0;
            } else {
                scaler = "P";
                value = number / 1000000000000000000.0;
            }
        }

        NumberFormat format = NumberFormat.getIntegerInstance(Locale.US);
        // Fraction digits shrink as the scaled value grows: 1,234,567 with digits gives 1.234567
        // and "1.23M", 12,345 with kilos gives 12.345 and "12.3k", and 12345 unscaled gives
        // "12,345" with Locale.US grouping.
        if (value < 10) {
            format.setMaximumFractionDigits(2);
        } else if (value < 100) {
            format.setMaximumFractionDigits(1);
        } else {
            format.setMaximumFractionDigits(0);
        }
        return format.format(value) + scaler;
    }

    public static String formatDuration(int duration) {
        // Shows up to four non-zero units in full words; see the three-argument overload.
        return formatDuration(duration, 4, false);
    }

    public static String formatFuzzyDays(long seconds) {
        // Whole days, truncated: anything under 86400 seconds is "less than 1 day", and 7 or more
        // days is "more than 7 days".
        long days = seconds / 60 / 60 / 24;
        if (days < 1)
            return "less than 1 day";
        else if (days < 7)
            return String.format("%d days", days);
        return "more than 7 days";
    }

    public static String formatFuzzyDuration(long from) {
        String retval;

        // The argument is a count of seconds; a negative one, as from a time in the future, reads
        // as "just now".
        if (from < 0) {
            retval = "just now";
        } else if (from > (99 * (60 * 60 * 24))) {
            retval = "long ago";
        } else {

            int intFrom = (int) from;

            // Each branch truncates to its unit: 7200 gives "2 hours ago" and 90000 gives "1 day
            // ago".
            if (intFrom < 5) {
                retval = "just now";
            } else if (intFrom < 60) { // less than a minute
                retval = intFrom + " secs ago";
            } else if (intFrom < 60 * 60) {
                // less than an hour
                int min = intFrom / 60;
                if (min == 1)
                    retval = "1 min ago";
                else
                    retval = min + " mins ago";
            } else if (intFrom < (60 * 60 * 24)) {
                // less than a day

                int hours = intFrom / 60 / 60;
                if (hours == 1)
                    retval = "1 hour ago";
                else
                    retval = hours + " hours ago";

            } else {

                int days = intFrom / 60 / 60 / 24;
                if (days == 1)
                    retval = "1 day ago";
                else
                    retval = days + " days ago";
            }

        }
        return retval;

    }

    public static String formatFuzzyTimeSince(long t) {
        // The difference is read as seconds by formatFuzzyDuration, so t must use the same unit as
        // getCurrentServerTime.
        long timeSince = ATAApplication.sharedApplication.getCurrentServerTime() - t;
        return formatFuzzyDuration(timeSince);
    }

    public static String formatHHMMSS(long seconds) {
        int hours, minutes;

        // Hours are not wrapped at 24: 90061 gives "25:01:01".
        hours = (int) (seconds / 3600);

        seconds -= hours * 3600;

        minutes = (int) (seconds / 60);

        seconds -= minutes * 60;

        try {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        } catch (OutOfMemoryError e) {
            // Falls back to a zero time if formatting runs out of memory.
            return "00:00:00";
        }

    }

    public static String formatMMSS(long sec) {
        // Minutes are space-padded to width two, not zero-padded, and not capped: 65 gives " 1:05"
        // and 3725 gives "62:05".
        return String.format(Locale.US, "%2d:%02d", (int) (sec / 60), (int) (sec - ((int) (sec / 60) * 60)));
    }


    /**
     * A compact form of formatFuzzyDuration with whole units truncated: 59 gives "0M", 7200 gives
     * "2H", 90000 gives "1D", a negative input gives "0M" and more than 99 days gives ">99D".
     */
    public static String formatShortFuzzyTime(long from) {
        String retval;

        if (from < 0) {
            retval = "0M";
        } else if (from > (99 * (60 * 60 * 24))) {
            retval = ">99D";
        } else {

            int intFrom = (int) from;

            if (intFrom < (60 * 60)) { // less than an hour
                int min = intFrom / 60;
                retval = min + "M";
            } else if (intFrom < (60 * 60 * 24)) {
                // less than a day

                int hours = intFrom / 60 / 60;
                retval = hours + "H";

            } else {

                int days = intFrom / 60 / 60 / 24;
                retval = days + "D";
            }
        }
        return retval;
    }

    /**
     * A UUID for this device: UUID_OVERRIDE when set, else one derived from the Android ID (the same
     * ID always gives the same UUID), else a random one kept in preferences.
     */
    public static String getUuid() {
        if (UUID_OVERRIDE != null) {
            return UUID_OVERRIDE;
        }
        String androidId = getAndroidId(ATAApplication.sharedApplication);
        if (androidId != null) {
            try {
                // The name-based UUID is a hash of the ID's UTF-8 bytes, so the result stays
                // stable across calls and reinstalls as long as the Android ID does.
                return UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
            } catch (UnsupportedEncodingException e) {
                return UUID.randomUUID().toString();
            }
        }
        final SharedPreferences prefs = ATAApplication.sharedApplication.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String uuid = prefs.getString(PREFS_DEVICE_ID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit writes synchronously, so each later call reads the same stored value instead
            // of making a new one.
            prefs.edit().putString(PREFS_DEVICE_ID, uuid).commit();
        }
        return uuid;
    }

    @SuppressWarnings("unused")
    public static String getAndroidId(Context context) {
        if (UUID_OVERRIDE != null) {
            return UUID_OVERRIDE;
        }

        // Any value other than the rejected constant is returned as the platform gives it.
        String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
        // Devices with a known "bad" android id
        if (UNSEEDED_ANDROID_ID.equals(androidId)) {
            return null;
        }
        return androidId;
    }

    @Deprecated
    public static String getAppVersion() {
        // The version code as a decimal string.
        return Integer.toString(getAppVersionCode());
    }

    public static int getAppVersionCode() {
        Context context = (Context) ATAApplication.sharedApplication;
        try {
            PackageInfo p = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Reads the version code of this app's own package; returns 0 if the package lookup
            // fails.
            return p.versionCode;
        } catch (NameNotFoundException e) {
            return 0;
        }
    }

    public static String getAppVersionName() {
        Context context = (Context) ATAApplication.sharedApplication;
        try {
            PackageInfo p = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Concatenating with "" turns a null versionName into the text "null" rather than
            // returning null.
            return "" + p.versionName;
        } catch (NameNotFoundException e) {
            return "0.00";
        }
    }

    /**
     * Converts {@link View} to bitmap. First specify width/height using one of
     * the setLayoutParams(), setMinimumWidth(), setMeasuredDimension(), etc.
     *
     * @param view View to be captured.
     * @return bitmap Bitmap represents {@link View}.
     */
    public static Bitmap getBitmapFromView(@SuppressWarnings("SameParameterValue") View view) {
        // The view must already have a non-zero width and height, as createBitmap rejects a zero
        // size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Draw the view's background, or white if it has none
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        // Draw the view to canvas
        view.draw(canvas);
        return bitmap;
    }

    public static String getBuildString() {
        // Build.ID with a "Build/" prefix.
        return "Build/" + Build.ID;
    }

    public static String getDeviceDPIString() {
        Context context = (Context) ATAApplication.sharedApplication;
        String density = null;
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        // Each density bucket is chosen by an inclusive upper bound: 420 dpi gives "xxhdpi"; above
        // 640 no branch matches and null is returned.
        if (dpi <= 120) density = "ldpi";
        else if (dpi <= 160) density = "mdpi";
        else if (dpi <= 240) density = "hdpi";
        else if (dpi <= 320) density = "xhdpi";
        else if (dpi <= 480) density = "xxhdpi";
        else if (dpi <= 640) density = "xxxhdpi";
        return density;
    }



    public static String getDevicePlatformString() {
        // Brand and model joined by a bar, such as "brand|model".
        return String.format(Locale.US, "%s|%s", Build.BRAND, Build.MODEL);
    }

    public static int getDeviceScreenHeight() {
        Context context = (Context) ATAApplication.sharedApplication;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // Height in pixels of the default display; unlike getDeviceScreenMetrics it has no
        // fallback for a missing window manager.
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static String getDeviceScreenMetrics() {
        Context context = (Context) ATAApplication.sharedApplication;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                // Gives text such as "1080x2400 (420 dpi)"; "unknown" is returned when the window
                // manager or display is missing.
                return String.format(Locale.US, "%dx%d (%d dpi)", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi);
            }
        }
        return "unknown";
    }


    public static String getDeviceScreenSizeString() {
        int values[] = new int[]{Configuration.SCREENLAYOUT_SIZE_XLARGE, Configuration.SCREENLAYOUT_SIZE_LARGE,
                Configuration.SCREENLAYOUT_SIZE_NORMAL, Configuration.SCREENLAYOUT_SIZE_SMALL};

        String names[] = new String[]{"screen_xlarge", "screen_large", "screen_normal", "screen_small", "screen_undefined"};

        // Masking keeps only the size bits of screenLayout.
        int s = ((Context) ATAApplication.sharedApplication).getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size constants grow from SMALL to XLARGE, so scanning the largest first with >=
        // returns the first bucket the value reaches; an undefined size is 0, matches none, and
        // falls through.
        for (int i = 0; i < values.length; i++) {
            if (s >= values[i]) {
                return names[i];
            }

        }

        return "screen_undefined";
    }

    public static String getFbMobileCookie() {
        // Returns the single column from the first row of the provider, or null when the query
        // throws one of the caught exceptions, returns no cursor, or has no rows.
        Cursor c = null;
        ContentResolver contentResolver = ((Context) ATAApplication.sharedApplication).getContentResolver();
        try {
            String[] projection = new String[]{ATTRIBUTION_ID_COLUMN_NAME};
            c = contentResolver.query(ATTRIBUTION_ID_CONTENT_URI, projection, null, null, null);
        } catch (IllegalStateException | SecurityException | NullPointerException e) {
            return null;
        }
        // The cursor is closed on every path.
        if (c == null) {
            return null;
        }
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            return c.getString(c.getColumnIndex(ATTRIBUTION_ID_COLUMN_NAME));
        } finally {
            c.close();
        }
    }

    public static int getLocalTime() {
        // Device clock in whole seconds since the epoch, truncated to int.
        return (int) (System.currentTimeMillis() / 1000);
    }

    @SuppressWarnings("unused")
    public static String getMacAddress() {
        // Reads the MAC address from the Wi-Fi connection info of the application context.
        WifiManager wManager = (WifiManager) ((Context) ATAApplication.sharedApplication).getSystemService(Context.WIFI_SERVICE);
        @SuppressWarnings("null") WifiInfo info = wManager.getConnectionInfo();
        return info.getMacAddress();
    }

    public static String getOSName() {
        return "Android";
    }

    public static String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getReferrer() {
        // Returns the value stored by setReferrer, or null if none has been stored.
        SharedPreferences pref = ((Context) ATAApplication.sharedApplication).getSharedPreferences(REFERRER, Context.MODE_PRIVATE);
        return pref.getString(REFERRER, null);
    }

    @SuppressWarnings("unused")
    public static int getScreenOrientation() {
        WindowManager wm = (WindowManager) ((Context) ATAApplication.sharedApplication).getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Compares the default display's current width and height: equal sizes give
        // ORIENTATION_SQUARE, taller than wide gives portrait, otherwise landscape.
        int rot = display.getWidth();
        int ht = display.getHeight();
        int orientation;
        if (rot == ht)
            orientation = Configuration.ORIENTATION_SQUARE;
        else if (rot < ht)
            orientation = Configuration.ORIENTATION_PORTRAIT;
        else
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        return orientation;
    }

    public static Set<String> getStringSetFromPrefs(SharedPreferences pref,
                                                    String key, Set<String> def) {

        // The set is stored as a JSON array string by putStringSetToPrefs; a missing key or JSON
        // that fails to parse returns def.
        String json = pref.getString(key, null);

        if (json == null) {
            return def;
        }

        try {
            // Collecting into a HashSet collapses duplicate entries and does not keep the stored
            // order.
            Set<String> out = new HashSet<String>();
            JSONArray a = new JSONArray(json);
            for (int i = 0; i < a.length(); i++) {
                out.add(a.optString(i));
            }
            return out;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return def;
    }

    public static boolean isAppInstalled(Context ctx, String packageName) {
        boolean app_installed = false;
        try {
            PackageManager pm = ctx.getPackageManager();
            // True when the package manager knows the package; the lookup throws
            // NameNotFoundException otherwise, which gives false.
            if (pm.getApplicationInfo(packageName, 0) != null) {
                app_installed = true;
            }
        } catch (NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    public static int orZero(Integer out) {
        // Maps null to 0 and unboxes any other value.
        return out != null ? out : 0;
    }

    @NonNull
    public static String ordinalRank(int rank) {
        String rankText = String.valueOf(rank);
        // The 11–13 check runs first so those take "th": 112 gives "112th", while 21 gives "21st"
        // and 102 gives "102nd".
        if (rank % 100 >= 11 && rank % 100 <= 13)
            return rankText + "th";
        switch (rank % 10) {
            case 1:
                return rankText + "st";

            case 2:
                return rankText + "nd";

            case 3:
                return rankText + "rd";

            default:
                return rankText + "th";
        }
    }

    public static float pixelsToDip(Context context, float pixels) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Inverse of dipToPixels, rounded the same way: 27 px at density 2.625 is about 10.29,
        // plus 0.5 gives 10.
        return (int) (pixels / metrics.density + 0.5);
    }

    public static void putStringSetToPrefs(SharedPreferences pref,
                                           String key, Set<String> set) {
        SharedPreferences.Editor editor = pref.edit();

        if (set != null) {
            // Stores the set as a JSON array string in the set's iteration order, which
            // getStringSetFromPrefs reads back.
            JSONArray a = new JSONArray();

            for (String item : set) {
                a.put(item);
            }

            editor.putString(key, a.toString());
        } else {
            // Writing a null string removes the key, so a later getStringSetFromPrefs returns its
            // default.
            editor.putString(key, null);
        }

        editor.commit();
    }

    /**
     * @param parser The JsonParser to parse the array from
     * @return A parsed JSONArray
     * @throws IOException   Thrown if JsonParser fails
     * @throws JSONException Thrown if JsonParser fails or when it reaches a null token
     */
    public static JSONArray readJsonArray(JsonParser parser) throws IOException, JSONException {
        // The parser must already be on START_ARRAY; tokens are consumed up to the matching
        // END_ARRAY, and a nested container is read by a recursive call that consumes its own end
        // token, so this loop resumes after it. If the parser closes first, the elements read so
        // far are returned.
        JSONArray out = new JSONArray();
        while (!parser.isClosed() && parser.nextToken() != JsonToken.END_ARRAY) {
            JsonToken token = parser.currentToken();
            // Tokens not listed here, such as embedded objects, are skipped without adding an
            // element.
            switch (token) {
                case START_ARRAY: {
                    out.put(readJsonArray(parser));
                    break;
                }
                case START_OBJECT: {
                    out.put(readJsonObject(parser));
                    break;
                }
                case VALUE_STRING: {
                    out.put(parser.getValueAsString());
                    break;
                }
                case VALUE_NUMBER_INT: {
                    // Integers are stored as long, so small values are widened.
                    out.put(parser.getLongValue());
                    break;
                }
                case VALUE_NUMBER_FLOAT: {
                    // A float token is read as a double, falling back to the long value if that
                    // read throws.
                    try {
                        out.put(parser.getDoubleValue());
                    } catch (Exception e) {
                        out.put(parser.getLongValue());
                    }
                    break;
                }
                case VALUE_TRUE: {
                    out.put(true);
                    break;
                }
                case VALUE_FALSE: {
                    out.put(false);
                    break;
                }
                case VALUE_NULL: {
                    // JSON null is stored as JSONObject.NULL, keeping the element's position in
                    // the array.
                    out.put(JSONObject.NULL);
                    break;
                }
            }
        }
        return out;
    }


    /**
     * Read a JSONObject from a file
     *
     * @param inf the file to read from
     * @return The JSONObject as read from the file
     * @throws IOException   Thrown when no file exists to read data
     * @throws JSONException Thrown if no JSON can be parsed from the file content
     */

    public static JSONObject readJsonFile(File inf) throws IOException, JSONException {
        // An unreadable or missing file throws FileNotFoundException, an IOException, here before
        // the reader is created.
        InputStream inputStream = new FileInputStream(inf);
        try (BufferedReader r = new BufferedReader(new InputStreamReader(inputStream))) {

            StringBuilder text = new StringBuilder();
            String line;
            // readLine drops line breaks, so newlines inside JSON strings are lost; whitespace between
            // tokens does not matter. The reader is closed on every path, and it uses the platform
            // default charset.
            while ((line = r.readLine()) != null) {
                text.append(line);
            }
            // The whole text must be a single JSON object; a top-level array or scalar throws
            // JSONException.
            return new JSONObject(text.toString());
        }
    }

    /**
     * @param parser The JsonParser to parse the object from
     * @return A parsed JSONObject
     * @throws IOException   Thrown if JsonParser Fails
     * @throws JSONException Thrown if JsonParser fails or when it reaches a null token
     */
    @NonNull
    public static JSONObject readJsonObject(JsonParser parser) throws IOException, JSONException {
        // The parser must already be on START_OBJECT: each pass moves to a FIELD_NAME and takes
        // its key, then moves to the value. For {"a":[1,2]} the key is "a", the value token is
        // START_ARRAY, and readJsonArray returns [1,2]; END_OBJECT then ends the loop.
        JSONObject out = new JSONObject();

        while (!parser.isClosed() && parser.nextToken() != JsonToken.END_OBJECT) {

            String key = parser.getCurrentName();

            // The second nextToken moves from the field name onto its value; nested containers
            // recurse and consume their own end token.
            JsonToken token = parser.nextToken();
            switch (token) {
                case START_ARRAY: {
                    out.put(key, readJsonArray(parser));
                    break;
                }
                case START_OBJECT: {
                    out.put(key, readJsonObject(parser));
                    break;
                }
                case VALUE_STRING: {
                    out.put(key, parser.getValueAsString());
                    break;
                }
                case VALUE_NUMBER_INT: {
                    // put replaces any earlier value, so with duplicate keys the last value wins.
                    out.put(key, parser.getLongValue());
                    break;
                }
                case VALUE_NUMBER_FLOAT: {
                    try {
                        out.put(key, parser.getDoubleValue());
                    } catch (Exception e) {
                        out.put(key, parser.getLongValue());
                    }
                    break;
                }
                case VALUE_TRUE: {
                    out.put(key, true);
                    break;
                }
                case VALUE_FALSE: {
                    out.put(key, false);
                    break;
                }
                case VALUE_NULL: {
                    // JSON null is kept as JSONObject.NULL, so the key stays present.
                    out.put(key, JSONObject.NULL);
                    break;
                }
            }
        }
        return out;
    }

    public static void setReferrer(String referrer) {
        SharedPreferences prefs = ((Context) ATAApplication.sharedApplication).getSharedPreferences(REFERRER, Context.MODE_PRIVATE);
        // commit writes synchronously; a null referrer removes the stored key.
        prefs.edit().putString(REFERRER, referrer).commit();
    }

    public static String sha256Hex(String message) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The 32-byte digest of the UTF-8 bytes becomes 64 lowercase hex characters.
            byte[] hash = digest.digest(message.getBytes(StandardCharsets.UTF_8));

            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // For a negative byte, %02x prints its unsigned two-digit form, so -1 gives "ff".
                hex.append(String.format("%02x", b));
            }

            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // This should never happen, SHA-256 is always available
            throw new RuntimeException(e);
        }
    }

    /**
     * Shows the dialog; if there is not enough memory to do so, a toast
     * informs the user instead.
     */
    public static void showDialog(Dialog dialog, Context context) {
        try {
            dialog.show();
        } catch (OutOfMemoryError e) {
            Toast.makeText(context, "Unable to open dialog. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    public static String formatDuration(long seconds, @SuppressWarnings("SameParameterValue") int units, boolean abbreviate) {
        String value = "";
        // Zero or negative input gives an empty string.
        if (seconds > 0) {
            LinkedHashMap<String, Integer> timeFormat = new LinkedHashMap<>();
            timeFormat.put("week", 604800);
            timeFormat.put("day", 86400);
            timeFormat.put("hour", 3600);
            timeFormat.put("minute", 60);
            timeFormat.put("second", 1);
            // Units are tried largest first, since LinkedHashMap keeps insertion order; each takes
            // as many whole units as fit and the rest carries on. Zero counts are skipped and not
            // counted against units. For 90061 with four units the result is "1 day, 1 hour, 1
            // minute, 1 second", or "1d 1h 1m 1s" abbreviated.
            for (String key : timeFormat.keySet()) {
                long c = seconds / timeFormat.get(key);
                seconds -= (timeFormat.get(key) * c);
                if (c > 1) {
                    if (!value.equalsIgnoreCase("")) {
                        value = value.concat(abbreviate ? " " : ", ");
                    }
                    // Abbreviation keeps only the first letter of the unit, giving w, d, h, m and
                    // s.
                    value += String.format(Locale.US, "%s ", c) + (abbreviate ? key.charAt(0) : (key + "s"));
                    units--;
                } else if (c == 1) {
                    if (!value.equalsIgnoreCase("")) {
                        value = value.concat(abbreviate ? " " : ", ");
                    }
                    value = (value + "1 ") + (abbreviate ? key.charAt(0) : key);
                    units--;
                }
                // Stops once units parts are written; smaller remainders are dropped, not rounded:
                // 3700 with two units gives "1 hour, 1 minute".
                if (units <= 0) break;
            }
        }
        return value;
    }

    public static String formatDecimal(double number, boolean suffix, @SuppressWarnings("SameParameterValue") int maxDigits) {
        // Uses three significant digits.
        return formatDecimal(number, suffix, DEFAULT_SIGNIFICANT_DIGITS, maxDigits);
    }

    public static String formatDecimal(double number, boolean suffix, @SuppressWarnings("SameParameterValue") int significantDigits, @SuppressWarnings("SameParameterValue") int maxDigits) {
        String scaler = "";
        // A suffix is used only when the number reaches 10^significantDigits: with 3, 999 prints
        // plain while 1000 becomes "1k".
        if (suffix && !(number < Math.pow(10, significantDigits))) {
            if (number < 1000000) {
                scaler = "k";
                number /= 1000;
            } else if (number < 1000000000) {
                scaler = "M";
                number /= 1000000;
            } else if (number < 1000000000000.0) {
                scaler = "B";
                number /= 1000000000;
            } else if (number < 1000000000000000.0) {
                scaler = "T";
                number /= 1000000000000.0;
            } else if (number < 1000000000000000000.0) {
                scaler = "Q";
                number /= 1000000000000000.0;
            } else {
                scaler = "P";
                number /= 1000000000000000000.0;
            }
        }
        // digits counts the integer digits of the scaled number, and the fraction gets what
        // remains of the significant digits, capped by maxDigits. 12,345 with suffix, 3 and 2
        // becomes 12.345 with 2 digits, so min(2, 1) gives "12.3k"; 1,234,567 becomes 1.234567 and
        // "1.23M".
        int digits = (int) Math.log10(number) + 1;
        NumberFormat format = NumberFormat.getIntegerInstance(Locale.US);
        format.setMaximumFractionDigits(Math.min(maxDigits, significantDigits - digits));
        // Rounding down truncates, so 999,999 scales to 999.999, keeps no fraction digits, and
        // gives "999k" rather than rounding up.
        format.setRoundingMode(RoundingMode.DOWN);
        return format.format(number) + scaler;
    }

    public static String formatDecimal(BigInteger number, boolean suffix) {
        String scaler;

        BigDecimal normalized;
        BigInteger thousand = BigInteger.valueOf(1000);
        BigInteger million = BigInteger.valueOf(1000000);
        BigInteger billion = BigInteger.valueOf(1000000000);
        BigInteger trillion = BigInteger.valueOf(1000000000000L);
        BigInteger quadrillion = new BigInteger("1000000000000000");
        BigInteger quintillion = new BigInteger("1000000000000000000");

        // Negative numbers are below a thousand and get no suffix.
        if (suffix) {
            if (number.compareTo(thousand) < 0) {
                scaler = "";
                normalized = new BigDecimal(number);
            } else if (number.compareTo(million) < 0) {
                scaler = "k";
                // Each scaled value is truncated to two decimals here, then rounded again by the
                // DecimalFormat below: 45,678 gives 45.67, which prints as "45.7k" with one
                // fraction digit.
                normalized = new BigDecimal(number).divide(new BigDecimal(thousand), 2, BigDecimal.ROUND_DOWN);
            } else if (number.compareTo(billion) < 0) {
                scaler = "M";
                normalized = new BigDecimal(number).divide(new BigDecimal(million), 2, BigDecimal.ROUND_DOWN);
            } else if (number.compareTo(trillion) < 0) {
                scaler = "B";
                normalized = new BigDecimal(number).divide(new BigDecimal(billion), 2, BigDecimal.ROUND_DOWN);
            } else if (number.compareTo(quadrillion) < 0) {
                scaler = "T";
                normalized = new BigDecimal(number).divide(new BigDecimal(trillion), 2, BigDecimal.ROUND_DOWN);
            } else if (number.compareTo(quintillion) < 0) {
                scaler = "Q";
                normalized = new BigDecimal(number).divide(new BigDecimal(quadrillion), 2, BigDecimal.ROUND_DOWN);
            } else {
                scaler = "P";
                normalized = new BigDecimal(number).divide(new BigDecimal(quintillion), 2, BigDecimal.ROUND_DOWN);
            }
        } else {
            scaler = "";
            normalized = new BigDecimal(number);
        }

        // This DecimalFormat takes its separators from the default locale, unlike the Locale.US
        // formats above; unscaled 12345 prints with grouping, such as "12,345".
        DecimalFormat format = new DecimalFormat("#,###");
        if (normalized.compareTo(BigDecimal.TEN) < 0) {
            format.setMaximumFractionDigits(2);
        } else if (normalized.compareTo(new BigDecimal(100)) < 0) {
            format.setMaximumFractionDigits(1);
        } else {
            format.setMaximumFractionDigits(0);
        }
        return format.format(normalized) + scaler;
    }

    @NonNull
    public static String getClientInformationMap() {
        // A TreeMap holds the keys in sorted order. Optional entries (Android ID, MAC map,
        // referrer, cookie) are added only when their getter returns non-null, and each such
        // getter is called twice.
        Map<String, Object> properties = Maps.newTreeMap();
        properties.put("bundle_id", ATAApplication.sharedApplication.getPackageName());
        if (Utility.getAndroidId(ATAApplication.sharedApplication) != null)
            properties.put("android_id", Utility.getAndroidId(ATAApplication.sharedApplication));

        if (Utility.getMacAddress() != null) {
            Map<String, String> macs = Maps.newTreeMap();
            macs.put("1", Utility.getMacAddress());
            // The MAC address goes in as a nested JSON object under the single key "1".
            properties.put("ether_map", new JSONObject(macs));
        }

        if (Utility.getReferrer() != null) properties.put("referrer", Utility.getReferrer());

        properties.put("os_version", Utility.getOSVersion());
        properties.put("os_name", Utility.getOSName());
        properties.put("os_build", Utility.getBuildString());

        properties.put("hardware_version", Utility.getDevicePlatformString());
        properties.put("dpi", Utility.getDeviceDPIString());
        properties.put("screen_size", Utility.getDeviceScreenSizeString());

        properties.put("version_name", Utility.getAppVersionName());

        String language;
        String country;

        language = Locale.getDefault().getLanguage();
        country = Locale.getDefault().getCountry();

        properties.put("language", language);
        properties.put("country", country);
        properties.put("locale", Locale.getDefault().toString());
        properties.put("app_set_id", ATAApplication.sharedApplication.appSetId);
        try {
            // Any failure to read the default user agent leaves the user_agent key out.
            properties.put("user_agent", WebSettings.getDefaultUserAgent((Context) ATAApplication.sharedApplication));
        } catch (Exception ignored) {
        }

        if (Utility.getFbMobileCookie() != null)
            properties.put("fb_mobile_cookie", Utility.getFbMobileCookie());
        try {
            // The advertising-id lookup blocks. If it throws, the error is logged and both ad keys
            // are left out; with UUID_OVERRIDE set, the override replaces the id but
            // limit_ad_tracking still comes from the lookup.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ATAApplication.sharedApplication);
            if (Utility.UUID_OVERRIDE != null) {
                properties.put("android_advertising", Utility.UUID_OVERRIDE);
            } else {
                properties.put("android_advertising", adInfo.getId());
            }
            properties.put("limit_ad_tracking", adInfo.isLimitAdTrackingEnabled());
        } catch (Exception e) {
            DebugLog.e("Could not obtain advertising id", e);
        } catch (NoSuchMethodError exc) {
        }
        // The sorted map is returned as a single JSON object string.
        return new JSONObject(properties).toString();
    }

}
