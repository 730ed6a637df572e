/*
 * Opens the relationship screen from the own profile's partner panel through a shared helper and
 * drives it in two tests. The first sends a relationship request and withdraws it, then starts a
 * date from the date list and its details, each step answered by its ok dialog. The second rejects
 * an incoming request, leaves the screen for the chat, and checks the list it shows on return.
 */
package ata.squid.pimd.relationship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ata.squid.pimd.AppHarness;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * Relationships and dates: the own profile's partner panel opens the relationship (the couple
 * profile); Ask out lists potential partners and sends a request at its cost, after which the asked
 * player shows with Cancel, which withdraws it; Date lists the dates and starts one, its details
 * showing how long it lasts; Requests lists the requests to the player, and a rejected one stays
 * gone when the screen comes back.
 */
public class RelationshipsJobTest extends AppHarness {

	@Test
	public void askSomeoneOutThenGoOnADate() {
		openRelationship();
		assertEquals(RelationshipHomeActivity.class, host.current().getClass());
		// The heading joins the two names with a heart emoji, written as the Unicode escapes
		// U+2764 and U+FE0F.
		assertTrue(shows("Player \u2764\ufe0f Taylor"));

		host.play("tap relationship_ask_out_button");
		assertTrue(shows("Morgan"));
		host.play("tap Invite");
		// The confirmation states the cost, 5 ECs, before ok sends the request.
		assertTrue(shows("Ask out Morgan for 5 ECs?"));
		host.play("tap ok");
		assertTrue(shows("Your relationship request was sent! Good luck!"));
		host.play("tap ok");
		// the asked player now shows with Cancel
		host.play("tap Cancel");
		assertTrue(shows("Are you sure you don't want to ask out Morgan anymore?"));
		host.play("tap ok");
		// Withdrawing answers with a refund message before the list is left.
		assertTrue(shows("Your EC is refunded, and your request has been withdrawn."));
		host.play("tap ok");
		// Back leaves the ask-out list for the relationship home, whose Date button comes next.
		host.play("back");

		host.play("tap relationship_date_button");
		assertTrue(shows("Coffee date"));
		host.play("tap relationship_date_item_date_button");
		assertEquals(RelationshipDateDetailActivity.class, host.current().getClass());
		// The duration reads as hours:minutes:seconds, so 01:00:00 is one hour.
		assertTrue(shows("DURATION 01:00:00"));
		host.play("tap relationship_date_detail_date_button");
		host.play("tap ok");
		assertTrue(shows("Enjoy the time with your partner!"));
	}

	@Test
	public void aRejectedRequestStaysGone() {
		openRelationship();
		host.play("tap relationship_requests_button");
		assertTrue(shows("Jamie"));
		// Rejecting, confirming and dismissing the result leaves the list empty, with its empty
		// text shown.
		host.play("tap Reject");
		host.play("tap ok");
		assertTrue(shows("You have rejected the request!"));
		host.play("tap ok");
		assertTrue(shows("No one has asked you out yet."));
		// the chat over the screen and back: the screen resumes with the list it kept
		host.play("tap mini_chat");
		host.play("wait 2000");
		host.play("tap ok");
		host.play("back");
		// Jamie stays absent after the return, so the resumed screen kept the rejection.
		assertEquals(RelationshipRequestsActivity.class, host.current().getClass());
		assertFalse(shows("Jamie"));
	}

	/**
	 * Both tests start here; the final Continue expects the terms dialog at this point.
	 */
	private void openRelationship() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap Profile");
		host.play("wait 1500");
		host.play("tap view_profile_partner_profile");
		host.play("wait 1500");
		// the ad library's terms dialog comes up over whatever shows by now: continue
		host.play("tap Continue");
	}
}
