// Stand-in for com.singular.sdk.SingularConfig (Singular SDK, not served): the fields PimdApplication
// sets and the project's UserDetailsManager copy reads.
package com.singular.sdk;

import com.gridlayout.GridLayout$PackedMap;

public class SingularConfig {
    public final String apiKey;
    public final String secret;
    public int logLevel;
    public boolean enableLogging;
    public GridLayout$PackedMap userDetails;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }
}
