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

	/** Whether the top screen, or a dialog shown over it, holds the text. */
	protected boolean shows(String text) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text)) {
				return true;
			}
		}
		return shows(host.current().getWindow().getDecorView(), text);
	}

	/** Whether a shown view under root (a window's decor view) holds the text. */
	protected static boolean shows(View root, String text) {
		if (!root.isShown()) {
			return false;
		}
		if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
			return true;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				if (shows(((ViewGroup) root).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
