package ata.squid.pimd.fight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import ata.squid.pimd.AppHarness;
import ata.squid.pimd.R;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * Battle list (J25): from the home screen's Battle list button to the opponents the server sends.
 */
public class BattleListJobTest extends AppHarness {

	@Test
	public void battleListShowsTheServersOpponents() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap \"Battle list\"");
		host.play("wait 2000");
		assertEquals(BattleListActivity.class, host.current().getClass());
		TextView username = host.current().findViewById(R.id.battle_list_item_username);
		assertTrue(username.isShown());
		assertEquals("RivalRory", username.getText().toString());
	}
}
