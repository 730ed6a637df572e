/*
 * Input that is not valid Base64 makes android.util.Base64 throw IllegalArgumentException.
 */
package ata.core.util;

/**
 * Base64 decoding of the server's encoded payloads (standard alphabet, line breaks ignored).
 */
public class Base64 {

    public static byte[] decode(String encoded) {
        return android.util.Base64.decode(encoded, android.util.Base64.DEFAULT);
    }
}
