package ata.squid.pimd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import ata.squid.core.application.SquidApplication;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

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
		assertEquals("https://127.0.0.1/support/", host.lastOutside().getDataString());
	}

	@Test
	public void feedbackBadgeShowsTheUnreadCount() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		SquidApplication.sharedApplication.helpshiftEnabled = true;
		host.play("tap Options");
		SquidApplication.sharedApplication.helpshiftStore.setUnreadMessageCount(3);
		host.play("wait 500");
		assertEquals("3", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.feedback_badge)).getText().toString());
	}
}
