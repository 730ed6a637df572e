package ata.squid.pimd.party;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ata.squid.core.application.SquidApplication;
import ata.squid.pimd.AppHarness;
import ata.squid.pimd.R;
import ata.squid.pimd.groupmission.GroupMissionActionSelectActivity;
import ata.squid.pimd.groupmission.GroupMissionDetailsActivity;
import ata.squid.pimd.groupmission.GroupMissionItemSelectActivity;
import ata.squid.pimd.groupmission.GroupMissionStatusActivity;
import ata.squid.pimd.guild.GuildHistoryGroupMissionDetailsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.driver.StartDriver;

/**
 * Party and group missions: a player joins a club found from the Club screen, opens its
 * Party button; a locked party's mission details refuse a full member the start; the player picks a
 * party of the series (the list scrolled down and back), sees its details and starts it; the own
 * club then shows the party, whose Join opens it with its task; helping moves the task on, and the
 * progression lists the task; the info pop-up ranks the members by items won, lists the party's
 * log, and its Info tab shows the party. A club's started mission that is not a party (Riley's, a
 * named player of the stand-in) opens its status screen instead: an attack with a picked item shows
 * its result (the fort's damage, the club's winnings), the info pop-up lists the club's battle logs
 * and shows the mission, and the club's history opens a past mission's ranked members.
 */
public class PartyJobTest extends AppHarness {

	@Test
	public void startAPartyAndHelpWithATask() {
		joinTheNewestClub();
		host.play("tap guild_profile_groupmission");
		assertEquals(PartySelectionActivity.class, host.current().getClass());
		assertTrue(shows("Campus parties"));
		// a locked party opens its details as a mission, which a full member may not start
		host.play("tap \"Costume Party\"");
		assertEquals(GroupMissionDetailsActivity.class, host.current().getClass());
		assertTrue(shows("Insufficient club rights to start party!"));
		assertFalse(host.current().findViewById(R.id.gm_details_engage).isEnabled());
		host.play("back");
		// the list scrolls down and back: the row reused for Welcome Party opens Welcome Party
		RecyclerView parties = host.current().findViewById(R.id.generic_recycler_view);
		parties.scrollBy(0, 3000);
		host.play("wait 500");
		parties.scrollBy(0, -3000);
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
		host.play("back");
		// the info pop-up ranks the member with the most item actions first, logs the party, and
		// its Info tab shows the party's details
		host.play("tap info_button");
		assertEquals(SquidApplication.sharedApplication.accountStore.getPlayer().username, firstRanked());
		host.play("tap Log");
		assertTrue(shows(popUp(), "Bruno hung a streamer!"));
		host.play("tap Info");
		assertTrue(shows(popUp(), "24 HOURS"));
	}

	@Test
	public void turnTheDeviceWithAPartysDialogsOpen() {
		joinTheNewestClub();
		host.play("tap guild_profile_groupmission");
		// the party's details name its series, and come back whole after a rotation
		host.play("tap \"Welcome Party\"");
		assertEquals("Campus parties", ((TextView) popUp().findViewById(R.id.party_details_series_title)).getText().toString());
		host.play("rotate");
		assertTrue(shows("24 HOURS"));
		host.play("tap party_details_start_button");
		assertTrue(shows("Welcome Party has started!"));
		host.play("tap ok");
		host.play("back");
		host.play("back");
		host.play("tap guild_profile_group_mission_join");
		// the progression lists the task after a rotation too
		host.play("tap task_finish_count");
		host.play("rotate");
		assertTrue(shows("Tap to help hang them."));
	}

	/** A returning player joins the newest club from the club screen, on its profile. */
	private void joinTheNewestClub() {
		StartDriver.player("returning");
		host.launch();
		host.play("tap Club");
		host.play("tap guild_profile_newest_guilds");
		host.play("tap View");
		continueAdTerms();
		host.play("tap guild_profile_join");
		host.play("tap ok");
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
		assertEquals("10", ((TextView) host.current().findViewById(R.id.group_mission_notice_damage)).getText().toString());
		assertTrue(shows("$50"));
		host.play("tap Help");
		assertEquals("Bruno", firstRanked());
		assertTrue(shows("Casey threw a pillow at the fort."));
		assertTrue(shows("Bruno knocked a cushion off the walls."));
		host.play("tap Info");
		assertTrue(shows(popUp(), "48 HOURS"));
		// the club's history lists its past missions; a mission's details rank its members
		host.play("back");
		host.play("back");
		host.play("tap guild_profile_history");
		assertTrue(shows("Blanket Fort Raid"));
		host.play("tap guild_groupmission_details");
		assertEquals(GuildHistoryGroupMissionDetailsActivity.class, host.current().getClass());
		assertTrue(shows("1. Bruno"));
		assertTrue(shows("2. Riley"));
	}

	private static View popUp() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** The name on the info pop-up's first ranks row. */
	private static String firstRanked() {
		return ((TextView) popUp().findViewById(R.id.username_text_view)).getText().toString();
	}
}
