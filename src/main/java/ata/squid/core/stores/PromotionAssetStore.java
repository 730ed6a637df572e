/*
 * Tracks, for each target name, a queue of promotion assets and tells per-target listeners which
 * asset is currently active. setPromotionAssets replaces every queue, cancels pending messages
 * and, for each target, posts a delayed main-looper message for its next start or end boundary.
 * When that message arrives, the handler schedules the following boundary and notifies listeners,
 * so each target keeps a chain of at most one message per step. A per-account last-seen server
 * timestamp in shared preferences, compared with the active asset's start, decides which targets
 * are in the unseen set.
 */
package ata.squid.core.stores;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.promotion_asset.PromotionAsset;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Store for keeping track of all promotion assets for their targets
 */
public class PromotionAssetStore {

	/**
	 * Both event codes only become the message's what field; the handler never checks which one it
	 * got.
	 */
	private static final int MSG_EXPIRY = 1;
	private static final int MSG_CHANGED = 2;
	/**
	 * Adds one second to every computed delay, so the message runs just after the start or end
	 * boundary.
	 */
	private static final long TIME_OFFSET_SECONDS = 1;
	private static final String SHARED_PREFS_FILE_NAME = "PromotionAsset";

	/**
	 * Guarded by synchronizing on the map itself; getCurrentActivePromotionAsset removes stale
	 * queue heads in place.
	 */
	private final Map<String, Queue<PromotionAsset>> targetAssetQueueMap = new HashMap<>();
	/**
	 * Listeners are registered under the target name, which is also each event's property name.
	 */
	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	private final Set<String> targetUnseenSet = new HashSet<>();

