/*
 * Drives the login screen. On creation it tries a stored refresh-token login or a temporary guest
 * login. Each login call records its grant type and params, shows the spinner and passes them to
 * the application setup, with a callback that holds the activity weakly. The server result is
 * routed by its keys: a verification challenge opens the code screen, a bare refresh token opens
 * the first tutorial screen, a tutorial flag opens the continue-tutorial screen, and anything else
 * ends the activity, possibly after a startup notice. Screens opened for result feed back through
 * onActivityResultHelper into another login call, and failures expose a reload button that repeats
 * the recorded grant.
 */
package ata.squid.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentActivity;

import ata.common.ActivityUtils;
import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.dialogs.WebDialog;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.squid.common.debug.RealmSwitcherActivity;
import ata.squid.common.link.connect.LoginAccountCommonActivity;
import ata.squid.common.link.verification.LoginVerificationCommonActivity;
import ata.squid.common.tutorial.ChooseBannerCommonActivity;
import ata.squid.common.tutorial.ChooseUsernameCommonActivity;
import ata.squid.common.widget.SquidWebDialog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.MetricsManager;
import ata.squid.core.models.StartupNotice;
import ata.squid.core.models.user.UserSplitTest;
import ata.squid.core.models.video_reward.VideoRewardData;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the WebDialogListener for the startup notice dialog, so the dialog's button
 * presses arrive in the onLeftButton, onRightButton, onBottomButton and onCancel methods below.
 */
public class LoginCommonActivity extends FragmentActivity implements WebDialog.WebDialogListener {
	protected SquidApplication core;
	protected View loginAsGuest;

	protected View reloadButton;
	protected View realmSwitchButton;

	protected ProgressBar spinner;

	//backed up copies for running the game again
	protected String prevGrantType;
    /**
     * Overwritten by every login call. The reload button, onLoginFailure, attemptAtaLogin and the
     * regular-login branch of onLoginSuccess all read these two fields to choose what to retry or
     * which ping to send.
     */
    protected Bundle prevParams;
	/**
	 * Compared with startupNotice.type. A blocking notice gets no Close button and no X button,
	 * and any other type value gets both.
	 */
	public static final int STARTUP_NOTICE_BLOCKING = 1;
	public static final int STARTUP_NOTICE_GENERAL = 2;
	/**
	 * Assigned only in the regular-login branch of onLoginSuccess. The dialog button callbacks
	 * dereference it, so it is set before the dialog can appear.
	 */
	protected StartupNotice startupNotice = null;

	/**
	 * Together with isResumed, this is checked in showStartupNotice so a dialog is shown only
	 * while the activity is in the foreground and not torn down.
	 */
	protected boolean isDestroyed = false;

	protected boolean isResumed = false;

	protected CallbackManager callbackManager;

	public static String LINK_INFO = "ata.squid.common.LINK_INFO";
	public static String HAS_USERNAME = "ata.squid.common.HAS_USERNAME";

	/**
	 * Result codes for the caller. Back navigation sets BACK_PRESSED, and a completed regular
	 * login sets LOGGED_IN_SUCCESSFULLY.
	 */
	public static int BACK_PRESSED = -2;
	public static int LOGGED_IN_SUCCESSFULLY = 2;

	/**
	 * ATTEMPT_LOGIN is the request code for the tutorial screens. FB_LOGIN and ATA_LOGIN are
	 * result codes those screens return to switch login route, and ATA_ID_VERIFICATION is the
	 * request code for the code-entry screen.
	 */
	public static int ATTEMPT_LOGIN = 191;
	public static int FB_LOGIN = 192;
	public static int ATA_LOGIN = 193;
	public static int GUEST_LOGIN = 194;
	public static int ATA_ID_VERIFICATION = 195;

	public static int ATA_LOGIN_REQUEST = 190;

	/**
	 * Becomes true once the X-variant right button has opened an external link. onResume then
	 * finishes the activity when the user comes back.
	 */
	private boolean showingLink;

