/*
 * Holds the app-wide state for one running app instance and rebuilds it on every login. onCreate
 * copies the server configuration, builds the clients that are needed before login, and publishes
 * the instance through the static sharedApplication. processLoginPacket then recreates every store
 * and, for an existing account, every manager, and reads feature flags and ping rates from the
 * login packet. Live data arrives either through PollingConnection objects on the shared WORKERS
 * pool or through SubscriptionManager's websocket; each websocket connect pauses most polls, and
 * each disconnect restarts them and schedules a reconnect with jittered exponential backoff.
 * setupApplication clears the previous session's state before the base class logs in, and
 * pausePolling undoes the subscriptions.
 */
package ata.squid.core.application;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDex;

import ata.common.ActivityUtils;
import ata.common.InviteFriendsCounter;
import ata.common.ShortcutCounter;
import ata.core.ATAApplication;
import ata.core.accounts.AccountAuthenticator;
import ata.core.clients.PollingConnection;
import ata.core.clients.RemoteClient;
import ata.core.clients.RemoteClient.Callback;
import ata.core.clients.RemoteClient.Failure;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.clients.RemoteOAuthClient;
import ata.core.clients.server_config.ServerConfig;
import ata.core.managers.GDPRManager;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.AbstractDbHelper;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.squid.common.hunt_event.HuntEventCommonActivity;
import ata.squid.common.video_ads.AppLovinVideoManager;
import ata.squid.core.managers.AtaAccountManager;
import ata.squid.core.managers.CollectionPackManager;
import ata.squid.core.managers.CollectionPackMultiOpenManager;
import ata.squid.core.managers.CompanionManager;
import ata.squid.core.managers.CompetitionManager;
import ata.squid.core.managers.ContentSettingsManager;
import ata.squid.core.managers.CoupleManager;
import ata.squid.core.managers.CrossPromoManager;
import ata.squid.core.managers.DormBattleManager;
import ata.squid.core.managers.EventManager;
import ata.squid.core.managers.FightManager;
import ata.squid.core.managers.GiftManager;
import ata.squid.core.managers.GroupChatManager;
import ata.squid.core.managers.GroupMissionManager;
import ata.squid.core.managers.GuildManager;
import ata.squid.core.managers.HelpshiftManager;
import ata.squid.core.managers.IncrementerManager;
import ata.squid.core.managers.LeaderboardManager;
import ata.squid.core.managers.LinkManager;
import ata.squid.core.managers.MessageManager;
import ata.squid.core.managers.MetricsManager;
import ata.squid.core.managers.MissionManager;
import ata.squid.core.managers.ModeratorManager;
import ata.squid.core.managers.NewsManager;
import ata.squid.core.managers.NotificationsManager;
import ata.squid.core.managers.PointsManager;
import ata.squid.core.managers.PrivacyManager;
import ata.squid.core.managers.PrivateChatManager;
import ata.squid.core.managers.PromotionAssetManager;
import ata.squid.core.managers.PromotionManager;
import ata.squid.core.managers.PublicChatManager;
import ata.squid.core.managers.PurchaseManager;
import ata.squid.core.managers.QuestManager;
import ata.squid.core.managers.RecaptchaManager;
import ata.squid.core.managers.RegenManager;
import ata.squid.core.managers.RegistrationManager;
import ata.squid.core.managers.RelationshipManager;
import ata.squid.core.managers.RewardManager;
import ata.squid.core.managers.RewardedVideoManager;
import ata.squid.core.managers.RoomManager;
import ata.squid.core.managers.SubscriptionManager;
import ata.squid.core.managers.TargetedOfferManager;
import ata.squid.core.managers.TradeManager;
import ata.squid.core.managers.TunaAndroidStoreManager;
import ata.squid.core.managers.UserManager;
import ata.squid.core.managers.VaultManager;
import ata.squid.core.managers.VideoRewardManager;
import ata.squid.core.models.hunt_event.HuntEventInfo;
import ata.squid.core.models.offer_reward.OfferRewardData;
import ata.squid.core.models.offer_reward.OfferRewardManager;
import ata.squid.core.models.player.GuildInfo;
import ata.squid.core.models.promotion_asset.PromotionAsset;
import ata.squid.core.models.quest.QuestData;
import ata.squid.core.models.targeted_offers.TargetedOfferInstance;
import ata.squid.core.models.targeted_offers.TargetedOfferPacket;
import ata.squid.core.models.tech_tree.TechTree;
import ata.squid.core.models.tech_tree.db_schema.DbHelper;
import ata.squid.core.models.user.UserSplitTest;
import ata.squid.core.models.video_reward.VideoRewardData;
import ata.squid.core.stores.AccountStore;
import ata.squid.core.stores.CollectionPackStore;
import ata.squid.core.stores.CompetitionStore;
import ata.squid.core.stores.ContentSettingsStore;
import ata.squid.core.stores.GooglePlayGamesStore;
import ata.squid.core.stores.GroupChatStore;
import ata.squid.core.stores.HelpshiftStore;
import ata.squid.core.stores.MarketplaceFeatureStore;
import ata.squid.core.stores.MediaStore;
import ata.squid.core.stores.ModeratorMessagesStore;
import ata.squid.core.stores.NewsStore;
import ata.squid.core.stores.NotificationStore;
import ata.squid.core.stores.PromotionAssetStore;
import ata.squid.core.stores.PublicChatStore;
import ata.squid.core.stores.RecommenderStore;
import ata.squid.core.stores.RelationshipStore;
import ata.squid.core.stores.RewardedVideoStore;
import ata.squid.core.stores.RewardedVideoTransientItemStore;
import ata.squid.core.stores.RoomStore;
import ata.squid.core.stores.SocialStore;
import ata.squid.core.stores.TargetedOfferStore;
import ata.squid.core.stores.VideoRewardOfferStore;
import ata.squid.pimd.R;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.recaptcha.RecaptchaAction;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.inject.Injector;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * A subclass of {@link Application} used to store information across Activities
 * 
 */
public class SquidApplication extends ATAApplication implements PropertyChangeListener {

    /**
     * Upper bound for websocketReconnectDelay. Each disconnect doubles the delay, so it runs 1, 2,
     * 4, 8, 16, 32, 64 and then stays at 120, because 128 is capped here.
     */
    public static final int MAX_WEBSOCKET_RECONNECT_DELAY = 120;

    /**
     * Starting value of websocketReconnectDelay, set in onCreate and again after every successful
     * websocket connect, so backoff restarts from the bottom.
     */
    public static final int MIN_WEBSOCKET_RECONNECT_DELAY = 1;

    /**
     * Name of a shared preferences file whose refresh token, stored under the server URL as key,
     * onCreate moves into AccountAuthenticator before clearing the whole file.
     */
    public static final String AUTHENTICATION_PREFS = "authentication";

    public static final String FACEBOOK_PREFS = "facebook_prefs";

    public static final int DEFAULT_CHANNEL = 16;

    public static final String TECH_TREE_PROCESSING_LOG = "Tech Tree processing complete";

    /**
     * Log tag taken from the runtime class, so a subclass logs under its own name; used when the
     * websocket domain in a login packet cannot be parsed.
     */
    private final String TAG = getClass().getCanonicalName();

    // server configuration, set in onCreate
    public String realm, serverUrl, websocketServerUrl;

