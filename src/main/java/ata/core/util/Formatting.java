/*
 * Both formatters split their input on bracketed tags with one regex. plainFormattedString drops
 * every tag, while richFormattedString turns open and close pairs into bold or color spans.
 * MessageFormat fills placeholders such as {0}, and color tag names are looked up as Android color
 * resources and cached in a static map.
 */
package ata.core.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import ata.core.ATAApplication;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Provides client utilities for API-based "rich" strings.<br />
 * <br />
 * A rich string contains BB-code- or HTML-style tags such as "[b]Bold[/b]" and
 * "[green]Green[/green]", which are represented as {@link Spannable} strings
 * (in particular, {@link SpannableStringBuilder}s) and used in the UI.
 */
public class Formatting {

    /**
     * Resolved color ints keyed by resource name; filled lazily by getColorValue and never
     * cleared.
     */
    private static Map<String, Integer> colors;
    static {
        colors = new HashMap<String, Integer>();
    }

    private static Pattern tagPattern;
    static {
        // Matches a word of letters, digits or underscores in square brackets with an optional
        // leading slash, such as "[b]" or "[/green]".
        tagPattern = Pattern.compile("(\\[/?\\w+\\])");
    }

    public static int getColorValue(String color) {
        Context context = ATAApplication.sharedApplication;
        Integer value = colors.get(color);
        if (value == null) {
            int id = context.getResources().getIdentifier(color, "color", context.getPackageName());
            if (id == 0) {
                throw new RuntimeException("No such color resource: " + color);
            }
            value = context.getResources().getColor(id);
            colors.put(color, value);
        }
        return value;
    }

    public static String plainFormattedString(String formatted, Object... arguments) {
        String[] parts = tagPattern.split(formatted);
        StringBuilder unformatted = new StringBuilder();
        for (String part : parts) {
            unformatted.append(part);
        }
        // Tags are removed before formatting, so "[b]{0}[/b] left" with argument 3 becomes "3
        // left".
        return MessageFormat.format(unformatted.toString(), arguments);
    }

    public static Spannable richFormattedString(String formatted, Object... arguments) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        LinkedList<Style> styles = new LinkedList<Style>();
        String s = formatted;
        String[] parts;
        // Each pass splits off the text before the next tag and formats it on its own, so a
        // placeholder cannot span a tag.
        while ((parts = tagPattern.split(s, 2)).length > 0) {
            builder.append(MessageFormat.format(parts[0], arguments));
            if (parts.length < 2) {
                break;
            }

            // Strips the brackets from the matched tag: for "a[b]x[/b]" the parts are "a" and
            // "x[/b]", giving substring(2, 3) = "b".
            String tag = s.substring(parts[0].length() + 1, s.length() - parts[1].length() - 1);
            if (tag.startsWith("/")) {
                // A closing tag ends the most recently opened one, whatever name follows the
                // slash. With no open tag, removeFirst throws NoSuchElementException, and open
                // tags that are never closed get no span.
                Style style = styles.removeFirst();
                String color = style.tag;
                Object span = null;
                // "b" means bold; any other name is treated as a color resource.
                if (color.equals("b")) {
                    span = new StyleSpan(Typeface.BOLD);
                } else {
                    span = new ForegroundColorSpan(getColorValue(color));
                }
                builder.setSpan(span, style.start, builder.length(), 0);
            } else {
                styles.addFirst(new Style(tag, builder.length()));
            }
            s = parts[1];
        }
        return builder;
    }

    public static class Style {
        final String tag;
        final int start;
        public Style(String tag, int start) {
            this.tag = tag;
            this.start = start;
        }
    }

}
