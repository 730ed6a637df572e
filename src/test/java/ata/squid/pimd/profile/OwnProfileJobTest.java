/*
 * Exercises the own profile in two ways: from home's Profile for a returning player, and from a
 * club's members list after logging in by name. The first test checks the server's figures, opens
 * the items pager, and reaches other players' profiles from a gift and from a tutor, returning to
 * the own profile between them. The second checks which screen lies under the own profile when it
 * is opened from the members list.
 */
package ata.squid.pimd.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ata.squid.pimd.AppHarness;
import ata.squid.pimd.HomeActivity;
import ata.squid.pimd.R;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * The own profile: a returning player taps home's "Profile" button and sees the own profile
 * the server sent (get_own_profile: battles won, hire cost); the player holds more items than the
 * profile's grid shows, so its "more" link opens the items pager, a page per kind. The accepted
 * gifts (more than a row holds) and the tutors each open their list; a gift shows who sent it, and
 * its Profile, like a tutor, opens that player's profile. With tutors, Hire does not show. The
 * player's own row in a list of players (a club's members) opens the own profile above home.
 */
public class OwnProfileJobTest extends AppHarness {

	@Test
	public void profileShowsTheServersProfileItsItemsGiftsAndTutors() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap Profile");
		host.play("wait 1000");
		assertEquals(ViewOwnProfileActivity.class, host.current().getClass());
		// The battles-won figure with its ratio and the hire cost, both as the screen formats
		// them, the cost with a thousands separator.
		assertTrue(shows("12 (80%)"));
		assertTrue(shows("2,500"));
		// isShown is false when the view or any ancestor is not visible, so this holds whether
		// Hire itself or its panel is hidden.
		assertFalse(host.current().findViewById(R.id.view_profile_allies_hire).isShown());
		host.play("tap view_own_profile_view_more_items");
		assertEquals(ScreenSlidePagerActivity.class, host.current().getClass());
		assertTrue(shows("PERMANENT"));
		assertTrue(shows("x1"));

		// the ad library's terms dialog may have come up by now: continue, then back
		host.play("tap Continue");
		host.play("back");
		// Back from the pager returns to the own profile, whose gifts link is tapped next.
		host.play("tap view_profile_view_more_gifts");
		assertTrue(shows("ACCEPTED GIFTS"));
		host.play("tap view_profile_gift_image");
		assertTrue(shows("From: Robin Ally"));
		assertTrue(shows("Good luck with finals!"));
		assertTrue(shows("Campus Scarf"));
		// The gift's Profile button opens the sender's profile, checked by the sender's name in
		// that activity's decor view.
		host.play("tap view_gift_profile_button");
		assertEquals(ViewProfileActivity.class, host.current().getClass());
		assertTrue(shows(host.current().getWindow().getDecorView(), "Robin Ally"));

		host.play("tap Continue");
		// Back from the sender's profile lands on the own profile, as asserted next, not on the
		// gifts list.
		host.play("back");
		assertEquals(ViewOwnProfileActivity.class, host.current().getClass());
		host.play("tap view_profile_view_more_tutors");
		assertTrue(shows("TUTORS"));
		// A tutor's avatar opens that tutor's profile, identified by its status text.
		host.play("tap view_profile_allies_avatar");
		assertEquals(ViewProfileActivity.class, host.current().getClass());
		assertTrue(shows(host.current().getWindow().getDecorView(), "Library all day"));
	}

	@Test
	public void ownRowOfTheClubsMembersOpensTheOwnProfile() {
		// Logs in as Riley, whose row in the members list is matched by its quoted label.
		logIn("Riley", "secret");
		host.play("wait 3000");
		host.play("tap Club");
		host.play("tap guild_profile_members");
		host.play("tap \"1. Riley\"");
		assertEquals(ViewOwnProfileActivity.class, host.current().getClass());
		// Back lands on HomeActivity, so no club screen sits between the own profile and home.
		host.play("back");
		assertEquals(HomeActivity.class, host.current().getClass());
	}
}
