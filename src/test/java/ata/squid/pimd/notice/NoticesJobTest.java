package ata.squid.pimd.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import ata.squid.pimd.AppHarness;
import ata.squid.common.notice.NoticesCommonActivity;
import ata.squid.core.application.PollingService;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.driver.StartDriver;

/**
 * The notices (J9): a returning player taps the notices button of home's action bar and sees the
 * notice the server's notices poll sent.
 */
public class NoticesJobTest extends AppHarness {

	@Test
	public void noticesButtonShowsTheNoticeFromThePoll() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		// the host's part the driver leaves out: the screens bind PollingService, and a bound
		// service is created, which starts the polls (the notices poll among them)
		Robolectric.setupService(PollingService.class);
		host.play("wait 3000");
		// the action bar's notices button has no id or text: it is the view tagged with its action
		View button = tagged(host.current().getWindow().getDecorView());
		assertNotNull(button);
		button.performClick();
		host.play("wait 2000");
		assertEquals(NoticesActivity.class, host.current().getClass());
		assertTrue(shows(host.current().getWindow().getDecorView(), "The spring ball starts on Friday."));
	}

	private static View tagged(View v) {
		if (v.getTag() instanceof NoticesCommonActivity.NoticesAction) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = tagged(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
