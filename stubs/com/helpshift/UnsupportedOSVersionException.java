// Stand-in for com.helpshift.UnsupportedOSVersionException (Helpshift SDK X, not served): the failure
// the stand-in install() reports.
package com.helpshift;

public class UnsupportedOSVersionException extends Exception {
    public UnsupportedOSVersionException() {
        super("Helpshift is not available");
    }
}
