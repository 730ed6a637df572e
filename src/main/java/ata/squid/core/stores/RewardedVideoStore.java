/*
 * Tracks per-placement rewarded video state received from the server and drives the watch flow.
 * Placement data arrives through the response hook, the login packet or refreshGameState, is
 * parsed into an immutable map and announced to PropertyChangeListeners; the query methods read
 * that map and fall back to false, zero or null when it or the placement is absent. watch chooses
 * between the skip path and the start, show ad, finish path. An inventory observer and a Timer
 * re-fetch state when ownership or expiry of the ad-skip item changes.
 */
package ata.squid.core.stores;

import ata.core.ATAApplication;
import ata.core.clients.RemoteClient.Callback;
import ata.core.clients.RemoteClient.Failure;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.clients.ResponseHooks;
import ata.core.meta.JSONObjects;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.squid.common.video_ads.AppLovinVideoManager.AdWatchedCallback;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.rewarded_video.RewardedVideoPlacementState;
import ata.squid.pimd.R;

import com.google.common.collect.ImmutableMap;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardedVideoStore implements ResponseHooks.Hook {
    public static final String AD_LOADED_PROPERTY_NAME = "RewardedVideoStore.adLoaded";
    private static final String PLACEMENTS_KEY = "rewarded_video_placements";
    public static final String PLACEMENT_BOOSTER = "booster";
    public static final String PLACEMENT_STATES_PROPERTY_NAME = "RewardedVideoStore.placementStateMap";

    /**
     * Last known answer to whether the skip-ad item is active; fetchGameStateIfNecessary
     * re-fetches state only when this flips.
     */
    private boolean lastCanSkipAd = false;
    /**
     * Pending re-check scheduled for the moment the skip-ad item expires, or null when none is
     * pending.
     */
    private Timer timer = null;

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private ImmutableMap<String, RewardedVideoPlacementState> placementStateMap;
    private final SquidApplication core;

    public RewardedVideoStore(SquidApplication core) {
        this.core = core;
    }

    /**
     * The item counts as active only while its expireDate is later than the current server time,
     * both in seconds. Example: expireDate 1000 and server time 910 give true and a timer of 90
     * seconds (90000 ms); once server time reaches 1000 the recheck flips the flag to false and
     * refreshes state. The Timer runs this recheck on its own background thread.
     */
    private void fetchGameStateIfNecessary() {
        int skipAdItemId = core.getResources().getInteger(R.integer.video_ad_skip_item_id);
        PlayerItem skipAdItem = core.accountStore.inventory.getItem(skipAdItemId);

        int currentServerTime = core.getCurrentServerTime();
        boolean canSkipAd = skipAdItem != null && skipAdItem.expireDate > currentServerTime;

        if (lastCanSkipAd != canSkipAd) {
            lastCanSkipAd = canSkipAd;
            refreshGameState();
        }

        // Any earlier timer is cancelled before a new one is scheduled, so at most one re-check is
        // pending.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (canSkipAd) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    fetchGameStateIfNecessary();
                }

            }, (skipAdItem.expireDate - currentServerTime) * 1000L);
        }
    }

    /**
     * getOrDefault with null makes an unknown placement and a missing map look the same to
     * callers.
     */
    private RewardedVideoPlacementState getPlacementStateOrNull(String placementName) {
        if (placementStateMap == null) {
            return null;
        }
        return placementStateMap.getOrDefault(placementName, null);
    }

    /**
     * Sends the skip request; on failure it re-fetches placement state before forwarding the
     * failure. The callback may be null on this path.
     */
    private void skipWatch(final String placementName, final JSONObject data, final UUID watchId,
                          final Callback<JSONObject> callback) {
        core.rewardedVideoManager.skipWatch(placementName, data, watchId, new Callback<JSONObject>() {
            @Override
            public void onFailure(Failure failure) {
                refreshGameState();
                if (callback != null) {
                    callback.onFailure(failure);
                }
            }

            @Override
            public void onSuccess(JSONObject result) throws FriendlyException {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        });
    }

    /**
     * Three chained steps share one watchId: the server start call, then showing the ad for the
     * placement, then the server finish call, which reports to callback directly. A failure at any
     * step reaches callback.onFailure and stops the chain; callback must not be null here.
     */
    private void startWatch(final String placementName, final JSONObject data, final UUID watchId,
                            final Callback<JSONObject> callback) {
        core.rewardedVideoManager.startWatch(placementName, data, watchId,
                new Callback<JSONObject>() {

                    @Override
                    public void onFailure(Failure failure) {
                        callback.onFailure(failure);
                    }

                    @Override
                    public void onSuccess(JSONObject result) {
                        core.appLovinVideoManager.showAd(placementName, new AdWatchedCallback() {

                            @Override
                            public void onAdWatchFailure() {
                                callback.onFailure(new Failure(core.getString(R.string.ad_watch_failed)));
                            }

                            @Override
                            public void onAdWatchSuccess() {
                                core.rewardedVideoManager.finishWatch(placementName, data, watchId, callback);
                            }
                        });
                    }
                });
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public boolean canSkip(String placementName) {
        RewardedVideoPlacementState placementState = getPlacementStateOrNull(placementName);
        if (placementState == null) {
            return false;
        }
        return placementState.canSkip;
    }
    
    /**
     * Besides an explicit canWatch flag, also returns true once nextWatchTime no longer lies after
     * the current server time.
     */
    public boolean canWatch(String placementName) {
        RewardedVideoPlacementState placementState = getPlacementStateOrNull(placementName);
    	if (placementState == null) {
    		return false;
	    }
	    if (placementState.canWatch) {
    		return true;
    	}
	    
	    // returns whether next watch time has come
	    return placementState.nextWatchTime != null
			    && !placementState.nextWatchTime.after(new Date(ATAApplication.sharedApplication.getCurrentServerTime() * 1000L));
    }

    @Override
    public String friendlyName() {
        return "rewardedVideo";
    }
    
    /**
     * Zero both when the placement has no watches left and when no state is loaded.
     */
    public int getAvailableWatches(String placementName) {
    	RewardedVideoPlacementState placementState = getPlacementStateOrNull(placementName);
    	return placementState != null ? placementState.availableWatches : 0;
    }

    public int getMaxWatches(String placementName) {
        RewardedVideoPlacementState placementState = getPlacementStateOrNull(placementName);
        return placementState != null ? placementState.maxWatches: 0;
    }

    public Date getNextWatchTime(String placementName) {
        RewardedVideoPlacementState placementState = getPlacementStateOrNull(placementName);
        return placementState != null ? placementState.nextWatchTime: null;
    }

    /**
     * Old false and new true always differ, so every call reaches the listeners.
     */
    public void onAdLoaded() {
        changeSupport.firePropertyChange(AD_LOADED_PROPERTY_NAME, false, true);
    }

    /**
     * A failed fetch is only logged and leaves the current map in place; success goes through the
     * same parsing path as a hook response.
     */
    public void refreshGameState() {
        core.rewardedVideoManager.getGameState(new Callback<JSONObject>() {
            @Override
            public void onFailure(Failure failure) {
                DebugLog.e("Unable to refresh rewarded video state");
            }

            @Override
            public void onSuccess(JSONObject result) throws FriendlyException {
                responseHookTriggered(result);
            }
        });
    }

    public void registerHooks() {
        ResponseHooks.register(PLACEMENTS_KEY, this);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * On a JSONException the map becomes null, so every query reports no placement. The event
     * fires with the old and new maps; PropertyChangeSupport skips it when both are non-null and
     * equal, so an identical reply notifies no one. A ModelException propagates before assignment
     * and leaves the old map in place.
     */
    @Override
    public void responseHookTriggered(JSONObject data) throws ModelException {
        ImmutableMap<String, RewardedVideoPlacementState> oldMap = placementStateMap;
        try {
            placementStateMap = JSONObjects.buildImmutableMap(data, null, String.class,
                    RewardedVideoPlacementState.class);
        } catch (JSONException e) {
            placementStateMap = null;
        }
        changeSupport.firePropertyChange(PLACEMENT_STATES_PROPERTY_NAME, oldMap,
                placementStateMap);
    }

    /**
     * Marks the request to pay with points, then runs the server start and finish calls back to
     * back without showing an ad, using one fresh watchId.
     */
    public void skipWithPoints(final String placementName, final JSONObject data,
                               final Callback<JSONObject> callback) {
        try {
            data.put("use_points", true);
        } catch (JSONException e) {
            callback.onFailure(new Failure(core.getString(R.string.other_ad_error)));
        }
        final UUID watchId = UUID.randomUUID();
        core.rewardedVideoManager.startWatch(placementName, data, watchId,
                new Callback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        core.rewardedVideoManager.finishWatch(placementName, data, watchId, callback);
                    }

                    @Override
                    public void onFailure(Failure failure) {
                        callback.onFailure(failure);
                    }
                });
    }

    /**
     * Seeds the flag from plain ownership rather than expiry, then re-evaluates through
     * fetchGameStateIfNecessary on every inventory change.
     */
    public void updateWithInventory(Inventory inventory) {
        int skipAdItemId = core.getResources().getInteger(R.integer.video_ad_skip_item_id);
        lastCanSkipAd = inventory.hasItem(skipAdItemId);

        inventory.addObserver((observable, o) -> fetchGameStateIfNecessary());
    }

    /**
     * An absent placements key yields null from optJSONObject, which is passed on unchanged.
     */
    public void updateWithLoginPacket(JSONObject json) throws JSONException, ModelException {
        responseHookTriggered(json.optJSONObject(PLACEMENTS_KEY));
    }

    /**
     * An ad must already be loaded even for the skip path. Skip wins over watch when both are
     * allowed; with neither, the caller gets a cannot-watch failure.
     */
    public void watch(final String placementName, final JSONObject data,
                      final Callback<JSONObject> callback) {
        if (!core.appLovinVideoManager.isAdReady()) {
            callback.onFailure(new Failure(core.getString(R.string.ad_load_failed)));
            return;
        }
        UUID watchId = UUID.randomUUID();
	    if (canSkip(placementName)) {
		    skipWatch(placementName, data, watchId, callback);
	    } else if (canWatch(placementName)) {
		    startWatch(placementName, data, watchId, callback);
	    } else {
		    callback.onFailure(new Failure(core.getString(R.string.cannot_watch_ad)));
	    }
    }
}
