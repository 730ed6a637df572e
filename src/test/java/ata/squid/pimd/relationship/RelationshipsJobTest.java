package ata.squid.pimd.relationship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ata.squid.pimd.AppHarness;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * Relationships and dates (J36): the own profile's partner panel opens the relationship (the couple
 * profile); Ask out lists potential partners and sends a request at its cost; Date lists the dates
 * and starts one.
 */
public class RelationshipsJobTest extends AppHarness {

	@Test
	public void askSomeoneOutThenGoOnADate() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap Profile");
		host.play("wait 1500");
		host.play("tap view_profile_partner_profile");
		host.play("wait 1500");
		assertEquals(RelationshipHomeActivity.class, host.current().getClass());
		assertTrue(shows("Player \u2764\ufe0f Taylor"));

		host.play("tap relationship_ask_out_button");
		assertTrue(shows("Morgan"));
		host.play("tap Invite");
		assertTrue(shows("Ask out Morgan for 5 ECs?"));
		host.play("tap ok");
		assertTrue(shows("Your relationship request was sent! Good luck!"));
		host.play("tap ok");
		// the ad library's terms dialog comes up over whatever shows by now: continue, then back
		host.play("tap Continue");
		host.play("back");

		host.play("tap relationship_date_button");
		assertTrue(shows("Coffee date"));
		host.play("tap relationship_date_item_date_button");
		assertEquals(RelationshipDateDetailActivity.class, host.current().getClass());
		host.play("tap relationship_date_detail_date_button");
		host.play("tap ok");
		assertTrue(shows("Enjoy the time with your partner!"));
	}
}