    /**
     * Port from ServerConfig, paired with serverUrl when the metrics RemoteClient is built in
     * onCreate.
     */
    public int serverPort;

    /**
     * Passed with websocketServerUrl to the SubscriptionManager built in processLoginPacket, so it
     * only takes effect on the next full login.
     */
    public boolean useSecureWebsocket;

    // set when the login packet is processed
    public RemoteOAuthClient sessionClient;

    /**
     * Static handle to the running instance, assigned in onCreate; processLoginPacket itself
     * reaches competitionStore through it.
     */
    public static SquidApplication sharedApplication;
    public static Injector injector;

    /**
     * True from onWebsocketConnected until the next onWebsocketDisconnected; static, so it is
     * shared by every reader of the class.
     */
    public static boolean websocketConnected;

    public FirebaseAnalytics firebaseAnalytics;

    /**
     * Reassigned on each full login from show_arrow_item_id and set to null when the packet lacks
     * that key.
     */
    public Integer itemIdToHighlight; // The item the highlight arrow points to

    /**
     * Per-key thresholds, filled in onCreate with RemoteProfile at 5 and WallPost at 10.
     * incrementActivityCount only counts keys present in both this map and activityCount.
     */
    private Map<String, Integer> activityLimit = new HashMap<String, Integer>();
    private Map<String, Integer> activityCount = new HashMap<String, Integer>();

    /**
     * Current backoff before the next websocket reconnect attempt; doubled after each disconnect
     * and reset to the minimum on connect.
     */
    private int websocketReconnectDelay;

    /**
     * Most of these store and manager fields are replaced with new objects in processLoginPacket
     * on every login, so a reference copied out of them before a relogin keeps pointing at the old
     * instance.
     */
    public AccountStore accountStore;
    public AppLovinVideoManager appLovinVideoManager;
    public AtaAccountManager ataAccountManager;
    public CollectionPackManager collectionPackManager;
    public CollectionPackMultiOpenManager collectionPackMultiOpenManager;
    public CollectionPackStore collectionPackStore;
    public CompanionManager companionManager;
    public CompetitionManager competitionManager;
    public CompetitionStore competitionStore;
    public ContentSettingsManager contentSettingsManager;
    public ContentSettingsStore contentSettingsStore;
    public CoupleManager coupleManager;
    public CrossPromoManager crossPromoManager;
    public DormBattleManager dormBattleManager;
    public EventManager eventManager;
    public FightManager fightManager;
    public GDPRManager gdprManager;
    public GiftManager giftManager;
    public GooglePlayGamesStore googlePlayGamesStore;
    public GroupChatManager groupChatManager;
    public GroupChatStore groupChatStore;
    public boolean helpshiftEnabled;
    public HelpshiftManager helpshiftManager;
    public HelpshiftStore helpshiftStore;
    public IncrementerManager incrementerManager;
    public InviteFriendsCounter inviteFriendsCounter;
    public LeaderboardManager leaderboardManager;
    public LinkManager linkManager;
    public MarketplaceFeatureStore marketplaceFeatureStore;
    public MediaStore mediaStore;
    public MessageManager messageManager;
    public MetricsManager metricsManager;
    public MissionManager missionManager;
    public ModeratorManager moderatorManager;
    public ModeratorMessagesStore moderatorMessagesStore;
    public NewsManager newsManager;
    public NewsStore newsStore;
    public NotificationStore notificationStore;
    public NotificationsManager notificationsManager;
    public OfferRewardManager offerRewardManager;
    public PointsManager pointsManager;
    public PrivacyManager privacyManager;
    public PrivateChatManager privateChatManager;
    public PromotionAssetManager promotionAssetManager;
    public PromotionAssetStore promotionAssetStore;
    public PromotionManager promotionManager;
    public PublicChatManager publicChatManager;
    public PublicChatStore publicChatStore;
    public PurchaseManager purchaseManager;
    public QuestManager questManager;
    public RecaptchaManager recaptchaManager;
    public RecommenderStore recommenderStore;
    public RegenManager regenManager;
    public RegistrationManager registrationManager;
    public RelationshipManager relationshipManager;
    public RelationshipStore relationshipStore;
    public RewardManager rewardManager;
    public RewardedVideoManager rewardedVideoManager;
    public RewardedVideoStore rewardedVideoStore;
    public RewardedVideoTransientItemStore rewardedVideoTransientItemStore;
    public RoomManager roomManager;
    public RoomStore roomStore;
    public ShortcutCounter shortcutCounter;
    public SocialStore socialStore;
    public SubscriptionManager subscriptionManager;
    public TargetedOfferManager targetedOfferManager;
    public TargetedOfferStore targetedOfferStore;
    public TradeManager tradeManager;
    public TunaAndroidStoreManager tunaAndroidStoreManager;
    public UserManager userManager;
    public VaultManager vaultManager;
    public VideoRewardManager videoRewardManager;
    public VideoRewardOfferStore videoRewardOfferStore;

    /**
     * Lowers a count by one but never below zero; keys that were never reset are ignored, and the
     * limit is not consulted.
     */
    public void decrementActivityCount(String key) {
        if (activityCount.containsKey(key) && activityCount.get(key) > 0) {
            activityCount.put(key, activityCount.get(key) - 1);
        }
    }

    /**
     * Tears down purchase and support state when the account disconnects. After a full login,
     * androidStoreManager and tunaAndroidStoreManager are the same object, so both calls act on
     * one manager; the managers used here must already exist from onCreate or processLoginPacket.
     */
    public void doAccountDisconnectCleanup() {
        androidStoreManager.clearProductCache();
        tunaAndroidStoreManager.stopBillingService();
        helpshiftManager.logout();
        videoRewardOfferStore.clearStore();
    }

