/*
 * Home screen base activity that, once login finishes, builds the home layout, watches guild and
 * group-mission state, and runs countdowns for a war or group mission and for a global mission.
 * Subclasses do the drawing through abstract display methods. The two observers set inWar,
 * targetExpiry and globalMissionTargetExpiry. onTick reads these on each timer tick and switches
 * to peace, or clears the global mission, once server time passes them. While inWar is set, the
 * war display takes priority and group-mission updates leave the war countdown alone. After login
 * the class also sets up store promos, video and offer vendors and push registration. Once
 * AppLovin has initialized, it shows the account deletion notice and asks for notification
 * permission.
 */
package ata.squid.common;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ata.common.ActivityUtils;
import ata.common.timer.ObservableTickableTimer;
import ata.common.timer.ObservableTickableTimer.TickableTimerObserver;
import ata.core.ATAApplication;
import ata.core.activity.Injector.InjectView;
import ata.core.activity.ObserverActivity.Observes;
import ata.core.clients.RemoteClient;
import ata.core.models.Product;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity.BaseObserves;
import ata.squid.common.allies.MyAlliesCommonActivity;
import ata.squid.common.fight.BattleListCommonActivity;
import ata.squid.common.guild.GuildProfileCommonActivity;
import ata.squid.common.kingdom.KingdomCommonActivity;
import ata.squid.common.leaderboard.UserLeaderBoardCommonActivity;
import ata.squid.common.mission.MissionCommonActivity;
import ata.squid.common.profile.ViewOwnProfileCommonActivity;
import ata.squid.common.social.ForumUtils;
import ata.squid.common.store.MarketplaceGridCommonActivity;
import ata.squid.common.widget.AbstractPlayerStats;
import ata.squid.common.widget.InfoAlertDialog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.groupmission.UserGroupMissionInstances;
import ata.squid.core.models.guild.GuildProfile.GuildWarState;
import ata.squid.core.models.guild.GuildProfile.GuildWarState.WarState;
import ata.squid.core.models.player.GuildInfo;
import ata.squid.core.models.user.AccountDeletionRequest;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.NotificationUtils;

import com.safedk.android.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * This class decides which of the five abstract display methods to call and when; subclasses
 * decide how each state looks on their layout.
 */
public abstract class HomeCommonActivity extends BaseIABActivity implements TickableTimerObserver {
    /**
     * These are the preferences file and key that gate the notification permission request. A
     * missing key reads as false, meaning "don't ask", and the key is written back to false after
     * each attempt.
     */
    public static final String HOME_PREFS = "home_screen_prefs";
    public static final String HOME_PREFERENCES_NOTIFICATION_PERMISSION_KEY = "shouldAskNotificationPermissions";

    @InjectView(R.id.player_stats_mini) protected AbstractPlayerStats playerStatsMini;
    @InjectView(R.id.home_username) protected TextView usernameButton;

