/*
 * Renames the player's room from the drawer's My Room, buys its locked furniture slot and fills it
 * from the slot's shop, then in two more tests recycles and upgrades lamps held for the slot. Room
 * figures are read as TextView strings through a helper, so each check depends on the exact text.
 * The recycle and upgrade tests start from the bought slot through a shared helper that repeats
 * the buying steps.
 */
package ata.squid.pimd.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import ata.squid.pimd.AppHarness;
import ata.squid.pimd.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.driver.StartDriver;

/**
 * The room and its equipment: the drawer's My Room opens the player's room, which is renamed; its locked furniture slot offers
 * itself for sale (closing the offer buys nothing), is bought, its shop lists the items of both
 * its restriction groups beside its lamps, and a lamp from the shop is bought and placed in it; a
 * lamp the player holds for the slot is recycled into scraps; another, held down in the room's
 * owned list, opens the list of its levels and is upgraded there.
 */
public class RoomJobTest extends AppHarness {

	@Test
	public void renameTheRoomUnlockAFurnitureSlotAndPlaceALampInIt() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap actionbar_more");
		host.play("tap \"My Room\"");
		assertEquals(ViewRoomDetailActivity.class, host.current().getClass());
		// Stat points start at 10; they are read again after the offer is closed, showing that
		// closing spent nothing.
		assertEquals("10", text(R.id.room_view_room_detail_stat_points));
		host.play("tap edit_name_button");
		host.play("type room_change_name_room_name_input Study Hall");
		host.play("tap room_change_name_confirm_button");
		assertEquals(ViewRoomDetailActivity.class, host.current().getClass());
		assertEquals("Study Hall", text(R.id.dorm_name_text));

		host.play("tap room_tap_pin");
		assertTrue(shows("New furniture slot"));
		host.play("tap fragment_close");
		assertEquals("10", text(R.id.room_view_room_detail_stat_points));
		host.play("tap room_tap_pin");
		host.play("tap multi_dorm_rooms_buy_button");
		// Buying the slot costs 5 points, 10 - 5 = 5, and the counter shows one free slot.
		assertEquals("5", text(R.id.room_view_room_detail_stat_points));
		assertEquals("Slots used: 0, free: 1", text(R.id.num_slots_text));

		host.play("tap room_tap_pin");
		host.play("tap Shop");
		// the Bean Bag (group 12) and the Reading Chair (group 15)
		assertTrue(shows("120"));
		assertTrue(shows("150"));
		// The first shop cell is picked, applied and confirmed; the balance then reads 900 and
		// used goes from 0 to 1 while free stays at 1.
		host.play("tap equipment_cell_item_image");
		host.play("tap Apply");
		host.play("tap Yes!");
		assertEquals("900", text(R.id.room_view_room_detail_stat_balance));
		assertEquals("Slots used: 1, free: 1", text(R.id.num_slots_text));
	}

	@Test
	public void recycleALampFromTheRoom() {
		openBoughtSlot();
		host.play("tap Recycle");
		assertEquals(MassRecycleEquipmentActivity.class, host.current().getClass());
		// The lamp's label reads 0/2 before any pick.
		assertTrue(shows("Floor Lamp (0/2)"));
		// nothing picked: the screen asks for a pick and recycles nothing
		host.play("tap equipment_recycle_button");
		assertEquals(MassRecycleEquipmentActivity.class, host.current().getClass());
		// Ok dismisses the pick prompt before the first cell is picked.
		host.play("tap ok");
		host.play("tap equipment_cell_item_image");
		host.play("tap equipment_recycle_button");
		assertEquals(MassRecycleConfirmationActivity.class, host.current().getClass());
		assertTrue(shows("Floor Lamp (level 1)"));
		// The confirmation lists the lamp at level 1 and +2.
		assertTrue(shows("+2"));
		host.play("tap mass_recycle_confirm_button");
		host.play("tap ok");
		assertEquals(ViewRoomDetailActivity.class, host.current().getClass());
		// After confirming, the room is in front again and the toast counts the one item.
		assertEquals("1 items recycled.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void upgradeAHeldLampFromItsList() {
		openBoughtSlot();
		host.play("tap Owned");
		// A long press on the owned cell opens the item's list of levels.
		host.play("hold equipment_cell_item_image");
		assertEquals(EquipmentItemsListActivity.class, host.current().getClass());
		assertTrue(shows("YOU OWN 2 OF THIS ITEM"));
		host.play("tap UPGRADE");
		assertEquals(EquipmentUpgradeRecycleActivity.class, host.current().getClass());
		assertEquals("Level 2", text(R.id.upgraded_level));
		// the upgrade takes the two wood scraps the player holds
		assertEquals("2/2", text(R.id.quest_item_text));
		host.play("tap upgrade_recycle_button_image");
		assertTrue(shows("Your item was upgraded!"));
		host.play("tap ok");
		assertEquals(EquipmentItemsListActivity.class, host.current().getClass());
		// After one upgrade to level 2 the list shows the max-level text.
		assertTrue(shows("MAX LEVEL REACHED"));
	}

	/** Home -> drawer -> My Room -> the slot's pin -> buy the slot -> its pin again. */
	private void openBoughtSlot() {
		// The second pin tap opens the bought slot's panel, from which Recycle and Owned are
		// reached in the tests.
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap actionbar_more");
		host.play("tap \"My Room\"");
		host.play("tap room_tap_pin");
		host.play("tap multi_dorm_rooms_buy_button");
		host.play("tap room_tap_pin");
	}

	/**
	 * Throws if the id is absent from the current activity or the view is not a TextView.
	 */
	private String text(int id) {
		return ((TextView) host.current().findViewById(id)).getText().toString();
	}
}
