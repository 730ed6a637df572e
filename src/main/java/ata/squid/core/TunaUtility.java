/*
 * Static helpers with no state of their own. Number formatting uses the default locale. Time
 * strings either delegate to Utility or pick string resources for relative phrases. The rest are a
 * JSON array-to-map helper and store checks on products. Several methods read
 * SquidApplication.sharedApplication for resources, inventory or the tech tree, so that
 * application must be set up before they are called.
 */
package ata.squid.core;

import ata.core.models.Product;
import ata.core.util.Utility;
import ata.squid.common.R;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's number, time and store helpers. Times are Unix seconds, on the server clock unless
 * stated otherwise.
 */
public class TunaUtility {

	/**
	 * Groups thousands; when the string resource shorten_long_decimals is "true", values of a million
	 * and more are shortened (see {@link #formatDecimal(long, boolean)}).
	 */
	public static String formatDecimal(long value) {
		// Read on every call. Boolean.parseBoolean is false for anything but "true", in any letter
		// case, so a missing or odd value disables shortening.
		boolean shorten = Boolean.parseBoolean(SquidApplication.sharedApplication.getResources().getString(R.string.shorten_long_decimals));
		return formatDecimal(value, shorten);
	}

	/**
	 * With shorten, values of a million and more are divided down and get a suffix (M, B, T, Q, P):
	 * 2,500,000 prints "2.5M". Values under 10 keep up to 2 decimals and under 100 one, so
	 * 12345678 prints "12.3M".
	 */
	public static String formatDecimal(long value, boolean shorten) {
		double formatValue = value;
		String suffix = "";
		if (shorten) {
			// Negative values are always below this threshold, so they are never shortened;
			// 999,999 prints "999,999".
			if (value < 1000 * 1000) {
				// Less than a million is not abbreviated
			} else if (value < 1000L * 1000L * 1000L) {
				// Each branch divides by the scale of its suffix: 3,400,000,000 becomes 3.4 with
				// "B", printing "3.4B".
				formatValue /= 1000.0 * 1000.0;
				suffix = "M";
			} else if (value < 1000L * 1000L * 1000L * 1000L) {
				formatValue /= 1000.0 * 1000.0 * 1000.0;
				suffix = "B";
			} else if (value < 1000L * 1000L * 1000L * 1000L * 1000L) {
				formatValue /= 1000.0 * 1000.0 * 1000.0 * 1000.0;
				suffix = "T";
			} else if (value < 1000L * 1000L * 1000L * 1000L * 1000L * 1000L) {
				formatValue /= 1000.0 * 1000.0 * 1000.0 * 1000.0 * 1000.0;
				suffix = "Q";
			} else {
				// Long.MAX_VALUE is about 9.22 × 10^18, so "P" is the last suffix needed and
				// prints at most "9.22P".
				formatValue /= 1000.0 * 1000.0 * 1000.0 * 1000.0 * 1000.0 * 1000.0;
				suffix = "P";
			}
		}
		// The integer instance has no fraction digits and rounds half-even, so values of 100 and
		// up print whole. 999,999,999 becomes 999.999999, which rounds to "1,000M", and 9,999,999
		// prints "10M".
		NumberFormat f = NumberFormat.getIntegerInstance(Locale.getDefault());
		if (formatValue < 10) {
			f.setMaximumFractionDigits(2);
		} else if (formatValue < 100) {
			f.setMaximumFractionDigits(1);
		}
		return f.format(formatValue) + suffix;
	}

	/**
	 * A fractional value (such as a stat bonus) with grouped thousands and up to 2 decimals:
	 * 1234.5 prints "1,234.5".
	 */
	public static String formatFloatDecimal(double value) {
		// Minimum fraction digits stay 0, so 2.0 prints "2" and 2.456 prints "2.46".
		NumberFormat f = NumberFormat.getNumberInstance(Locale.getDefault());
		f.setMaximumFractionDigits(2);
		return f.format(value);
	}

	/**
	 * 3725 seconds gives "01:02:05"; hours are not wrapped at 24.
	 */
	public static String formatHHMMSS(long seconds) {
		return Utility.formatHHMMSS(seconds);
	}

	/**
	 * Only the largest unit: 90061 seconds gives "1 Day".
	 */
	public static String formatApproxTime(long seconds) {
		return Utility.formatApproxTime(seconds);
	}

	/**
	 * Up to units non-zero parts, largest first: 90061 seconds with 2 units gives "1 day, 1 hour".
	 */
	public static String formatDuration(long seconds, int units, boolean abbreviate) {
		return Utility.formatDuration(seconds, units, abbreviate);
	}

	/**
	 * The time left until a date sent by the server as "yyyy-MM-dd HH:mm:ss" (read in the device's
	 * time zone, like the other server date strings), in its largest unit ("3 Hours"). An unreadable
	 * date gives an empty string.
	 */
	public static String approxTimeUntilDateString(String date) {
		try {
			// SimpleDateFormat is built on each call, with the default locale and time zone.
			Date end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
			// The date is compared with the device clock, in milliseconds, then divided to
			// seconds. A date already past gives a negative count to formatApproxTime.
			return formatApproxTime((end.getTime() - System.currentTimeMillis()) / 1000L);
		} catch (ParseException e) {
			return "";
		}
	}

