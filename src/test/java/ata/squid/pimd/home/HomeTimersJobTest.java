/*
 * Launches a returning player and taps Timers, then finds the time tracker as a dialog fragment
 * tagged with TimerItemsFragment's class name. Its headings are checked inside the dialog's own
 * window.
 */
package ata.squid.pimd.home;

import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import ata.squid.pimd.AppHarness;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * Home hub: home's "Timers" button opens the time tracker, which lists the timer box the
 * login packet has unlocking (user_timer_boxes) with its countdown.
 */
public class HomeTimersJobTest extends AppHarness {

	@Test
	public void timersButtonShowsTheUnlockingTimerBox() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap Timers");
		// The lookup is by tag, so the tracker must be added with its class name as tag; otherwise
		// timers is null and the next line throws.
		DialogFragment timers = (DialogFragment) ((FragmentActivity) host.current()).getSupportFragmentManager()
				.findFragmentByTag(TimerItemsFragment.class.getName());
		// Text is searched in the dialog's decor view because a dialog draws in its own window,
		// not in the activity's.
		View window = timers.getDialog().getWindow().getDecorView();
		assertTrue(shows(window, "TIME TRACKER"));
		assertTrue(shows(window, "CURRENTLY UNLOCKING"));
		assertTrue(shows(window, "SPEED UP"));
	}
}
