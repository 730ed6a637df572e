package ata.squid.pimd.mission;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ata.squid.pimd.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import stubs.driver.StartDriver;

/**
 * Missions (J26): from the home screen's Missions button to the mission list the server sends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MissionsJobTest {

	private final StartDriver host = new StartDriver();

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

	@Test
	public void missionListShowsTheServersMissions() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap Missions");
		host.play("wait 2000");
		assertEquals(MissionActivity.class, host.current().getClass());
		ListView list = host.current().findViewById(R.id.mission_grid);
		ListAdapter rows = list.getAdapter();
		assertEquals(1, rows.getCount());
		View row = rows.getView(0, null, list);
		assertEquals("Deliver the morning papers",
				((TextView) row.findViewById(R.id.mission_grid_item_title)).getText().toString());
	}
}
