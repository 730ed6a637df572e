/*
 * String grant-type values kept as constants: two plain names and two URN-style strings sharing
 * one prefix.
 */
package ata.squid.core;

public class GrantType {
    public static final String PASSWORD="password";
    public static final String TEMPORARY="urn:athinkingape:temporary:v1";
    public static final String FACEBOOK = "urn:athinkingape:facebook:v1";
    public static final String REFRESH_TOKEN = "refresh_token";
}
