package ata.squid.pimd.mission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import ata.squid.pimd.AppHarness;
import ata.squid.pimd.R;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * Missions (J26): from the home screen's Missions button to the mission list the server sends.
 */
public class MissionsJobTest extends AppHarness {

	@Test
	public void missionListShowsTheServersMissions() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap Missions");
		host.play("wait 2000");
		assertEquals(MissionActivity.class, host.current().getClass());
		TextView title = host.current().findViewById(R.id.mission_grid_item_title);
		assertTrue(title.isShown());
		assertEquals("Deliver the morning papers", title.getText().toString());
	}
}
