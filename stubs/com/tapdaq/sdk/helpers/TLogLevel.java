// Stand-in for com.tapdaq.sdk.helpers.TLogLevel (Tapdaq SDK, not served).
package com.tapdaq.sdk.helpers;

public enum TLogLevel {
    DEBUG
}
