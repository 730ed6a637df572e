package ata.squid.pimd.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import ata.squid.pimd.AppHarness;
import ata.squid.pimd.R;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * The room (J30): the drawer's My Room opens the player's room; its locked furniture slot offers
 * itself for sale (closing the offer buys nothing), is bought, and a lamp from the shop is bought
 * and placed in it.
 */
public class RoomJobTest extends AppHarness {

	@Test
	public void unlockAFurnitureSlotAndPlaceALampInIt() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap actionbar_more");
		host.play("tap \"My Room\"");
		assertEquals(ViewRoomDetailActivity.class, host.current().getClass());
		assertEquals("10", text(R.id.room_view_room_detail_stat_points));

		host.play("tap room_tap_pin");
		assertTrue(shows("New furniture slot"));
		host.play("tap fragment_close");
		assertEquals("10", text(R.id.room_view_room_detail_stat_points));
		host.play("tap room_tap_pin");
		host.play("tap multi_dorm_rooms_buy_button");
		assertEquals("5", text(R.id.room_view_room_detail_stat_points));
		assertEquals("Slots used: 0, free: 1", text(R.id.num_slots_text));

		host.play("tap room_tap_pin");
		host.play("tap Shop");
		host.play("tap equipment_cell_item_image");
		host.play("tap Apply");
		host.play("tap Yes!");
		assertEquals("900", text(R.id.room_view_room_detail_stat_balance));
		assertEquals("Slots used: 1, free: 1", text(R.id.num_slots_text));
	}

	private String text(int id) {
		return ((TextView) host.current().findViewById(id)).getText().toString();
	}
}
