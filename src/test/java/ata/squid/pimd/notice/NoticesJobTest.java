/*
 * Opens the notices from home's action bar and checks text on whichever tab page is visible: the
 * news line on the first tab, then the raffle reward on Rewards. page picks that page among the
 * activity's fragments, because the pager can keep neighbouring pages alive and a search of the
 * whole window could match text from both.
 */
package ata.squid.pimd.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ata.squid.pimd.AppHarness;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * The notices: a returning player taps the notices button of home's action bar and sees the
 * notices the server's notices poll sent (the poll runs in PollingService, which home binds); the
 * Rewards tab shows only the reward.
 */
public class NoticesJobTest extends AppHarness {

	@Test
	public void noticesButtonShowsTheNoticesFromThePollByTab() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap actionbar_notices");
		host.play("wait 2000");
		assertEquals(NoticesActivity.class, host.current().getClass());
		assertTrue(shows(page(), "The spring ball starts on Friday."));
		host.play("tap notices_tab_rewards_button");
		assertTrue(shows(page(), "You won 50 gold in the raffle."));
		// Checking absence on the visible page shows that the Rewards tab leaves out the news
		// line.
		assertFalse(shows(page(), "The spring ball starts on Friday."));
	}

	/** The tab page the pager shows (the one it marks visible to the user). */
	private View page() {
		// Returns the first NoticesFragment with its user-visible hint set, or null if none is
		// marked visible.
		for (Fragment f : ((FragmentActivity) host.current()).getSupportFragmentManager().getFragments()) {
			if (f instanceof NoticesFragment && f.getUserVisibleHint()) {
				return f.getView();
			}
		}
		return null;
	}
}
