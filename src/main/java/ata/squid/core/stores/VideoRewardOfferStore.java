package ata.squid.core.stores;

import android.content.Context;
import android.content.SharedPreferences;

import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.clients.ResponseHooks;
import ata.core.util.DebugLog;
import ata.core.util.ErrorMessage;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.collection_pack.CollectionPackRewardRoll;
import ata.squid.core.models.collection_pack.RolledCollectionPackConfig;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class controls the random collection pack that is offered as a video reward.
 */
public class VideoRewardOfferStore implements ResponseHooks.Hook {
    // This store only supports the `fomo` context
    public final static String FOMO_CONTEXT_KEY = "fomo";

    // SharedPreferences constants
    public static final String KEY_VIDEO_REWARD_OFFER_PREFERENCES = "video_reward_offer_preferences";
    /**
     * Both values are epoch milliseconds from System.currentTimeMillis, stored so a running offer
     * survives an app restart.
     */
    private static final String KEY_OFFER_START_TIME = "offer_start_time";
    private static final String KEY_OFFER_END_TIME = "offer_end_time";

    // Property change events
    public static final String OFFER_TIMER_STATE_CHANGE_PROPERTY_NAME = "VideoRewardOfferStore.offer_timer_change";
    public static final String OFFER_ROLLED_ITEM_CHANGE_PROPERTY_NAME = "VideoRewardOfferStore.rolled_reward_change";

    /**
     * Once the offer is viewed it stays visible for one minute.
     */
    private static final int VIDEO_REWARD_OFFER_LENGTH_SECS = 60;
    /**
     * After completion the next offer waits at least 30 minutes on top of the random delay.
     */
    private static final int VIDEO_REWARD_OFFER_PASS_COOLDOWN_SECS = 1800;

    // Min and max times for when to show the offer
    private static final int VIDEO_REWARD_OFFER_MIN_TIME_SECS = 30;
    /**
     * The random delay before an offer falls between 30 seconds and 30 minutes.
     */
    private static final int VIDEO_REWARD_OFFER_MAX_TIME_SECS = 1800;

    private RolledCollectionPackConfig rolledCollectionPackConfig;
    private CollectionPackRewardRoll rolledReward;
    private long offerStartTime;
    private long offerEndTime;
    private Timer offerStartTimer;
    private Timer offerEndTimer;
    private boolean videoRewardOfferPending;
    private long offerCooldownPeriod = 0;
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Clears local storage of offer timing and cancels timers.
     */
    public void clearStore() {
        clearSavedPrefs();
        cancelTimers();
    }

    /*
     * Call when the offer has been completed, viewed, or passed
     */
    public void completeOffer() {
        // The cooldown is used only by the next scheduleNextVideoRewardOffer, which reset() calls
        // right away.
        offerCooldownPeriod = VIDEO_REWARD_OFFER_PASS_COOLDOWN_SECS;
        videoRewardOfferPending = false;
        reset();
    }

    @Override
    public String friendlyName() {
        return "Video Reward Offer Store";
    }

    public long getOfferEndTime() {
        return this.offerEndTime;
    }

    public RolledCollectionPackConfig getRolledCollectionPackConfig() {
        return rolledCollectionPackConfig;
    }

    public CollectionPackRewardRoll getRolledReward() {
        return rolledReward;
    }

    /**
     * With no fomo config nothing is rolled or scheduled, but the response hook is still
     * registered and can start an offer.
     */
    public void initialize() {
        SquidApplication.sharedApplication.collectionPackStore.resetRolledCollectionPackRewards(FOMO_CONTEXT_KEY);
        rolledReward = null;
        ResponseHooks.register("display_video_reward_offer_now", this);
        rolledCollectionPackConfig = SquidApplication.sharedApplication.collectionPackStore.getRolledCollectionPackConfig(FOMO_CONTEXT_KEY);
        if (rolledCollectionPackConfig == null) {
            return;
        }
        rollCollectionPack();
        scheduleNextVideoRewardOffer();
    }

    /*
     * Returns whether this store has rolled rewards and it's within when the offer is set to be available
     */
    public boolean isOfferActive() {
        if (rolledCollectionPackConfig == null || (rolledReward == null)) {
            return false;
        }
        // An end time of Long.MAX_VALUE means the offer is open until it is viewed.
        return offerStartTime > 0 && offerStartTime <= System.currentTimeMillis() &&
                (offerEndTime > 0 && offerEndTime > System.currentTimeMillis());
    }

    /**
     * Returns whether the offer's start time has been reached and it has not yet been viewed
     */
    public boolean isOfferPending() {
        return videoRewardOfferPending;
    }

