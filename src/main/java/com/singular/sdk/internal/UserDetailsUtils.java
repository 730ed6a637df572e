package com.singular.sdk.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Normalizes and hashes raw user identifiers (email / phone) into the parameter keys Singular's
 * matching pipeline expects.
 */
public abstract class UserDetailsUtils {

    public static final SingularLog logger = new SingularLog("UserDetailsUtils");

    public static final char[] HEX = "0123456789abcdef".toCharArray();

    static String validateEmail(@NonNull String raw) {
        if (!Utils.isEmptyOrNull(raw) && UserDetailsUtils.isValidEmail(raw)) {

            return raw;
        } else {
            UserDetailsManager.logger.error("setUserDetails: rejected email. not a valid email address");
        }

        return null;
    }

    static String validatePhone(@NonNull String raw) {
        if (!Utils.isEmptyOrNull(raw) && UserDetailsUtils.isValidPhone(raw)) {
            return raw;
        } else {
            UserDetailsManager.logger.error("setUserDetails: rejected phone. has fewer than 6 digits");
        }

        return null;
    }

    /**
     * Checks that a host-supplied pre-hashed value looks like a SHA-256 hex string and not like a
     * raw email.
     */
    static boolean validatePreHashed(@Nullable String preHashed) {
        if (Utils.isEmptyOrNull(preHashed)) {
            return false;
        }
        String trimmed = preHashed.trim();
        if (trimmed.contains("@")) {
            logger.error("setUserDetails: pre-hashed value looks like a raw email (contains '@'). Pass raw email/phone and the SDK will hash them, or pass a SHA-256 hex string to the pre-hashed setters.");
            return false;
        }
        // The '@' check comes first so a raw email gets its own error message; only exactly 64 hex
        // characters after trimming pass.
        if (trimmed.matches("[0-9a-fA-F]{64}")) {
            return true;
        }
        logger.error("setUserDetails: pre-hashed value is not a valid SHA-256 hex string.");
        return false;
    }

    private static boolean isValidEmail(@NonNull String email) {
        email = email.trim();

        int atIndex = email.indexOf("@");
        if (atIndex < 0) return false;

        if (email.indexOf("@", atIndex + 1) != -1) return false;

        int dotIndex = email.indexOf(".", atIndex + 1);
        if (dotIndex == -1) return false;

        if (dotIndex >= email.length() - 1) return false;

        return true;
    }

    private static boolean isValidPhone(@NonNull String phone) {
        // A value with fewer than 6 digits is rejected.
        String digits = phone.replaceAll("[^0-9]", "");
        // Counts only digits, so "+1 (555) 12" gives 6 digits and passes while separators are
        // ignored.
        if (digits.length() < 6) return false;

        return true;
    }

    /**
     * Expands a raw {@code email}/{@code phone} pair into the full set of parameter keys expected by
     * the backend. No-ops if both inputs are {@code null}/empty. The "normal" identifier is
     * normalized first (email/phone), then the "normal digest" identifier.
     *
     * @return ordered map of param key -> normalized plaintext value; empty when both inputs are
     *     blank.
     */
    @NonNull
    static Map<String, String> normalizeAndHash(@Nullable String email, @Nullable String phone) {
        // Empty/null email -> skip email variants
        // Empty/null phone -> skip phone variants
        // Prevents downstream hashing from being triggered with null values
        LinkedHashMap<String, String> out = new LinkedHashMap<>();

        if (Utils.isEmptyOrNull(email)) {
            logger.debug("normalize: no email provided, skipping email variants");
        } else {
            try {
                String st = email.trim().toLowerCase(Locale.ROOT); // "normal"
                if (!Utils.isEmptyOrNull(st)) {
                    out.put("em_s256_std", st);
                    // Only Gmail addresses get the extra key, because there dots and "+tag" in the
                    // local part do not change the mailbox.
                    if (st.endsWith("@gmail.com") || st.endsWith("@googlemail.com")) {
                        String nd = st; // "normal digest"
                        int atIdx = nd.indexOf("@");
                        if (atIdx >= 0) {
                            String localPart = nd.substring(0, atIdx);
                            String domain = nd.substring(atIdx);
                            localPart =
                                    localPart.replaceAll("\\+.*", "").replace(".", "");
                            nd = localPart + domain;
                        }
                        out.put("em_s256_nd", nd);
                    }
                }

            } catch (Throwable t) {
                logger.error("normalize: failed to normalize email", t);
                SingularInstance.collectError("e175");
            }
        }

        if (Utils.isEmptyOrNull(phone)) {
            logger.debug("normalize: no phone provided, skipping phone variants");
        } else {
            try {
                String phoneTrimmed = phone.trim();
                // The plus is checked after trimming; "+44 20 7946" gives "+44207946" for the e1
                // key and "44207946" for the d key.
                boolean hadLeadingPlus = phoneTrimmed.startsWith("+"); // "ph_s256_e1"

                String digits = phoneTrimmed.replaceAll("[^0-9]", "");
                // If the input had no digits, a lone "+" is never produced, because the prefix is
                // added only to a non-empty digit string.
                if (Utils.isEmptyOrNull(digits)) digits = null;
                else if (hadLeadingPlus) digits = "+" + digits;
                if (!Utils.isEmptyOrNull(digits)) out.put("ph_s256_e1", digits);
            } catch (Throwable t) {
                logger.error("normalize: failed to normalize phone to E.164", t);
                SingularInstance.collectError("e176");
            }

            try {
                // Send the digits regardless of whether the original had a leading "+".
                String digitOnly = phone.replaceAll("[^0-9]", ""); // "ph_s256_d"
                if (Utils.isEmptyOrNull(digitOnly)) digitOnly = null;
                if (!Utils.isEmptyOrNull(digitOnly)) out.put("ph_s256_d", digitOnly);
            } catch (Throwable t) {
                logger.error("normalize: failed to normalize phone to digits", t);
                SingularInstance.collectError("e177");
            }
        }

        return out;
    }

    /**
     * Produces a lowercase SHA-256 hex digest of the given input.
     *
     * @return 64-character lowercase hex string, or {@code null} on error.
     */
    static String sha256Hex(@Nullable String input) {
        if (Utils.isEmptyOrNull(input)) {
            logger.debug("sha256Hex: empty or null value, nothing to hash");
            return null;
        }

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] d = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            char[] hex = new char[d.length * 2];
            for (int i = 0; i < d.length; i++) {
                int b = d[i] & 0xff;
                // The high nibble comes first: byte 0xAB becomes "ab"; 32 digest bytes give 64
                // characters.
                hex[i * 2] = HEX[b >>> 4];
                hex[i * 2 + 1] = HEX[b & 0x0f];
            }
            return new String(hex);
        } catch (Throwable t) {
            logger.error("sha256Hex: failed to hash user details value", t);
            SingularInstance.collectError("e180");
            return null;
        }
    }
}
