/*
 * An InputFilter whose filter strips everything except ASCII letters, digits, underscore and
 * hyphen from the inserted range of each edit.
 */
package ata.squid.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops typed characters that a username cannot hold: only letters a-z and A-Z, digits,
 * underscore and hyphen stay.
 */
public class UsernameInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String typed = source.subSequence(start, end).toString();
        // Unlike the room-name filter, only a to z and A to Z count as letters here; the hyphen is
        // escaped inside the class. For example, "é-1" becomes "-1".
        String kept = typed.replaceAll("[^a-zA-Z0-9_\\-]", "");
        // null keeps the input as typed
        return kept.equals(typed) ? null : kept;
    }
}