	/**
	 * Static, so it is shared by every instance. tryLogin sends the first-view ping only while it
	 * is false.
	 */
	private static boolean seenLogin;

	/**
	 * Taken from the verification screen's result, defaulting to 0 when the extra is absent. It is
	 * passed back if attemptAtaLogin reopens that screen after a failed verification login.
	 */
	private long previousVerificationCodeExpiration;

	private ImageView backgroundImageView;

	/**
	 * These names serve both as keys in the login params Bundle and as extras in the account and
	 * verification screens' results. onActivityResultHelper copies each extra into a param of the
	 * same name.
	 */
	public static final String LOGIN_USERNAME_KEY = "username";
	public static final String LOGIN_PASSWORD_KEY = "password";
	public static final String LOGIN_DEVICE_ID_KEY = "device_id";
	public static final String VERIFICATION_LOGIN_CODE_KEY = "verification_code";
	public static final String VERIFICATION_LOGIN_REQUEST_AUTH_TOKEN_KEY = "request_auth_token";
	public static final String VERIFICATION_LOGIN_PREVIOUS_EXPIRATION_KEY = "code_expiration_time";

	/**
	 * Empty hook. onLoginSuccess calls it after a regular login whose grant type is password, and
	 * a subclass may override it.
	 */
	public void pingLoginSuccessATAOnce() {
	}

	/**
	 * Empty hook. onLoginSuccess calls it after a regular login made with the Facebook grant type.
	 */
	public void pingLoginSuccessFBOnce() {
	}

	/**
	 * An absent or JSON-null startup_notice adds nothing. A notice that fails to parse is also
	 * dropped silently, so the next screen still opens without it.
	 */
	private void attachStartupNotice(Intent intent, JSONObject obj) {
		if (!obj.isNull("startup_notice")) {
			try {
				intent.putExtra(
						"startup_notice",
						Model.create(
								StartupNotice.class,
								obj.getJSONObject("startup_notice")));
			} catch (ModelException | JSONException ignored) {}
		}
	}

	private void openRealmSwitcher(View view) {
		startActivity(ActivityUtils.appIntent(RealmSwitcherActivity.class));
	}

	private void retryAtaLogin(View view) {
		attemptAtaLogin();
	}

	/**
	 * Branches on the grant of the failed attempt. Password and verification logins reveal the
	 * retry controls after 1000 ms and reopen the account flow when the alert is dismissed. Any
	 * other grant shows the reload button at once with a plain alert.
	 */
	private void onLoginFailure(RemoteClient.Failure failure) {
		spinner.setVisibility(View.INVISIBLE);

		if ("password".equals(prevGrantType) || "verification".equals(prevGrantType)) {
			reloadButton.postDelayed(new Runnable() {
				@Override
				public void run() {
					reloadButton.setVisibility(View.VISIBLE);
					loginAsGuest.setVisibility(View.VISIBLE);
					setRealmSwitchButtonVisibility(true);
				}
			}, 1000);

			// Dismissing the alert reopens the account login screen.
			ActivityUtils.showAlertDialog(LoginCommonActivity.this, failure.friendlyMessage,
					LoginCommonActivity.this::retryAtaLogin);
		} else {
			reloadButton.setVisibility(View.VISIBLE);
			setRealmSwitchButtonVisibility(true);
			ActivityUtils.showAlertDialog(LoginCommonActivity.this, failure.friendlyMessage);
		}
	}

