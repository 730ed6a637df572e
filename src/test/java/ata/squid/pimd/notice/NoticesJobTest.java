package ata.squid.pimd.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ata.squid.pimd.AppHarness;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * The notices (J9): a returning player taps the notices button of home's action bar and sees the
 * notice the server's notices poll sent (the poll runs in PollingService, which home binds).
 */
public class NoticesJobTest extends AppHarness {

	@Test
	public void noticesButtonShowsTheNoticeFromThePoll() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap actionbar_notices");
		host.play("wait 2000");
		assertEquals(NoticesActivity.class, host.current().getClass());
		assertTrue(shows(host.current().getWindow().getDecorView(), "The spring ball starts on Friday."));
	}
}
