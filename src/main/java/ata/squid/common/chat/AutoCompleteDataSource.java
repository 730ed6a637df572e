/*
 * Holds one chat autocomplete suggestion: its type (mention or sticker), its visible text, the
 * prefix that triggers it and, for stickers, the item id. toString joins prefix and text, and both
 * sorting and the dropdown use that joined string.
 */
package ata.squid.common.chat;

import androidx.annotation.NonNull;

public class AutoCompleteDataSource implements Comparable<AutoCompleteDataSource> {
        
        public static final char TOKEN_AT = '@';
        public static final char TOKEN_CHATGAME = '/';
        
        public static final int TYPE_AT = 0; // @name
        public static final int TYPE_STICKER = 1; // /s stickerpack

        /**
         * Joins the chat-game token, the letter s and a trailing space into "/s ", the prefix that
         * sticker suggestions carry and the tokenizer watches for.
         */
        public static final String PREFIX_STICKER = "" + TOKEN_CHATGAME + "s ";
        
        public int type;
        public String text;
        public String prefix;

        public int stickerId;

        public AutoCompleteDataSource(int type, String text, String prefix) {
            this.type = type;
            this.text = text;
            this.prefix = prefix;
        }
        
        public AutoCompleteDataSource(int type, String text, String prefix, int stickerId) {
            this(type, text, prefix);
            this.stickerId = stickerId;
        }
        
        @Override
        @NonNull
        public String toString() {
            return prefix + text;
        }
        
        @Override
        public int compareTo(AutoCompleteDataSource another) {
            // Compares case-insensitively on prefix plus text, so "@Bob" and "@bob" return 0, and
            // "/s cat" sorts before "@amy" because '/' comes before '@'.
            return String.CASE_INSENSITIVE_ORDER.compare(this.toString(), another.toString());
        }
    }
