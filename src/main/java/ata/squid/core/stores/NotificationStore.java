/*
 * Keeps the notification settings list in memory and copies each category's on/off flag into the
 * default shared preferences under a prefixed key. The list starts empty, so updateNotifications
 * must run before getNotificationSetting or updateNotification can find anything.
 */
package ata.squid.core.stores;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ata.squid.core.models.settings.NotificationSetting;

import com.google.common.collect.ImmutableList;

public class NotificationStore {
	/**
	 * The preference key is this prefix plus the category id, so category "3" is stored as
	 * notification_prefs_3.
	 */
	private final String NOTIFICATION_PREFS_PREFIX = "notification_prefs_";
	
	private ImmutableList<NotificationSetting> notificationSettings;
	private Context context;

	public NotificationStore(Context context) {
		this.notificationSettings = ImmutableList.of();
		this.context = context;
	}
	
	private String getPrefsKey(String categoryId) {
		return NOTIFICATION_PREFS_PREFIX + categoryId;
	}
	
	public NotificationSetting getNotificationSetting(String categoryId) {
		// Treats the id as a 1-based list position: "1" gives index 0, while a non-numeric id or
		// one larger than the list size throws.
		return this.notificationSettings.get(Integer.parseInt(categoryId) - 1);
	}
	
	public ImmutableList<NotificationSetting> getNotificationSettings() {
		return this.notificationSettings;
	}
	
	public boolean isNotificationCategoryEnabledFromCache(String categoryId) {
		// Reads only preferences, not the in-memory list, and returns false for a category whose
		// key was never written.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(getPrefsKey(categoryId), false);
	}
	
	public void updateNotification(String categoryId, boolean value) {
		NotificationSetting notificationSetting = getNotificationSetting(categoryId);
		// Changes the setting object held inside the list and then saves the flag with apply,
		// which writes to disk in the background.
		notificationSetting.setting = value;
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(getPrefsKey(categoryId), value).apply();
	}
	
	public void updateNotifications(ImmutableList<NotificationSetting> notificationSettings) {
		this.notificationSettings = notificationSettings;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		for (NotificationSetting setting : notificationSettings) {
			// Preference keys for categories missing from the new list are left as they were.
			editor.putBoolean(getPrefsKey(setting.categoryId), setting.setting);
		}
		editor.apply();
	}
}
