package ata.squid.pimd.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ata.core.clients.RemoteClient;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.rewards.UserRewardPacket;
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
		host.play("tap ok");
		assertTrue(shows("bought a pack: rewards for the club!"));
		host.play("tap chat_item_item_image");
		host.play("wait 1000");
		assertEquals(RewardsActivity.class, host.current().getClass());
		assertTrue(shows("Club reward"));
		host.play("tap Collect");
		host.play("wait 1000");
		assertTrue(shows("No rewards to collect"));
		host.play("tap History");
		host.play("wait 1000");
		assertTrue(shows("TODAY"));
		assertTrue(shows("Club reward"));
		assertTrue(shows("Welcome gift"));
	}

	@Test
	public void currentRewardsAreReportedOnce() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		final int[] successes = {0};
		SquidApplication.sharedApplication.rewardManager.getCurrentUserRewards(new RemoteClient.Callback<UserRewardPacket>() {
			@Override
			public void onSuccess(UserRewardPacket packet) {
				successes[0]++;
			}

			@Override
			public void onFailure(RemoteClient.Failure failure) {
			}
		});
		host.play("wait 1000");
		assertEquals(1, successes[0]);
	}
}