    /**
     * Set when the guild reports any war state other than PEACE, and reset only by
     * clearGroupMissionTimerState. While it is true, groupMissionStateChanged returns before
     * touching targetExpiry.
     */
    protected boolean inWar = false;
    /**
     * Server-time instant at which the current war phase or group mission phase ends. Zero means
     * nothing is counting down, and onTick then skips tickWarState.
     */
    protected long targetExpiry = 0;
    /**
     * Server-time instant at which the global mission starts, if pending, or ends, if running.
     * Zero means none, and onTick skips tickGlobalMission.
     */
    protected long globalMissionTargetExpiry = 0;
    /**
     * Each tick of this timer calls onTick. onPause clears the timer.
     */
    protected final ObservableTickableTimer tickableTimer = new ObservableTickableTimer();
    protected String magicLinkResultTitle;
    protected String magicLinkResultMessage;
    /**
     * Registered as a field initializer because registerForActivityResult must be called during
     * initialization, before the activity starts. The grant result is ignored, since
     * requestNotificationPermissions re-reads the permission with checkSelfPermission on its next
     * run.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), (Boolean isGranted) -> {
                // the result needs no handling
            });

    public abstract void displayGroupMission(GroupMissionInstance groupMissionInstance);
    public abstract void displayGlobalMission(GroupMissionInstance groupMissionInstance);
    public abstract void showPeaceState();
    public abstract void showWarState(GuildWarState warState);
    public abstract void setUpStorePromo();

    /**
     * Ignores a null guild or guildId 0, which means not in a guild. Then it picks the instant to
     * count down to from the war state.
     */
    Observes<GuildInfo> guildInfoChanged = new BaseObserves<GuildInfo>() {
        @Override
        public void onUpdate(final GuildInfo subject, Object extra) {
            if (subject == null || subject.guildId == 0) return;

            GuildWarState state = GuildWarState.getWarStateOf(subject);
            long expiryTime;
            switch (state.warState) {
                // WAR and CHALLENGE count down to warStateEnd, while INCOMING counts down to
                // warStateStart. For example, INCOMING with warStateStart 1000 sets targetExpiry
                // to 1000, and the tick at server time 1000 gives diff 0 and calls showPeaceState.
                case WAR:
                    expiryTime = subject.warStateEnd;
                    break;
                case INCOMING:
                    expiryTime = subject.warStateStart;
                    break;
                case CHALLENGE:
                    expiryTime = subject.warStateEnd;
                    break;
                case PEACE:
                default:
                    expiryTime = 0;
            }
            // A peace state only clears the countdown if a war was being shown. Peace with inWar
            // false leaves targetExpiry as the group-mission observer set it.
            if (state.warState != WarState.PEACE) {
                inWar = true;
                targetExpiry = expiryTime;
                showWarState(state);
            } else if (inWar) {
                clearGroupMissionTimerState();
            }
            // The ongoing instance id defaults to 0 when there is none. If the guild reports
            // instance 42 while none is ongoing locally, the ids differ and the mission instances
            // are reloaded.
            GroupMissionInstance instance = core.accountStore.getOngoingGroupMissionInstance();
            int instanceId = 0;
            if (instance != null) {
                instanceId = instance.id;
            }
            if (subject.instanceId != instanceId) {
                core.groupMissionManager.reloadGroupMissionInstances();
            }
        }
    };

    /**
     * The global mission is handled first and regardless of war. Before startDate it counts to
     * startDate but displays nothing; from startDate through endDate it counts to endDate and
     * displays the instance. For example, startDate 100, endDate 200 and now 150 give an expiry of
     * 200.
     */
    Observes<UserGroupMissionInstances> groupMissionStateChanged = new BaseObserves<UserGroupMissionInstances>() {
        @Override
        public void onUpdate(UserGroupMissionInstances subject, Object extra) {
            long newGlobalExpiry = 0;
            GroupMissionInstance globalInstance = core.accountStore.getOngoingGlobalMissionInstance();
            if (globalInstance != null) {
                long timeNow = core.getCurrentServerTime();
                if (timeNow < globalInstance.startDate) {
                    newGlobalExpiry = globalInstance.startDate;
                    displayGlobalMission(null);
                } else if (timeNow <= globalInstance.endDate) {
                    newGlobalExpiry = globalInstance.endDate;
                    displayGlobalMission(globalInstance);
                }
            }
            globalMissionTargetExpiry = newGlobalExpiry;
            // Covers both no global instance and an instance already past endDate, since neither
            // branch above set an expiry.
            if (newGlobalExpiry == 0) {
                displayGlobalMission(null);
            }

            // Returning here keeps targetExpiry holding the war expiry set by guildInfoChanged.
            if (inWar) {
                // Only display war mission
                return;
            }

            // Unlike the global mission, the group mission is displayed both before its start and
            // while running. Only the counted-to instant differs: startDate before the start,
            // endDate while running.
            long newExpiry = 0;
            GroupMissionInstance instance = core.accountStore.getOngoingGroupMissionInstance();
            if (instance != null) {
                long timeNow = core.getCurrentServerTime();
                if (timeNow < instance.startDate) {
                    newExpiry = instance.startDate;
                    displayGroupMission(instance);
                } else if (timeNow <= instance.endDate) {
                    newExpiry = instance.endDate;
                    displayGroupMission(instance);
                }
            }
            targetExpiry = newExpiry;
            // No instance, or one past endDate, leaves newExpiry at 0, so the screen falls back to
            // the peace state.
            if (newExpiry == 0) {
                showPeaceState();
            }
        }
    };

