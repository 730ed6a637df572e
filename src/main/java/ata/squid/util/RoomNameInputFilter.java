/*
 * An InputFilter that screens every edit. The inserted range is passed through filter, which keeps
 * letters, digits and spaces and drops every other character.
 */
package ata.squid.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops typed characters that a room name cannot hold: only letters, digits and spaces stay.
 */
public class RoomNameInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            // Character.isLetterOrDigit also accepts letters and digits outside ASCII, so an
            // accented letter is kept.
            if (Character.isLetterOrDigit(c) || c == ' ') {
                kept.append(c);
            }
        }
        // null keeps the input as typed
        return kept.length() == end - start ? null : kept;
    }
}