	/**
	 * A countdown as "HH:MM:SS"; when nothing is left, the given text instead.
	 */
	public static String getTimerRemainingString(long secondsLeft, String noTimeLeft) {
		// Zero and negative counts both give noTimeLeft, so a timer that overshoots never shows a
		// negative time.
		if (secondsLeft <= 0) {
			return noTimeLeft;
		}
		return formatHHMMSS(secondsLeft);
	}

	/**
	 * The date and time of a device-clock timestamp, in the device's short format.
	 */
	public static String getAbsoluteTimeString(long timestamp) {
		// The timestamp is in seconds; Date needs milliseconds, hence the factor 1000.
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(timestamp * 1000L));
	}

	/**
	 * How long ago (or until) a device-clock timestamp is, e.g. "5 minutes ago", "in 2 hours".
	 */
	public static String getRelativeTimeString(long timestamp) {
		// For a timestamp 300 seconds ago timeDiff is 300 and fromPast true, which gives the
		// "minutes ago" phrase with 5.
		long timeDiff = Utility.getLocalTime() - timestamp;
		// A zero difference counts as the future.
		boolean fromPast = timeDiff > 0;
		if (!fromPast) {
			timeDiff *= -1;
		}
		return calculateRelativeTimeString(timeDiff, fromPast);
	}

	/**
	 * Buckets: under 5 s a moment, under 60 s seconds, under 3600 s minutes, under 86400 s hours,
	 * then days. Each count is floored: 5400 s is 1 hour and takes the one-hour string; 90 s is 1
	 * minute.
	 */
	private static String calculateRelativeTimeString(long timeDiff, boolean fromPast) {
		final SquidApplication core = SquidApplication.sharedApplication;

		String time;
		if (timeDiff < 5) {
			time = core.getResources().getString(
					fromPast ? R.string.core_time_a_moment_ago : R.string.core_time_a_moment);
		} else if (timeDiff < 60) {
			time = String.format(core.getResources().getString(
					fromPast ? R.string.core_time_seconds_ago : R.string.core_time_seconds),
					timeDiff);
		} else if (timeDiff < 3600) {
			final long minutes = (timeDiff / 60);
			if (minutes == 1) {
				time = core.getResources().getString(
						fromPast ? R.string.core_time_one_minute_ago : R.string.core_time_one_minute);
			} else {
				time = String.format(core.getResources().getString(
						fromPast ? R.string.core_time_minutes_ago : R.string.core_time_minutes),
						minutes);
			}
		} else if (timeDiff < 86400) {
			final long hours = (timeDiff / 3600);
			if (hours == 1) {
				time = core.getResources().getString(
						fromPast ? R.string.core_time_one_hour_ago : R.string.core_time_one_hour);
			} else {
				time = String.format(core.getResources().getString(
						fromPast ? R.string.core_time_hours_ago : R.string.core_time_hours),
						hours);
			}
		} else if (timeDiff < 8553600) {
			final long days = (timeDiff / 86400);
			if (days == 1) {
				time = core.getResources().getString(
						fromPast ? R.string.core_time_one_day_ago : R.string.core_time_one_day);
			} else {
				time = String.format(core.getResources().getString(
						fromPast ? R.string.core_time_days_ago : R.string.core_time_days),
						days);
			}
		} else {
			// 99 days and more
			time = core.getResources().getString(
					fromPast ? R.string.core_time_long_ago : R.string.core_time_long);
		}
		return time;
	}

	/**
	 * The objects of the array keyed by their string field key.
	 */
	public static Map<String, JSONObject> JSONArrayToMap(JSONArray array, String key) throws JSONException {
		// A key seen twice keeps the later object; an object without the key makes getString
		// throw, ending the whole conversion.
		Map<String, JSONObject> map = new HashMap<String, JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			map.put(object.getString(key), object);
		}
		return map;
	}

	/**
	 * False when the player already holds the most allowed of an item the product gives (e.g. a
	 * one-off essentials bundle bought before).
	 */
	public static boolean checkIAPCanBePurchased(Product product) {
		// No item list, or an empty one, means nothing can be at its cap, so the product is always
		// allowed.
		if (product.productItemList == null) {
			return true;
		}
		SquidApplication core = SquidApplication.sharedApplication;
		Inventory inventory = core.accountStore.getInventory();
		for (Product.ProductItem productItem : product.productItemList) {
			Item item = core.techTree.getItem(productItem.itemId);
			// Items missing from the tech tree, or with a maxCount of 0 or less, count as
			// unlimited and never block a purchase.
			if (item == null || item.maxCount <= 0) {
				continue;
			}
			PlayerItem owned = inventory.getItem(productItem.itemId);
			// Any one capped item blocks the whole product: with maxCount 1 and one owned, the
			// result is false.
			if (owned != null && owned.getCount() >= item.maxCount) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A subscription of the first kind: sold without the tier display details of the later ones.
	 */
	public static boolean productIsV1Subscription(Product product) {
		return product.subscriptionDisplayDetails == null;
	}

	/**
	 * The duration key that ends a subscription product id, after its last '_' or '.' (e.g. "m"
	 * for monthly, "q" for quarterly).
	 */
	public static String getDurationFromProductId(String productId) {
		// For "pro.sub_q" the last separator is the '_', which gives "q". With no separator index
		// is -1 and the whole id comes back; an id ending in a separator gives "".
		int index = Math.max(productId.lastIndexOf('_'), productId.lastIndexOf('.'));
		return productId.substring(index + 1);
	}
}
