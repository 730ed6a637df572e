package ata.squid.pimd.kingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import ata.squid.pimd.AppHarness;
import ata.squid.pimd.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.driver.StartDriver;

/**
 * Dorm tower: from the home screen's Dorm button, a room is rented at the price the login
 * packet gives (a first ask is cancelled and rents nothing), then a dormmate is built in it from
 * the building list, scrolled down to the dormmates the player can't afford and back first; its
 * Sell offers an exchange, whose confirmation stays on a rotation.
 */
public class DormTowerJobTest extends AppHarness {

	@Test
	public void rentARoomThenBuildInIt() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap Dorm");
		host.play("wait 1500");
		assertEquals(KingdomActivity.class, host.current().getClass());
		continueAdTerms();
		assertEquals("0/48", text(host.current().findViewById(R.id.room_rented_text)));

		host.play("tap dorm_left_door");
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("Rent this room for 500?", text(ask.findViewById(R.id.message)));
		host.play("tap cancel");
		assertEquals("0/48", text(host.current().findViewById(R.id.room_rented_text)));

		host.play("tap dorm_left_door");
		host.play("tap ok");
		host.play("wait 1000");
		assertEquals("Room rented!", ShadowToast.getTextOfLatestToast());
		assertEquals("1/48", text(host.current().findViewById(R.id.room_rented_text)));

		host.play("tap dorm_left_building");
		host.play("wait 1000");
		assertEquals(KingdomBuyTiredBuildingActivity.class, host.current().getClass());
		assertEquals("Study Buddy", text(host.current().findViewById(R.id.kingdom_buy_building_item_name)));
		// the rows the costlier dormmates leave scrolling back show the cheapest again, buildable
		ListView list = host.current().findViewById(R.id.generic_list_view);
		list.smoothScrollToPosition(list.getCount() - 1);
		host.play("wait 1000");
		list.smoothScrollToPosition(0);
		host.play("wait 1000");
		assertEquals("Study Buddy", text(host.current().findViewById(R.id.kingdom_buy_building_item_name)));
		host.play("tap kingdom_buy_building_item_build");
		host.play("wait 1000");
		assertEquals(KingdomActivity.class, host.current().getClass());
		assertEquals("Building bought!", ShadowToast.getTextOfLatestToast());
		assertEquals("1", text(host.current().findViewById(R.id.dorm_left_level)));

		// its Sell offers an exchange, whose confirmation stays on a rotation
		host.play("tap dorm_left_building");
		host.play("wait 1000");
		host.play("tap kingdom_info_sell");
		host.play("wait 1000");
		host.play("tap kingdom_buy_building_item_build");
		host.play("rotate");
		assertTrue(shows("You are about to exchange Study Buddy (T1) against Lab Partner (T1 ) for $760"));
	}

	private static String text(TextView view) {
		return view.getText().toString();
	}
}
