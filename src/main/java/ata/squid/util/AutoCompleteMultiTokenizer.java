/*
 * Splits text into completion tokens that start at one of several trigger characters and end at
 * whitespace, keeping the trigger in the token. When the whole text starts with one of the
 * optional prefixes, the token starts at index 0. Completed tokens get a trailing space.
 */
package ata.squid.util;

import android.widget.MultiAutoCompleteTextView;

import java.util.List;

public class AutoCompleteMultiTokenizer implements MultiAutoCompleteTextView.Tokenizer {
    protected List<Character> tokens;
    protected List<String> prefixes;
    public AutoCompleteMultiTokenizer(List<Character> tokens) {
        this.tokens = tokens;
    }
    public AutoCompleteMultiTokenizer(List<Character> tokens, List<String> prefixes) {
        this(tokens);
        this.prefixes = prefixes;
    }

    /**
     * Ends at the first whitespace at or after the cursor, or at the text length if there is none.
     */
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
        if (prefixes != null) {
            for(String prefix : prefixes) {
                // A prefix match on the full text is checked before the triggers and wins over
                // them.
                if (text.toString().startsWith(prefix)) {
                    return 0;
                }
            }
        }
        if (tokens == null) {
            return cursor + 1;
        }
        if (cursor < text.length() && !Character.isWhitespace(text.charAt(cursor))) {
            return cursor + 1;
        }
        int i = cursor;

        // Example with triggers '@' and '#': in "hi @bo" with the cursor at 6 the scan stops at i
        // = 4, and text[2] is a space, so 3 is returned and the token is "@bo".
        while (i > 0 && !tokens.contains(text.charAt(i -1))) {
            i--;
        }
        
        if (i == 0) {
            return cursor + 1;
        }
        if (i - 1 <= 0 || Character.isWhitespace(text.charAt(i - 1)) || Character.isWhitespace(text.charAt(i - 2))) {
            return i - 1;
        }
        return cursor + 1;
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        return text + " ";
    }
}