	/**
	 * Tests the result's keys in priority order: verification, new user, unfinished tutorial, then
	 * regular login. Every branch either starts another screen or reaches the finish path.
	 */
	private void onLoginSuccess(JSONObject result) {
		spinner.setVisibility(View.INVISIBLE);

		Intent intent;

		// ata-specific flow branching
		boolean needsVerification = result.has("request_auth_token") && result.has("code_expiration_time");

		// When there is no verification, the next test treats a result as an unknown user if its
		// keys are refresh_token plus at most link_display_info and starter_avatar_variation. For
		// example, {refresh_token, link_display_info} has length 2 and matches, while any further
		// key such as tutorial pushes the length past the allowed set.
		if (needsVerification) {
			try {
				// If code_expiration_time cannot be read as a long, the exception is swallowed and
				// no screen opens. Only the hidden spinner remains.
				startVerificationActivity(result.getString("request_auth_token"), result.getLong("code_expiration_time"));
			} catch (JSONException ignored) {}

		} else if (
                result.has("refresh_token") && (
                        result.length() == 1 ||
                                result.length() == 2 && (result.has("link_display_info") || result.has("starter_avatar_variation")) ||
                                result.length() == 3 && result.has("link_display_info") && result.has("starter_avatar_variation")
                )
        ) {
            // User not found.
            intent = ActivityUtils.appIntent(getFirstTutorialScreen());
            // link_display_info is optional in this branch. When it is missing, getJSONObject
            // throws and LINK_INFO is simply not added.
            try {
                intent.putExtra(LINK_INFO, result.getJSONObject("link_display_info").toString());
            } catch (JSONException ignored) {
            }

            // The split-test value is stored only the first time it arrives, so an existing
            // preference is never overwritten here. commit writes synchronously.
            SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Toggle for starter avatar customization feature
            if (result.has("starter_avatar_variation")
                    && !globalSettings.contains(UserSplitTest.FEATURE_STARTER_AVATAR_SELECTION)) {
                try {
                    int startAvatarSplitTest = result.getInt("starter_avatar_variation");
                    SharedPreferences.Editor edit = globalSettings.edit();
                    edit.putInt(UserSplitTest.FEATURE_STARTER_AVATAR_SELECTION, startAvatarSplitTest);
                    edit.commit();
                } catch (JSONException ignored) {
                }
            }

            attachStartupNotice(intent, result);
            // Opened for result under ATTEMPT_LOGIN, so the tutorial screen can return ATA_LOGIN
            // or FB_LOGIN and onActivityResultHelper starts that login route.
            startActivityForResult(intent, ATTEMPT_LOGIN);

        } else if (result.optBoolean("tutorial", false)) {
            // Not done with tutorial.
            try {
                // Split tests are updated only when present and non-null. A parse failure skips
                // the update but still opens the tutorial screen.
                if (!result.isNull("user_split_tests"))
                    core.accountStore.updateUserSplitTests(result.getJSONObject("user_split_tests"));
            } catch (JSONException | ModelException ignored) {
            }
            intent = ActivityUtils.appIntent(getContinueTutorialScreen());
            intent.putExtra(HAS_USERNAME, true);
            attachStartupNotice(intent, result);
            startActivityForResult(intent, ATTEMPT_LOGIN);

        } else {		// regular login
			MetricsManager metricsManager = core.metricsManager;
			// Defaults to -1 when the server sends no id. The value goes unchanged to
			// trackClientReady.
			long clientLoginMetricId = result.optLong("client_login_metric_id", -1L);
			// The result code is set before any finish call so the caller receives
			// LOGGED_IN_SUCCESSFULLY.
			setResult(LOGGED_IN_SUCCESSFULLY);
			try {
				// Refresh-token and temporary logins match neither branch and send no ping.
				if (prevGrantType.equals("urn:athinkingape:facebook:v1")) {
					pingLoginSuccessFBOnce();
				} else if (prevGrantType.equals("password") ) {
					pingLoginSuccessATAOnce();
				}

				// Handle startup notice
				startupNotice = null;
				// startupNotice was cleared first, so a notice from an earlier login is never
				// reused. With no notice the activity finishes at once; otherwise
				// showStartupNotice decides how it ends.
				if (!result.isNull("startup_notice")) {
					startupNotice = Model.create(StartupNotice.class, result.getJSONObject("startup_notice"));
				}
				if (startupNotice != null) {
					showStartupNotice();
				} else {
					finish();
				}

				// Runs even after finish, since finish does not stop this method.
				core.metricsManager.trackClientReady(clientLoginMetricId);

			} catch (JSONException | ModelException ignored) {
				// A notice that fails to parse is dropped and the login still completes, but
				// trackClientReady is skipped because the exception jumps past it.
				startupNotice = null;
				finish();
			}
		}
	}

