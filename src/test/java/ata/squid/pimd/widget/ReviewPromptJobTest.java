/*
 * Both tests reach home's review prompt through collectAQuest, which collects a quest as a
 * returning player and returns to home. One test then answers the prompt through the feedback
 * form; the other postpones it and comes back to home. review finds the prompt's dialog fragment
 * in the current activity, and a null result means no prompt is up.
 */
package ata.squid.pimd.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import ata.squid.pimd.AppHarness;
import ata.squid.pimd.HomeActivity;
import ata.squid.pimd.R;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * Rate-the-app prompt: a collected quest of a version 0 questline whose answer asks for a
 * review (collect_user_quest's show_review_prompt) flags it in the home screen's prefs
 * (QuestActivity, QuestResultActivity); home shows the review dialog at its next login, once.
 * "Not really" leads to the feedback form, whose text goes to the server.
 */
public class ReviewPromptJobTest extends AppHarness {

	/**
	 * Home's Missions: a job completes the quest under way; its popup leads to the result, whose
	 * collect answer asks for a review; back on home, the prompt.
	 */
	private void collectAQuest() throws Exception {
		forgetEarlierPopups();
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap Missions");
		host.play("tap mission_grid_item_go");
		host.play("tap mission_close");
		host.play("tap quest_popup_title");
		host.play("tap \"Collect Rewards\"");
		host.play("wait 1000");
		// the ad library's terms dialog may have come up by now: continue, then back
		host.play("tap Continue");
		host.play("back");
		// Checked here so that each test gives its answer from home.
		assertEquals(HomeActivity.class, host.current().getClass());
	}

	@Test
	public void notReallyLeadsToFeedbackThatIsSent() throws Exception {
		collectAQuest();
		// The prompt is up on home right after the return from the collect.
		assertTrue(shows("Are you enjoying the game?"));
		host.play("tap \"Not really\"");
		host.play("tap \"GIVE FEEDBACK\"");
		// The feedback form's own window, where its views are looked up instead of in the
		// activity.
		View dialog = review().getDialog().getWindow().getDecorView();
		// the form's empty field: SUBMIT stays off until there is text
		assertFalse(dialog.findViewById(R.id.review_ok).isEnabled());
		host.play("type review_feedback More quests please");
		host.play("tap SUBMIT");
		host.play("wait 1000");
		// The thank-you text is searched for inside the dialog's window, where the form shows it.
		assertTrue(shows(dialog, "Thank you for your feedback!"));
	}

	@Test
	public void homeAsksOnlyOnce() throws Exception {
		collectAQuest();
		// Postpones the prompt; leaving home and coming back then gives home the chance to ask
		// again.
		host.play("tap \"Ask me later\"");
		host.play("tap Profile");
		host.play("back");
		host.play("wait 1000");
		assertEquals(HomeActivity.class, host.current().getClass());
		// No dialog is found under ReviewDialog's tag, so home did not ask a second time.
		assertNull(review());
	}

	private DialogFragment review() {
		// The cast expects the current screen to be a FragmentActivity, as home is. The tag is
		// ReviewDialog's class name, so only a dialog added under that tag is found, and null
		// comes back when none is.
		return (DialogFragment) ((FragmentActivity) host.current()).getSupportFragmentManager()
				.findFragmentByTag(ReviewDialog.class.getName());
	}
}
