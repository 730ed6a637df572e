/*
 * Opens the club chat from home's mini chat, follows a purchase reward message's image to the
 * rewards screen, collects the reward and checks the History tab. The checks run in order: the
 * reward must be in the list before Collect, the list is empty after it, and History then shows it
 * beside an earlier one.
 */
package ata.squid.pimd.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ata.squid.pimd.AppHarness;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * Rewards inbox: a club member's purchase reward in the club chat (the chat poll's
 * PURCHASE_REWARD message) opens the rewards screen from its image; the reward is collected and
 * leaves the list; the History tab lists the rewards collected, today's and an earlier one.
 */
public class RewardsJobTest extends AppHarness {

	@Test
	public void clubPurchaseRewardIsCollected() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap mini_chat");
		host.play("wait 2000");
		// An ok tap follows the chat's opening wait before the reward message is checked.
		host.play("tap ok");
		assertTrue(shows("bought a pack: rewards for the club!"));
		// The message's item image, not its text, leads to the rewards screen.
		host.play("tap chat_item_item_image");
		host.play("wait 1000");
		assertEquals(RewardsActivity.class, host.current().getClass());
		assertTrue(shows("Club reward"));
		host.play("tap Collect");
		host.play("wait 1000");
		// After Collect the list is empty and shows its empty text.
		assertTrue(shows("No rewards to collect"));
		host.play("tap History");
		host.play("wait 1000");
		assertTrue(shows("TODAY"));
		assertTrue(shows("Club reward"));
		assertTrue(shows("Welcome gift"));
	}
}