    @Override
    public void onLogin() {
        // The home layout is set first so the views filled in below belong to it.
        this.setContentViewWithChatShell(R.layout.home);
        core.overallLoginTimeTrace.stop();

        usernameButton.setText(core.accountStore.getPlayer().username);
        GuildInfo guildInfo = core.accountStore.getGuildInfo();
        if (guildInfo != null) {
            // Each observer is registered and then invoked once with the current value, so the
            // screen reflects the present state without waiting for the first change.
            observe(guildInfo, guildInfoChanged);
            guildInfoChanged.onUpdate(guildInfo, null);
        }
        UserGroupMissionInstances missionInstance = core.accountStore.userGroupMissionInstances;
        if (missionInstance != null) {
            observe(missionInstance, groupMissionStateChanged);
            groupMissionStateChanged.onUpdate(missionInstance, null);
        }

        getProductsAndSetupPromos();

        // An intent from a notification carries an extra keyed by NotificationProcessing's class
        // name. onNewIntent applies the same check to intents delivered later.
        if (getIntent().getStringExtra(NotificationProcessing.class.getName()) != null) {
            NotificationProcessing.onHandleIntent(this, core, getIntent());
        }

        ApplicationInfo config;
        try {
            config = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, vendor setup, push registration and the
            // deletion/permission step are all skipped.
            return;
        }

        config.metaData.getString("ata.core.google_play_key");
        core.videoRewardData.instantiateVideoVendors(this, core.accountStore.getPlayer().userId);
        core.offerRewardData.instantiateOfferWall(this, core.accountStore.getPlayer().userId);

        // The push token is read from TOKEN_PREF under FCM_TOKEN, and registration happens only if
        // a token has been stored.
        final SharedPreferences preferences = getSharedPreferences("TOKEN_PREF", Context.MODE_PRIVATE);
        String fcmToken = preferences.getString("FCM_TOKEN", null);
        if (fcmToken != null) {
            ATAApplication.sharedApplication.pushNotificationManager.register(fcmToken);
        }

        // The AppLovin callback holds only a weak reference, so it does not keep the activity
        // alive. It may run after the activity has gone.
        WeakReference<HomeCommonActivity> activityReference = new WeakReference<HomeCommonActivity>(this);

        // initialize AppLovin, then show the account deletion notice and the permission request
        SquidApplication.sharedApplication.initializeAppLovin((() -> {
            HomeCommonActivity.showAccountDeletionAndPermissions(activityReference);
        }));
    }

    //show account deletion alert dialog and ask for notification permission (if it hasn't been approved yet)
    private static void showAccountDeletionAndPermissions(WeakReference<HomeCommonActivity> activityReference) {
        //make sure the activity is still available at this point
        HomeCommonActivity homeCommonActivity = activityReference.get();
        if (homeCommonActivity == null || homeCommonActivity.isFinishing() || homeCommonActivity.isDestroyed()) {
            return;
        }
        // The deletion dialog is shown before the permission request, and both can appear in the
        // same pass.
        homeCommonActivity.showAccountDeletionAlertDialog();
        homeCommonActivity.requestNotificationPermissions();
    }

