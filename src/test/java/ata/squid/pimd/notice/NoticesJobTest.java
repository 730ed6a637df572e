package ata.squid.pimd.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

	private static boolean shows(View v, String text) {
		if (!v.isShown()) {
			return false;
		}
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
