package ata.squid.pimd.party;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ata.squid.pimd.AppHarness;
import ata.squid.pimd.R;
import ata.squid.pimd.groupmission.GroupMissionActionSelectActivity;
import ata.squid.pimd.groupmission.GroupMissionDetailsActivity;
import ata.squid.pimd.groupmission.GroupMissionItemSelectActivity;
import ata.squid.pimd.groupmission.GroupMissionStatusActivity;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * Party and group missions (J34, J27): a player joins a club found from the Club screen, opens its
 * Party button; a locked party's mission details refuse a full member the start; the player picks a
 * party of the series, sees its details and starts it; the own club then
 * shows the party, whose Join opens it with its task; helping moves the task on, and the
 * progression lists the task. A club's started mission that is not a party (Riley's, a named player
 * of the stand-in) opens its status screen instead: an attack with a picked item shows its result,
 * and the info pop-up lists the club's battle logs.
 */
public class PartyJobTest extends AppHarness {

	@Test
	public void startAPartyAndHelpWithATask() {
		StartDriver.player("returning");
		host.launch();
		host.play("tap Club");
		host.play("tap guild_profile_newest_guilds");
		host.play("tap View");
		continueAdTerms();
		host.play("tap guild_profile_join");
		host.play("tap ok");

		host.play("tap guild_profile_groupmission");
		assertEquals(PartySelectionActivity.class, host.current().getClass());
		assertTrue(shows("Campus parties"));
		// a locked party opens its details as a mission, which a full member may not start
		host.play("tap \"Costume Party\"");
		assertEquals(GroupMissionDetailsActivity.class, host.current().getClass());
		assertTrue(shows("Insufficient club rights to start party!"));
		assertFalse(host.current().findViewById(R.id.gm_details_engage).isEnabled());
		host.play("back");
		host.play("tap \"Welcome Party\"");
		assertTrue(shows("24 HOURS"));
		host.play("tap party_details_start_button");
		assertTrue(shows("Welcome Party has started!"));
		host.play("tap ok");
		host.play("back");
		host.play("back");
		assertTrue(shows("Throw a welcome party."));
		host.play("tap guild_profile_group_mission_join");
		assertEquals(PartyActivity.class, host.current().getClass());
		assertTrue(shows("Hang the streamers"));
		assertTrue(shows("2/5"));
		host.play("tap attack_btn");
		assertTrue(shows("3/5"));
		host.play("tap task_finish_count");
		assertTrue(shows("Tap to help hang them."));
	}

	@Test
	public void attackAClubMissionWithAnItemAndSeeTheBattleLogs() {
		logIn("Riley", "secret");
		host.play("wait 3000");
		host.play("tap Club");
		assertTrue(shows("Pillow Fort Siege"));
		host.play("tap guild_profile_group_mission_join");
		assertEquals(GroupMissionStatusActivity.class, host.current().getClass());
		assertTrue(shows("The rival dorm built a pillow fort."));
		host.play("tap gm_target_attack");
		assertEquals(GroupMissionActionSelectActivity.class, host.current().getClass());
		assertTrue(shows("Throw pillows at the fort."));
		host.play("tap gm_action_select");
		assertEquals(GroupMissionItemSelectActivity.class, host.current().getClass());
		host.play("tap item_select_item_container");
		assertTrue(shows("+5"));
		// the ad library's terms dialog may be up over the picker by now: its Continue goes first
		host.play("tap Continue");
		host.play("tap Continue");
		assertEquals(GroupMissionStatusActivity.class, host.current().getClass());
		assertTrue(shows("Direct hit on the fort!"));
		assertTrue(shows("$50"));
		host.play("tap Help");
		assertTrue(shows("Casey threw a pillow at the fort."));
		assertTrue(shows("Bruno knocked a cushion off the walls."));
	}
}