    /**
     * Clears the pending state and starts the end timer for the offer's display length
     */
    public void markOfferViewed() {
        videoRewardOfferPending = false;
        // Viewing replaces the open-ended end time with a fixed one-minute window.
        offerEndTime = System.currentTimeMillis() + (VIDEO_REWARD_OFFER_LENGTH_SECS * 1000);
        persistOfferTimes();
        // Only the end timer is restarted, and it is created without cancelling the old one;
        // callers should only reach here while the end time was open-ended, so no end timer was
        // set.
        refreshEndTimer();
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Reroll the items in this store's currently selected collection pack
     * @param callerCallback called when the reroll completes
     */
    public void rerollCollectionPack(final RemoteClient.Callback<List<CollectionPackRewardRoll>> callerCallback) {
        SquidApplication.sharedApplication.collectionPackStore.rerollCollectionPack(FOMO_CONTEXT_KEY, new RemoteClient.Callback<List<CollectionPackRewardRoll>>() {
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                    if (callerCallback != null) {
                        callerCallback.onFailure(failure);
                    }
            }

            @Override
            public void onSuccess(List<CollectionPackRewardRoll> rewards) {
                try {
                    CollectionPackRewardRoll oldReward = rolledReward;
                    // Only the first reroll result is used; an empty list throws, is caught below,
                    // and the caller callback is then told of the failure.
                    rolledReward = rewards.get(0);

                    changeSupport.firePropertyChange(OFFER_ROLLED_ITEM_CHANGE_PROPERTY_NAME, oldReward, rolledReward);

                    if (callerCallback != null) {
                        callerCallback.onSuccess(rewards);
                    }
                } catch (Exception e) {
                    // If can't properly parse return, unset rewards and treat as error
                    CollectionPackRewardRoll oldReward = rolledReward;
                    rolledReward = null;
                    changeSupport.firePropertyChange(OFFER_ROLLED_ITEM_CHANGE_PROPERTY_NAME, oldReward, null);
                    DebugLog.e("Error re-rolling rewards for " + FOMO_CONTEXT_KEY + " collection pack");
                    if (callerCallback != null) {
                        callerCallback.onFailure(new RemoteClient.Failure(ErrorMessage.INVALID_RESPONSE.getMessage(), e));
                    }
                }
            }
        });
    }

    /**
     * Clears local storage to reroll the collection pack and generate a brand new offer schedule
     */
    public void reset() {
        // Clearing the saved times first is needed, or scheduleNextVideoRewardOffer would restore
        // the old window.
        clearSavedPrefs();
        SquidApplication.sharedApplication.collectionPackStore.resetRolledCollectionPackRewards(FOMO_CONTEXT_KEY);
        this.rolledReward = null;

        rolledCollectionPackConfig = SquidApplication.sharedApplication.collectionPackStore.getRolledCollectionPackConfig(FOMO_CONTEXT_KEY);
        rollCollectionPack();
        // The roll is asynchronous, so the schedule is set before rolledReward is filled;
        // isOfferActive stays false until it arrives.
        scheduleNextVideoRewardOffer();
    }

    @Override
    public void responseHookTriggered(JSONObject response) throws JSONException, RemoteClient.FriendlyException {
        scheduleVideoRewardOfferNow();
    }

