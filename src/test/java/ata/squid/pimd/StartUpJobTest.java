/*
 * Checks the polling service's lifecycle and the debug receiver. Once a returning player reaches
 * home, the notices button's badge must read 1 and the app must count as logged in; closing every
 * screen and waiting must log the player out. The receiver test calls onReceive directly with a
 * host:port serverUrl and checks how it is split into serverUrl and serverPort.
 */
package ata.squid.pimd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.squid.common.notice.NoticesCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.application.SquidReceiver;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * Start-up: the screens bind PollingService, whose polls run from the start (the notices
 * poll's count shows on home's notices button), and whose end, when the last screen goes, logs the
 * player out. The debug broadcast (SquidReceiver) takes the port of its serverUrl.
 */
public class StartUpJobTest extends AppHarness {

	@Test
	public void pollsRunFromTheStartAndTheirEndLogsOut() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		assertEquals(HomeActivity.class, host.current().getClass());
		// The notices button is found by its NoticesAction tag; tagged walks the window's views
		// depth-first and returns the first match, or null when none matches.
		View notices = tagged(host.current().getWindow().getDecorView());
		assertEquals("1", ((TextView) notices.findViewById(R.id.actionbar_item_badge)).getText().toString());
		assertTrue(SquidApplication.sharedApplication.isLoggedIn());

		host.closeAll();
		// The wait gives the service's end, which runs after the last screen closes, time to log
		// out.
		host.play("wait 500");
		assertFalse(SquidApplication.sharedApplication.isLoggedIn());
	}

	@Test
	public void debugBroadcastTakesThePortOfItsServerUrl() {
		SquidApplication app = SquidApplication.sharedApplication;
		new SquidReceiver().onReceive(app, new Intent()
				.putExtra("secret", "SECRET_PLACEHOLDER").putExtra("serverUrl", "127.0.0.1:9443"));
		assertEquals("127.0.0.1", app.serverUrl);
		assertEquals(9443, app.serverPort);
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
