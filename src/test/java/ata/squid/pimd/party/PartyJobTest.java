package ata.squid.pimd.party;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ata.squid.pimd.AppHarness;
import ata.squid.pimd.R;
import ata.squid.pimd.groupmission.GroupMissionDetailsActivity;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * Party and group missions (J34, J27): a player joins a club found from the Club screen, opens its
 * Party button; a locked party's mission details refuse a full member the start; the player picks a
 * party of the series, sees its details and starts it; the own club then
 * shows the party, whose Join opens it with its task; helping moves the task on, and the
 * progression lists the task.
 */
public class PartyJobTest extends AppHarness {

	@Test
	public void startAPartyAndHelpWithATask() {
		StartDriver.player("returning");
		host.launch();
		host.play("tap Club");
		host.play("tap guild_profile_newest_guilds");
		host.play("tap View");
		// the ad library's terms dialog comes up over the first screens, sooner or later: continue
		for (int i = 0; i < 20 && !shows("Please press \"Continue\""); i++) {
			host.play("wait 500");
		}
		host.play("tap Continue");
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
}
