/*
 * Base class for the screen-level tests. Each test class shares one server, which StartDriver
 * starts before the class's first test and stops after its last. Each test gets its own
 * StartDriver host, and closeAll shuts its screens after the test. Subclasses drive the app with
 * host.play commands and read the screen with shows, which walks the top activity's views and
 * every dialog shown.
 */
package ata.squid.pimd;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;

import ata.squid.common.BaseActivity;
import ata.squid.common.notice.SwipeClosePopupFragment;

import com.applovin.sdk.AppLovinSdk;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

	/** Whether the ad SDK starts in this test: it starts once a run, and sets its terms flow then. */
	private boolean adSdkStarts;

	@BeforeClass
	public static void startServer() throws Exception {
		StartDriver.startServer();
	}

	@AfterClass
	public static void stopServer() {
		StartDriver.stopServer();
	}

	@Before
	public void noteTheAdSdk() {
		// This is read before anything launches. A terms flow that is not yet enabled means the
		// SDK has not started in this JVM, so this test's launch is the one that brings up the
		// terms dialog.
		adSdkStarts = !AppLovinSdk.getInstance(RuntimeEnvironment.getApplication()).getSettings().getTermsAndPrivacyPolicyFlowSettings().isEnabled();
	}

	@After
	public void close() {
		host.closeAll();
	}

	/**
	 * The app starts in a new process, with no quest popup shown before: a test class before (the
	 * missions or the quests job) may have completed the quest in this JVM and left its popup's time
	 * behind.
	 */
	protected static void forgetEarlierPopups() throws Exception {
		BaseActivity.questCompletePopupDurations.clear();
		// The field is private, so reflection opens it; get(null) reads it as a static field, and
		// clearing the map drops the times it kept.
		Field left = SwipeClosePopupFragment.class.getDeclaredField("userQuestIdDuration");
		left.setAccessible(true);
		((Map<?, ?>) left.get(null)).clear();
	}

	/**
	 * The ad library's terms dialog comes up over the first screens while its SDK starts, once a
	 * run, sooner or later: waits for it in the test where the SDK starts, and continues it.
	 */
	protected void continueAdTerms() {
		// Waits in 500 ms steps, at most 30 of them (about 15 s). It stops early once the dialog
		// text shows or the SDK reports it is initialized. It waits not at all when the SDK does
		// not start in this test, and the tap follows in every case.
		for (int i = 0; i < 30 && adSdkStarts && !AppLovinSdk.getInstance(host.current()).isInitialized() && !shows("Please press \"Continue\""); i++) {
			host.play("wait 500");
		}
		host.play("tap Continue");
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
		if (shows(host.current().getWindow().getDecorView(), text)) {
			return true;
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text)) {
				return true;
			}
		}
		return false;
	}

	/** Whether a shown view under root (a window's decor view) holds the text. */
	protected static boolean shows(View root, String text) {
		// isShown is false when this view or any ancestor is hidden, so a hidden branch is cut off
		// whole.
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
