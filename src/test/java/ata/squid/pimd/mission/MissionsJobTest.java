/*
 * Opens missions as the returning player and reads the first grid row's title and mastery, then
 * taps that row's Go. It checks the result dialog's story and winnings and that the same row's
 * mastery rose. The mastery checks tie the dialog to the grid: 20% before and 30% after one Go, a
 * step of ten points.
 */
package ata.squid.pimd.mission;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import ata.squid.pimd.AppHarness;
import ata.squid.pimd.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.driver.StartDriver;

/**
 * Missions: from the home screen's Missions button to a mission's Go, its result dialog, and
 * the row's mastery going up.
 */
public class MissionsJobTest extends AppHarness {

	@Test
	public void missionGoShowsTheResultAndRaisesTheRowsMastery() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap Missions");
		host.play("wait 2000");
		assertEquals(MissionActivity.class, host.current().getClass());
		continueAdTerms();
		assertEquals("Deliver the morning papers", text(host.current().findViewById(R.id.mission_grid_item_title)));
		assertEquals("20% mastered", text(host.current().findViewById(R.id.mission_grid_item_mastery)));

		host.play("tap mission_grid_item_go");
		host.play("wait 1500");
		// The latest Robolectric dialog is the one Go opened, and it must still be showing when it
		// is read.
		Dialog result = ShadowDialog.getLatestDialog();
		assertEquals(true, result.isShowing());
		assertEquals("You delivered every paper before the first bell.", text(result.findViewById(R.id.mission_story)));
		// Winnings are compared as the label's text, 18, not as a number.
		assertEquals("18", text(result.findViewById(R.id.mission_winnings)));
		assertEquals("30% mastered", text(host.current().findViewById(R.id.mission_grid_item_mastery)));
	}

	/**
	 * A missing view fails here with a NullPointerException rather than in the assertion.
	 */
	private static String text(TextView view) {
		return view.getText().toString();
	}
}
