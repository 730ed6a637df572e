/*
 * Takes a returning player from home to MyAlliesActivity and into hire more. There it searches
 * with a max cost of abc and checks that 1000 shows in its place, then hires the ally found. Back
 * on the allies screen it drops one ally and checks the refund and the count.
 */
package ata.squid.pimd.allies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ata.squid.pimd.AppHarness;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.driver.StartDriver;

/**
 * Allies: from home's Allies button to the allies screen (the ally of the stand-in's get_clan
 * answer), on to "Hire more", where a max cost that is not a number is rewritten to the bank
 * balance; an ally found is hired (the count of allies goes up), then an ally is dropped for its
 * refund (the count goes down).
 */
public class AlliesJobTest extends AppHarness {

	@Test
	public void hireAnAllyThenDropOne() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap Allies");
		host.play("wait 2000");
		assertEquals(MyAlliesActivity.class, host.current().getClass());
		assertTrue(shows("Robin Ally"));

		host.play("tap my_allies_hire_more");
		host.play("wait 1500");
		host.play("type hire_allies_search_max abc");
		host.play("tap hire_allies_search");
		host.play("wait 1500");
		assertTrue(shows("1000"));
		assertTrue(shows("Casey Recruit"));
		host.play("tap Hire");
		assertEquals("Ally hired!", ShadowToast.getTextOfLatestToast());

		// the ad library's terms dialog comes up over whatever shows by now: continue
		host.play("tap Continue");
		host.play("back");
		assertEquals(MyAlliesActivity.class, host.current().getClass());
		// The count text reads 2 after the hire and 1 after the drop, with the singular form for
		// one.
		assertTrue(shows("You have 2 tutors."));
		host.play("tap Drop");
		assertTrue(shows("Drop this ally? You will get 250 back."));
		host.play("tap ok");
		assertTrue(shows("You got 250 back."));
		assertTrue(shows("You have 1 tutor."));
	}
}
