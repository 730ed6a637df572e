/*
 * Wraps android.util.Log so that every level method (v, d, i, w, e and wtf) writes only when
 * Log.isLoggable reports that level enabled for the fixed tag LOGGING_TAG. Each returns the
 * underlying Log result, or 0 when the message is dropped. The gate always checks LOGGING_TAG,
 * even when the caller passes another tag that is then used for the message, so one tag setting
 * controls all output. Forms without a tag log under LOGGING_TAG itself.
 */
package ata.common;

import android.util.Log;

public class DebugLog {
      
    /**
     * 14 characters, within the 23-character limit that Log.isLoggable enforces on older Android
     * releases.
     */
    final public static String LOGGING_TAG = "Squid_DebugLog";
    
    public static int v(String msg) {
        // Delegates with LOGGING_TAG as both the gate and the message tag.
        return v(LOGGING_TAG, msg);
    }
    
    public static int v(String tag, String msg) {
        // A tag's default isLoggable threshold is INFO, so verbose output is dropped and 0
        // returned unless LOGGING_TAG's level is lowered, for example through a log.tag system
        // property.
        return
                Log.isLoggable(LOGGING_TAG, Log.VERBOSE) ? Log.v(tag, msg) : 0;
    }
    
    public static int v(String tag, String msg, Throwable tr) {
        return
                Log.isLoggable(LOGGING_TAG, Log.VERBOSE) ? Log.v(tag, msg, tr) : 0;
    }
    
    public static int d(String msg) {
        return d(LOGGING_TAG, msg);
    }    
    
    public static int d(String tag, String msg) {
        // Like verbose, dropped at the default INFO threshold.
        return
                Log.isLoggable(LOGGING_TAG, Log.DEBUG) ? Log.d(tag, msg) : 0;
    }
    
    public static int d(String tag, String msg, Throwable tr) {
        return
                Log.isLoggable(LOGGING_TAG, Log.DEBUG) ? Log.d(tag, msg, tr) : 0;
    }
    
    public static int i(String msg) {
        return i(LOGGING_TAG, msg);
    }
    
    public static int i(String tag, String msg) {
        // INFO is the default threshold, so these pass unless LOGGING_TAG's level is raised.
        return
                Log.isLoggable(LOGGING_TAG, Log.INFO) ? Log.i(tag, msg) : 0;
    }
    
    public static int i(String tag, String msg, Throwable tr) {
        return
                Log.isLoggable(LOGGING_TAG, Log.INFO) ? Log.i(tag, msg, tr) : 0;
    }
    
    public static int w(Throwable tr) {
        return w(LOGGING_TAG, tr);
    }    
    
    public static int w(String msg) {
        return w(LOGGING_TAG, msg);
    }    
        
    public static int w(String tag, Throwable tr) {
        // The Throwable-only form logs the exception with no message text.
        return
                Log.isLoggable(LOGGING_TAG, Log.WARN) ? Log.w(tag, tr) : 0;
    }
    
    public static int w(String tag, String msg) {
        return
                Log.isLoggable(LOGGING_TAG, Log.WARN) ? Log.w(tag, msg) : 0;
    }
    
    public static int w(String tag, String msg, Throwable tr) {
        return
                Log.isLoggable(LOGGING_TAG, Log.WARN) ? Log.w(tag, msg, tr) : 0;
    }
    
    public static int e(String msg) {
        return e(LOGGING_TAG, msg);
    }    
    
    public static int e(String tag, String msg) {
        return
                Log.isLoggable(LOGGING_TAG, Log.ERROR) ? Log.e(tag, msg) : 0;
    }
    
    public static int e(String tag, String msg, Throwable tr) {
        return
                Log.isLoggable(LOGGING_TAG, Log.ERROR) ? Log.e(tag, msg, tr) : 0;
    }
    
    public static int wtf(Throwable tr) {
        return wtf(LOGGING_TAG, tr);
    }    
    
    public static int wtf(String msg) {
        return wtf(LOGGING_TAG, msg);
    }    
        
    public static int wtf(String tag, Throwable tr) {
        // ASSERT is the highest level, so wtf output is suppressed only when LOGGING_TAG's level
        // is set to SUPPRESS.
        return
                Log.isLoggable(LOGGING_TAG, Log.ASSERT) ? Log.wtf(tag, tr) : 0;
    }
    
    public static int wtf(String tag, String msg) {
        return
                Log.isLoggable(LOGGING_TAG, Log.ASSERT) ? Log.wtf(tag, msg) : 0;
    }
    
    public static int wtf(String tag, String msg, Throwable tr) {
        return
                Log.isLoggable(LOGGING_TAG, Log.ASSERT) ? Log.wtf(tag, msg, tr) : 0;
    }

}
