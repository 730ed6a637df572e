/*
 * Finds completion tokens that follow a single trigger character, '@' unless another is given, and
 * end at whitespace. The returned start lies after the trigger, so the trigger is not part of the
 * token. Completed tokens get a trailing space.
 */
package ata.squid.util;

import android.widget.MultiAutoCompleteTextView;

public class AutoCompleteTokenizer implements MultiAutoCompleteTextView.Tokenizer {
    private char token;
    public AutoCompleteTokenizer() {
        this('@');
    }

    public AutoCompleteTokenizer(char token) {
        this.token = token;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        int i = cursor;
        int len = text.length();

        while (i < len) {
            if (Character.isWhitespace(text.charAt(i))) {
                return i;
            } else {
                i++;
            }
        }

        return len;
    }

    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        if (cursor < text.length() && !Character.isWhitespace(text.charAt(cursor))) {
            return cursor + 1;
        }
        int i = cursor;

        // Walking back, whitespace met before any trigger means no token, and cursor + 1 is
        // returned.
        while (i > 0 && text.charAt(i - 1) != token) {
            if (Character.isWhitespace(text.charAt(i - 1))) {
                return cursor + 1;
            }
            i--;
        }

        while (i < cursor && text.charAt(i) == token) {
            i++;
        }
        
        if (i == 0) {
            return cursor + 1;
        } else if (i <= 1 || token == ' ' || Character.isWhitespace(text.charAt(i - 2))) {
            return i;
        }
        return cursor + 1;
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        return text + " ";
    }
}