	private void setRealmSwitchButtonVisibility(boolean visible) {
		//TODO:realmswitch
		visible = false;
        realmSwitchButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

	/**
	 * Chooses button labels and content from the notice. A notice with no content URL that is
	 * neither a survey nor offers don't-show-again goes to StartupNoticeCommonActivity instead of
	 * a dialog.
	 */
	private void showStartupNotice() {
		/* Consists of:
		 * 1. Title, handled in showWebDialog.
		 * 2. Main content, content_url or text
		 * 3. Right button, defaults to "View"; only shown when the notice has a url
		 * 4. Left button, "Close" unless the notice is blocking
		 * 5. Bottom button, "Don't show again" when requested by the notice
		 */
		String rightButton = "View";
		String bottomButton = null;
		String cancelButton = null;
		boolean showXButton = false;
		WebDialog.WebDialogListener listener = null;

		if (startupNotice.actionText != null) {
			rightButton = startupNotice.actionText;
		}

		// Applied after actionText, so the survey label wins when both are set.
		if (startupNotice.isSurvey) {
			rightButton = "Take the survey";
		}

		if (startupNotice.dontShowAgainButton) {
			bottomButton = "Don't show again";
		}

		// The listener stays null only for a blocking notice without a URL. For example, a
		// blocking notice with a URL gets just the right button and no X, and a general notice
		// without a URL gets Close and the X button.
		if (startupNotice.url != null && !startupNotice.url.equals("")) {
			listener = this;
		} else {
			rightButton = null;
		}
		if (startupNotice.type != STARTUP_NOTICE_BLOCKING) {
			cancelButton = "Close";
			listener = this;
			showXButton = true;
		}

		String content;
		// contentUrl takes priority. The plain text is used only for survey or don't-show-again
		// notices.
		if (startupNotice.contentUrl != null) {
			content = startupNotice.contentUrl;
		} else if (startupNotice.isSurvey || startupNotice.dontShowAgainButton) {
			content = startupNotice.text;
		} else {
			// Bring up startup notice activity instead.
			finish();
			Intent intent = ActivityUtils.appIntent(StartupNoticeCommonActivity.class);
			intent.putExtra("startup_notice", startupNotice);
			startActivity(intent);
			return;
		}

		// If the activity is paused, finishing or destroyed, the notice is dropped and the
		// activity just finishes.
		if (!isFinishing() && !isDestroyed && isResumed) {
			try {
				showWebDialog(this, listener, showXButton, ActivityUtils.tr(R.string.startup_notice_title).toString(),
						content, cancelButton, rightButton, bottomButton);
			} catch (Exception e) {
				// An exception whose message mentions WebView falls back to the notice screen,
				// with an error string in place of the notice text. Any other exception is
				// rethrown.
				if (e.getMessage() != null && e.getMessage().contains("WebView")) {
					finish();
					Intent intent = ActivityUtils.appIntent(StartupNoticeCommonActivity.class);
					startupNotice.text = getResources().getString(R.string.error_no_webview);
					intent.putExtra("startup_notice", startupNotice);
					startActivity(intent);
				} else {
					throw e;
				}
			}
		} else {
			finish();
		}
	}

    /**
     * The listener receives this dialog's button presses. In this class it is either this activity
     * or null.
     */
    private void showWebDialog(Context context, WebDialog.WebDialogListener listener, boolean showXButton,
							   String title, String content, String leftButton, String rightButton, String bottomButton) {
        final SquidWebDialog dialog = new SquidWebDialog(context, listener, content, true, showXButton,
				leftButton, rightButton, bottomButton);
        dialog.show();
    }

	/**
	 * Uses the stored refresh token unless there is none or Utility.UUID_OVERRIDE is set.
	 * Otherwise it falls back to the temporary grant with empty params.
	 */
	private void tryLogin() {
		if (core.getRefreshToken() != null && Utility.UUID_OVERRIDE == null) {
			Bundle params = new Bundle();
			params.putString("refresh_token", core.getRefreshToken());
			login("refresh_token", params);
		} else {
			if (!seenLogin) {
				core.metricsManager.pingEventOnce("login-oauth_first_view");
			}
			login("urn:athinkingape:temporary:v1", Bundle.EMPTY);
		}
	}

	/**
	 * Reopens the screen matching the last account grant. After verification it returns to the
	 * code screen with the stored token and expiration. Otherwise it opens the account screen,
	 * prefilled with the username after a password attempt.
	 */
	public void attemptAtaLogin() {
		Intent intent;
		if ("verification".equals(prevGrantType)) {
			intent = ActivityUtils.appIntent(LoginVerificationCommonActivity.class);
			intent.putExtra("ATA_VERIFICATION_REQUEST_AUTH_TOKEN",
					prevParams.getCharSequence(VERIFICATION_LOGIN_REQUEST_AUTH_TOKEN_KEY)
							.toString());
			intent.putExtra("ATA_VERIFICATION_CODE_EXPIRATION",
					previousVerificationCodeExpiration);

			startActivityForResult(intent, ATA_ID_VERIFICATION);
		} else {
			// Open the username entry screen.
			intent = ActivityUtils.appIntent(LoginAccountCommonActivity.class);
			if ("password".equals(prevGrantType)) {
				intent.putExtra(
						"ATA_INITIAL_USERNAME",
						prevParams.getCharSequence(LOGIN_USERNAME_KEY).toString());
			}
			startActivityForResult(intent, ATA_LOGIN_REQUEST);
		}
	}

	/**
	 * Registers the callback on the shared LoginManager before each login starts. The SDK's result
	 * comes back through onActivityResult, which forwards it to callbackManager. A cancel leaves
	 * the screen unchanged.
	 */
	public void attemptFbLogin() {
		core.metricsManager.pingEvent("login-oauth_FB");
		LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_VIEW_ONLY);
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				Bundle params = new Bundle();
				params.putString("facebook_access_token", loginResult.getAccessToken().getToken());
				login("urn:athinkingape:facebook:v1", params);
			}

