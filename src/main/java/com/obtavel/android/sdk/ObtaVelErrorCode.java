/*
 * Enumerates ad-request failure reasons, each with a one-byte code and a human-readable
 * description. A static map decodes a byte back into its constant.
 */
package com.obtavel.android.sdk;

import java.util.HashMap;
import java.util.Map;

public enum ObtaVelErrorCode {

    // Enum declarations.
    NO_FILL((byte) 1, "No ad found."),
    SERVER_ERROR((byte) 2, "Unable to connect to obtaVel AdServer."),
    INTERNAL_ERROR((byte) 3, "Unable to serve ad due to invalid internal state."),
    CANCELLED((byte) 4, "Ad request was cancelled.");

    private byte value;
    private String description;

    ObtaVelErrorCode(byte value, String description) {

        this.value = value;
        this.description = description;
    }

    public final byte getValue() {

        return value;
    }

    public final String getDescription() {

        return description;
    }

    private static final Map<Byte, ObtaVelErrorCode> OBTAVEL_ERROR_CODE_MAP =
            new HashMap<>();

    static {
        for (ObtaVelErrorCode errorCode : ObtaVelErrorCode.values()) {
            OBTAVEL_ERROR_CODE_MAP.put(errorCode.getValue(), errorCode);
        }
    }

    /**
     * Overloads the String-based enum valueOf. An unknown code, for example (byte) 5, returns null
     * rather than throwing.
     */
    public static ObtaVelErrorCode valueOf(byte code) {

        return OBTAVEL_ERROR_CODE_MAP.get(code);
    }
}
