// Stand-in for com.tapdaq.sdk.helpers.TLog (Tapdaq SDK, not served): the stand-in SDK logs nothing.
package com.tapdaq.sdk.helpers;

public class TLog {
    public static void setLoggingLevel(TLogLevel level) {
    }
}
