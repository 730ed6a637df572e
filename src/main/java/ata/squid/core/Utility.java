package ata.squid.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import ata.squid.core.application.SquidApplication;
import ata.squid.core.stores.AccountStore;
import ata.squid.pimd.R;

import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class Utility {
	public static final boolean DEBUG = android.util.Log.isLoggable("Squid_DebugLog", Log.DEBUG);
	private static final String TAG = Utility.class.getCanonicalName();
	
	public static final String SENDER_ID = "android@mailer.example";
	public static String UUID_OVERRIDE = null;
	protected static final String PREFS_FILE = "device_id.xml";
	protected static final String PREFS_DEVICE_ID = "device_id";
	protected static final String UNSEEDED_ANDROID_ID = "9774d56d682e549c";
	protected static final String REFERRER = "referrer";
	
	/**
	 * Uses a TreeMap, so keys come out in sorted order and the JSON text is stable across calls.
	 * Optional fields are left out entirely when null, never sent as null. Each getter runs twice,
	 * once for the null check and once for the value.
	 */
	public static String getClientInformationMap() {
		Map<String, Object> clientInformation = Maps.newTreeMap();
		
		clientInformation.put("uuid", getUuid());
		
		if (getAndroidId() != null) {
			clientInformation.put("android_id", getAndroidId());
		}
		if (getMacAddress() != null) {
			Map<String, String> etherMap = Maps.newTreeMap();
			etherMap.put("1", getMacAddress());
			clientInformation.put("ether_map", new JSONObject(etherMap));
		}
		if (getTelephonyDeviceId() != null) {
			clientInformation.put("imei", getTelephonyDeviceId());
		}
		if (getPhoneNumber() != null) {
			clientInformation.put("phone_number", getPhoneNumber());
		}
		if (getReferrer() != null) {
			clientInformation.put("referrer", getReferrer());
		}
		
		clientInformation.put("os_version", getOSVersion());
		clientInformation.put("os_name", getOSName());
		clientInformation.put("hardware_version", getDevicePlatformString());
		
		return new JSONObject(clientInformation).toString();
	}
	public static String getMacAddress() {
		String macAddress = null;
		try {
			File f = new File("/proc/net/arp");
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
			// Only the first data row after the header is searched for a MAC-shaped token. Any
			// failure, including a missing file, yields null.
			br.readLine(); //skip the header
			String wlan0 = br.readLine();
			if (wlan0 != null) {
				// Matches six hex pairs separated by ':' or '-', for example 00:1a:2b:3c:4d:5e.
				Pattern p = Pattern.compile("([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})");
				Matcher m = p.matcher(wlan0);
				if (m.find()) {
					macAddress = m.group();
				}
			}
		} catch (Exception e) {  }
		return macAddress;
	}
	
	/**
	 * 
	 * @return the Android ID of the current device
	 */
	public static String getAndroidId() {
		SquidApplication core = SquidApplication.sharedApplication;
		String androidId = Settings.Secure.getString(core.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// this is the "unseeded" value emulators give for Secure.ANDROID_ID
		if (UNSEEDED_ANDROID_ID.equals(androidId)) {
			androidId = null;
		}
		
		return androidId;
	}
	
	/**
	 * 
	 * @return the device IMEI of the current device
	 */
	public static String getTelephonyDeviceId() {
		String IMEI = ((TelephonyManager) SquidApplication.sharedApplication.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		
		// An all-zero device ID is treated as absent, like a null, so it never feeds the UUID or
		// the client map.
		if ("000000000000000".equals(IMEI)) {
			IMEI = null;
		}
		
		return IMEI;
	}
	
	/**
	 * 
	 * @return the phone number of the current device
	 */
	public static String getPhoneNumber() {
		return ((TelephonyManager) SquidApplication.sharedApplication.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
	}
	
	/**
	 * 
	 * @return a UUID/GUID Tag/ID for this device
	 */
	public static String getUuid() {
		String uuid;
		
		// When set, UUID_OVERRIDE is returned without reading any device ID or preference.
		if(UUID_OVERRIDE != null) {
			uuid = UUID_OVERRIDE;
		} else {
			final SharedPreferences prefs = SquidApplication.sharedApplication.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			String androidId = getAndroidId(), imei = getTelephonyDeviceId();
			
			// Identity preference order: Android ID plus IMEI, then either one alone, then a
			// random UUID kept in preferences. The same device IDs always give the same UUID, so
			// changing this order or the concatenation changes every derived device UUID.
			if (androidId != null && imei != null) {
				uuid = UuidFromStrings(androidId, imei);
			} else if (androidId != null) {
				uuid = UuidFromStrings(androidId);
			} else if (imei != null) {
				uuid = UuidFromStrings(imei);
			} else {
				//grab an old device ID
				uuid = prefs.getString(PREFS_DEVICE_ID, null);
				// A random UUID is made only when no stored value exists. It is saved with
				// commit() so later calls return the same value.
				if (uuid == null) {
					uuid = UUID.randomUUID().toString();
					prefs.edit().putString(PREFS_DEVICE_ID, uuid).commit();
				}
			}
		}
		
		return uuid;
	}
	
	/**
	 * 
	 * @return the current Unix time in seconds
	 */
	public static int getLocalTime() {
		// Seconds since the epoch fit in an int only up to 2147483647, which is early 2038. After
		// that the cast wraps to a negative value.
		return (int)(System.currentTimeMillis()/1000L);
	}

	/*
	 * Generates a UUID from the concatenated strings. If UTF-8 encoding is unavailable, a random UUID is used instead.
	 */
	private static String UuidFromStrings(String... strings) {
		StringBuilder builder = new StringBuilder();
		for (String string : strings) {
			builder.append(string);
		}
		String uuid;

		try {
			// nameUUIDFromBytes gives a name-based (type 3, MD5) UUID, so the same input string
			// always maps to the same UUID.
			uuid = UUID.nameUUIDFromBytes(builder.toString().getBytes("utf8")).toString();
		} catch (UnsupportedEncodingException e) {
			uuid = UUID.randomUUID().toString();
		}
		
		return uuid;
	}

	public static String getDevicePlatformString() {
		return String.format("%s %s (%s, %s)", 
				Build.BRAND, 
				Build.PRODUCT, 
				Build.DISPLAY,
				Build.HARDWARE);
	}
	
	/**
	 * 
	 * @return a string with the current device's screen size (in pixels) and screen density (in dpi)
	 * Ex: 853x480 (240 dpi)
	 */
	public static String getDeviceScreenMetrics() {
		WindowManager windowManager = (WindowManager) SquidApplication.sharedApplication.getSystemService(Context.WINDOW_SERVICE);
		if(windowManager != null) {
			Display display = windowManager.getDefaultDisplay();
			if(display != null) {
				DisplayMetrics metrics = new DisplayMetrics();
				display.getMetrics(metrics);
				return String.format("%dx%d (%d dpi)", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi);
			}
		}
		return "unknown";
	}
	
	/**
	 * 
	 * @return shoves a Squid-specific orientation integer into our one output integer.
	 */
	public static int getScreenOrientation() {
        // Unlike getDeviceScreenMetrics, this does not check the window manager or display for
        // null. It returns 3 when square, 1 for portrait and 2 for landscape.
        final WindowManager windowManager = 
                ((WindowManager)(SquidApplication.sharedApplication
                                  .getSystemService(Context.WINDOW_SERVICE)));
        final Display display = windowManager.getDefaultDisplay();
        final int width = display.getWidth();
        final int height = display.getHeight();
        final int orientation;
        if (width == height) {
            orientation = 3; // square
        } else {
            if (width < height) {
                orientation = 1; // portrait
            } else {
                orientation = 2; // landscape
            }
        }
        return orientation;
	}
	
	/**
	 * 
	 * @return the Android call for what "version" of Android is running.  Not the API version.
	 */
	public static String getOSVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * 
	 * @return the OS name.
	 */
	public static String getOSName() {
		return "Android";
	}

	/**
	 * 
	 * @return the app versionCode.
	 */
	public static String getAppVersion() {

		SquidApplication core = SquidApplication.sharedApplication;
		// The default "0" is kept if the package lookup fails.
		String versionCode = "0";
		int code = 0;

		try {
			code = core.getPackageManager().getPackageInfo(core.getPackageName(), 0).versionCode;
			versionCode = Integer.toString(code);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}

	public static String formatDecimal(long value) {
		double formatValue = value;
		String suffix = "";
		boolean shortenDecimal = Boolean.parseBoolean(SquidApplication.sharedApplication.getResources().getString(R.string.shorten_long_decimals));
		if (shortenDecimal) {
			// Values below one million print in full. Each higher band divides by a power of 1000
			// and adds a suffix. For example, 2,500,000 becomes 2.5 with suffix M and prints
			// "2.5M".
			if (value < 1000 * 1000) {
				//If less than a million don't abbreviate it
			} else if (value < 1000L * 1000L * 1000L) {
				formatValue /= 1000.0 * 1000.0; // Millions
				suffix = "M";
			} else if (value < 1000L * 1000L * 1000L * 1000L) {
				formatValue /= 1000.0 * 1000.0 * 1000.0; // Billions
				suffix = "B";
			} else if (value < 1000L * 1000L * 1000L * 1000L * 1000L) {
				formatValue /= 1000.0 * 1000.0 * 1000.0 * 1000.0; // Trillions
				suffix = "T";
			} else if (value < 1000L * 1000L * 1000L * 1000L * 1000L * 1000L) {
				formatValue /= 1000.0 * 1000.0 * 1000.0 * 1000.0 * 1000.0; // Quadrillion
				suffix = "Q";
			} else {
				formatValue /= 1000.0 * 1000.0 * 1000.0 * 1000.0 * 1000.0 * 1000.0; // Quintillion
				suffix = "P";
			}
		}
		// The integer instance shows no fraction digits by default. Values under 10 get up to 2
		// decimals and values under 100 get 1, so 12345678 shows as "12.3M" and 123456789 as
		// "123M".
		NumberFormat f = NumberFormat.getIntegerInstance(Locale.getDefault());
		if (formatValue < 10) {
			f.setMaximumFractionDigits(2);
		} else if (formatValue < 100) {
			f.setMaximumFractionDigits(1);
		}
		return f.format(formatValue) + suffix;
	}


	/**
	 * Returns the resourceID given an achievement ID.  Defaults to the resource for achievement 01 when ID is not explicitly associated.
	 * @param achievementID: The ID for a specific achievement
	 * @param small: Boolean denoting whether to return the small thumbnail resource
	 * @return Resource to the associated achievement thumbnail
	 */
	public static int achievementResId(int achievementID, boolean small){
		// IDs outside 1..14 fall back to 1. The ID is zero-padded to two digits, so 7 looks up
		// "achievement_id07" or "achievement_id07_thumbnail". getIdentifier returns 0 if no such
		// drawable exists.
		if (achievementID < 1 || achievementID > 14 )
			achievementID = 1;

		String id;

		if (achievementID < 10)
			id = "0" + achievementID;
		else
			id = achievementID+"";
		return SquidApplication.sharedApplication.getResources().getIdentifier("achievement_id" + id + (small ? "_thumbnail" : ""), "drawable", SquidApplication.sharedApplication.getPackageName());
	}

	/**
	 * Signs the given text with HmacSHA1.
	 *  
	 * @param clearText what we want to sign
	 * @param secret the signing key
	 * @return Base64 encoded HmacSHA1 value
	 */
    public static String signClearText(String clearText, String secret) {
        // Any exception, including a null secret or text, is swallowed, and the method returns
        // null.
        String signature = null;

        try {
            // key byte array
            byte[] key = secret.getBytes("UTF-8");
            // create a key based on our byte array
            SecretKeySpec keySpec = new SecretKeySpec(key, "HmacSHA1");
            // create an hmac_sha1 Mac instance
            //  and initialize with our key
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(keySpec);
            // compute the mac of our clear text bytes
            byte[] encryptedTextBytes = mac.doFinal(clearText.getBytes("UTF-8"));
            // convert the resulting byte array into a Base64 encoded string
            byte [] base64 = android.util.Base64.encode(encryptedTextBytes, Base64.DEFAULT);
            // convert that back into a string
            signature = new String(base64, "UTF-8");

        } catch (Exception e) {
        }

        return signature;
    }
	
	public static String formatDuration(int timeInSeconds) {
		return formatDuration(timeInSeconds, 4);
	}

	/**
	 * limit caps how many nonzero units appear, largest first. For example, 90061 seconds gives "1
	 * day, 1 hour, 1 minute, 1 second" with limit 4, and "1 day, 1 hour" with limit 2. A limit of
	 * 0 or less returns "".
	 */
	public static String formatDuration(int timeInSeconds, int limit) {
		StringBuilder sb = new StringBuilder();

		if (limit <= 0)
			return sb.toString();

		int days = timeInSeconds / 86400;
		timeInSeconds -= 86400 * days;
		if (days > 1) {
			sb.append(String.format("%d days", days));
			limit--;
		} else if (days == 1) {
			sb.append("1 day");
			limit--;
		}
		if (limit <= 0)
			return sb.toString();

		int hours = timeInSeconds / 3600;
		timeInSeconds -= hours * 3600;
		if (sb.length() > 0 && hours > 0)
			sb.append(", ");
		if (hours > 1) {
			sb.append(String.format("%d hours", hours));
			limit--;
		} else if (hours == 1) {
			sb.append("1 hour");
			limit--;
		}
		if (limit <= 0)
			return sb.toString();

		int minutes = timeInSeconds / 60;
		timeInSeconds -= minutes * 60;
		if (sb.length() > 0 && minutes > 0)
			sb.append(", ");
		if (minutes > 1) {
			sb.append(String.format("%d minutes", minutes));
			limit--;
		} else if (minutes == 1) {
			sb.append("1 minute");
			limit--;
		}
		if (limit <= 0)
			return sb.toString();

		int seconds = timeInSeconds;
		if (sb.length() > 0 && seconds > 0)
			sb.append(", ");
		// "0 seconds" is written only when nothing else was appended, so an input of 0 never gives
		// an empty string.
		if (seconds > 1 || (seconds == 0 && sb.length() == 0)) {
			sb.append(String.format("%d seconds", seconds));
		} else if (seconds == 1) {
			sb.append("1 second");
		}

		return sb.toString();
	}


	public static String formatFuzzyDuration(long timeInSeconds) {
		if(timeInSeconds < 0)
			return "just now";
		// 99 days is 8553600 seconds. Beyond that the text is "long ago", and the check also keeps
		// the int cast below from overflowing.
		if (timeInSeconds > 60L * 60L * 24L * 99L)
			return "long ago";

		int time = (int) timeInSeconds;
		String timeStr;
		// Negative differences were already mapped to "just now" above, so time is in the range
		// 0..8553600 here.
		if (time < 5) {
			timeStr = "just now";
		} else if (time < 60) {
			timeStr = time + " secs ago";
		} else if (time < 60 * 60) {
			int m = time / 60;
			timeStr = (m == 1) ? "1 min ago" : m + " mins ago";
		}  else if (time < 60 * 60 * 24) {
			int h = time / 60 / 60;
			timeStr = (h == 1) ? "1 hour ago" : h + " hours ago";
		} else {
			int d = time / 60 / 60 / 24;
			timeStr = (d == 1) ? "1 day ago" : d + " days ago";
		}
		return timeStr;
	}


	public static String formatFuzzyTimeSince(long timeInSeconds) {
		// The difference is taken against server time, not device time. A future timestamp gives a
		// negative value and therefore "just now".
		return formatFuzzyDuration(SquidApplication.sharedApplication.accountStore.getCurrentServerTime() - timeInSeconds);
	}

	public static String formatHHMMSS(long timeInSeconds) {
		// An example: 3725 seconds gives "01:02:05". Hours are not wrapped at 24, so 90000 seconds
		// gives "25:00:00".
		int hours = (int) (timeInSeconds / 3600L);
		long remainder = timeInSeconds - (hours * 3600);
		int minutes = (int) (remainder / 60L);
		int seconds = (int)(remainder - (minutes * 60));
		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}

	public static String formatMMSS(long timeInSeconds) {
		int minutes = (int) (timeInSeconds / 60L);
		int seconds = (int)(timeInSeconds - (minutes * 60));
		// Minutes are padded with a space, not a zero, so 65 seconds gives " 1:05".
		return String.format("%2d:%02d", minutes, seconds);
	}

	// this date formatter is used in rendering live chat messages
	static final DateFormat conversationFormat = new SimpleDateFormat("h:mm a | MMM dd");
	public static String formatConversationTimestamp(long unixTime) {
		// The input is Unix seconds, while Date expects milliseconds.
		return conversationFormat.format(new Date(unixTime * 1000L));
	}


	/**
	 * Used for providing default values to a the display of an object.  The first object will be returned unless it is null
	 * 
	 * @param obj: Object to be tested for null
	 * @param def: Default value to be returned
	 * @return obj if it is not null, otherwise def
	 */
	public static <E> E or(@Nullable E obj, @Nullable E def) {
		return obj == null ? def : obj;
	}
	
	/**
	 * A null value maps to 0, so it cannot be told apart from a real zero.
	 */
	public static int orZero(Integer val) {
		return val == null ? 0 : val;
	}
	
	public static long orZero(Long val) {
		return val == null ? 0 : val;
	}
	
	/**
	 * 
	 * @return referral code if app is launched with the code
	 */
	public static String getReferrer()  {
		// The referrer lives in its own preference file named "referrer", under the key of the
		// same name. It is null until setReferrer stores a value.
		return SquidApplication.sharedApplication.getSharedPreferences(REFERRER, Context.MODE_PRIVATE).getString(REFERRER, null);
	}

	/**
	 * Store the referral code for later usage
	 */
	public static void setReferrer(String referrer){
		SquidApplication.sharedApplication.getSharedPreferences(REFERRER, Context.MODE_PRIVATE).edit().putString(REFERRER, referrer).commit();
	}
    
    /*
     * fromPast true: the time difference lies in the past ("... ago")
     * fromPast false: the time difference lies in the future
     */
    private static String calculateRelativeTimeString(long timeDiff, boolean fromPast) {
        final SquidApplication core = SquidApplication.sharedApplication;
        
        String time;
        
        if (timeDiff < 5) {
            time = core.getResources().getString(
                        fromPast ? R.string.core_time_a_moment_ago : R.string.core_time_a_moment);
            
        } else if (timeDiff < 60) {
            // The seconds-style format strings receive a long argument, so their placeholder must
            // accept one, such as %d.
            time = String.format(core.getResources().getString(
                    fromPast ? R.string.core_time_seconds_ago : R.string.core_time_seconds),
                    timeDiff);
            
        } else if (timeDiff < 3600) {
            final long minutes = (timeDiff / 60);
            if (minutes == 1) {
                time = String.format(core.getResources().getString(
                        fromPast ? R.string.core_time_one_minute_ago : R.string.core_time_one_minute));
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
            time = core.getResources().getString(
                       fromPast ? R.string.core_time_long_ago : R.string.core_time_long);
        }
        return time;
    }

    /*
     * Returns a string with the current time relative to the given timestamp
     */
    public static String getRelativeTimeString(long timestamp) {
        long now = getLocalTime();
        long timeDiff = now - timestamp;
        
        // A zero difference counts as the future, not the past. Below 5 seconds it still yields
        // the "a moment" text.
        boolean fromPast = timeDiff > 0;
        if (! fromPast) {
            timeDiff *= -1;
        }
        
        return calculateRelativeTimeString(timeDiff, fromPast);
    }
}
