/*
 * Drives a returning player from home into Help, checks the web view's last loaded page, and goes
 * back. It then opens Options and Feedback, confirms the prompt about leaving the game, and checks
 * the address carried by the intent that leaves the app.
 */
package ata.squid.pimd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * Help: home's Help shows the help index page in a web view; Options -> Feedback, with the
 * help desk's SDK not installed (its stand-in declines), offers the help web portal outside the
 * game and, on OK, opens its address in the browser.
 */
public class HelpJobTest extends AppHarness {

	@Test
	public void helpShowsTheIndexAndFeedbackOpensThePortal() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap Help");
		assertEquals(HelpActivity.class, host.current().getClass());
		WebView page = host.current().findViewById(R.id.help_web_view);
		assertEquals("https://127.0.0.1/help/", shadowOf(page).getLastLoadedUrl());
		host.play("back");
		host.play("tap Options");
		host.play("tap Feedback");
		assertTrue(shows("This opens a page outside the game. Continue?"));
		host.play("tap ok");
		// The address is read as the data string of the intent that host.lastOutside returns.
		assertEquals("https://127.0.0.1/support/", host.lastOutside().getDataString());
	}
}
