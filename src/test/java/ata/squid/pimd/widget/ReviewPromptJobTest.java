package ata.squid.pimd.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import ata.squid.common.HomeCommonActivity;
import ata.squid.pimd.AppHarness;
import ata.squid.pimd.HomeActivity;
import ata.squid.pimd.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.driver.StartDriver;

/**
 * Rate-the-app prompt (J49): a finished quest whose answer asks for a review flags it in the home
 * screen's prefs (QuestActivity, QuestResultActivity); home shows the review dialog at its next
 * login, once. "Not really" leads to the feedback form, whose text goes to the server.
 */
public class ReviewPromptJobTest extends AppHarness {

	@Before
	public void flagReview() {
		StartDriver.player("returning");
		RuntimeEnvironment.getApplication().getSharedPreferences(HomeCommonActivity.HOME_PREFS, Context.MODE_PRIVATE)
				.edit().putBoolean("shouldShowReviewDialog", true).commit();
	}

	@Test
	public void notReallyLeadsToFeedbackThatIsSent() {
		host.launch();
		host.play("wait 2000");
		host.play("tap \"Not really\"");
		host.play("tap \"GIVE FEEDBACK\"");
		View dialog = review().getDialog().getWindow().getDecorView();
		// the form's empty field: SUBMIT stays off until there is text
		assertFalse(dialog.findViewById(R.id.review_ok).isEnabled());
		host.play("type review_feedback More quests please");
		host.play("tap SUBMIT");
		host.play("wait 1000");
		assertTrue(shows(dialog, "Thank you for your feedback!"));
	}

	@Test
	public void homeAsksOnlyOnce() {
		host.launch();
		host.play("wait 2000");
		host.play("tap \"Ask me later\"");
		host.play("tap Profile");
		host.play("back");
		host.play("wait 1000");
		assertEquals(HomeActivity.class, host.current().getClass());
		assertNull(review());
	}

	private DialogFragment review() {
		return (DialogFragment) ((FragmentActivity) host.current()).getSupportFragmentManager()
				.findFragmentByTag(ReviewDialog.class.getName());
	}
}
