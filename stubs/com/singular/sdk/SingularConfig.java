// Stand-in for com.singular.sdk.SingularConfig (Singular SDK, not served): the fields PimdApplication
// sets and the project's UserDetailsManager copy reads.
package com.singular.sdk;

public class SingularConfig {
    public final String apiKey;
    public final String secret;
    public int logLevel;
    public boolean enableLogging;
    public UserDetails userDetails;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }
}
