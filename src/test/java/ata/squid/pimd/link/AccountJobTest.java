/*
 * Five independent account journeys, each starting from a fresh launch as the returning player or
 * from a login. They cover email sign-up with form checks and a code, linking from the Options
 * dialog's Account tab, linking from the preference screen's Accounts, a password change, and the
 * empty-email check. openAccountTab and openPreferencesSignUp bring the app to the two entry
 * points. enterCode fills the six verification boxes and waits, after which each test checks the
 * screen where the flow landed.
 */
package ata.squid.pimd.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import ata.squid.common.link.success.ChangePasswordSuccessCommonActivity;
import ata.squid.common.link.success.CreateAccountSuccessCommonActivity;
import ata.squid.pimd.AppHarness;
import ata.squid.pimd.HomeActivity;
import ata.squid.pimd.R;
import ata.squid.pimd.link.verification.LinkVerificationActivity;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * The account, from home's Options dialog and its Account tab: a guest signs up (the form
 * refuses mismatched passwords and unagreed terms) and saves the account with the code sent to the
 * email, or links to an existing account, keeping the player chosen (also from the preference
 * screen's Accounts, which asks for the email first, then the password); a player with an email
 * account changes the password. The email-only sign-up of the preference screen's Accounts refuses
 * an empty email.
 */
public class AccountJobTest extends AppHarness {

	@Test
	public void guestSignsUpWithTheCodeSentToTheEmail() {
		openAccountTab();
		host.play("tap \"Sign up\"");
		host.play("type username_input sam@example.org");
		host.play("type password_input pw1");
		host.play("type password_confirm_input pw2");
		// Mismatched passwords only bring up the mismatch message, and the form stays up for the
		// next attempt.
		host.play("tap confirmation_button");
		assertTrue(shows("Passwords do not match."));
		host.play("type password_confirm_input pw1");
		// Once the passwords match, the next refusal comes from the unticked terms box.
		host.play("tap confirmation_button");
		assertTrue(shows("Please agree to the terms of service and privacy policy."));
		host.play("tap terms_of_service_checkbox");
		host.play("tap confirmation_button");
		// Passing both checks leads to the code prompt, which enterCode fills in.
		assertTrue(shows("Enter it here to finish creating your account."));
		enterCode();
		assertEquals(CreateAccountSuccessCommonActivity.class, host.current().getClass());
		assertTrue(shows("Your account is saved."));
	}

	@Test
	public void guestLinksToAnAccountKeepingTheChosenPlayer() {
		openAccountTab();
		host.play("tap \"Sign up\"");
		// The login tab uses the same username and password fields as the sign-up form.
		host.play("tap login_tab");
		host.play("type username_input sam@example.com");
		host.play("type password_input secret");
		host.play("tap confirmation_button");
		assertEquals(LinkSelectionActivity.class, host.current().getClass());
		assertTrue(shows("sam@example.com"));
		// Picks the second listed player to keep before Link.
		host.play("tap link_keep_user_2");
		host.play("tap Link");
		// Linking also goes through the code check before home opens.
		assertEquals(LinkVerificationActivity.class, host.current().getClass());
		enterCode();
		assertEquals(HomeActivity.class, host.current().getClass());
	}

	@Test
	public void preferencesLinkToAnAccountByEmailThenPassword() {
		openPreferencesSignUp();
		// This entry asks for the email on one screen and for the password on the next, unlike the
		// Account tab's single form.
		host.play("tap \"Log in\"");
		host.play("type ata_link_account_landing_email sam@example.com");
		host.play("tap ata_link_account_landing_login");
		host.play("type ata_link_account_password secret");
		host.play("tap ata_link_account_login");
		assertEquals(LinkSelectionActivity.class, host.current().getClass());
		// The selection screen lists both the player row and the account's email.
		assertTrue(shows("Player"));
		assertTrue(shows("sam@example.com"));
		host.play("tap link_keep_user_2");
		host.play("tap Link");
		enterCode();
		assertEquals(HomeActivity.class, host.current().getClass());
	}

	@Test
	public void emailAccountChangesItsPassword() {
		// Starts from a login with a password instead of the returning guest, so the Account tab
		// offers the email login.
		logIn("Sam", "secret");
		host.play("wait 2000");
		host.play("tap home_options_button");
		// the Options dialog shows only the buttons it wires
		assertFalse(shows("Settings"));
		host.play("tap mtv_settings_menu_account");
		host.play("tap \"Logged in with email\"");
		host.play("tap ata_account_change_password_button");
		host.play("type ata_change_password_current_password secret");
		host.play("type ata_change_password_new_password new1");
		host.play("type ata_change_password_confirm_password new2");
		host.play("tap ata_change_password_submit");
		// Differing new and confirm fields are refused, and the form stays up so the fields can be
		// retyped.
		assertTrue(shows("The passwords do not match."));
		host.play("type ata_change_password_new_password new1");
		host.play("type ata_change_password_confirm_password new1");
		host.play("tap ata_change_password_submit");
		assertEquals(ChangePasswordSuccessCommonActivity.class, host.current().getClass());
		assertTrue(shows("Your password was changed."));
	}

	@Test
	public void emailSignUpRefusesAnEmptyEmail() {
		openPreferencesSignUp();
		// Tapping while the email field is still empty must bring up the message, and ok dismisses
		// it before the email is typed.
		host.play("tap ata_create_account_landing_sign_up_only_email");
		assertTrue(shows("Please enter an email address."));
		host.play("tap ok");
		host.play("type ata_create_account_landing_email sam@example.org");
		host.play("tap ata_create_account_landing_sign_up_only_email");
		assertEquals(EmailSentActivity.class, host.current().getClass());
		assertTrue(shows("sam@example.org"));
	}

	/**
	 * Fresh launch as the returning player, then Options and its Account tab; callers continue
	 * from the tab's buttons.
	 */
	private void openAccountTab() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 2000");
		host.play("tap home_options_button");
		host.play("tap mtv_settings_menu_account");
	}

	/**
	 * Sets the boxes directly in order, giving box i the digit i plus one, so verification_code_4
	 * gets 4 and the whole code is 123456.
	 */
	private void enterCode() {
		int[] boxes = {R.id.verification_code_1, R.id.verification_code_2, R.id.verification_code_3,
				R.id.verification_code_4, R.id.verification_code_5, R.id.verification_code_6};
		for (int i = 0; i < boxes.length; i++) {
			((EditText) host.current().findViewById(boxes[i])).setText(String.valueOf(i + 1));
		}
		// Callers read host.current() only after this wait, once the code has been checked.
		host.play("wait 2000");
	}

	/** Home's Options -> Preferences -> Account -> Sign up, as the returning player. */
	private void openPreferencesSignUp() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 2000");
		host.play("tap home_options_button");
		host.play("tap mtv_settings_menu_preferences");
		host.play("tap prefs_account_management");
		host.play("tap account_management_ata_sign_up");
	}
}
