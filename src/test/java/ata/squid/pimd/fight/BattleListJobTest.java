package ata.squid.pimd.fight;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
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
		ListView list = host.current().findViewById(R.id.battle_list_view);
		ListAdapter rows = list.getAdapter();
		assertEquals(1, rows.getCount());
		View row = rows.getView(0, null, list);
		assertEquals("RivalRory",
				((TextView) row.findViewById(R.id.battle_list_item_username)).getText().toString());
	}
}
