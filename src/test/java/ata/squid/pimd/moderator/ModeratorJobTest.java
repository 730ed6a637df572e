/*
 * As the returning player, whom the login packet marks as moderator, opens an ally's profile and
 * runs two moderator actions on it. Each action opens the reason list, then ends with an ok
 * confirmation and a toast; Mute also refuses submission before a reason is picked. Both actions
 * run on the same profile screen, which stays current after muting.
 */
package ata.squid.pimd.moderator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ata.squid.pimd.AppHarness;
import ata.squid.pimd.profile.ViewProfileActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.driver.StartDriver;

/**
 * Moderator tools: a moderator (achievement 4 in the login packet) sees the moderator panel on
 * another player's profile; Mute lists the quick messages and asks for one before it disables the
 * player's messaging; Clear status clears the player's status.
 */
public class ModeratorJobTest extends AppHarness {

	@Test
	public void moderatorMutesAPlayerAndClearsTheStatus() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap Allies");
		host.play("wait 1500");
		host.play("tap my_allies_item_profile_button");
		host.play("wait 2000");
		assertEquals(ViewProfileActivity.class, host.current().getClass());
		// the ad library's terms dialog comes up over whatever shows by now: continue
		host.play("tap Continue");

		host.play("tap view_profile_mute_player_button");
		assertTrue(shows("Spam"));
		host.play("tap moderator_comment_submit_button");
		// Submitting with no reason only shows this toast; the picker stays open for the Spam tap.
		assertEquals("Please select a reason.", ShadowToast.getTextOfLatestToast());
		host.play("tap Spam");
		host.play("tap moderator_comment_submit_button");
		// ok confirms, the profile stays current, and the mute is reported by a toast.
		host.play("tap ok");
		assertEquals(ViewProfileActivity.class, host.current().getClass());
		assertEquals("Messaging disabled.", ShadowToast.getTextOfLatestToast());

		host.play("tap view_profile_clear_player_status_button");
		// Clearing the status uses a different reason, Rude, from the same reason list.
		host.play("tap Rude");
		host.play("tap moderator_comment_submit_button");
		host.play("tap ok");
		assertEquals("Status cleared.", ShadowToast.getTextOfLatestToast());
	}
}
