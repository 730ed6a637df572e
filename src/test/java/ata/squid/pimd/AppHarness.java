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

	/** A new player's first screen, "I already have an account", then the account login form. */
	protected void logIn(String username, String password) {
		StartDriver.player("new");
		host.launch();
		host.play("wait 2000");
		host.play("tap tutorial_choose_banner_existing");
		host.play("type username_input " + username);
		host.play("type password_input " + password);
		host.play("tap confirmation_button");
	}

	/** Whether the top screen or a dialog shown over it holds a visible text containing text. */
	protected boolean shows(String text) {
		if (holds(host.current().getWindow().getDecorView(), text)) {
			return true;
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && holds(dialog.getWindow().getDecorView(), text)) {
				return true;
			}
		}
		return false;
	}

	private static boolean holds(View v, String text) {
		if (!v.isShown()) {
			return false;
		}
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (holds(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