	/**
	 * Handler to schedule the events that fire when promotion assets
	 * change
	 */
	private final Handler assetHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(@NonNull  Message msg) {
			super.handleMessage(msg);
			// Messages without a PropertyChangeEvent are ignored. Scheduling runs before
			// notifying, so the unseen set is already updated when listeners react.
			if (msg.obj instanceof PropertyChangeEvent) {
				PropertyChangeEvent event = (PropertyChangeEvent) msg.obj;
				String target = event.getPropertyName();
				scheduleNextEvent(target);
				notifyTargetListeners(target);
			}
		}
	};

	/**
	 * Gets the current active asset for the specified
	 * target. null if no asset is found.
	 */
	private PromotionAsset getCurrentActivePromotionAsset(String target) {
		PromotionAsset currentAsset = null;
		synchronized (targetAssetQueueMap) {
			final Queue<PromotionAsset> assets = targetAssetQueueMap.get(target);
			if (assets == null || assets.isEmpty()) {
				return null;
			}
			// Walks from the head: with [ended, active, future] it removes the ended asset and
			// returns the active one, leaving it at the head. If the head is a future asset, it
			// returns null without removing anything. Null entries are removed too.
			while(!assets.isEmpty()) {
				PromotionAsset promotionAsset = assets.peek();
				if (promotionAsset != null) {
					if (promotionAsset.isActive()) {
						currentAsset = promotionAsset;
						break;
					} else if (promotionAsset.isFutureAsset()) {
						// This is not active yet
						return null;
					}
				}
				// This is past. We don't visit this anymore
				assets.poll();
			}
		}
		return currentAsset;
	}

	/**
	 * Gets the next active asset for the specified target.
	 * null if no asset is found.
	 */
	private PromotionAsset getNextActivePromotionAsset(String target) {
		PromotionAsset activeAsset = null;
		synchronized (targetAssetQueueMap) {
			Queue<PromotionAsset> assetQueue = targetAssetQueueMap.get(target);
			if (assetQueue == null || assetQueue.isEmpty()) {
				return null;
			}
			// Returns the first future asset in queue order without removing it, skipping assets
			// that are already active.
			for (PromotionAsset p : assetQueue) {
				if (p.isFutureAsset()) {
					activeAsset = p;
					break;
				}
			}
		}
		return activeAsset;
	}


	/**
	 * Returns the key against which we store the asset value in sharedPrefs
	 */
	private String getTargetSharedPrefsKey(String target, int userId) {
		// Keeps a separate timestamp per account, e.g. target "shop" and user 42 give the key
		// "shop_ 42".
		return target + "_ " + userId;
	}

	/**
	 * Notifies all target listeners that the target state changed to newAsset
	 * @param target the target whose state to change
	 */
	private void notifyTargetListeners(String target) {
		PromotionAsset newAsset = getCurrentActivePromotionAsset(target);
		// With a null old value, PropertyChangeSupport always delivers the event, even if the
		// asset has not changed.
		PropertyChangeEvent event = new PropertyChangeEvent(
				this, target, null, newAsset);
		changeSupport.firePropertyChange(event);
	}

	/**
	 * Schedules the next event for the asset startdate or
	 * enddate whichever is sooner and issues state notifications.
	 */
	private void scheduleNextEvent(String target) {
		PromotionAsset currentAsset = getCurrentActivePromotionAsset(target);
		PromotionAsset nextAsset = getNextActivePromotionAsset(target);
		final long currentTime = SquidApplication.sharedApplication.getCurrentServerTime();

		// Runs before any scheduling, so a target with no current asset is marked seen even when
		// nothing gets scheduled.
		setTargetUnseen(target, currentAsset);
		// We don't have a current asset but a scheduled asset exists
		// Schedule to fire in MSG_CHANGED
		if (currentAsset == null && nextAsset != null) {
			scheduleNextEvent(MSG_CHANGED, target, null, nextAsset, nextAsset.startDate - currentTime);
		}
		// We have a current asset, but there's none scheduled
		// next. Schedule to fire MSG_EXPIRY event
		if (currentAsset != null && nextAsset == null) {
			scheduleNextEvent(MSG_EXPIRY, target, currentAsset, null, currentAsset.endDate - currentTime);
		}
		// We have current and a scheduled asset
		if (currentAsset != null && nextAsset != null) {
			// The next one starts before the current one ends
			if (currentAsset.endDate >= nextAsset.startDate) {
				scheduleNextEvent(MSG_CHANGED, target, currentAsset, nextAsset, nextAsset.startDate - currentTime);
			} else {
				// The next one starts after the current one ends.
				scheduleNextEvent(MSG_EXPIRY, target, currentAsset, null, currentAsset.endDate - currentTime);
			}
		}
	}

	/**
	 * Sets the target as unseen for the current account. This is
	 * a no-op if the target was already 'seen' after the valid
	 * start timestamp of the promoted asset.
	 */
	private void setTargetUnseen(String target, PromotionAsset promotionAsset) {
		synchronized (targetUnseenSet) {
			if (promotionAsset == null) {
				// No promotion asset. Target is seen
				targetUnseenSet.remove(target);
				return;
			}
			SquidApplication sharedApp = SquidApplication.sharedApplication;
			// Without a logged-in player the set is left unchanged.
			if (sharedApp == null || sharedApp.accountStore == null || sharedApp.accountStore.getPlayer() == null) {
				return;
			}
			int currentAccountId = sharedApp.accountStore.getPlayer().userId;
			SharedPreferences sharedPrefs =
					SquidApplication.sharedApplication.getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
			// The default of -1 means never seen, so any later asset start marks the target
			// unseen.
			long lastSeenTimeStamp = sharedPrefs.getLong(getTargetSharedPrefsKey(target, currentAccountId), -1);
			if (lastSeenTimeStamp < promotionAsset.startDate) {
				targetUnseenSet.add(target);
			}
		}
	}

	/**
	 * Adds the listener to get value change updates for
	 * the target.
	 */
	public void addTargetListener(String target, PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(target, listener);
		PromotionAsset currentAsset = getCurrentActivePromotionAsset(target);
		// Calls the new listener right away, on the caller's thread, with the current asset, which
		// may also remove ended queue heads.
		listener.propertyChange(new PropertyChangeEvent(this, target, null, currentAsset));
	}

	/**
	 * Returns true if the target was seen
	 */
	public boolean isTargetSeen(String target) {
		synchronized (targetUnseenSet) {
			// Targets the store has never marked unseen report as seen.
			return !targetUnseenSet.contains(target);
		}
	}

	/**
	 * Removes the target listener for the specified target
	 */
	public void removeTargetListener(String target, PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(target, listener);
	}

	/**
	 * Sets the list of all promotion assets we are concerned about.
	 */
	public void setPromotionAssets(Map<String, List<PromotionAsset>> eventTargetPairToAssetListMap) {
		synchronized (targetAssetQueueMap) {
			if (eventTargetPairToAssetListMap == null) {
				return;
			}
			// Cancels every target's pending message before rebuilding, so no message for a
			// replaced asset can still fire.
			assetHandler.removeCallbacksAndMessages(null);
			targetAssetQueueMap.clear();
			for (Map.Entry<String, List<PromotionAsset>> entry: eventTargetPairToAssetListMap.entrySet()) {
				// Copies each list so that removing queue heads never changes the caller's lists.
				LinkedList<PromotionAsset> assetQueue = new LinkedList<>(entry.getValue());
				targetAssetQueueMap.put(entry.getKey(), assetQueue);
			}
			for (String target : targetAssetQueueMap.keySet()) {
				scheduleNextEvent(target);
				// Listeners run on the calling thread while the map lock is held.
				notifyTargetListeners(target);
			}
		}
	}

	/**
	 * Updates our shared prefs to set the value to find out
	 * when we last saw this target.
	 */
	public void setTargetSeen(String target) {
		synchronized (targetUnseenSet) {
			// The target leaves the set even when no player is available, but the timestamp is
			// written only when one is.
			targetUnseenSet.remove(target);
		}
		SquidApplication sharedApp = SquidApplication.sharedApplication;
		if (sharedApp == null || sharedApp.accountStore == null || sharedApp.accountStore.getPlayer() == null) {
			return;
		}
		int currentAccountId = sharedApp.accountStore.getPlayer().userId;
		SharedPreferences sharedPrefs =
				SquidApplication.sharedApplication.getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		long currentTimeStamp = SquidApplication.sharedApplication.getCurrentServerTime();
		// Stores the server time, so a later asset whose start is after this moment makes the
		// target unseen again.
		editor.putLong(getTargetSharedPrefsKey(target, currentAccountId), currentTimeStamp);
		editor.apply();
	}

	/**
	 * Schedules the next event after the specified delay. The function does not check
	 * whether an event was already scheduled.
	 * @param expiryTimeStamp the delay in seconds from now until the event is supposed to happen.
	 */
	private void scheduleNextEvent(int eventType, String target, PromotionAsset oldAsset, PromotionAsset newAsset, long expiryTimeStamp) {
		PropertyChangeEvent event = new PropertyChangeEvent(this, target, oldAsset, newAsset);
		Message m = Message.obtain(assetHandler, eventType, event);
		long timeOffsetMillis = (expiryTimeStamp + TIME_OFFSET_SECONDS) * 1000;
		// A boundary already in the past gives a negative delay, e.g. (-5 + 1) * 1000 = -4000 ms.
		// Handler treats this as zero and delivers the message right away.
		assetHandler.sendMessageDelayed(m, timeOffsetMillis);
	}
}