    /**
     * If the user has asked for deletion,
     * show a dialog with the deletion and request dates
     **/
    public void showAccountDeletionAlertDialog() {
        //we are showing the dialog only when account deletion notice is true
        if (!core.accountStore.getShowAccountDeletionNotice()) {
            return;
        }
        final AccountDeletionRequest accountDeletionRequest = core.accountStore.getAccountDeletionRequest();
        if (accountDeletionRequest == null) {
            return;
        }
        final String deletionDate = Utility.dateToDateString(accountDeletionRequest.deletionDate);
        final String requestedDate = Utility.dateToDateString(accountDeletionRequest.requestDate);

        // The message format receives the deletion date first and the request date second.
        CharSequence deletionNoticeText = ActivityUtils.tr(R.string.account_deletion_notice_message, deletionDate, requestedDate);
        CharSequence deletionTitle = ActivityUtils.tr(R.string.account_deletion_notice_title);
        ActivityUtils.showConfirmationDialog(
            this,
            deletionNoticeText,
            R.string._ok,
            R.string.account_deletion_notice_cancel_request_btn,
            HomeCommonActivity::handleAccountDeletionNoticeOk,
            this::onCancelAccountDeletionClicked,
            deletionTitle
        );

        // The flag is cleared as soon as the dialog is shown, whichever button is pressed later.
        // The notice therefore appears once each time the store sets it.
        core.accountStore.setShowAccountDeletionNotice(false);
    }

    private static void handleAccountDeletionNoticeOk(View unusedView) {

    }