    /**
     * Fetches the rolled rewards for this store's collection pack context.
     */
    public void rollCollectionPack() {
        SquidApplication.sharedApplication.collectionPackStore.fetchRolledCollectionPackRewards(FOMO_CONTEXT_KEY,
            new RemoteClient.Callback<List<CollectionPackRewardRoll>>() {
                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    DebugLog.e("Could not roll rewards");
                }

                @Override
                public void onSuccess(List<CollectionPackRewardRoll> allRolledRewards) {
                    try {
                        // Only the first rolled item is used
                        rolledReward = allRolledRewards.get(0);
                    } catch (IndexOutOfBoundsException e) {
                        // If can't properly parse return, unset rewards and treat as error
                        rolledReward = null;
                        DebugLog.e("No rewards found in response for rolled collection pack");
                    }
                }
            });
    }

    /**
     * Determines the time offset at which to schedule the offer, and persists that time in local
     * storage to restore it upon subsequent app loads.
     * If the saved offer end time is in the future, restores the saved offer times instead.
     */
    public void scheduleNextVideoRewardOffer() {
        SharedPreferences offerPrefs = ATAApplication.sharedApplication.getSharedPreferences(KEY_VIDEO_REWARD_OFFER_PREFERENCES, Context.MODE_PRIVATE);
        long savedOfferEndTime = offerPrefs.getLong(KEY_OFFER_END_TIME, 0);

        long startTime = System.currentTimeMillis();
        // Without a cooldown this is now; e.g. after completeOffer it is now plus 1,800,000 ms.
        offerStartTime = startTime + (offerCooldownPeriod * 1000);
        // The cooldown is used once and then dropped.
        offerCooldownPeriod = 0;
        // A saved end time still in the future means an offer window is in progress, so it is
        // resumed unchanged.
        if (savedOfferEndTime > 0 && savedOfferEndTime > startTime) {
            offerStartTime = offerPrefs.getLong(KEY_OFFER_START_TIME, 0);
            offerEndTime = savedOfferEndTime;
            refreshTimers();
            return;
        }

        // Don't start before the next rewarded video can be watched
        Date nextRewardedVideoWatchDate = SquidApplication.sharedApplication.rewardedVideoStore.getNextWatchTime(FOMO_CONTEXT_KEY);
        if (nextRewardedVideoWatchDate != null) {
            long serverTime = ATAApplication.sharedApplication.getCurrentServerTime();
            // Comparison is in server time, but the start time is set in local time to match
            // System.currentTimeMillis.
            if (nextRewardedVideoWatchDate.getTime() / 1000 > serverTime) {
                // This overwrites the cooldown start, so the rewarded video wait replaces the
                // cooldown rather than adding to it.
                offerStartTime = ATAApplication.sharedApplication.getLocalTimeFromServerTime(nextRewardedVideoWatchDate.getTime() / 1000) * 1000;
            }
        }

        // Example: Math.random() of 0.5 gives (int)(0.5 * 1770 + 30) = 915 seconds.
        int secsToOffer = (int) (Math.random() * (VIDEO_REWARD_OFFER_MAX_TIME_SECS - VIDEO_REWARD_OFFER_MIN_TIME_SECS) + VIDEO_REWARD_OFFER_MIN_TIME_SECS);
        offerStartTime += (secsToOffer * 1000);
        // Open-ended until viewed; markOfferViewed sets the real end.
        offerEndTime = Long.MAX_VALUE;
        persistOfferTimes();
        refreshTimers();
    }

    /* private methods */
    private void cancelTimers() {
        if (offerStartTimer != null) {
            offerStartTimer.cancel();
            offerStartTimer = null;
        }
        if (offerEndTimer != null) {
            offerEndTimer.cancel();
            offerEndTimer = null;
        }
        // Cancelling also clears the pending flag, so any reschedule hides a pending offer until
        // its start timer fires again.
        videoRewardOfferPending = false;
    }

    private void clearSavedPrefs() {
        SharedPreferences.Editor offerPrefs = ATAApplication.sharedApplication.getSharedPreferences(KEY_VIDEO_REWARD_OFFER_PREFERENCES, Context.MODE_PRIVATE).edit();
        offerPrefs.remove(KEY_OFFER_START_TIME);
        offerPrefs.remove(KEY_OFFER_END_TIME);
        offerPrefs.commit();
    }

    private void persistOfferTimes() {
        SharedPreferences.Editor offerPrefs = ATAApplication.sharedApplication.getSharedPreferences(KEY_VIDEO_REWARD_OFFER_PREFERENCES, Context.MODE_PRIVATE).edit();
        offerPrefs.putLong(KEY_OFFER_START_TIME, offerStartTime);
        offerPrefs.putLong(KEY_OFFER_END_TIME, offerEndTime);
        offerPrefs.commit();
    }

    private void refreshEndTimer() {
        // Scheduling a Long.MAX_VALUE end would overflow the delay, so no timer is made for an
        // open-ended offer.
        if (offerEndTime == Long.MAX_VALUE) {
            // No end time has been set yet, so there is nothing to schedule
            return;
        }
        long durationMs = Math.max(0, offerEndTime - System.currentTimeMillis());
        offerEndTimer = new Timer();
        TimerTask endTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Fire off the update to the change listeners
                completeOffer();
                changeSupport.firePropertyChange(OFFER_TIMER_STATE_CHANGE_PROPERTY_NAME, true, false);
            }
        };
        offerEndTimer.schedule(endTimerTask, durationMs);
    }

    private void refreshStartTimer() {
        long durationMs = Math.max(0, offerStartTime - System.currentTimeMillis());
        offerStartTimer = new Timer();
        TimerTask startTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Fire off the update to the change listeners
                changeSupport.firePropertyChange(OFFER_TIMER_STATE_CHANGE_PROPERTY_NAME, false, true);
                // The event fires before the flag is set, so a listener that calls isOfferPending
                // right away sees false.
                videoRewardOfferPending = true;
            }
        };
        offerStartTimer.schedule(startTimerTask, durationMs);
    }

    /**
     * Refreshes both the offer start and end timers.
     */
    private void refreshTimers() {
        // Old timers must be cancelled first, or each reschedule would leave extra timers firing.
        cancelTimers();
        long offerStartDurationMs = Math.max(0, offerStartTime - System.currentTimeMillis());
        long offerEndDurationMs = Math.max(0, offerEndTime - System.currentTimeMillis());
        // Nothing to schedule if both times have already passed
        if (offerStartDurationMs == 0 && offerEndDurationMs == 0) {
            return;
        }
        refreshStartTimer();
        refreshEndTimer();
    }

    private void scheduleVideoRewardOfferNow() {
        // Forces the offer to start at once; the start timer fires with no delay and the offer
        // then waits to be viewed.
        offerStartTime = System.currentTimeMillis();
        offerEndTime = Long.MAX_VALUE;
        persistOfferTimes();
        refreshTimers();
    }

}
