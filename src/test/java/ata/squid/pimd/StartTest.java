/*
 * Covers the two start paths through StartDriver. A player marked new lands on
 * ChooseBannerCommonActivity right after launch, and once named and started, on some screen of the
 * tutorial package. A returning player reaches HomeActivity with a non-empty username.
 */
package ata.squid.pimd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import ata.squid.common.tutorial.ChooseBannerCommonActivity;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * The start: the launcher, the login against the server stand-in, then the
 * tutorial for a new player or the home screen for a returning one, as the start driver runs them.
 */
public class StartTest extends AppHarness {

	@Test
	public void newPlayerGoesFromGuestLoginIntoTheTutorial() {
		StartDriver.player("new");
		host.launch();
		assertEquals(ChooseBannerCommonActivity.class, host.current().getClass());

		host.play("type tutorial_choose_banner_username Sam");
		host.play("tap tutorial_choose_banner_start");
		host.play("wait 2000");
		// Any activity under the tutorial package passes. The class name doubles as the
		// assertion's message, so a failure shows where the app went.
		assertTrue(host.current().getClass().getName(),
				host.current().getClass().getName().startsWith("ata.squid.pimd.tutorial."));
	}

	@Test
	public void returningPlayerReachesTheHomeScreen() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		assertEquals(HomeActivity.class, host.current().getClass());
		TextView username = host.current().findViewById(R.id.home_username);
		assertTrue(username.getText().length() > 0);
	}
}
