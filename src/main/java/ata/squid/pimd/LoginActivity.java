/*
 * Login screen for this app, built on the shared login activity. It picks the tutorial screens,
 * sets a home-screen promo flag after login and wires an external link button. It can also send
 * the right button to a survey.
 */
package ata.squid.pimd;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import ata.common.ActivityUtils;
import ata.core.ATAApplication;
import ata.squid.common.LoginCommonActivity;
import ata.squid.common.tutorial.ChooseBannerCommonActivity;
import ata.squid.pimd.social.SurveyActivity;
import ata.squid.pimd.tutorial.TutorialQuadActivity;

import com.airbnb.lottie.LottieAnimationView;

public class LoginActivity extends LoginCommonActivity {

    private final static boolean SHOW_APP_LOGO = false;

    private final static boolean USE_ANIMATION = false;

    private final static String ANIMATION_NAME = "summer2019";

    private LottieAnimationView animationView;
    private View loginAppLogo;

    private View joinDiscordButton;

    /**
     * Tutorial entry points for the shared login flow: the banner chooser comes first, and the
     * quad screen continues.
     */
    @Override
    public Class<? extends Activity> getFirstTutorialScreen() {
        return ChooseBannerCommonActivity.class;
    }

    @Override
    public Class<? extends Activity> getContinueTutorialScreen() {
        return TutorialQuadActivity.class;
    }

    @Override
    public void login(String json, Bundle extras) {
        // Shared login runs first; the promo flag is set only if it returns without throwing.
        super.login(json, extras);

        // Flag the home screen to show the store promo dialog.
        SharedPreferences prefs = getSharedPreferences("home_screen_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // commit writes synchronously, so the flag is stored before this method returns.
        editor.putBoolean("shouldShowStorePromoDlg", true).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        animationView = findViewById(R.id.login_overlay_animation);
        loginAppLogo = findViewById(R.id.login_app_logo);

        // The button opens a fixed external invite link through ActivityUtils.
        joinDiscordButton = findViewById(R.id.join_discord_button);
        joinDiscordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityUtils.OpenExternalLink(LoginActivity.this, "https://discord.gg/exampleinvite");
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        int density = ATAApplication.sharedApplication.getResources().getDisplayMetrics().densityDpi;

        // The logo is hidden again on every resume, so it stays gone when the user comes back to
        // this screen.
        loginAppLogo.setVisibility(View.GONE);
    }

    /**
     * When the startup notice is a survey with a URL, this opens the survey with that URL and
     * finishes this screen instead of taking the default action. Any other notice, or none, falls
     * through to the shared handler.
     */
    @Override
    public void onRightButton(boolean firstClick) {
        if (startupNotice != null && startupNotice.url != null) {
            if (startupNotice.isSurvey) {
                Intent i = ActivityUtils.appIntent(SurveyActivity.class);
                i.putExtra("survey_url", startupNotice.url);
                startActivity(i);

                finish();
                return;
            }
        }

        super.onRightButton(firstClick);
    }

    /**
     * Reports a tutorial metric named by a localized string for one login path; the next method
     * does the same with a different string.
     */
    @Override
    public void pingLoginSuccessFBOnce() {
        core.metricsManager.pingTutorial(getResources().getString(R.string.tutorial2_login_facebook));
    }

    @Override
    public void pingLoginSuccessATAOnce() {
        core.metricsManager.pingTutorial(getResources().getString(R.string.tutorial2_login_ata));
    }
}
