// Stand-in for com.tapdaq.sdk.common.TMAdError (Tapdaq SDK, not served): the failure the stand-in
// reports, with a message.
package com.tapdaq.sdk.common;

public class TMAdError {
    private final String message;

    public TMAdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