    /**
     * Recreates the tech tree database when the DbHelper singleton is missing or its file is gone
     * from internal storage, recording a non-fatal exception first so the recreation shows up in
     * crash reporting.
     */
    @Override
    public void ensureTechTreeDbCreated() throws RemoteClient.FriendlyException {
        if (DbHelper.getInstance() == null || !AbstractDbHelper.internalDatabaseFileExists(getApplicationContext(), false)) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Tech tree db not found, creating it now."));
            createTechTreeDb();
        }
    }

    /**
     * Reads the token from AccountAuthenticator under serverUrl, the same key under which onCreate
     * migrates the token from the old preferences file.
     */
    public String getRefreshToken() {
        return AccountAuthenticator.refreshToken(this, serverUrl);
    }

    /**
     * Returns true once a tracked key's count passes its limit. With RemoteProfile limited to 5
     * and reset to 0, the first five calls return false, and the sixth raises the count to 6 and
     * returns true. The count keeps rising after that until resetActivityCount runs.
     */
    public boolean incrementActivityCount(String key) {
        if (this.activityCount.containsKey(key) && this.activityLimit.containsKey(key)) {
            this.activityCount.put(key, this.activityCount.get(key) + 1);

            if (this.activityCount.get(key) > this.activityLimit.get(key)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Writes true for each notification preference that has never been set, leaving values the
     * user already chose untouched. It commits synchronously before registering the change
     * listener, so the defaults exist when the listener first reads them.
     */
    public void initNotificationSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor settingsEditor = prefs.edit();

        if (!prefs.contains("new_friend_notification"))
            settingsEditor.putBoolean("new_friend_notification", true);

        if (!prefs.contains("new_follower_notification"))
            settingsEditor.putBoolean("new_follower_notification", true);

        if (!prefs.contains("new_wall_post_notification"))
            settingsEditor.putBoolean("new_wall_post_notification", true);

        if (!prefs.contains("new_private_message_notification"))
            settingsEditor.putBoolean("new_private_message_notification", true);

        if (!prefs.contains("other_notification"))
            settingsEditor.putBoolean("other_notification", true);

        if (!prefs.contains("new_group_message_notification"))
            settingsEditor.putBoolean("new_group_message_notification", true);

        // Apply the above initial values that have been set in default preferences
        settingsEditor.commit();

        // The listener is kept in prefsListener because SharedPreferences holds registered
        // listeners only weakly; without a strong reference it could be garbage-collected and stop
        // reacting. Any preference change, whatever its key, rebuilds the whole mask from all five
        // notification keys; other_notification does not contribute a bit.
        prefs.registerOnSharedPreferenceChangeListener(prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
                // bit flags of the disabled notification types
                int filters = 0;
                // Each disabled type sets one bit. Turning off friend and private message
                // notifications gives 1|2 = 3; turning off all five gives 1+2+4+8+64 = 79.
                if (!sharedPreferences.getBoolean("new_follower_notification", true))
                    filters = filters | 8;

                if (!sharedPreferences.getBoolean("new_friend_notification", true))
                    filters = filters | 1;

                if (!sharedPreferences.getBoolean("new_private_message_notification", true))
                    filters = filters | 2;

                if (!sharedPreferences.getBoolean("new_wall_post_notification", true))
                    filters = filters | 4;

                if (!sharedPreferences.getBoolean("new_group_message_notification", true))
                    filters = filters | 0x40;

                // Sends the complete mask each time rather than a change, so the server-side
                // settings always match the current preferences.
                pushNotificationManager.updateSettings(filters);
            }
        });
    }

    /**
     * Needs a full login first, since it reads the player's userId from accountStore and uses
     * appLovinVideoManager, which processLoginPacket creates.
     */
    public void initializeAppLovin(Runnable callback) {
        appLovinVideoManager.initializeMediation(this, accountStore.getPlayer().userId, callback);
    }

    /**
     * Only reads the flag; setForceFullLoginOnNextResumeConnection is the single writer shown.
     */
    public boolean isForceFullLoginOnNextResumeConnection() {
        return forceFullLoginOnNextResumeConnection;
    }

    /**
     * The notice, chat, private message, competition and quest ping rates are required in the
     * login packet and are passed to makePoll in startPolling; a missing key aborts the login.
     */
    public int noticesPingRate;

    public int chatPingRate;

    public int pmPingRate;

    public int competitionsPingRate;

    public int questPingRate;

    /**
     * Left at its previous value when the login packet has no reset_enabled key.
     */
    public boolean resetAccountEnabled;

    public boolean forceQuitOnDisconnect;

    public boolean clubAnnouncementEnabled;

    public boolean showChatPopup;

    public boolean chatChannelsEnabled;

    public boolean guildAvatarEnabled;

    /**
     * Forced to 0 if either group mission rate is missing from the packet, while
     * groupMissionLogPingRate then keeps whatever value it had.
     */
    public int groupMissionTargetPingRate;

    public int groupMissionLogPingRate;

    public boolean multiDormRoomsEnabled;

    public boolean fullMultiDormsEnabled;

    public boolean ignorePercentEquipmentStats;

    public boolean avatarStoreV1Enabled;

    public boolean isNewDormBackgroundEnabled;

    public boolean massRecycleEnabled;

    public QuestData questData;

    /**
     * One third of the group mission log rate, rounded to nearest: 10 gives round(3.33) = 3 and 5
     * gives round(1.67) = 2.
     */
    public int partyLogPingRate() {
        return Math.round(groupMissionLogPingRate / 3.0f);
    }

    /**
     * One third of the group mission target rate, rounded the same way, so a target rate of 0
     * stays 0.
     */
    public int partyTargetPingRate() {
        return Math.round(groupMissionTargetPingRate / 3.0f);
    }
    /**
     * Fails at once through the callback when loginManager was never set up. Otherwise it resumes
     * with the loaded tech tree's version, falling back to the version string bundled in resources
     * when no tech tree is loaded yet.
     */
    private void resumeConnection(final RemoteClient.Callback<Void> callback) {
        if (loginManager == null) {
            callback.onFailure(new RemoteClient.Failure("Setup failed. Restart app."));
        } else {
            if (techTree != null) {
                loginManager.resumeConnection(techTree.getVersion(), callback);
            } else {
                loginManager.resumeConnection(getResources().getString(R.string.techtree_version), callback);
            }
        }
    }

    /**
     * MultiDex.install needs the base context, so it must run after super.attachBaseContext and
     * before any class from a secondary dex is touched.
     */
    @Override
    public void attachBaseContext(final Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Polling starts stopped so that no reconnect is scheduled before startPolling. Server
     * settings are copied from ServerConfig first because the RemoteClient, MediaStore and
     * HelpshiftManager built below depend on them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        pollingStopped = true;
        websocketReconnectDelay = MIN_WEBSOCKET_RECONNECT_DELAY;

        ServerConfig config = metaData.remoteServerConfig();
        this.realm = config.realm;
        this.serverUrl = config.serverUrl;
        this.serverPort = config.serverPort;
        this.websocketServerUrl = config.websocketServerUrl;
        this.useSecureWebsocket = config.useSecureWebsocket;

        // Both limits are registered before counts are reset, so both maps hold the same keys; a
        // key missing from either map is never counted.
        activityLimit.put("RemoteProfile", 5);
        activityLimit.put("WallPost", 10);
        resetActivityCount();

        sharedApplication = this;

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Metrics Manager
        RemoteClient remoteClient = new RemoteClient(serverUrl, serverPort);
        // Metrics use a plain RemoteClient rather than the session client, so login events can be
        // pinged from setupApplication's callback before any session exists.
        metricsManager = new MetricsManager(remoteClient);
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(SquidApplication.this, getResources().getString(R.string.facebook_app_id));

        this.googlePlayGamesStore = new GooglePlayGamesStore(this);

        shortcutCounter = new ShortcutCounter(this);
        inviteFriendsCounter = new InviteFriendsCounter(this);
        offerRewardData = new OfferRewardData();
        questData = new QuestData();

        mediaStore = new MediaStore(config.mediaUrl, this);

        helpshiftStore = new HelpshiftStore();
        helpshiftManager = new HelpshiftManager(helpshiftStore, this, getString(R.string.helpshift_platform_id),
                getString(R.string.helpshift_domain), getString(R.string.helpshift_webpage), realm);

        recaptchaManager = new RecaptchaManager(this, getResources().getString(R.string.recaptcha_site_key));

        // Moves a refresh token from the old preferences file into AccountAuthenticator, then
        // clears the whole file, so the move happens at most once per stored token.
        SharedPreferences sharedPref = getSharedPreferences(AUTHENTICATION_PREFS, Context.MODE_PRIVATE);
        String token = sharedPref.getString(serverUrl, null);
        if (token != null) {
            AccountAuthenticator.updateRefreshToken(this, serverUrl, sharedPref.getString(serverUrl, null));
            sharedPref.edit().clear().commit();
        }

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        // Tags crash reports with the device id only when one is available.
        String androidId = Utility.getAndroidId(ATAApplication.sharedApplication);
        if (androidId != null) {
            crashlytics.setCustomKey("user_android_id", androidId);
        }

        // if referrer is not already set
        if (Utility.getReferrer() == null) {
            try {
                // Only asks the install referrer service when no referrer is stored yet. The
                // answer arrives asynchronously, and every exception is swallowed so that app
                // start does not depend on the service.
                installReferrerClient = InstallReferrerClient.newBuilder(this).build();
                installReferrerClient.startConnection(new InstallReferrerStateListener() {

                    @Override
                    public void onInstallReferrerSetupFinished(int responseCode) {
                        // Only the OK response reads a referrer; every other response code is
                        // ignored, and an empty referrer string is not stored.
                        switch (responseCode) {
                            case InstallReferrerClient.InstallReferrerResponse.OK:
                                try {
                                    ReferrerDetails response = installReferrerClient.getInstallReferrer();
                                    String referrer = response.getInstallReferrer();
                                    if (referrer != null && !"".equals(referrer)) {
                                        Utility.setReferrer(referrer);
                                    }
                                } catch (RemoteException ignored) {
                                }
                                break;
                        }
                    }

                    @Override
                    public void onInstallReferrerServiceDisconnected() {

                    }
                });
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Resumes the login connection with a callback
     */

    @Override
    public void onRestart(final RemoteClient.Callback<Void> callback) {
        // Restarting the app only resumes the existing login through resumeConnection; it does not
        // run setupApplication again.
        resumeConnection(callback);
    }

    /**
     * Called when the websocket connects for our events.
     */
    public synchronized void onWebsocketConnected() {
        // Once the websocket is up, the five polls whose data now arrives through subscriptions
        // are paused; the regen and competition polls keep running, since they have no
        // subscription here. Null checks cover a connect that happens before startPolling has
        // built a connection.
        if (pmConnection != null)
            pmConnection.pause();

        if (noticesConnection != null)
            noticesConnection.pause();

        if (chatConnection != null)
            chatConnection.pause();

        if (giftConnection != null)
            giftConnection.pause();

        if (questConnection != null)
            questConnection.pause();

        subscriptionManager.subscribeGlobalChat();
        subscriptionManager.subscribeClubAnnouncementChat();
        subscriptionManager.subscribeClanChat();

        subscriptionManager.subscribePrivateMessage();
        subscriptionManager.subscribeGifts();
        subscriptionManager.subscribeNotices();
        subscriptionManager.subscribeQuests();

        GuildInfo guild = accountStore.getGuildInfo();
        // A guildId of 0 means the player is in no guild, so there is no guild chat to join.
        if (guild != null && guild.guildId != 0) {
            subscriptionManager.subscribeGuildChat(accountStore.getGuildInfo().guildId);
        }

        // Resetting the backoff here means the next disconnect retries after the minimum delay
        // again, and clearing pollingStopped allows that retry to be scheduled.
        websocketConnected = true;
        websocketReconnectDelay = MIN_WEBSOCKET_RECONNECT_DELAY;
        pollingStopped = false;
    }

    /* Called when the websocket disconnects. */
    public synchronized void onWebsocketDisconnected() {
        // Nothing is restarted after logout or once the WORKERS pool is shut down, since restart
        // needs a live executor.
        if (!isLoggedIn() || WORKERS.isShutdown() || WORKERS.isTerminated())
            return;

        // Polling takes over again for the same five connections that onWebsocketConnected paused.
        if (noticesConnection != null) {
            noticesConnection.restart(WORKERS);
        }

        if (chatConnection != null) {
            chatConnection.restart(WORKERS);
        }

        if (pmConnection != null) {
            pmConnection.restart(WORKERS);
        }

        if (giftConnection != null) {
            giftConnection.restart(WORKERS);
        }

        if (questConnection != null) {
            questConnection.restart(WORKERS);
        }

        websocketConnected = false;

        // schedule a reconnect if polling isn't stopped
        if (!pollingStopped) {
            // The jitter scales the delay by a factor between 0.75 and 1.25, so a delay of 8 fires
            // after 6 to 10 units, spreading reconnects from many clients over time.
            double jitter = Math.random() * 0.5 + 0.75; // random factor between 0.75 and 1.25
            subscriptionManager.connect(websocketReconnectDelay * jitter);
            // Doubling happens after the reconnect is scheduled, so the current delay is used
            // first; 64 becomes 120 rather than 128.
            websocketReconnectDelay = Math.min(websocketReconnectDelay * 2, MAX_WEBSOCKET_RECONNECT_DELAY);
        }
    }

    /**
     * Builds the intent without starting it; the hunt event activity receives the id under the
     * extra hunt_event_id.
     */
    public Intent openHuntEvent(int eventId) {
        return ActivityUtils.appIntent(HuntEventCommonActivity.class).putExtra("hunt_event_id", eventId);
    }

    /**
     * Calling this stops the polling threads.
     */

    private PollingConnection chatConnection;
    /**
     * Each connection stays null until startPolling builds it, which is why the websocket
     * callbacks check for null before pausing or restarting.
     */
    private PollingConnection noticesConnection;
    private PollingConnection pmConnection;
    private PollingConnection giftConnection;
    private PollingConnection regenConnection;
    private PollingConnection questConnection;
    private PollingConnection competitionConnection;

    /**
     * Sets pollingStopped first, so an onWebsocketDisconnected that runs afterwards does not
     * schedule a reconnect. Subscriptions are only undone while the subscription manager is
     * active, and group chats are left through the same guild chat call by their ids. cleanup runs
     * on the AsyncTask executor, off the calling thread. After super.pausePolling, WORKERS is
     * replaced by a fresh three-thread pool, so a later startPolling or restart has an executor to
     * use.
     */
    @Override
    public synchronized void pausePolling() {
        pollingStopped = true;

        if (subscriptionManager != null && subscriptionManager.isActive()) {
            subscriptionManager.unsubscribeGlobalChat();
            subscriptionManager.unsubscribeClubAnnouncementChat();
            subscriptionManager.unsubscribeClanChat();

            subscriptionManager.unsubscribePrivateMessage();
            subscriptionManager.unsubscribeGifts();
            subscriptionManager.unsubscribeNotices();
            subscriptionManager.unsubscribeQuests();

            GuildInfo guild = accountStore.getGuildInfo();
            if (guild != null && guild.guildId != 0) {
                subscriptionManager.unsubscribeGuildChat(accountStore.getGuildInfo().guildId);
            }

            for (int id : groupChatStore.getSubscribedGroupIds()) {
                subscriptionManager.unsubscribeGuildChat(id);
            }

            AsyncTask.execute(() -> subscriptionManager.cleanup());
        }
        super.pausePolling();

        WORKERS = Executors.newScheduledThreadPool(3);
    }

    /**
     * Call this to synchronize the guild change between the StoreObject and the SubscriptionManager
     */

    public void playerGuildInfoChanged() {
        // Moves the guild chat subscription from previousGuildId to guildId. Going from 12 to 34
        // unsubscribes 12 and subscribes 34; going from 12 to 0 only unsubscribes 12; equal ids do
        // nothing. Nothing happens while the subscription manager is inactive.
        GuildInfo guild = accountStore.getGuildInfo();
        if (subscriptionManager == null || !subscriptionManager.isActive() || guild == null) {
            return;
        }

        if (guild.previousGuildId == guild.guildId) {
            return;
        }

        if (guild.previousGuildId != 0) {
            subscriptionManager.unsubscribeGuildChat(guild.previousGuildId);
        }

        if (guild.guildId != 0) {
            subscriptionManager.subscribeGuildChat(guild.guildId);
            // After joining a new guild chat, every public chat is checked again so that the new
            // guild's chat is brought up to date.
            publicChatManager.checkAllChats();
        }
    }

    /**
     * Call this to synchronize the removal of a guild between the StoreObject and the SubscriptionManager
     */

    public void playerLeaveGuild() {
        // Clears the guild chat contents before syncing subscriptions; the unsubscribe only
        // happens if accountStore's GuildInfo already shows guildId 0 with the old id in
        // previousGuildId.
        publicChatManager.resetGuildChat();
        playerGuildInfoChanged();
    }

    /**
     * Process each of the parts of the loginpacket into their associated stores and managers
     */

    private boolean forceFullLoginOnNextResumeConnection = false;

    /**
     * super.processLoginPacket must run first, because it fills the base class sessionClient and
     * techTree that are cast into this class's narrower fields. All stores are then recreated, so
     * no data from a previous account survives in them.
     */
    @Override
    public void processLoginPacket(JSONObject loginPacket) throws FriendlyException {
        super.processLoginPacket(loginPacket);
        sessionClient = (RemoteOAuthClient) super.sessionClient;
        techTree = (TechTree) super.techTree;
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        DebugLog.i("Start processing login packet, isTechTreeNull = " + (techTree == null) + ", hasNoAccount = " + hasNoAccount());

        accountStore = new AccountStore(techTree);
        publicChatStore = new PublicChatStore();
        socialStore = new SocialStore();
        groupChatStore = new GroupChatStore();
        marketplaceFeatureStore = new MarketplaceFeatureStore();
        recommenderStore = new RecommenderStore();
        moderatorMessagesStore = new ModeratorMessagesStore();
        relationshipStore = new RelationshipStore();
        competitionStore = new CompetitionStore();
        targetedOfferStore = new TargetedOfferStore();
        notificationStore = new NotificationStore(this);
        roomStore = new RoomStore();
        rewardedVideoStore = new RewardedVideoStore(this);
        rewardedVideoTransientItemStore = new RewardedVideoTransientItemStore(this);
        collectionPackStore = new CollectionPackStore();
        videoRewardOfferStore = new VideoRewardOfferStore();
        contentSettingsStore = new ContentSettingsStore();
        promotionAssetStore = new PromotionAssetStore();

        // If we don't have an account
        if (hasNoAccount()) {
            // Without an account, only the registration, link and account managers are built, and
            // they use remoteClient instead of a session client; accountStore is recreated again
            // here.
            registrationManager = new RegistrationManager(remoteClient, techTree);
            linkManager = new LinkManager(remoteClient);
            accountStore = new AccountStore(techTree);
            ataAccountManager = new AtaAccountManager(remoteClient, accountStore);
        } else { // We have an account, so we do a full initialize

            try {
                // A packet that the account store cannot parse aborts the login with a localized
                // error. On success the player's userId becomes the user id for crash reports and
                // analytics.
                accountStore.update(loginPacket);
                FirebaseCrashlytics.getInstance().setUserId(String.valueOf(accountStore.getPlayer().userId));
                firebaseAnalytics.setUserId(String.valueOf(accountStore.getPlayer().userId));
            } catch (JSONException e) {
                throw new RemoteClient.FriendlyException(getString(R.string.error_load_account), e);
            }

            newsStore = new NewsStore(getSharedPreferences(NewsStore.PREFS_NAME(), Context.MODE_PRIVATE));
            // Seeds the last seen notice id from the packet, using 0 when the key is absent.
            newsStore.setLastReceivedNoticeId(loginPacket.optInt("notices_last_viewed_id", 0));

            // A websocket domain in the packet overrides the configured URL unless it is the
            // literal text null in any letter case. This must happen before SubscriptionManager is
            // built below, which captures websocketServerUrl.
            if (loginPacket.has("websocket_domain")) {
                try {
                    String websocketDomain = loginPacket.getString("websocket_domain");
                    if (websocketDomain != null && !"null".equals(websocketDomain.toLowerCase())) {
                        this.websocketServerUrl = websocketDomain;
                    }
                } catch (JSONException e) {
                    DebugLog.e(TAG, "unable to parse websocket domain from login packet", e);
                }
            }

            ataAccountManager = new AtaAccountManager(sessionClient, accountStore);

            // reuse an existing tunaAndroidStoreManager and only reset its state
            if (tunaAndroidStoreManager != null) {
                // An existing store manager is reset with the new session, tech tree and account
                // store instead of being replaced; androidStoreManager then points at the same
                // object.
                tunaAndroidStoreManager.reset(sessionClient, techTree, accountStore);
            } else {
                tunaAndroidStoreManager = new TunaAndroidStoreManager(sessionClient, this, techTree, accountStore);
            }
            androidStoreManager = tunaAndroidStoreManager;

            coupleManager = new CoupleManager(sessionClient, accountStore);
            fightManager = new FightManager(sessionClient, accountStore);
            giftManager = new GiftManager(sessionClient, accountStore, socialStore);
            guildManager = new GuildManager(sessionClient, accountStore);
            groupMissionManager = new GroupMissionManager(sessionClient, accountStore);
            leaderboardManager = new LeaderboardManager(sessionClient);
            messageManager = new MessageManager(sessionClient);
            missionManager = new MissionManager(sessionClient, accountStore);
            moderatorManager = new ModeratorManager(sessionClient, moderatorMessagesStore);
            newsManager = new NewsManager(sessionClient, newsStore);
            pointsManager = new PointsManager(sessionClient, marketplaceFeatureStore);
            privacyManager = new PrivacyManager(sessionClient);
            privateChatManager = new PrivateChatManager(sessionClient, socialStore);
            groupChatManager = new GroupChatManager(sessionClient);
            publicChatManager = new PublicChatManager(sessionClient, publicChatStore);
            purchaseManager = new PurchaseManager(sessionClient, accountStore, techTree, recommenderStore);
            userManager = new UserManager(sessionClient, accountStore);
            regenManager = new RegenManager(sessionClient, accountStore);
            relationshipManager = new RelationshipManager(sessionClient, socialStore, newsStore, relationshipStore);
            linkManager = new LinkManager(sessionClient);

            vaultManager = new VaultManager(sessionClient, accountStore);
            // Built with the websocket URL as it stands after the override above; the connection
            // itself is only opened in startPolling.
            subscriptionManager = new SubscriptionManager(sessionClient, websocketServerUrl, useSecureWebsocket);
            eventManager = new EventManager(sessionClient);
            appLovinVideoManager = new AppLovinVideoManager();
            // Depends on the AppLovinVideoManager created just above; both are new on each full
            // login.
            videoRewardData = new VideoRewardData(appLovinVideoManager);
            videoRewardManager = new VideoRewardManager(sessionClient, videoRewardData);
            offerRewardManager = new OfferRewardManager(sessionClient, offerRewardData);
            questManager = new QuestManager(sessionClient, questData);
            tradeManager = new TradeManager(sessionClient);
            rewardManager = new RewardManager(sessionClient);
            gdprManager = new GDPRManager(sessionClient, "game/gdpr");
            companionManager = new CompanionManager(sessionClient, accountStore);
            competitionManager = new CompetitionManager(sessionClient, accountStore, competitionStore, techTree);
            dormBattleManager = new DormBattleManager(sessionClient, accountStore, competitionStore);
            incrementerManager = new IncrementerManager(sessionClient, techTree);
            targetedOfferManager = new TargetedOfferManager(sessionClient, accountStore, targetedOfferStore);
            promotionManager = new PromotionManager(sessionClient);
            notificationsManager = new NotificationsManager(sessionClient, notificationStore);
            crossPromoManager = new CrossPromoManager(sessionClient, accountStore);
            roomManager = new RoomManager(sessionClient, roomStore, accountStore, techTree);
            rewardedVideoManager = new RewardedVideoManager(sessionClient);
            collectionPackManager = new CollectionPackManager(sessionClient);
            collectionPackMultiOpenManager = new CollectionPackMultiOpenManager(sessionClient, collectionPackStore);
            contentSettingsManager = new ContentSettingsManager(sessionClient, contentSettingsStore);
            promotionAssetManager = new PromotionAssetManager(sessionClient);
            // Promotion assets load asynchronously. The callback reads promotionAssetStore when
            // the result arrives, so a result that comes after a relogin goes into the newer
            // store. Failures are only logged.
            promotionAssetManager.getPromotionAssets(new Callback<Map<String, List<PromotionAsset>>>() {
                @Override
                public void onFailure(Failure failure) {
                    DebugLog.e("SquidApplication", failure.friendlyMessage.toString(), failure.makeException());
                }

                @Override
                public void onSuccess(Map<String, List<PromotionAsset>> stringListMap) throws FriendlyException {
                    if (promotionAssetStore != null) {
                        promotionAssetStore.setPromotionAssets(stringListMap);
                    }
                }
            });

            // Recaptcha is active for every split test variation except the control.
            boolean recaptchaEnabled = accountStore.getSplitTestVariationForTest("recaptcha") != UserSplitTest.VARIATION_CONTROL;
            recaptchaManager.onLogin(sessionClient, recaptchaEnabled);

            recaptchaManager.executeAndAssess(RecaptchaAction.LOGIN);

            // All three showcase keys are needed; if any is missing, accountStore keeps its
            // default showcase preferences.
            try {
                int filter = loginPacket.getInt("showcase_filter");
                int sort = loginPacket.getInt("showcase_sort");
                boolean isSortOrderIncreasing = loginPacket.getBoolean("showcase_sort_order_increasing");
                accountStore.setShowcasePrefs(filter, sort, isSortOrderIncreasing);
            } catch (JSONException e) {
                // use default preferences on exception - no need to handle
            }

            // Unlike the optional flags below, these ping rates are required, and any missing key
            // fails the whole login.
            try {
                noticesPingRate = loginPacket.getInt("notices_ping_rate");
                chatPingRate = loginPacket.getInt("chat_ping_rate");
                pmPingRate = loginPacket.getInt("private_message_ping_rate");
                questPingRate = loginPacket.getInt("quest_task_state_ping_rate");
                competitionsPingRate = loginPacket.getInt("competitions_ping_rate");
            } catch (JSONException e) {
                throw new RemoteClient.FriendlyException(getString(R.string.error_incomplete_server_response), e);
            }

            try {
                resetAccountEnabled = loginPacket.getBoolean("reset_enabled");
            } catch (JSONException e) {
            }

            // Optional flags fall back to fixed defaults when their key is absent: force quit off,
            // club announcements on, chat popup off, chat channels off and guild avatars on.
            try {
                forceQuitOnDisconnect = loginPacket.getBoolean("force_quit_on_device_disconnect");
            } catch (JSONException e) {
                forceQuitOnDisconnect = false;
            }

            try {
                offerRewardManager.setOfferWallPromo(loginPacket.getInt("offer_wall_promo"));
            } catch (JSONException e) {
                offerRewardManager.setOfferWallPromo(0);
            }

            try {
                // A missing key sets the offer wall URL to null, while the literal text null
                // leaves the manager's value as it was.
                String offerwallUrl = loginPacket.getString("rev_u_offer_wall_url");
                if (offerwallUrl != null && !"null".equals(offerwallUrl.toLowerCase())) {
                    offerRewardManager.setRevUOfferWallURL(offerwallUrl);
                }
            } catch (JSONException e) {
                offerRewardManager.setRevUOfferWallURL(null);
            }

            try {
                clubAnnouncementEnabled = loginPacket.getBoolean("group_announcement_enabled");
            } catch (JSONException e) {
                clubAnnouncementEnabled = true;
            }

            try {
                showChatPopup = loginPacket.getBoolean("show_chat_popup");
            } catch (JSONException e) {
                showChatPopup = false;
            }

            try {
                chatChannelsEnabled = loginPacket.getBoolean("chat_channels_enabled");
            } catch (JSONException e) {
                chatChannelsEnabled = false;
            }

            try {
                guildAvatarEnabled = loginPacket.getBoolean("group_avatar_enabled");
            } catch (JSONException e) {
                guildAvatarEnabled = true;
            }

            try {
                groupMissionTargetPingRate = loginPacket.getInt("group_mission_target_ping_rate");
                groupMissionLogPingRate = loginPacket.getInt("group_mission_log_ping_rate");
            } catch (JSONException e) {
                groupMissionTargetPingRate = 0;
            }

            // Hooks are registered before the update, and a malformed video reward section fails
            // the login.
            videoRewardData.registerHooks();
            try {
                videoRewardData.update(loginPacket);

            } catch (JSONException e) {
                throw new RemoteClient.FriendlyException("Video reward parsing failed", e);
            }

            try {
                // Missing reward inbox keys set the manager's fields directly to 0 or false rather
                // than going through the setters.
                int uncollectedRewardsCount = loginPacket.getInt("uncollected_rewards_count");
                rewardManager.setUncollectedRewardsCount(uncollectedRewardsCount);
            } catch (JSONException e) {
                rewardManager.uncollectedRewardsCount = 0;
            }

            try {
                boolean showRewardInbox = loginPacket.getBoolean("show_reward_inbox");
                rewardManager.setShowRewardInbox(showRewardInbox);
            } catch (JSONException e) {
                rewardManager.showRewardInbox = false;
            }

            try {
                int gdprLastMessageId = loginPacket.getInt("gdpr_last_message_id");
                gdprManager.setGdprLastMessageId(gdprLastMessageId);
            } catch (JSONException e) {

            }

            try {
                boolean showReviewPrompt = loginPacket.getBoolean("show_review_prompt");
                messageManager.setShowReviewPrompt(showReviewPrompt);
            } catch (JSONException e) {
                messageManager.showReviewPrompt = false;
            }

            try {
                boolean askEmailVerification = loginPacket.getBoolean("ask_email_verification");
                messageManager.setAskEmailVerification(askEmailVerification);
            } catch (JSONException e) {
                messageManager.askEmailVerification = false;
            }

            try {
                boolean showMarketingConsent = loginPacket.getBoolean("show_marketing_consent");
                messageManager.setShowMarketingConsent(showMarketingConsent);
            } catch (JSONException e) {
                messageManager.showMarketingConsent = false;
            }

            try {
                // The three competition ids are taken as a set: if any of them is missing, all
                // three become null.
                JSONObject competitionConfigJson = loginPacket.getJSONObject("competition_config_information");
                dormBattleManager.voteTokenId = competitionConfigJson.getInt("competition_vote_token_id");
                dormBattleManager.supportVoteTokenId = competitionConfigJson.getInt("competition_support_vote_token_id");
                dormBattleManager.incrementerHook = competitionConfigJson.getInt("competition_incrementer_hook");
            } catch (JSONException e) {
                dormBattleManager.voteTokenId = null;
                dormBattleManager.supportVoteTokenId = null;
                dormBattleManager.incrementerHook = null;
            }

            try {
                itemIdToHighlight = loginPacket.getInt("show_arrow_item_id");
            } catch (JSONException e) {
                itemIdToHighlight = null;
            }

            try {
                boolean showGdprDialog = loginPacket.getBoolean("show_gdpr_dialog");
                gdprManager.setShowGDPRDialog(showGdprDialog);
            } catch (JSONException e) {
                gdprManager.setShowGDPRDialog(false);
            }

            // Score type caps stay enabled unless the packet explicitly turns them off.
            competitionStore.competitionScoreTypeCapEnabled = loginPacket.optBoolean("competition_score_type_cap_enabled", true);

            try {
                // Instances are applied before progresses; if either key is missing, the rest of
                // the competition state is skipped.
                JSONObject competitionStateJson = loginPacket.getJSONObject("competition_state");
                JSONObject competitionInstancesJson = competitionStateJson.getJSONObject("competition_instances");
                if (competitionInstancesJson != null) {
                    sharedApplication.competitionStore.onCompetitionInstancesUpdate(competitionInstancesJson);
                }
                JSONObject competitionProgressesJson = competitionStateJson.getJSONObject("competition_progresses");
                sharedApplication.competitionStore.onCompetitionProgressesUpdate(competitionProgressesJson);
            } catch (JSONException e) {
                // no competition state information
            }

            // Hooks are registered before the update, which requires a loaded tech tree for the
            // static questlines.
            questData.registerHooks();
            questData.updateWithLoginPackAndTechTree(loginPacket, techTree.getStaticQuestlines());

            try {
                // Targeted offers and the home popup offer are both optional; a missing key simply
                // leaves that part of the store unset.
                TargetedOfferPacket targetedOfferPacket = Model.create(TargetedOfferPacket.class,
                        loginPacket.getJSONObject("targeted_offers"));
                targetedOfferStore.updateTargetedOfferData(targetedOfferPacket);
            } catch (JSONException e) {
                // no targeted offers
            }

            try {
                TargetedOfferInstance targetedOfferInstance = Model.create(TargetedOfferInstance.class,
                        loginPacket.getJSONObject("targeted_offer_popup"));
                targetedOfferStore.setHomeInstance(targetedOfferInstance);
            } catch (JSONException e) {
                // no home offer
            }

            roomStore.updateWithLoginPacket(loginPacket);

            // an event is running 28 hours (100800 seconds) from now
            boolean hasEvent = false;
            // Checks whether any hunt event spans the moment 100800 seconds, that is 28 hours,
            // after the current server time. An event starting 10 hours from now and ending 40
            // hours from now matches. One match is enough, and later events do not clear the flag.
            for (HuntEventInfo hunt : accountStore.getEvents().events.values()) {
                if (hunt.startDate < getCurrentServerTime() + 100800
                        && hunt.endDate > getCurrentServerTime() + 100800) {
                    hasEvent = true;
                }
            }

            if (hasEvent) {
                // The alarm targets a service in this package with request code 0. Setting an
                // alarm again with an equal PendingIntent replaces the earlier one, and
                // FLAG_UPDATE_CURRENT refreshes its extras.
                Intent hourAlarm = new Intent("ata.squid.SHOW_EVENT_NOTIFICATION");
                hourAlarm.putExtra("hours", 24);
                hourAlarm.setPackage(getApplicationContext().getPackageName());
                PendingIntent pi = PendingIntent.getService(this, 0, hourAlarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarmManager = (AlarmManager) getSystemService(ATAApplication.ALARM_SERVICE);
                // schedule the event notification 20 to 28 hours from now
                Calendar calendar = Calendar.getInstance();
                // Adds a random 20 to 28 to the current wall-clock time in hours; the RTC alarm
                // type does not wake a sleeping device.
                calendar.setTimeInMillis(System.currentTimeMillis());
                Random rand = new Random();
                int[] minz = new int[]{20, 21, 22, 23, 24, 25, 26, 27, 28};
                int minutes = minz[rand.nextInt(minz.length)];
                calendar.add(Calendar.HOUR, minutes);
                alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pi);
            } else {
                // Without an upcoming event, the same random value from 20 to 28 is passed to
                // sendRegenNotice, and both outcomes of that call are ignored.
                Random rand = new Random();
                int[] minz = new int[]{20, 21, 22, 23, 24, 25, 26, 27, 28};
                int minutes = minz[rand.nextInt(minz.length)];
                MessageManager mm = messageManager;

                // send a regen notice after a random delay
                mm.sendRegenNotice(minutes, "You are now fully regenerated!", new Callback<Void>() {

                    @Override
                    public void onSuccess(Void result) throws FriendlyException {

                    }

                    @Override
                    public void onFailure(Failure failure) {

                    }

                });
            }

            publicChatStore.updateChatCountryCode(loginPacket);
            groupChatStore.getAllGuildsAndMembers();

            // initialize notification settings
            initNotificationSettings();

            try {
                // The helpshiftEnabled flag stays false when the manager is null, and keeps its
                // earlier value if the key is missing, since the exception is thrown before the
                // assignment. When enabled, the stored FCM token is passed along, and notification
                // settings are cached in the background only on this path.
                helpshiftEnabled = helpshiftManager != null && loginPacket.getBoolean("helpshift_enabled");
                if (helpshiftEnabled) {
                    SharedPreferences prefs = getSharedPreferences("TOKEN_PREF", Context.MODE_PRIVATE);
                    String registrationId = prefs.getString("FCM_TOKEN", null);
                    helpshiftManager.initializeConfig(loginPacket);
                    helpshiftManager.initializeContext(accountStore.getPlayer(), loginPacket, registrationId);
                    helpshiftManager.initilizeUnreadCountPolling();
                    notificationsManager.cacheSettingsInBackground();
                }
            } catch (JSONException ignored) {
            }

            try {
                multiDormRoomsEnabled = loginPacket.getBoolean("multi_dorm_rooms_enabled");
            } catch (JSONException ignored) {
            }

            try {
                fullMultiDormsEnabled = loginPacket.getBoolean("full_multi_dorms_enabled");
            } catch (JSONException ignored) {
            }

            try {
                ignorePercentEquipmentStats = loginPacket.getBoolean("ignore_percent_equipment_stats");
            } catch (JSONException ignored) {
            }

            // Hooks are registered first, then packet data is applied, then the current inventory,
            // so the store reflects items the player already owns.
            rewardedVideoStore.registerHooks();
            try {
                rewardedVideoStore.updateWithLoginPacket(loginPacket);
            } catch (JSONException ignored) {
            }
            rewardedVideoStore.updateWithInventory(accountStore.inventory);
            try {
                rewardedVideoTransientItemStore.updateWithLoginPacket(loginPacket);
            } catch (JSONException ignored) {
            }

            try {
                collectionPackStore.updateWithLoginPacket(loginPacket);
            } catch (JSONException e) {
            }

            collectionPackMultiOpenManager.updateFromLoginPacket(loginPacket);

            try {
                avatarStoreV1Enabled = loginPacket.getBoolean("avatar_store_v1_enabled");
            } catch (JSONException ignored) {
            }

            // optBoolean yields false when the key is absent, so both of these features stay off
            // unless the packet enables them.
            isNewDormBackgroundEnabled = loginPacket.optBoolean("new_dorm_background_enabled");

            massRecycleEnabled = loginPacket.optBoolean("mass_recycle_enabled");

            videoRewardOfferStore.initialize();

            try {
                contentSettingsStore.updateWithLoginPacket(loginPacket);
            } catch (JSONException | ModelException ignored) {

            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Only a change to the subscription status map triggers a game state refresh; it passes no
        // callback, and the refresh is skipped before any full login has created the manager.
        if (Objects.equals(event.getPropertyName(), "SubscriptionStore.subscriptionStatusMap") && rewardedVideoManager != null) {
            rewardedVideoManager.getGameState(null);
        }

    }

    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    /**
     * While true, onWebsocketDisconnected restarts polls but schedules no reconnect; it becomes
     * false in startPolling and on each websocket connect.
     */
    private boolean pollingStopped;

    /**
     * Zeroes both tracked keys; this also registers them in activityCount, which
     * incrementActivityCount requires.
     */
    public void resetActivityCount() {
        activityCount.put("RemoteProfile", 0);
        activityCount.put("WallPost", 0);
    }

    public void setForceFullLoginOnNextResumeConnection(boolean forceFullLoginOnNextResumeConnection) {
        this.forceFullLoginOnNextResumeConnection = forceFullLoginOnNextResumeConnection;
    }

    public VideoRewardData videoRewardData;

    public OfferRewardData offerRewardData;

    public TechTree techTree;

    public GroupMissionManager groupMissionManager;

    public GuildManager guildManager;

    private InstallReferrerClient installReferrerClient;

    /**
     * Sets up all of the variables in the system.
     */

    @Override
    public synchronized boolean setupApplication(final String grantType, final Bundle params, final RemoteClient.Callback<JSONObject> callback) {

        // Wraps the caller's callback so that the caller sees the result first and a login metric
        // is pinged afterwards. The three grant types map to Facebook, password and guest events,
        // and any other grant type pings nothing. If the caller's onSuccess throws, the ping is
        // skipped.
        RemoteClient.Callback<JSONObject> loggingCallback = new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onFailure(Failure failure) {
                callback.onFailure(failure);
            }

            @Override
            public void onSuccess(JSONObject result) throws FriendlyException {
                callback.onSuccess(result);
                if (grantType.equals("urn:athinkingape:facebook:v1")) {
                    metricsManager.pingEvent("login-oauth_Login_FB");
                }
                else if (grantType.equals("password")) {
                    metricsManager.pingEvent("login-oauth_Login_ATA");
                }
                else if (grantType.equals("urn:athinkingape:temporary:v1")) {
                    metricsManager.pingEvent("login-oauth_Login_Guest");
                }
            }
        };

        // clear data before the base class sets up the application
        if (collectionPackMultiOpenManager != null) {
            // State from the previous session is cleared before the base class logs in again; the
            // null checks cover the first login, when nothing exists yet. newsStore is detached
            // from its manager and observers so that the old session's listeners stop receiving
            // updates.
            collectionPackMultiOpenManager.clear();
        }
        if (newsStore != null) {
            newsStore.setNewsManager(null);
            newsStore.deleteObservers();
        }
        if (videoRewardData != null) {
            videoRewardData.clear();
        }
        if (accountStore != null) {
            accountStore.clear();
        }

        return super.setupApplication(grantType, params, loggingCallback);
    }

    /**
     * shutdownNow cancels every poll still scheduled on the old pool before a new three-thread
     * pool takes over. setLoggedIn(true) comes before the polls start so that
     * onWebsocketDisconnected does not return early. A poll that cannot be made, including a null
     * manager, is rethrown as a RuntimeException with a localized message.
     */
    public synchronized void startPolling() {
        pollingStopped = false;
        WORKERS.shutdownNow();
        WORKERS = Executors.newScheduledThreadPool(3);
        setLoggedIn(true);

        try {

            noticesConnection = newsManager.makePoll(noticesPingRate);
            noticesConnection.restart(WORKERS);

            chatConnection = publicChatManager.makePoll(chatPingRate);
            chatConnection.restart(WORKERS);

            regenConnection = regenManager.makePoll();
            regenConnection.restart(WORKERS);

            pmConnection = privateChatManager.makePoll(pmPingRate);
            pmConnection.restart(WORKERS);

            questConnection = questManager.makePoll(questPingRate);
            questConnection.restart(WORKERS);

            competitionConnection = competitionManager.makePoll(competitionsPingRate);
            competitionConnection.restart(WORKERS);

            // Gift polling is controlled by a resource string, which parseBoolean treats as true
            // only when it reads true in any letter case; it reuses the chat ping rate.
            if (Boolean.parseBoolean(getString(R.string.enable_gift_polling))) {
                giftConnection = giftManager.makePoll(chatPingRate);
                giftConnection.restart(WORKERS);
            }
        } catch (FriendlyException e) {
            throw new RuntimeException(getString(R.string.error_couldnt_start_poll), e);
        } catch (NullPointerException e) {
            throw new RuntimeException(getString(R.string.error_couldnt_start_poll), e);
        }

        if (subscriptionManager != null) {
            // The websocket connects after all polls are running, so polling covers the gap until
            // onWebsocketConnected pauses the polls it replaces.
            subscriptionManager.connect();
        }
    }

    @Override
    public TechTree createTechTree(Resources resources) throws FriendlyException {
        return new TechTree(resources, getApplicationContext());
    }

    @Override
    public DbHelper createTechTreeDb() throws FriendlyException {
        // Creates the DbHelper singleton for the application context and returns it, which is also
        // what ensureTechTreeDbCreated relies on.
        DbHelper.setInstance(getApplicationContext());
        return DbHelper.getInstance();
    }

    @Override
    public void invalidateAssetCacheInBackground(JSONObject loginPacket, RemoteClient.Callback<JSONObject> callback)
            throws RemoteClient.FriendlyException {
        // If the asset invalidation data cannot be parsed or applied, the callback still receives
        // the unchanged login packet, so the login continues with the assets already cached.
        try {
            mediaStore.updateAssetCacheAsync(loginPacket, callback);
        } catch (JSONException e) {
            callback.onSuccess(loginPacket);
            DebugLog.e("Error parsing asset_invalidations", e);
        } catch (ModelException e) {
            callback.onSuccess(loginPacket);
            DebugLog.e("Asset cache update failed", e);
        }
    }

    /**
     * Always returns true, so every caller shows the quest completed popup.
     */
    public boolean showQuestCompletedPopUp() {
        return true;
    }
}
