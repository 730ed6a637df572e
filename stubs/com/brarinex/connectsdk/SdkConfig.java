// Stands in for a class missing from the project's partial copy of the brarinex connect push SDK (src/main/java/com/brarinex):
// the SDK's settings; only its tag is read.
package com.brarinex.connectsdk;

class SdkConfig {
    private static final SdkConfig instance = new SdkConfig();

    final String tag = "ConnectSDK";

    static SdkConfig getInstance() {
        return instance;
    }
}
