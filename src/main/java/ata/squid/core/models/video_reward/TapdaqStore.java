/*
 * Wraps the Tapdaq SDK as a single shared VendorStore. The constructor builds a config with GDPR
 * status and user id and starts SDK initialization, which finishes later in TapdaqInitListener by
 * setting tapdaqInitialized. queryForVideoAd needs that flag before it loads a rewarded video for
 * the "default" placement. RewardedVideoListener reports load results to the base class and, when
 * a video is shown, stores the verified reward under the store's lock. When the video closes, the
 * listener takes and clears that reward and, if there was one, sets provider 4 and claims the
 * reward by its event id.
 */
package ata.squid.core.models.video_reward;

import android.app.Activity;
import android.util.Log;

import ata.common.ActivityUtils;
import ata.squid.common.BaseActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.pimd.R;

import com.tapdaq.sdk.STATUS;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.TapdaqConfig;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.helpers.TLogLevel;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMInitListener;
import com.tapdaq.sdk.model.rewards.TDReward;

public class TapdaqStore extends VendorStore{
    private static final String TAG = "TapdaqStore";
    private static final String VIDEO_PLACEMENT_TAG = "default";
    /**
     * One listener serves both load and show, so the verify and close callbacks act on the same
     * store.
     */
    private final RewardedVideoListener rewardedVideoListener;
    /**
     * Written by didVerify and read then cleared by didClose. Both access it while synchronized on
     * this store.
     */
    private TDReward tapdaqReward = null;
    /**
     * Stays false until didInitialise runs and remains false after a failed initialization, so
     * every query is refused.
     */
    private boolean tapdaqInitialized;
    private Integer currentUserId;
    private static TapdaqStore instance;

    public static TapdaqStore getInstance(int currentUserId, Activity activity){
        if(instance == null){
            instance = new TapdaqStore(currentUserId, activity);
        }
        else if(instance.currentUserId != null && instance.currentUserId != currentUserId) {
            instance.currentUserId = currentUserId;
            Tapdaq.getInstance().setUserId(activity, Integer.toString(currentUserId));
        }
        return instance;
    }

    private TapdaqStore(int currentUserId, Activity activity){
        Log.d(TAG, "init");
        tapdaqInitialized = false;
        this.currentUserId = currentUserId;

        TapdaqConfig tapdaqConfig = new TapdaqConfig();

        if(SquidApplication.sharedApplication.gdprManager.isEuropean()){
            tapdaqConfig.setUserSubjectToGDPR(STATUS.TRUE);
            // Consent is set only when the dialog was accepted; otherwise the config keeps its
            // default.
            if(SquidApplication.sharedApplication.gdprManager.hasAcceptedGDPRDiaog()){
                tapdaqConfig.setConsentStatus(STATUS.TRUE);
            }
        }

        tapdaqConfig.setUserId(Integer.toString(currentUserId));
        Tapdaq.getInstance().initialize(activity,
                ActivityUtils.tr(R.string.tapdaq_app_id).toString(),
                ActivityUtils.tr(R.string.tapdaq_client_key).toString(),
                tapdaqConfig, new TapdaqInitListener());

        // Debug logging is turned on for every realm except "prod", including a null realm.
        if (!"prod".equals(SquidApplication.sharedApplication.realm)) {
            TLog.setLoggingLevel(TLogLevel.DEBUG);
        }

        rewardedVideoListener = new RewardedVideoListener(this);
    }

    @Override
    protected boolean queryForVideoAd(Activity activity) {
        // The log text names initialization, but the same branch also refuses when a video is
        // already available.
        if(!tapdaqInitialized || videoAvailable){
            Log.d(TAG, "attempt to query for video failed, as SDK is not initialized yet");
            return false;
        }
        Log.d(TAG, "querying for video");
        // The outcome arrives later in rewardedVideoListener.didLoad or didFailToLoad.
        Tapdaq.getInstance().loadRewardedVideo(activity, VIDEO_PLACEMENT_TAG, rewardedVideoListener);
        return true;
    }

    @Override
    protected void playRewardVideo(BaseActivity activity){
        Log.d(TAG, "play video");
        Tapdaq.getInstance()
                .showRewardedVideo(activity, VIDEO_PLACEMENT_TAG,
                       String.valueOf(currentUserId),
                        rewardedVideoListener);
        // Cleared so that the next queryForVideoAd can load another video.
        videoAvailable = false;
    }

    class TapdaqInitListener extends TMInitListener{
        @Override
        public void didInitialise() {
            super.didInitialise();
            tapdaqInitialized = true;
            Log.d(TAG, "initialized");
        }

        @Override
        public void didFailToInitialise(TMAdError error)
        {
            // Failure is only logged, and tapdaqInitialized stays false.
            super.didFailToInitialise(error);
            Log.e(TAG, "initialization failed");
        }
    }

    class RewardedVideoListener extends TMAdListener {
        /**
         * The store is the lock object that didVerify and didClose both synchronize on.
         */
        private final TapdaqStore tapdaqStore;

        RewardedVideoListener(TapdaqStore tapdaqStore) {
            this.tapdaqStore = tapdaqStore;
        }

        @Override
        public void didLoad() {
            Log.d(TAG, "video loaded");
            requestAdSuccess();
        }

        @Override
        public void didFailToLoad(TMAdError error) {
            Log.d(TAG, "video failed to load");
            requestAdFailure();
        }


        @Override
        public void didVerify(TDReward reward) {
            Log.d(TAG, String.format("didVerify: ID: %s, Tag: %s. Reward: %s. Value: %d. Valid: %b. Custom Json: %s", reward.getEventId(), reward.getTag(), reward.getName(), reward.getValue(), reward.isValid(), reward.getCustom_json().toString()));
            synchronized(tapdaqStore)
            {
                tapdaqStore.tapdaqReward = reward;
            }
        }

        @Override
        public void didClose() {
            Log.d(TAG, "video closed");

            // The event id is read and the reward cleared in one locked step, so each verification
            // leads to at most one claim. Closing without a verification claims nothing.
            String rewardEventId = null;
            synchronized(tapdaqStore)
            {
                if (tapdaqStore.tapdaqReward != null) {
                    rewardEventId = tapdaqStore.tapdaqReward.getEventId();
                }
                tapdaqStore.tapdaqReward = null;
            }

            if(rewardEventId != null){
                // The shared VideoRewardData flags are set before the claim call.
                VideoRewardData.reward_provider = 4;
                VideoRewardData.should_reward_user = true;

                VideoRewardData.giveTapdaqVideoReward(rewardEventId);
            }
        }

    }

}
