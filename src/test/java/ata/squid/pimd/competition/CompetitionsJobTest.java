package ata.squid.pimd.competition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.squid.common.competition.CompetitionsListsCommonActivity;
import ata.squid.pimd.AppHarness;
import ata.squid.pimd.R;
import ata.squid.pimd.room.CompetitionRoomDetailActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.driver.StartDriver;

/**
 * Competitions and the dorm battle. Nothing in the app starts the competitions list (no
 * button, drawer entry or notice names it), so each test opens it from home the way the app opens
 * its screens, through ActivityUtils.appIntent; from there on a user's taps.
 */
public class CompetitionsJobTest extends AppHarness {

	@Test
	public void competitionDetailsRewardAndLeaderboard() {
		openCompetitions();
		host.play("tap Jobs");
		assertEquals(CompetitionActivity.class, host.current().getClass());
		assertTrue(shows("Campus score: 20 points"));
		assertTrue(shows("Rank 1 to 3"));
		host.play("tap competition_collect_rewards_btn");
		assertEquals("Reward collected!", ShadowToast.getTextOfLatestToast());
		assertFalse(shows("Collect rewards"));

		host.play("tap Leaderboard");
		assertTrue(shows("RivalRory"));
	}

	@Test
	public void dormBattleVoteLikeAndSubmitADesign() {
		openCompetitions();
		continueAdTerms();
		host.play("tap \"Dorm battle\"");
		assertEquals(CompetitionActivity.class, host.current().getClass());
		host.play("tap competition_tab_vote");
		assertEquals(DormBattleVoteActivity.class, host.current().getClass());
		// a vote before a dorm is picked sends nothing: the tokens stay
		host.play("tap voting_button");
		assertEquals("5", text(R.id.voting_amount));
		host.play("tap voting_first_dorm_layout");
		host.play("tap voting_button");
		assertEquals("4", text(R.id.voting_amount));

		host.play("back");
		host.play("tap competition_tab_like");
		assertEquals(DormBattleSupportVoteActivity.class, host.current().getClass());
		host.play("tap friend_list_like_button");
		assertEquals("Like sent!", ShadowToast.getTextOfLatestToast());

		host.play("back");
		host.play("back");
		host.play("tap Upcoming");
		host.play("tap competitions_list_item_design_btn");
		assertEquals(CompetitionRoomDetailActivity.class, host.current().getClass());
		host.play("tap \"Submit design\"");
		assertTrue(shows("Submit this design to the dorm battle?"));
		host.play("tap submit_design_continue");
		assertEquals(CompetitionsListsActivity.class, host.current().getClass());
		// the submitted design's battle has not started: no progress yet, and its screen opens
		host.play("tap \"Design submitted\"");
		assertEquals(CompetitionActivity.class, host.current().getClass());
	}

	private void openCompetitions() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.current().startActivity(ActivityUtils.appIntent(CompetitionsListsCommonActivity.class));
		host.play("wait 2000");
		assertEquals(CompetitionsListsActivity.class, host.current().getClass());
	}

	private String text(int id) {
		return ((TextView) host.current().findViewById(id)).getText().toString();
	}
}
