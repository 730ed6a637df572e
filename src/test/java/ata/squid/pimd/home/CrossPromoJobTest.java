/*
 * Drives a returning player from launch through Options and More games to the cross-promotion
 * screen, checks both listed games, then taps one. It ends by reading the data string of the last
 * intent sent outside the app, so each step acts on the screen the previous tap left current.
 */
package ata.squid.pimd.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ata.squid.common.crosspromo.CrossPromoActivity;
import ata.squid.pimd.AppHarness;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * Cross-promotion: Options -> More games lists the server's other games; tapping one asks the
 * server for its link and opens it in the browser.
 */
public class CrossPromoJobTest extends AppHarness {

	@Test
	public void moreGamesListsTheGamesAndOpensOnesLink() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap Options");
		host.play("tap \"More games\"");
		host.play("wait 1000");
		assertEquals(CrossPromoActivity.class, host.current().getClass());
		assertTrue(shows("Pocket Garden"));
		assertTrue(shows("Harbor Tales"));
		host.play("tap \"Pocket Garden\"");
		host.play("wait 1000");
		// The expected link is read back from the last outward intent, which the game tap must
		// have fired.
		assertEquals("https://play.google.com/store/apps/details?id=com.example.pocketgarden",
				host.lastOutside().getDataString());
	}
}