    /**
     * when account deletion cancel request pressed, open a confirmation dialog
     **/
    private void onCancelAccountDeletionClicked(View unusedView) {
        // The confirmation dialog issues the cancel request. On success, the stored deletion
        // request is replaced with null.
        ActivityUtils.showCancelAccountDeletionConfirmationDialog(this, new RemoteClient.Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) throws RemoteClient.FriendlyException {
                // The callback arrives asynchronously, so the activity may be finishing or
                // destroyed by then. In that case no dialog is shown and the store is not updated.
                Activity callingActivity = HomeCommonActivity.this;
                if (callingActivity == null || callingActivity.isFinishing() || callingActivity.isDestroyed()) {
                    return;
                }
                //store the updated user account values, and show the success alert dialog
                core.accountStore.updateAccountDeletionRequest(null);
                ActivityUtils.showCancelAccountDeletionSuccessDialog(callingActivity);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                Activity callingActivity = HomeCommonActivity.this;
                if (callingActivity == null || callingActivity.isFinishing() || callingActivity.isDestroyed()) {
                    return;
                }
                // On failure the deletion request in the store is left unchanged, and only the
                // failure dialog is shown.
                ActivityUtils.showCancelAccountDeletionFailureDialog(callingActivity, failure);
            }
        });
    }

    private void requestNotificationPermissions() {
        // Only required for Android 13 and above
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }

        int notificationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
        // Already granted means nothing to do, and the preference flag is left untouched.
        if (notificationPermission == PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Check HOME_PREFERENCES_NOTIFICATION_PERMISSION_KEY
        final SharedPreferences preferences = getSharedPreferences(HomeCommonActivity.HOME_PREFS, Context.MODE_PRIVATE);
        boolean shouldAskNotificationsPermission = preferences.getBoolean(HomeCommonActivity.HOME_PREFERENCES_NOTIFICATION_PERMISSION_KEY, false);
        // Either branch below is followed by resetting the flag to false. A denial or a dismissed
        // rationale therefore causes no further prompt until something sets the flag to true
        // again.
        if (!shouldAskNotificationsPermission) {
            return;
        }

        // Show notification rationale if necessary
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
            // The rationale dialog only explains the request. OK dismisses it and launches the
            // system prompt, while cancel just dismisses it.
            InfoAlertDialog dialog = new InfoAlertDialog(this);
            dialog.setTitleText(ActivityUtils.tr(R.string.notification_rationale_title));
            dialog.setMessage(ActivityUtils.tr(R.string.notification_rationale_content));
            dialog.setOkButton(ActivityUtils.tr(R.string.notification_rationale_ok), v -> onRationaleOk(dialog, v));
            dialog.setCancelable(true);
            dialog.setCancelButton(ActivityUtils.tr(R.string.notification_rationale_cancel), v -> onRationaleCancel(dialog, v));
            dialog.show();
        } else {
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
        // Set HOME_PREFERENCES_NOTIFICATION_PERMISSION_KEY to false
        preferences.edit().putBoolean(HOME_PREFERENCES_NOTIFICATION_PERMISSION_KEY, false).commit();
    }

    /**
     * The dialog is dismissed before the system prompt is launched, so the prompt does not sit
     * behind it.
     */
    private void onRationaleOk(@NonNull InfoAlertDialog dialog, View v) {
        dialog.dismiss();
        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
    }

    private static void onRationaleCancel(@NonNull InfoAlertDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * A cached promo product lets the promo be set up at once. Otherwise the products are fetched,
     * and the promo is set up only when at least one comes back. A failed fetch shows nothing.
     */
    public void getProductsAndSetupPromos() {
        if (core.androidStoreManager.getCachedPromoProduct() != null) {
            setUpStorePromo();
        } else {
            core.androidStoreManager.getProducts(null, new RemoteClient.Callback<List<Product>>() {
                @Override
                public void onSuccess(List<Product> result) throws RemoteClient.FriendlyException {
                    if (result.size() > 0) {
                        setUpStorePromo();
                    }
                }
                @Override
                public void onFailure(RemoteClient.Failure failure) {}
            });
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Notifications tapped while this activity already exists arrive here rather than through
        // onLogin.
        if (intent.getStringExtra(NotificationProcessing.class.getName()) != null) {
            NotificationProcessing.onHandleIntent(this, core, intent);
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the timer stops onTick while the screen is not in the foreground.
        tickableTimer.clear();
    }

    @Override
    public void onTick() {
        // Each countdown ticks only while its expiry is non-zero, so a cleared war state and a
        // cleared global mission are both skipped.
        if (targetExpiry > 0) {
            tickWarState();
        }
        if (globalMissionTargetExpiry > 0) {
            tickGlobalMission();
        }
    }

    /**
     * The navigation handlers from here down ignore the View argument and open their screen
     * through startActivitySafely.
     */
    public void showMissions(View v) {
        startActivitySafely(this, ActivityUtils.appIntent(MissionCommonActivity.class));
    }

    public void showLeaders(View v) {
        startActivitySafely(this, ActivityUtils.appIntent(UserLeaderBoardCommonActivity.class));
    }

    public void showForums(View v) {
        // The forum opens as an ACTION_VIEW of its URI, so whichever app handles that URI is
        // launched.
        Intent forumsIntent = new Intent(Intent.ACTION_VIEW, ForumUtils.getForumUri());
        startActivitySafely(this, forumsIntent);
    }

    public void showHelp(View v) {
        startActivitySafely(this, HelpCommonActivity.viewHelp(this, HelpCommonActivity.HELP_TOPIC.INDEX));
    }

    public void showAllies(View v) {
        startActivitySafely(this, ActivityUtils.appIntent(MyAlliesCommonActivity.class));
    }

    public void showProfile(View v) {
        startActivitySafely(this, ActivityUtils.appIntent(ViewOwnProfileCommonActivity.class));
    }

    public void showMarketplace(View v) {
        startActivitySafely(this, ActivityUtils.appIntent(MarketplaceGridCommonActivity.class));
    }

    public void showGuild(View v) {
        Intent intent = ActivityUtils.appIntent(GuildProfileCommonActivity.class);
        startActivitySafely(this, intent);
    }

    public void showInvite(View v) {
        // The invite text is built from a string resource with the player's username filled in.
        String gotoUrl = ActivityUtils.tr(R.string.invite_sms_message, core.accountStore.getPlayer().username).toString();

        // Prepopulated SMS message
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.putExtra("sms_body", gotoUrl);
        smsIntent.setType("vnd.android-dir/mms-sms");
        // resolveActivity returns null when no installed app accepts the SMS intent. In that case
        // the same text goes to a plain-text share chooser.
        if (smsIntent.resolveActivity(getPackageManager()) != null) {
            startActivitySafely(this, smsIntent);
        } else {
            // No SMS app, fall back to a share chooser

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, gotoUrl);
            shareIntent.setType("text/plain");
            startActivitySafely(this, Intent.createChooser(shareIntent, "Invite friends..."));
        }
    }

    public void showBattleList(View v) {
        startActivitySafely(this, ActivityUtils.appIntent(BattleListCommonActivity.class));
    }

    public void showKingdom(View v) {
        startActivitySafely(this, ActivityUtils.appIntent(KingdomCommonActivity.class));
    }

    /**
     * A zero expiry clears the group mission display. Otherwise the peace state is shown once
     * server time has passed targetExpiry.
     */
    public void updateCountdown() {
        if (targetExpiry == 0) {
            displayGroupMission(null);
            return;
        }
        long timeNow = core.getCurrentServerTime();
        if (targetExpiry - timeNow < 0) {
            showPeaceState();
        }
    }

    public void updateGlobalMissionCountdown() {
        if (globalMissionTargetExpiry == 0) {
            displayGlobalMission(null);
            return;
        }
        long timeNow = core.getCurrentServerTime();
        if (globalMissionTargetExpiry - timeNow < 0) {
            displayGlobalMission(null);
        }
    }

    /**
     * diff is the time left. With targetExpiry 500, time 499 gives diff 1 and calls
     * updateCountdown, while time 500 gives diff 0 and calls showPeaceState. targetExpiry is not
     * reset here, so later ticks keep calling showPeaceState until an observer or
     * clearGroupMissionTimerState changes it.
     */
    public void tickWarState() {
        long timeNow = core.getCurrentServerTime();
        long diff = targetExpiry - timeNow;
        if (diff > 0) {
            updateCountdown();
        } else {
            showPeaceState();
        }
    }

    /**
     * Same scheme as tickWarState. When diff reaches 0 or below the global mission display is
     * cleared, and globalMissionTargetExpiry keeps its value.
     */
    public void tickGlobalMission() {
        long timeNow = core.getCurrentServerTime();
        long diff = globalMissionTargetExpiry - timeNow;
        if (diff > 0) {
            updateGlobalMissionCountdown();
        } else {
            // Mission ended, clear it out
            displayGlobalMission(null);
        }
    }

    /**
     * Resets both war fields before showing peace. The next group-mission update can then set
     * targetExpiry again, since inWar is false.
     */
    public void clearGroupMissionTimerState() {
        inWar = false;
        targetExpiry = 0;
        showPeaceState();
    }

    /**
     * Logs a fixed marker line, then silently ignores a null intent; otherwise it starts the
     * activity from the given context.
     */
    public static void startActivitySafely(Context c, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        c.startActivity(intent);
    }

    public void createNotificationChannel(CustomChannels customChannels) {
        // Notification channels were added in Oreo (26) - check if it's available on the phone
        if (NotificationUtils.meetsNotificationChannelsAPILevel()) {
            // The id, name, importance and description all come from the CustomChannels value
            // passed in.
            String id = customChannels.getChannelId();
            CharSequence name = customChannels.getChannelName();
            int importance = customChannels.getPriority();
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.setDescription(customChannels.getLongTextDescription());
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    public void deleteNotificationChannel(CustomChannels customChannels) {
        // Deletion needs the same API-level guard as creation, because the channel methods exist
        // only from Oreo on.
        if (NotificationUtils.meetsNotificationChannelsAPILevel()) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.deleteNotificationChannel(customChannels.getChannelId());
        }
    }
}
