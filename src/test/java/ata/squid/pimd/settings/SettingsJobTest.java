/*
 * Reaches settings from home's Options dialog in two tests: the Account tab after logging in by
 * name, and the preferences for a returning player. The account test checks the email, the linked
 * device and the age check's failing result. The preferences test toggles vibration, reading the
 * stored value straight from the default SharedPreferences, and unblocks a user.
 */
package ata.squid.pimd.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import ata.squid.common.settings.BlockedUsersCommonActivity;
import ata.squid.pimd.AppHarness;
import ata.squid.pimd.SettingActivity;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * Settings, from home's Options dialog: the Account tab shows the linked email, this device
 * among the linked devices and the age check, whose Play answer (none under this host) ends in a
 * limited access; the Preferences toggle vibration and list the blocked users, one of whom is
 * unblocked and leaves the list.
 */
public class SettingsJobTest extends AppHarness {

	@Test
	public void accountTabShowsTheAccountTheDeviceAndTheAgeCheck() {
		// Logs in as Sam, whose account carries the email shown on the tab.
		logIn("Sam", "secret");
		host.play("wait 2000");
		host.play("tap home_options_button");
		host.play("tap mtv_settings_menu_account");
		assertEquals(SettingsPagerActivity.class, host.current().getClass());
		assertTrue(shows("Logged in with email"));
		assertTrue(shows("sam@example.com"));
		assertTrue(shows("Linked devices"));
		// This device shows among the linked devices with the time just now.
		assertTrue(shows("just now"));
		assertTrue(shows("Social features are turned off"));

		host.play("tap \"Verify age\"");
		host.play("wait 1000");
		// The age check ends in its failure message, checked after a wait.
		assertTrue(shows("The age check could not be completed"));
	}

	@Test
	public void preferencesToggleVibrationAndListBlockedUsers() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 2000");
		host.play("tap home_options_button");
		host.play("tap mtv_settings_menu_preferences");
		assertEquals(SettingActivity.class, host.current().getClass());
		// on by default (PimdApplication), off after a tap
		host.play("tap Vibrate");
		// Read with true as fallback, so the check fails both when the tap wrote true and when
		// nothing was written.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(host.current()).getBoolean("vibrate", true));
		host.play("tap prefs_blocked_users");
		assertEquals(BlockedUsersCommonActivity.class, host.current().getClass());
		assertTrue(shows("Quinn"));
		// After Unblock, Quinn leaves the list while Avery stays.
		host.play("tap Unblock");
		assertFalse(shows("Quinn"));
		assertTrue(shows("Avery"));
	}
}
