package ata.squid.pimd;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.driver.StartDriver;

/**
 * What every job test shares: the server stand-in for the class, and the start driver that runs the
 * app from its launcher as the host does, closed after each test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppHarness {

	protected final StartDriver host = new StartDriver();

	@BeforeClass
	public static void startServer() throws Exception {
		StartDriver.startServer();
	}

	@AfterClass
	public static void stopServer() {
		StartDriver.stopServer();
	}

	@After
	public void close() {
		host.closeAll();
	}

	/** True if a shown text on the top screen, or on a dialog shown over it, contains that text. */
	protected boolean shows(String text) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text)) {
				return true;
			}
		}
		return shows(host.current().getWindow().getDecorView(), text);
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
