/*
 * Opens the notices from the action bar and scrolls the list to the hunt event's notice, then taps
 * it. On the event screen it checks the details and a leaderboard entry, and after the Rewards tap
 * a reward tier.
 */
package ata.squid.pimd.hunt_event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import ata.squid.pimd.AppHarness;
import ata.squid.pimd.R;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * Hunt event: the notices poll brings an event notice; tapping it opens that event's screen
 * (its details, the leaderboard from get_leaderboards, and the reward tiers).
 */
public class HuntEventJobTest extends AppHarness {

	@Test
	public void eventNoticeOpensTheHuntEvent() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap actionbar_notices");
		host.play("wait 2000");
		// the user scrolls down to the event's notice, below the newer ones
		((RecyclerView) host.current().findViewById(R.id.notices_list)).scrollToPosition(2);
		host.play("wait 500");
		// The notice is tapped by its text, after the scroll has brought its row into the list.
		host.play("tap \"The Acorn Hunt has begun!\"");
		host.play("wait 1500");
		// The screen is checked first so that a failed tap shows up as navigation, not as missing
		// text.
		assertEquals(HuntEventActivity.class, host.current().getClass());
		assertTrue(shows("Find acorns all over campus!"));
		assertTrue(shows("Jordan Top"));
		// The tier line belongs to the Rewards view, so it is checked only after this tap.
		host.play("tap Rewards");
		assertTrue(shows("Collect 10 Acorn"));
	}
}
