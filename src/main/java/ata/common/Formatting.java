/*
 * Builds display strings from templates that mix MessageFormat placeholders with bracketed tags
 * such as [b]...[/b] or a color resource name in brackets. plainFormattedString drops every tag
 * and formats the rest. richFormattedString formats the text between tags piece by piece and turns
 * each matching pair into a bold or foreground-color span. Color names go through getColorValue,
 * which caches resource lookups in a static map, so colorResources must be set before any color is
 * used.
 */
package ata.common;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import ata.squid.core.Utility;
import ata.squid.core.application.SquidApplication;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Pattern;

public class Formatting {
	public static Resources colorResources = null;
	private static Map<String, Integer> colors = new HashMap<String, Integer>();

	public static int getColorValue(String i_Color) {
		Integer retval = colors.get(i_Color);
		// On a cache miss the color is looked up by resource name in the application package; an
		// id of 0 means there is no such resource.
		if(retval == null) {
			int colorId = Formatting.colorResources.getIdentifier(i_Color, "color",
					SquidApplication.sharedApplication.getPackageName());
			if (colorId == 0) {
				throw new RuntimeException("No such color resource: " + i_Color);
			}
			retval = Formatting.colorResources.getColor(colorId);
			colors.put(i_Color, retval);
		}
		return retval;
	}

	/**
	 * Matches a bracketed run of word characters, optionally after a slash: "[b]" or "[/b]".
	 */
	private static Pattern tagPattern = Pattern.compile("(\\[/?\\w+\\])");

	public static String plainFormattedString(String format, Object... args) {
		// Splitting on tags and joining the pieces drops them: "Hi [b]{0}[/b]" becomes "Hi {0}"
		// before formatting.
		String[] pieces = tagPattern.split(format);
		StringBuilder sb = new StringBuilder();
		for (String piece : pieces) {
			sb.append(piece);
		}
		return MessageFormat.format(sb.toString(), args);
	}

	private static class Style {
		final String tag;
		final int start;

		Style(String tag, int start) {
			this.tag = tag;
			this.start = start;
		}
	}

	public static Spannable richFormattedString(String format, Object... args) {
		String original = format;
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		LinkedList<Style> styleStack = new LinkedList<Style>();

		while (true) {
			// A limit of 2 splits at the first tag only: "a[b]c[/b]" gives "a" and "c[/b]".
			String[] pcs = tagPattern.split(format, 2);
			if (pcs.length > 0) {
				// Each piece is formatted on its own, so a placeholder cannot span a tag.
				ssb.append(MessageFormat.format(pcs[0], args));
			}
			if (pcs.length < 2) {
				break;
			}
			// Takes the tag text from the lengths of both pieces: for "a[b]c[/b]" (length 9) the
			// start is 1+1=2 and the end is 9-5-1=3, giving "b".
			String rawTag = format.substring(pcs[0].length() + 1,
					format.length() - pcs[1].length() - 1);
			String tag = rawTag;
			if (tag.startsWith("/")) {
				// Closing tags pop the most recently opened tag, so pairs must nest.
				Style style = styleStack.removeFirst();
				if (Utility.DEBUG && (style == null || !style.tag.equals(tag.substring(1)))) {
					throw new RuntimeException("Imbalanced format "+original);
				}
				// Outside debug, the opened tag decides the style, whatever name the closing tag
				// carries.
				tag = style.tag;
				CharacterStyle cs;
				if (tag.equals("b")) {
					cs = new StyleSpan(Typeface.BOLD);
				} else { // color resource name
					cs = new ForegroundColorSpan(getColorValue(tag));
				}
				// The span runs from where the tag opened to the current end of the built text.
				ssb.setSpan(cs, style.start, ssb.length(), 0);
			} else {
				// Records the span start as an offset in the built text, not in the template.
				styleStack.addFirst(new Style(tag, ssb.length()));
			}
			format = pcs[1];
		}
		if (Utility.DEBUG && !styleStack.isEmpty()) {
			throw new RuntimeException("Imbalanced format "+original);
		}
		return ssb;
	}
}
