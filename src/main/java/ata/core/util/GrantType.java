package ata.core.util;

/**
 * Grant type values sent when requesting an access token.
 */
public class GrantType {

    /**
     * Username/password authentication.
     */
    public static final String PASSWORD = "password";

    /**
     * Temporary account grant.
     */
    public static final String TEMPORARY = "urn:athinkingape:temporary:v1";

    /**
     * Verification code grant.
     */
    public static final String VERIFICATION = "verification";

    /**
     * Facebook grant.
     */
    public static final String FACEBOOK = "urn:athinkingape:facebook:v1";

    /**
     * Refresh token used to obtain a renewed access token.
     */
    public static final String REFRESH_TOKEN = "refresh_token";

}
