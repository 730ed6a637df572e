/*
 * Logging facade with the d, e, i, v, w and wtf methods of android.util.Log. Every call first
 * sends the message to Firebase Crashlytics as a "tag: msg" breadcrumb and records any given
 * Throwable as a non-fatal exception, whatever the level. Only then does it decide whether to
 * write to Logcat. That decision always checks LOGGING_TAG, not the caller's tag, so one log.tag
 * setting for that tag controls all output. Each method returns Log's result, or 0 when Logcat
 * output is suppressed.
 */
package ata.core.util;

import android.annotation.SuppressLint;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class DebugLog {

    /**
     * The tag checked by Log.isLoggable, and the default tag for the overloads without a tag.
     */
    public static final String LOGGING_TAG = "Squid_DebugLog";

    /**
     * Overloads without a tag delegate with LOGGING_TAG, so their Crashlytics lines start with
     * "Squid_DebugLog: ".
     */
    public static int d(String msg){
        return d(LOGGING_TAG, msg);
    }

    /**
     * The suppression is needed because the tag checked by isLoggable differs from the tag that is
     * written.
     */
    @SuppressLint("LogTagMismatch")
    public static int d(String tag, String msg) {
        logToExternal(tag, msg);
        // Log.isLoggable's default threshold is INFO, so d and v return 0 unless the level for
        // LOGGING_TAG is lowered, while i, w, e and wtf are written.
        if (Log.isLoggable(LOGGING_TAG, Log.DEBUG)){
            return Log.d(tag,  msg);
        }
        return 0;
    }

    @SuppressLint("LogTagMismatch")
    public static int d(String tag, String msg, Throwable tr) {
        logToExternal(tag, msg);
        // The Throwable reaches Crashlytics even when Logcat output is off.
        logExceptionToExternal(tr);
        if (Log.isLoggable(LOGGING_TAG, Log.DEBUG)){
            return Log.d(tag, msg, tr);
        }
        return 0;
    }


    public static int e(String msg){
        return e(LOGGING_TAG, msg);
    }

    @SuppressLint("LogTagMismatch")
    public static int e(String tag, String msg) {
        logToExternal(tag, msg);
        if (Log.isLoggable(LOGGING_TAG, Log.ERROR)){
            return Log.e(tag, msg);
        }
        return 0;
    }

    public static int e(String msg, Throwable tr){
        return e(LOGGING_TAG, msg, tr);
    }

    @SuppressLint("LogTagMismatch")
    public static int e(String tag, String msg, Throwable tr) {
        logToExternal(tag, msg);
        logExceptionToExternal(tr);
        if (Log.isLoggable(LOGGING_TAG, Log.ERROR)){
            return Log.e(tag, msg, tr);
        }
        return 0;
    }


    public static int i(String msg){
        return i(LOGGING_TAG, msg);
    }

    @SuppressLint("LogTagMismatch")
    public static int i(String tag, String msg){
        logToExternal(tag, msg);
        if (Log.isLoggable(LOGGING_TAG, Log.INFO)){
            return Log.i(tag, msg);
        }
        return 0;
    }

    @SuppressLint("LogTagMismatch")
    public static int i(String tag, String msg, Throwable tr) {
        logToExternal(tag, msg);
        logExceptionToExternal(tr);
        if (Log.isLoggable(LOGGING_TAG, Log.INFO)){
            return Log.i(tag, msg, tr);
        }
        return 0;
    }


    public static int v(String msg){
        return v(LOGGING_TAG, msg);
    }

    @SuppressLint("LogTagMismatch")
    public static int v(String tag, String msg) {
        logToExternal(tag, msg);
        if (Log.isLoggable(LOGGING_TAG, Log.VERBOSE)){
            return Log.v(tag, msg);
        }
        return 0;
    }

    @SuppressLint("LogTagMismatch")
    public static int v(String tag, String msg, Throwable tr) {
        logToExternal(tag, msg);
        logExceptionToExternal(tr);
        if (Log.isLoggable(LOGGING_TAG, Log.VERBOSE)){
            return Log.v(tag, msg, tr);
        }
        return 0;
    }


    public static int w(String msg){
        return w(LOGGING_TAG, msg);
    }

    @SuppressLint("LogTagMismatch")
    public static int w(String tag, String msg) {
        logToExternal(tag, msg);
        if (Log.isLoggable(LOGGING_TAG, Log.WARN)){
            return Log.w(tag, msg);
        }
        return 0;
    }

    public static int w(Throwable tr){
        return w(LOGGING_TAG, tr);
    }

    @SuppressLint("LogTagMismatch")
    public static int w(String tag, Throwable tr) {
        // Without a message, only the tag goes into the Crashlytics log.
        logToExternal(tag);
        logExceptionToExternal(tr);
        if (Log.isLoggable(LOGGING_TAG, Log.WARN)){
            return Log.w(tag, tr);
        }
        return 0;
    }

    @SuppressLint("LogTagMismatch")
    public static int w(String tag, String msg, Throwable tr) {
        logToExternal(tag, msg);
        logExceptionToExternal(tr);
        if (Log.isLoggable(LOGGING_TAG, Log.WARN)){
            return Log.w(tag, msg, tr);
        }
        return 0;
    }


    public static int wtf(String msg){
        return wtf(LOGGING_TAG, msg);
    }

    @SuppressLint("LogTagMismatch")
    public static int wtf(String tag, String msg) {
        logToExternal(tag, msg);
        // ASSERT is the highest level, so wtf reaches Logcat at any threshold except SUPPRESS.
        if (Log.isLoggable(LOGGING_TAG, Log.ASSERT)){
            return Log.wtf(tag, msg);
        }
        return 0;
    }

    public static int wtf(Throwable tr){
        return wtf(LOGGING_TAG, tr);
    }

    @SuppressLint("LogTagMismatch")
    public static int wtf(String tag, Throwable tr) {
        logToExternal(tag);
        logExceptionToExternal(tr);
        if (Log.isLoggable(LOGGING_TAG, Log.ASSERT)){
            return Log.wtf(tag, tr);
        }
        return 0;
    }

    @SuppressLint("LogTagMismatch")
    public static int wtf(String tag, String msg, Throwable tr) {
        logToExternal(tag, msg);
        logExceptionToExternal(tr);
        if (Log.isLoggable(LOGGING_TAG, Log.ASSERT)){
            return Log.wtf(tag, msg, tr);
        }
        return 0;
    }


    /**
     * FirebaseCrashlytics.getInstance needs Firebase to be initialized, and every public method
     * here ends up calling it.
     */
    private static void logToExternal(String msg) {
        FirebaseCrashlytics.getInstance().log(msg);
    }

    private static void logExceptionToExternal(Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    /**
     * Example: tag "Net" and msg "timeout" are logged as "Net: timeout".
     */
    private static void logToExternal(String tag, String msg) {
        logToExternal(tag + ": " + msg);
    }

}