			@Override
			public void onCancel() {
				// do nothing
			}

			@Override
			public void onError(FacebookException exception) {
				ActivityUtils.showAlertDialog(LoginCommonActivity.this, exception.getLocalizedMessage());
			}

		});
		LoginManager.getInstance().logInWithReadPermissions(
				this,
				Arrays.asList(getResources().getStringArray(R.array.fb_read_permissions)));
	}

	public Class<? extends Activity> getContinueTutorialScreen() {
		return ChooseBannerCommonActivity.class;
	}

	public Class<? extends Activity> getFirstTutorialScreen() {
		return ChooseUsernameCommonActivity.class;
	}

	/**
	 * Request code ATA_ID_VERIFICATION routes this screen's result into a verification login in
	 * onActivityResultHelper.
	 */
	public void startVerificationActivity(String authToken, long previousVerificationCodeExpiration) {
		Intent intent = ActivityUtils.appIntent(LoginVerificationCommonActivity.class);
		intent.putExtra("ATA_VERIFICATION_REQUEST_AUTH_TOKEN", authToken);
		intent.putExtra("ATA_VERIFICATION_CODE_EXPIRATION", previousVerificationCodeExpiration);
		startActivityForResult(intent, ATA_ID_VERIFICATION);
	}

	/**
	 * Every login path ends here. It records the grant for retries, hides the retry controls and
	 * shows the spinner until LoginCallback reports back.
	 */
	public void login(String grantType, Bundle params) {
		prevGrantType = grantType;
		prevParams = params;
		// Show popup after a login.
		SharedPreferences.Editor mainPrefs = getSharedPreferences(HOME_PREFS, Context.MODE_PRIVATE).edit();
		mainPrefs.putBoolean("shouldShowStorePromoDlg", true)
				.commit();
		mainPrefs.putBoolean("shouldAskNotificationPermissions", true).commit();

		reloadButton.setVisibility(View.GONE);
		loginAsGuest.setVisibility(View.GONE);
		spinner.setVisibility(View.VISIBLE);

		// LoginCallback holds this activity weakly, so a result that arrives after the activity is
		// collected is dropped.
		core.setupApplication(grantType, params, new LoginCallback(this));
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// callbackManager must see every result so the Facebook SDK can complete its login. The
		// reload button then shows after any returning screen, even a cancelled one.
		callbackManager.onActivityResult(requestCode, resultCode, data);

		reloadButton.setVisibility(View.VISIBLE);
		onActivityResultHelper(requestCode, resultCode, data);
	}

	/**
	 * Any pair not listed here, such as RESULT_CANCELED, starts nothing and leaves only the reload
	 * button visible.
	 */
	public void onActivityResultHelper(int requestCode, int resultCode, Intent data) {
		Bundle params;
		if (requestCode == ATA_LOGIN_REQUEST && resultCode == RESULT_OK) {

			params = new Bundle();
			// For RESULT_OK, data carries the credentials entered on the account screen, and the
			// device id is added alongside them.
			params.putString(LOGIN_USERNAME_KEY, data.getStringExtra(LOGIN_USERNAME_KEY));
			params.putString(LOGIN_PASSWORD_KEY, data.getStringExtra(LOGIN_PASSWORD_KEY));
			String deviceId = ATAApplication.sharedApplication.appSetId;
			params.putString(LOGIN_DEVICE_ID_KEY, deviceId);
			prevParams = params;
			login("password", params);

		} else if (requestCode == ATA_ID_VERIFICATION && resultCode == RESULT_OK) {

			params = new Bundle();
			params.putString(VERIFICATION_LOGIN_CODE_KEY, data.getStringExtra(VERIFICATION_LOGIN_CODE_KEY));
			params.putString(VERIFICATION_LOGIN_REQUEST_AUTH_TOKEN_KEY,
					data.getStringExtra(VERIFICATION_LOGIN_REQUEST_AUTH_TOKEN_KEY));
			String deviceId = ATAApplication.sharedApplication.appSetId;
			params.putString(LOGIN_DEVICE_ID_KEY, deviceId);
			// Stored so attemptAtaLogin can reopen the code screen if this verification login
			// fails. A missing extra gives 0.
			previousVerificationCodeExpiration = data.getLongExtra(VERIFICATION_LOGIN_PREVIOUS_EXPIRATION_KEY, 0L);
			login("verification", params);

		} else if (requestCode == ATTEMPT_LOGIN && resultCode == ATA_LOGIN) {

			// A tutorial screen asked to switch to account login.
			attemptAtaLogin();
		} else if (requestCode == ATTEMPT_LOGIN && resultCode == FB_LOGIN) {

			// A tutorial screen asked to switch to Facebook login.
			attemptFbLogin();
		}
	}

	/**
	 * Don't-show-again records the notice's promotion id with the promotion manager, then closes
	 * the screen.
	 */
	public void onBottomButton(boolean isXButton) {
		core.promotionManager.dontShowAgainPromotion(startupNotice.promotionId);
		finish();
	}

	/**
	 * Close and the X button both end the screen through onCancel.
	 */
	public void onLeftButton(boolean isXButton) {
		onCancel(isXButton);
	}

	/**
	 * With a URL, it opens the link externally and remembers whether the press came from the X
	 * variant, so onResume can finish on return. Without a URL, only the X variant closes the
	 * screen.
	 */
	public void onRightButton(boolean isXButton) {
		if (startupNotice != null && startupNotice.url != null) {
			ActivityUtils.OpenExternalLink(this, startupNotice.url);
			showingLink = isXButton;
		} else {
			if (isXButton) {
				onCancel(false);
			}
		}
	}

	/**
	 * Ignores isXButton and always finishes.
	 */
	public void onCancel(boolean isXButton) {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugLog.d(getClass().getName(), "onCreate");
		super.onCreate(savedInstanceState);

		// Sets BACK_PRESSED, then disables itself so the dispatcher runs its default handling
		// instead of re-entering this callback, and re-enables afterwards.
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				spinner.setVisibility(View.INVISIBLE);
				setResult(LoginCommonActivity.BACK_PRESSED);
				// Allow default back behaviour
				setEnabled(false);
				getOnBackPressedDispatcher().onBackPressed();
				setEnabled(true);
			}
		});

		// Created before any Facebook login can start, because attemptFbLogin and onActivityResult
		// both use it.
		callbackManager = CallbackManager.Factory.create();

		// requestWindowFeature must run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		core = SquidApplication.sharedApplication;

		setContentView(R.layout.login);

        // Add insets
        View rootView = findViewById(android.R.id.content);
        if (rootView != null) {
            ActivityUtils.setupTopAndBottomInsets(rootView);
        }

		//Display hyperlinks & emails
		((TextView)findViewById(R.id.login_privacy_policy_link)).setMovementMethod(LinkMovementMethod.getInstance());

		loginAsGuest = findViewById(R.id.login_guest);
		spinner = (ProgressBar) findViewById(android.R.id.progress);
		spinner.setIndeterminate(true);

		loginAsGuest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tryLogin();
			}
		});

		reloadButton = findViewById(R.id.reload_button);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginCommonActivity.this.login(prevGrantType, prevParams);
			}
		});

		realmSwitchButton = findViewById(R.id.home_realm_switch_btn);
		realmSwitchButton.setVisibility(View.GONE);

		backgroundImageView = (ImageView)findViewById(R.id.login_background);

		// Login starts immediately, after every view that tryLogin and login touch has been bound.
		tryLogin();
	}

	@Override
	public void onDestroy() {
		DebugLog.d(getClass().getName(), "onDestroy");
		isDestroyed = true;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		DebugLog.d(getClass().getName(), "onPause");
		super.onPause();
		isResumed = false;
	}

	@Override
	public void onResume() {
		DebugLog.d(getClass().getName(), "onResume");
		isDestroyed = false;
		isResumed = true;
		super.onResume();

		SquidApplication core = SquidApplication.sharedApplication;
		if (core != null) {
			VideoRewardData videoRewardData = core.videoRewardData;

		}

		// Returning from the external link opened by the X-variant right button ends the screen.
		if (showingLink) {
			onCancel(false);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The background is set in onStart and cleared in onStop, so the drawable is held only
		// while the activity is visible.
		backgroundImageView.setImageResource(R.drawable.login_background);
	}

	@Override
	public void onStop() {
		DebugLog.d(getClass().getName(), "onStop");
		super.onStop();

		backgroundImageView.setImageDrawable(null);
	}

	/**
	 * Holds the activity weakly so a pending login does not keep it alive.
	 */
	public static final class LoginCallback implements RemoteClient.Callback<JSONObject> {
		private final WeakReference<LoginCommonActivity> activityRef;

		public LoginCallback(LoginCommonActivity activity) {
			activityRef = new WeakReference<LoginCommonActivity>(activity);
		}

		@Override
		public void onFailure(RemoteClient.Failure error) {
			// Both callbacks do nothing once the activity has been collected.
			LoginCommonActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			activity.onLoginFailure(error);
		}

		@Override
		public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
			LoginCommonActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			DebugLog.i("Tech Tree processing complete");
			activity.onLoginSuccess(result);
		}
	}

	/**
	 * Preferences file that login writes the promo and notification flags into.
	 */
	public static final String HOME_PREFS = "home_screen_prefs";
}
