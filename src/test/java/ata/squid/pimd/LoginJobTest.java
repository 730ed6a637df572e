/*
 * Each test logs in through AppHarness.logIn with a name that the test server answers in its own
 * way: a wrong password, an email account needing a code, a login carrying a startup notice, and
 * one carrying a survey notice. The test then follows the screens the app opens and checks their
 * class and visible text.
 */
package ata.squid.pimd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import ata.squid.pimd.link.verification.LoginVerificationActivity;
import ata.squid.pimd.notice.StartupNoticeActivity;
import ata.squid.pimd.social.SurveyActivity;

import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

/**
 * Log in: from a new player's first screen, "I already have an account" opens the account
 * login; a wrong password is refused and the form comes back with the name, the right one opens
 * home. An email account logs in with the code sent to it. A startup notice in the login packet
 * shows before home; a survey notice opens the survey.
 */
public class LoginJobTest extends AppHarness {

	@Test
	public void wrongPasswordIsRefusedThenTheRightOneOpensHome() {
		logIn("Sam", "wrong");
		assertTrue(shows("Wrong username or password."));
		host.play("tap ok");
		// Once the refusal dialog is dismissed, the login form is still up and holds the name
		// typed before, so only the password is typed again.
		assertEquals("Sam", ((TextView) host.current().findViewById(R.id.username_input)).getText().toString());

		host.play("type password_input secret");
		host.play("tap confirmation_button");
		host.play("wait 2000");
		assertEquals(HomeActivity.class, host.current().getClass());
		assertEquals("Sam", ((TextView) host.current().findViewById(R.id.home_username)).getText().toString());
	}

	@Test
	public void emailAccountLogsInWithTheCodeSentToIt() {
		logIn("sam@example.com", "secret");
		assertEquals(LoginVerificationActivity.class, host.current().getClass());
		assertTrue(shows("Enter it here to log in."));
		int[] boxes = {R.id.verification_code_1, R.id.verification_code_2, R.id.verification_code_3,
				R.id.verification_code_4, R.id.verification_code_5, R.id.verification_code_6};
		// Each of the six boxes gets one digit, 1 to 6, set directly on the EditText. No confirm
		// tap follows: filling the boxes and then waiting is enough for home to open.
		for (int i = 0; i < boxes.length; i++) {
			((EditText) host.current().findViewById(boxes[i])).setText(String.valueOf(i + 1));
		}
		host.play("wait 3000");
		assertEquals(HomeActivity.class, host.current().getClass());
		assertEquals("sam@example.com", ((TextView) host.current().findViewById(R.id.home_username)).getText().toString());
	}

	@Test
	public void startupNoticeShowsBeforeHome() {
		logIn("Tom", "secret");
		// The wait lets the login answer arrive and the notice screen open before its class is
		// checked.
		host.play("wait 1000");
		assertEquals(StartupNoticeActivity.class, host.current().getClass());
		assertTrue(shows("The spring ball starts on Friday!"));
		host.play("tap startup_notice_continue");
		assertEquals(HomeActivity.class, host.current().getClass());
	}

	@Test
	public void surveyNoticeOpensTheSurvey() {
		logIn("Sue", "secret");
		host.play("wait 1000");
		assertTrue(shows("Tell us what you think of the dorms."));
		host.play("tap \"Take the survey\"");
		assertEquals(SurveyActivity.class, host.current().getClass());
		WebView survey = host.current().findViewById(R.id.survey_webview);
		assertEquals("http://127.0.0.1:8080/survey", shadowOf(survey).getLastLoadedUrl());
	}
}
