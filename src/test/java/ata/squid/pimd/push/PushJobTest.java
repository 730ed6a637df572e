package ata.squid.pimd.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ata.squid.pimd.AppHarness;
import ata.squid.pimd.profile.ViewProfileActivity;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * Push notifications (J10): a new-follower message from the push service makes the app post a
 * notification; its tap opens home, which handles the notification and opens the follower's
 * profile.
 */
public class PushJobTest extends AppHarness {

	@Test
	public void newFollowerPushOpensTheFollowersProfile() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("push type=3 follower_id=2002 follower_username=\"Robin Ally\"");
		host.play("tap-notification");
		host.play("wait 1000");
		assertEquals(ViewProfileActivity.class, host.current().getClass());
		assertTrue(shows(host.current().getWindow().getDecorView(), "Robin Ally"));
	}
}
