/*
 * Decides whether rewarded video ads may be shown, using the user's two switches in the app's
 * default shared preferences, the current Wi-Fi state and a build resource that forces ads on.
 * checkDisplayAdPrefs turns the resulting Status into an action: it runs the display callback,
 * first asking for GDPR consent when needed, or it runs the blocked callback. A lazily created
 * single instance reads everything through the application context.
 */
package ata.squid.common.video_ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ata.common.ActivityUtils;
import ata.core.ATAApplication;
import ata.squid.common.R;
import ata.squid.core.application.SquidApplication;

public class VideoAdUserPreferences {

    public static final String ENABLE_VIDEO_ADS_PREFS_KEY = "enable_video_rewards";
    public static final String ENABLE_MOBILE_DATA_ADS_PREFS_KEY = "enable_mobile_data_ads";

    public static final boolean ENABLE_VIDEO_ADS_DEFAULT_VALUE = true;
    public static final boolean ENABLE_MOBILE_DATA_ADS_DEFAULT_VALUE = true;

    private static VideoAdUserPreferences INSTANCE;


    /**
     * Creates the instance on first call.
     */
    public static VideoAdUserPreferences getInstance() {
        if (INSTANCE == null) INSTANCE = new VideoAdUserPreferences();
        return INSTANCE;
    }

    private VideoAdUserPreferences() {
    }

    private Context getContext() {
        return ATAApplication.sharedApplication.getApplicationContext();
    }

    private SquidApplication getSquidApplication() {
        return (SquidApplication) ATAApplication.sharedApplication;
    }

    public void checkDisplayAdPrefs(Activity activity, Runnable displayAdCallback, Runnable onAdsBlocked) {

        SquidApplication application = getSquidApplication();
        Context context = getContext();
        // PREFS_OK and WIFI_ONLY_OK both allow display; ADS_DISABLED and DATA_DISABLED go to
        // onAdsBlocked.
        if (getAdDisplayPrefs() == Status.PREFS_OK || getAdDisplayPrefs() == Status.WIFI_ONLY_OK) {
            if (application.gdprManager.shouldShowGDPRDialog()) {
                int gameId = context.getResources().getInteger(R.integer.game_id);
                ActivityUtils.showConfirmationDialog(
                        activity,
                        application.gdprManager.getGDPRMessage( gameId ),
                        R.string._gdpr_agree,
                        R.string._gdpr_disagree,
                        v -> {
                            application.gdprManager.sendGDPRAcceptance();
                            application.appLovinVideoManager.setHasUserConsent(true, context);
                            displayAdCallback.run();
                        },
                        v -> {
                        }
                );
            } else {
                displayAdCallback.run();
            }
        } else {
            onAdsBlocked.run();
        }
    }

    /**
     * Checks in order: the force flag, the ads switch, then mobile data against Wi-Fi. E.g. ads on
     * and mobile data off gives WIFI_ONLY_OK on Wi-Fi and DATA_DISABLED off it; both switches on
     * gives PREFS_OK on any network.
     */
    public Status getAdDisplayPrefs() {
        SharedPreferences prefs = getSharedPreferences();

        boolean adsEnabled = prefs.getBoolean(ENABLE_VIDEO_ADS_PREFS_KEY, ENABLE_VIDEO_ADS_DEFAULT_VALUE);
        boolean mobileDataEnabled = prefs.getBoolean(ENABLE_MOBILE_DATA_ADS_PREFS_KEY, ENABLE_MOBILE_DATA_ADS_DEFAULT_VALUE);
        // The force flag overrides both user switches and the network check.
        if (getContext().getResources().getBoolean(R.bool.force_load_sponsorpay)) {
            return Status.PREFS_OK;
        }
        ConnectivityManager cm = (ConnectivityManager) getSquidApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Only a connected Wi-Fi network counts; a null NetworkInfo is treated as off Wi-Fi.
        boolean onWifi = info != null && info.isConnected();


        if (!adsEnabled) {
            return Status.ADS_DISABLED;
        }
        if (!mobileDataEnabled && !onWifi) {
            return Status.DATA_DISABLED;
        }
        if (!mobileDataEnabled) {
            return Status.WIFI_ONLY_OK;
        } else {
            return Status.PREFS_OK;
        }
    }

    private String getSharedPreferencesName() {
        // Matches Android's default preferences file name, so this reads the same file as
        // PreferenceManager.getDefaultSharedPreferences.
        return ATAApplication.sharedApplication.getPackageName() + "_preferences";
    }

    public SharedPreferences getSharedPreferences() {
        return getContext().getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
    }

    /**
     * Ordered from most restrictive to least, with backgroundLevel rising from 1 to 4 in that
     * order.
     */
    public enum Status {
        ADS_DISABLED(1),
        DATA_DISABLED(2),
        WIFI_ONLY_OK(3),
        PREFS_OK(4);

        private final int backgroundLevel;

        Status(int backgroundLevel) {
            this.backgroundLevel = backgroundLevel;
        }

        public int getBackgroundLevel() {
            return backgroundLevel;
        }
    }


}
