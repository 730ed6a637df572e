/*
 * Tracks the player's rewarded-video state: whether rewards are allowed, a cooldown end time,
 * reward and wheel spin amounts, a vendor priority list, and per-placement watch counts. Server
 * replies reach it through the hooks set up in registerHooks, which route to update or, for the
 * two count maps, to WatchCountUpdater. A cooldown from update can schedule a timer that
 * re-queries an ad on the main thread and notifies observers. Loading and showing go through the
 * AppLovin manager: queryForVideoAd starts a load when no cooldown is running and nothing is
 * loading, and watchVideoReward shows the ad or, when skipped, rewards at once. Vendor stores
 * report load results through requestAdSuccess and requestAdFailure.
 */
package ata.squid.core.models.video_reward;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.clients.ResponseHooks;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.video_ads.AppLovinVideoManager;
import ata.squid.common.video_ads.VideoAdUserPreferences;
import ata.squid.core.application.SquidApplication;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoRewardData extends Observable implements ResponseHooks.Hook {
    public static final String PLACEMENT_REGEN = "regen";
    public static final String PLACEMENT_REWARD_WHEEL = "reward_wheel";
    private static final String KEY_MAX_WATCH_COUNTS = "video_ad_max_watch_counts";
    private static final String KEY_USER_REMAINING_WATCH_COUNTS = "user_video_ad_remaining_watch_counts";
    private static final int TOAST_ERROR_LENGTH = 2;
    /**
     * Provider id passed to claimVideoReward when giveVideoReward claims a pending reward.
     */
    public static int reward_provider;
    /**
     * Set by a vendor store once its SDK reports the user earned the reward; giveVideoReward()
     * claims it for reward_provider and clears it.
     */
    public static boolean should_reward_user;
    /**
     * Request code the Fyber video activity is started with.
     */
    public static final int FYBER_VIDEO_REWARD_REQUEST_CODE = 5001;
    /**
     * Static, so shared by every instance; set by instantiateVideoVendors and watchVideoReward.
     * Cooldown timers re-query with it and startPostAdActivity launches from it.
     */
    private static BaseActivity latestActivity;
    public static boolean allowPreCache;
    /**
     * Both maps are static and keyed by placement name; they are merged key by key from server
     * replies, so placements a reply omits keep their old counts.
     */
    private static HashMap<String, Integer> maxWatchesPerPlacement = new HashMap<>();
    private static HashMap<String, Integer> remainingWatchesPerPlacement = new HashMap<>();
    /**
     * Single timer for all cooldown expiry notifications. Once clear() cancels it, Timer rejects
     * further schedule calls with IllegalStateException, so notifyOnExpire cooldowns must not
     * follow clear().
     */
    private final Timer videoRewardTimer = new Timer();
    public int videoRewardCompensation;
    public int wheelSpinCost;
    public boolean allowVideoRewards = false;
    /**
     * Boxed so it stays null until a reply carries a collection date.
     */
    public Integer periodicRewardNextCollectionDate;
    public VendorStore currentVideoAvailableVendor;
    private Activity retryActivity;
    /**
     * Starts at 2 and only decreases, so requestAdFailure retries at most twice over this object's
     * life.
     */
    private int retries = 2;
    /**
     * End of the ad cooldown in seconds, on the same clock as Utility.getLocalTime; the initial 0
     * means no cooldown.
     */
    private int videoCooldownEndTime = 0;
    private int currentCheckIndex = 0;
    /**
     * Set only from the first reply that carries a priority list; later lists are ignored.
     */
    private List<Integer> vendorList; // Priority for vendors to check
    private HashMap<Integer, VendorStore> vendorMap = new HashMap<>();
    /**
     * While true, queryForVideoAd starts no new load; success, failure and clearVideoAds all reset
     * it.
     */
    private boolean loadingVideo;
    private Timer waitingTimer;
    private AppLovinVideoManager appLovinVideoManager;

    public VideoRewardData(AppLovinVideoManager appLovinVideoManager) {
        this.appLovinVideoManager = appLovinVideoManager;
    }

    /**
     * Observers are notified before the vendor's cached video is dropped, so during that callback
     * currentVideoAvailableVendor is still set.
     */
    private void clearVideoAds() {
        setChanged();
        notifyObservers();

        // Remove and dispose of current video
        if (currentVideoAvailableVendor != null) {
            currentVideoAvailableVendor.removeCachedVideo();
            currentVideoAvailableVendor = null;
        }

        loadingVideo = false;
    }

    /**
     * Skip-ad path: reports success straight to the callback, with no server claim made here.
     */
    public static void giveVideoReward(AppLovinVideoManager.AdWatchedCallback callback) {
        callback.onAdWatchSuccess();
    }

    /**
     * Claims a vendor video's reward from the server, once per should_reward_user; the server
     * decides what is granted, and its reply reaches this data through the response hooks.
     */
    public static void giveVideoReward() {
        if (!should_reward_user) {
            return;
        }
        // The flag is cleared before the request, so a second call does nothing even while the
        // claim is in flight. Both callbacks are empty, so a failed claim is not retried.
        should_reward_user = false;
        SquidApplication.sharedApplication.videoRewardManager.claimVideoReward(new RemoteClient.Callback<ClaimVideoUpdate>() {
            @Override
            public void onSuccess(ClaimVideoUpdate result) {
            }

            @Override
            public void onFailure(RemoteClient.Failure error) {
            }
        }, reward_provider);
    }

    /**
     * A verified Tapdaq reward is claimed like any vendor's; the event id only identifies the
     * SDK's verification.
     */
    public static void giveTapdaqVideoReward(String rewardEventId) {
        giveVideoReward();
    }

    /**
     * Each key is a placement, and each value goes through toString and Integer.valueOf, so 3 and
     * "3" both store 3. A non-numeric value throws NumberFormatException, and existing keys are
     * overwritten rather than the map being replaced.
     */
    private void updateWatchesFromJSON(JSONObject jsonData, HashMap<String, Integer> watchData) throws JSONException {
        Iterator<String > iterator = jsonData.keys();
        while (iterator.hasNext()) {
            String placement = iterator.next();
            int count = Integer.valueOf(jsonData.get(placement).toString());
            watchData.put(placement, count);
        }
    }

    public boolean canShowVideo() {
        // All three must hold: the cooldown has ended (an end equal to now counts as ended), the
        // server allows rewards, and an AppLovin ad is ready.
        return videoCooldownEndTime <= Utility.getLocalTime() && allowVideoRewards && appLovinVideoManager.isAdReady();
    }

    /**
     * Cancels the cooldown timer for good, and cancels and drops any waiting timer.
     */
    public void clear() {
        if (videoRewardTimer != null) {
            videoRewardTimer.cancel();
        }

        if (waitingTimer != null) {
            waitingTimer.cancel();
            waitingTimer = null;
        }
    }

    @Override
    public String friendlyName() {
        return "Video reward manager";
    }

    /**
     * Unknown placements give 0, the same as a placement whose count is zero.
     */
    public int getMaxWatchCountForPlacement(String placement) {
        Integer count = maxWatchesPerPlacement.get(placement);
        if (count == null) {
            return 0;
        } else {
            return count;
        }
    }

    public int getRemainingWatchCountForPlacement(String placement) {
        Integer count = remainingWatchesPerPlacement.get(placement);
        if (count == null) {
            return 0;
        } else {
            return count;
        }
    }

    /**
     * While the GDPR dialog is pending, this returns before latestActivity is updated. Otherwise
     * it reads the ad preferences but sets up no vendor.
     */
    public void instantiateVideoVendors(BaseActivity latestActivity, int reason) {
        // Don't initialize (and so don't show ads) if the GDPR dialog is going to show
        if (SquidApplication.sharedApplication.gdprManager.shouldShowGDPRDialog()) {
            return;
        }
        VideoRewardData.latestActivity = latestActivity;

        // The ad preferences are read, but no vendor is set up here
        VideoAdUserPreferences.getInstance().getAdDisplayPrefs();
    }

    public void putAdsOnCooldownForDuration(int duration, boolean notifyOnExpire) {
        // The new end is the later of now plus duration and the current end, minus one second; for
        // example now 1000, duration 45 and no cooldown give 1044. An end of 1100 under the same
        // call becomes 1099.
        videoCooldownEndTime = Math.max(Utility.getLocalTime() + duration, videoCooldownEndTime) - 1;
        clearVideoAds();
        if (notifyOnExpire) {
            // The delay is the remaining seconds, at least 1, times 1000; for example end 1044 at
            // now 1000 gives 44000 ms. Timer tasks run on the timer thread, so the work is posted
            // to the main looper.
            videoRewardTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    new Handler(SquidApplication.sharedApplication.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // If latestActivity is still null, the re-query returns without
                            // loading, but observers are still notified.
                            queryForVideoAd(latestActivity);
                            setChanged();
                            notifyObservers();
                        }
                    });
                }
            }, Math.max(videoCooldownEndTime - Utility.getLocalTime(), 1) * 1000);
        }
    }

    public void putAdsOnCooldownUntil(int unixtime, boolean notifyOnExpire) {
        // Unlike the duration version, this assigns the end outright, so it can shorten a running
        // cooldown. Each call with notifyOnExpire schedules its own task, and earlier tasks are
        // not cancelled.
        videoCooldownEndTime = unixtime;
        clearVideoAds();
        if (notifyOnExpire) {
            videoRewardTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    new Handler(SquidApplication.sharedApplication.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            queryForVideoAd(latestActivity);
                            setChanged();
                            notifyObservers();
                        }
                    });
                }
            }, Math.max(videoCooldownEndTime - Utility.getLocalTime(), 1) * 1000);
        }
    }

    public void queryForVideoAd(Activity activity) {
        if (activity == null) {
            return;
        }

        // Don't load ads if the GDPR dialog is going to show
        if (SquidApplication.sharedApplication.gdprManager.shouldShowGDPRDialog()) {
            return;
        }

        // The activity must be a BaseActivity; any other type throws ClassCastException here.
        BaseActivity baseActivity = (BaseActivity) activity;

        VideoAdUserPreferences.Status adPrefs = VideoAdUserPreferences.getInstance().getAdDisplayPrefs();
        // Users who disabled ads or data sharing get no load attempt, and retryActivity is left
        // unchanged.
        if (adPrefs == VideoAdUserPreferences.Status.ADS_DISABLED || adPrefs == VideoAdUserPreferences.Status.DATA_DISABLED) {
            return;
        }

        // Currently don't care what order the video comes in as long as it comes in
        // Ask early and often
        if (videoCooldownEndTime <= Utility.getLocalTime() && !loadingVideo) {
            appLovinVideoManager.startLoadingAd(activity);
        }

        // Recorded whenever the checks above pass, even when the cooldown or a running load
        // blocked the request; requestAdFailure retries with it.
        retryActivity = activity;
    }

    /**
     * The four scalar keys route to update through responseHookTriggered. The two watch-count keys
     * each get their own updater bound to the matching static map.
     */
    public void registerHooks() {
        ResponseHooks.register("allow_video_rewards", this);
        ResponseHooks.register("periodic_reward_next_collection_date", this);
        ResponseHooks.register("time_to_next_video", this);
        ResponseHooks.register("next_video_available_time", this);
        ResponseHooks.register(KEY_MAX_WATCH_COUNTS, new WatchCountUpdater(maxWatchesPerPlacement));
        ResponseHooks.register(KEY_USER_REMAINING_WATCH_COUNTS, new WatchCountUpdater(remainingWatchesPerPlacement));
    }

    /**
     * Called through VendorStore when a vendor's request fails. The loading state and waiting
     * timer are reset right away, while the clearing and retry run later on the main thread.
     */
    public void requestAdFailure() {
        loadingVideo = false;

        if (waitingTimer != null) {
            waitingTimer.cancel();
            waitingTimer = null;
        }

        // Clear the ads and retry on the main thread
        new Handler(SquidApplication.sharedApplication.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                VideoRewardData.this.clearVideoAds();

                // The retry uses the last activity queryForVideoAd accepted; with retries at 0,
                // ads are only cleared.
                if (retries > 0) {
                    queryForVideoAd(retryActivity);
                    retries--;
                }
            }
        });
    }

    public void requestAdSuccess() {
        loadingVideo = false;

        if (waitingTimer != null) {
            waitingTimer.cancel();
            waitingTimer = null;
        }
    }

    @Override
    public void responseHookTriggered(JSONObject result) throws JSONException, RemoteClient.FriendlyException {
        update(result);
    }


    /**
     * latestActivity must already be set by instantiateVideoVendors or watchVideoReward; a null
     * intent is ignored.
     */
    public void startPostAdActivity(Intent activity) {
        startActivityLogged(latestActivity, activity);
    }

    /**
     * Every key is optional: isNull is true for both missing and JSON-null values, so each field
     * is only touched when present.
     */
    public void update(JSONObject playerJSON) throws RemoteClient.FriendlyException, JSONException {
        if (!playerJSON.isNull("video_reward_compensation")) {
            videoRewardCompensation = playerJSON.getInt("video_reward_compensation");
        }

        if (!playerJSON.isNull("wheel_spin_cost")) {
            wheelSpinCost = playerJSON.getInt("wheel_spin_cost");
        }


        if (!playerJSON.isNull("allow_video_rewards")) {
            // Observers hear only about an actual change in the allowed flag.
            if (allowVideoRewards != playerJSON.getBoolean("allow_video_rewards")) {
                allowVideoRewards = playerJSON.getBoolean("allow_video_rewards");
                setChanged();
                notifyObservers();
            }
        }

        if (!playerJSON.isNull("periodic_reward_next_collection_date")) {
            periodicRewardNextCollectionDate = playerJSON.getInt("periodic_reward_next_collection_date");
        }

        if (!playerJSON.isNull("time_to_next_video")) {
            putAdsOnCooldownForDuration(playerJSON.getInt("time_to_next_video"), true);
        }

        // Runs after time_to_next_video and assigns the end outright, so when a reply has both
        // keys, this absolute time wins.
        if (!playerJSON.isNull("next_video_available_time")) {
            putAdsOnCooldownUntil(playerJSON.getInt("next_video_available_time"), true);
        }

        // Only the first list is taken, because of the null check; it is converted to Integer
        // elements in order.
        if (!playerJSON.isNull("video_ad_priority_list") && vendorList == null) {
            JSONArray priorityJSON = playerJSON.getJSONArray("video_ad_priority_list");
            ArrayList<Integer> tempVendorList = new ArrayList<>();
            for (int i = 0; i < priorityJSON.length(); i++) {
                tempVendorList.add(priorityJSON.getInt(i));
            }

            if (!tempVendorList.equals(vendorList)) {
                vendorList = tempVendorList;
            }
        }

        if (!playerJSON.isNull(KEY_MAX_WATCH_COUNTS)) {
            JSONObject maxWatches = playerJSON.getJSONObject(KEY_MAX_WATCH_COUNTS);
            updateWatchesFromJSON(maxWatches, maxWatchesPerPlacement);
        }

        if (!playerJSON.isNull(KEY_USER_REMAINING_WATCH_COUNTS)) {
            JSONObject remainingWatches = playerJSON.getJSONObject(KEY_USER_REMAINING_WATCH_COUNTS);
            updateWatchesFromJSON(remainingWatches, remainingWatchesPerPlacement);
        }
    }

    /**
     * Without a ready ad, unless skipping, the user sees a toast and a new load starts. Otherwise
     * the activity is recorded and login is kept across the coming activity switch.
     */
    public void watchVideoReward(BaseActivity activity, boolean skipAd, String placement, final AppLovinVideoManager.AdWatchedCallback adWatchedCallback) {
        if (!appLovinVideoManager.isAdReady() && !skipAd) {
            ActivityUtils.makeToast(activity, "No ads available. Please try again in a few minutes.", TOAST_ERROR_LENGTH)
                    .show();
            appLovinVideoManager.startLoadingAd(activity);
        } else {
            latestActivity = activity;
            activity.keepLoginOnNextActivitySwitch();
            if (skipAd) {
                giveVideoReward(adWatchedCallback);
            } else {

                // Showing starts a 45-second cooldown that schedules no expiry notification, so no
                // automatic re-query follows it.
                appLovinVideoManager.showAd(placement, adWatchedCallback);
                // on playing an advertisement, put videos on cool down for 45 seconds
                putAdsOnCooldownForDuration(45, false);
            }
        }
    }

    /**
     * Logs a fixed SafeDK debug line on every call, then starts the intent from the given context
     * unless the intent is null.
     */
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    
    /**
     * Inner class so it can call the outer updateWatchesFromJSON; it writes into whichever map it
     * was built with, merging the hooked result into it.
     */
    public class WatchCountUpdater implements ResponseHooks.Hook {
        private HashMap<String, Integer> watchData;
        public WatchCountUpdater(HashMap<String, Integer> watchData) {
            this.watchData = watchData;
        }

        @Override
        public String friendlyName() {
            return "Watch Count Updater";
        }

        @Override
        public void responseHookTriggered(JSONObject result) throws JSONException {
            updateWatchesFromJSON(result, watchData);
        }
    }
}
