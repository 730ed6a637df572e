/*
 * Follows a quest from home's quest phone through the History and Stories tabs of the stories
 * screen, then completes its task through Missions and collects its result. The quest's state
 * changes in the middle: the task reads 0/1 with no collect button before the mission, and its
 * result is reached only through the completion popup afterwards. Texts are read by id through a
 * helper that takes the current activity's TextView.
 */
package ata.squid.pimd.quest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import ata.squid.pimd.AppHarness;
import ata.squid.pimd.R;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * Quests: home's quest phone opens the stories, whose History tab lists a completed quest
 * (its rewards) and a choice made (its link); the quest under way shows its task, a job done under
 * Missions completes it, and the "Quest Complete!" banner leads to its result, whose rewards are
 * collected.
 */
public class QuestsJobTest extends AppHarness {

	@Test
	public void questFromTheStoriesToItsCollectedResult() throws Exception {
		forgetEarlierPopups();
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap quest_phone_button");
		host.play("wait 1500");
		assertEquals(QuestlineActivity.class, host.current().getClass());
		host.play("tap questline_tab_history_button");
		// Entries of History are tapped by their quoted titles; the choice made shows its choice
		// text and the completed quest its rewards.
		host.play("tap \"Find a study partner\"");
		assertTrue(shows("Choice Made"));
		assertTrue(shows("Study with Molly at the library"));
		host.play("tap \"Sign up for classes\"");
		assertTrue(shows("Completed"));
		assertTrue(shows("REWARDS (1)"));
		assertTrue(shows("+50"));
		host.play("tap questline_tab_stories_button");
		host.play("tap \"Pay for the textbooks\"");
		assertEquals(QuestActivity.class, host.current().getClass());
		// The task reads 0/1 because the job that completes it is done only later, under Missions.
		assertEquals("Finish a job", text(R.id.quest_task_description));
		assertEquals("0/1", text(R.id.quest_task_progress_text));
		// a quest under way has nothing to collect yet
		assertEquals(View.GONE, host.current().findViewById(R.id.collect_button).getVisibility());

		continueAdTerms();
		// Two backs leave the quest and the stories for home, where Missions is tapped.
		host.play("back");
		host.play("back");
		host.play("tap Missions");
		// Going on one mission and closing it completes the task; the completion popup's title
		// then shows and leads to the result.
		host.play("tap mission_grid_item_go");
		host.play("tap mission_close");
		assertEquals("Quest Complete!", text(R.id.quest_popup_title));
		host.play("tap quest_popup_title");
		assertEquals(QuestResultActivity.class, host.current().getClass());
		assertEquals("You bought every book on the list!", text(R.id.completed_message));
		assertEquals("+100", text(R.id.quest_item_text));

		host.play("tap \"Collect Rewards\"");
		host.play("wait 1000");
		// After collecting, the screen in front is MissionActivity, the one the quest was
		// completed from, and its gold is read as formatted with a thousands separator.
		assertEquals(ata.squid.pimd.mission.MissionActivity.class, host.current().getClass());
		assertEquals("1,118", text(R.id.gold_amount));
	}

	/**
	 * Throws if the id is absent from the current activity's layout or the view is not a TextView.
	 */
	private String text(int id) {
		TextView view = host.current().findViewById(id);
		return view.getText().toString();
	}
}
