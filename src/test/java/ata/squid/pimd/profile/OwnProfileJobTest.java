package ata.squid.pimd.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ata.squid.pimd.AppHarness;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * The own profile (J11): a returning player taps home's "Profile" button and sees the own profile
 * the server sent (get_own_profile: battles won, hire cost); the player holds more items than the
 * profile's grid shows, so its "more" link opens the items pager, a page per kind.
 */
public class OwnProfileJobTest extends AppHarness {

	@Test
	public void profileShowsTheServersProfileAndOpensTheItemsPager() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap Profile");
		host.play("wait 1000");
		assertEquals(ViewOwnProfileActivity.class, host.current().getClass());
		assertTrue(shows("12 (80%)"));
		assertTrue(shows("2,500"));
		host.play("tap view_own_profile_view_more_items");
		assertEquals(ScreenSlidePagerActivity.class, host.current().getClass());
		assertTrue(shows("PERMANENT"));
		assertTrue(shows("x1"));
	}
}
