/*
 * Launches as a returning player and starts SpinnerActivity directly from the current activity. It
 * then checks the wheel's prize labels, its cost text and that its video button is disabled.
 */
package ata.squid.pimd.video_reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import ata.squid.pimd.AppHarness;
import ata.squid.pimd.R;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * Video rewards. Nothing in the app starts the prize wheel (no button, drawer entry, notice or
 * string names it), so the test opens it from home the way the app opens its screens. No ad network is
 * here, so no video ever loads: the wheel lists its prizes at its cost, and its video button stays off.
 */
public class VideoRewardJobTest extends AppHarness {

	@Test
	public void theWheelListsItsPrizesAndItsVideoButtonStaysOffWithoutAnAd() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		// The intent names the activity class directly, with the current activity as its context,
		// so the wheel opens over home.
		host.current().startActivity(new Intent(host.current(), SpinnerActivity.class));
		host.play("wait 1000");
		assertEquals(SpinnerActivity.class, host.current().getClass());
		assertTrue(shows("100 Cash"));
		assertTrue(shows("Energy Refill"));
		// Trimmed, so spaces around the cost in the view's text don't fail the match.
		assertEquals("10", ((TextView) host.current().findViewById(R.id.spin_cost)).getText().toString().trim());
		assertFalse(host.current().findViewById(R.id.video_reward_button).isEnabled());
	}
}
