/*
 * Holds client-side state for collection packs: rolled reward lists cached per context string,
 * rolled pack configs loaded from the login packet, and the single multi-open job shown as active.
 * Reward lists are served from the cache when present; otherwise they are fetched through the
 * application's collection pack manager, and the parsed result is written back into the cache.
 * Changes to the reward cache and to the active job are announced as property change events, so
 * views subscribe with addPropertyChangeListener using the two property name constants. Only
 * updates to the active job are serialized by a lock.
 */
package ata.squid.core.stores;

import android.os.Bundle;

import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.JSONObjects;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.collection_pack.CollectionPackJob;
import ata.squid.core.models.collection_pack.CollectionPackRewardRoll;
import ata.squid.core.models.collection_pack.RolledCollectionPackConfig;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionPackStore {

	/**
	 * Listeners registered under this name get the previous and new active job, either of which
	 * may be null.
	 */
	public static String MULTI_OPEN_ACTIVE_JOB_PROPERTY_NAME = "CollectionPackStore.multiOpenActiveJob";
	public static String ROLLED_REWARDS_PROPERTY_NAME = "CollectionPackStore.rolledCollectionPackRewards";
	/**
	 * updateWithLoginPacket reads this key with getJSONArray, so a packet without it throws a
	 * JSONException.
	 */
	public static String PACKET_KEY = "rolled_collection_pack_configs";

	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	/**
	 * Keyed by each config's context; the whole map is replaced on every login packet, so configs
	 * never carry over between logins.
	 */
	private Map<String, RolledCollectionPackConfig> rolledCollectionPackConfigs = new HashMap<String, RolledCollectionPackConfig>();
	/**
	 * A missing key or a null value both mean no cached rolls for that context, and either one
	 * sends the next fetch to the server.
	 */
	private Map<String, List<CollectionPackRewardRoll>> rolledCollectionPackRewards = new HashMap<String, List<CollectionPackRewardRoll>>();

	private CollectionPackJob multiOpenActiveJob;
	private final Object multiOpenActiveJobLock = new Object();
	/**
	 * Stored exactly as given by setMultiOpenMaxQueueAmount; it stays 0 until that setter is
	 * called.
	 */
	private int multiOpenMaxQueueAmount = 0;

	private void updateRolledCollectionPackRewards(final String context, final List<CollectionPackRewardRoll> rewards) {
		// The snapshot is taken before the put so the event's old value holds the previous lists;
		// PropertyChangeSupport skips the event when old and new maps are equal, for example when
		// an equal list is stored again.
		Map<String, List<CollectionPackRewardRoll>> oldRewards = new HashMap<>(rolledCollectionPackRewards);
		rolledCollectionPackRewards.put(context, rewards);
		changeSupport.firePropertyChange(ROLLED_REWARDS_PROPERTY_NAME, oldRewards, rolledCollectionPackRewards);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public void fetchRolledCollectionPackRewards(final String context, final RemoteClient.Callback<List<CollectionPackRewardRoll>> callback) {
		// Cache hit: the callback is answered synchronously from the cached list, and no request
		// is sent.
		final List<CollectionPackRewardRoll> rewards = rolledCollectionPackRewards.get(context);
		if (rewards != null) {
			try {
				callback.onSuccess(rewards);
			} catch (RemoteClient.FriendlyException e) {
				if (callback != null) {
					callback.onFailure(e.makeFailure());
				}
			}
			return;
		}

		// Cache miss: the server response's "array" field is parsed into rolls, and those are
		// cached for this context before the ChainCallback passes them on to the caller's
		// callback.
		SquidApplication.sharedApplication.collectionPackManager.fetchRolledCollectionPackRewardsRemote(context, new BaseRemoteManager.ChainCallback<List<CollectionPackRewardRoll>>(callback) {
			@Override
			public List<CollectionPackRewardRoll> chain(JSONObject param) throws ModelException, JSONException {
				List<CollectionPackRewardRoll> rewards = JSONObjects.buildList(param.getJSONArray("array"), CollectionPackRewardRoll.class);
				updateRolledCollectionPackRewards(context, rewards);
				return rewards;
			}
		});
	}

	public CollectionPackJob getMultiOpenActiveJob() {
		return multiOpenActiveJob;
	}

	public int getMultiOpenMaxQueueAmount() {
		return multiOpenMaxQueueAmount;
	}

	public RolledCollectionPackConfig getRolledCollectionPackConfig(String context) {
		return rolledCollectionPackConfigs.get(context);
	}

	/** Checks if a JSON array of progression update for Collection Pack jobs is out of date
	 * @param jobDataJSON The progression updates of all active jobs
	 * @return Whether or not the provided JSON data is outdated
	 */
	public boolean isJobDataStale(JSONArray jobDataJSON) {

		// Can't be out of date if there's no data or an active job
		if (jobDataJSON == null || multiOpenActiveJob == null) {
			return false;
		}

		List<CollectionPackJob> jobs;
		try {
			// A parse failure is logged and reported as not stale, so bad data never invalidates
			// the cached job.
			jobs = JSONObjects.buildList(jobDataJSON, CollectionPackJob.class);
		} catch (ModelException | JSONException e) {
			DebugLog.e("Failed to parse multi open jobs from JSONArray", e);
			return false;
		}

		if (jobs.isEmpty()) {
			return false;
		}

		// Get the new version of the single active job our client has
		CollectionPackJob new_job = jobs.get(0);
		if (new_job == null) {
			return false;
		}

		// Only the same job as the stored one can be compared
		if (new_job.jobId != multiOpenActiveJob.jobId) {
			return false;
		}

		// An invalid state transition from the cached job means the data is stale
		if (!multiOpenActiveJob.status.isValidStateTransition(new_job.status)) {
			return true;
		}

		// Cached version is ahead of the progression given in the data, so that means it's stale
		if (new_job.getTotalProcessed() < multiOpenActiveJob.getTotalProcessed()) {
			return true;
		}

		return false;
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(propertyName, listener);
	}

	public void rerollCollectionPack(final String context, final RemoteClient.Callback<List<CollectionPackRewardRoll>> callback) {
		Bundle details = new Bundle();
		details.putString("context", context);

		SquidApplication.sharedApplication.collectionPackManager.rerollCollectionPackRemote(context, new BaseRemoteManager.ChainCallback<List<CollectionPackRewardRoll>>(callback) {
			@Override
			public List<CollectionPackRewardRoll> chain(JSONObject param) throws RemoteClient.FriendlyException, JSONException {
				// A reroll replaces the cached rolls for this context, which fires the rewards
				// property change before the player updates are applied.
				List<CollectionPackRewardRoll> rewards = JSONObjects.buildList(param.getJSONArray("collection_pack_reward_rolls"), CollectionPackRewardRoll.class);
				updateRolledCollectionPackRewards(context, rewards);

				JSONObject playerUpdateJson = param.getJSONObject("player_updates");
				// The response's "player_updates" object is passed to the account store;
				// getJSONObject throws if the response lacks it.
				SquidApplication.sharedApplication.accountStore.update(playerUpdateJson);

				return rewards;
			}
		});
	}

	/** Clears the cached rolled rewards for the given context. */
	public void resetRolledCollectionPackRewards(String context) {
		// The key stays in the map with a null value, which fetchRolledCollectionPackRewards
		// treats the same as an absent entry.
		rolledCollectionPackRewards.put(context, null);
	}

	public void setMultiOpenMaxQueueAmount(int maxQueueAmount) {
		multiOpenMaxQueueAmount = maxQueueAmount;
	}

	public void updateMultiOpenJobsFromJSONArray(JSONArray json) {

		// The lock covers reading the old job, replacing it and firing the event, so two
		// concurrent updates cannot interleave their old and new values.
		synchronized (multiOpenActiveJobLock) {
			CollectionPackJob oldActiveJob = multiOpenActiveJob;

			List<CollectionPackJob> jobs = null;
			try {
				jobs = JSONObjects.buildList(json, CollectionPackJob.class);
			} catch (ModelException | JSONException e) {
				DebugLog.e("Failed to update multi open jobs from JSONArray", e);
			}

			// A parse failure leaves jobs null and is handled like an empty array, clearing the
			// active job; the event fires only if a job was active before.
			if (jobs == null || jobs.isEmpty()) {
				multiOpenActiveJob = null;
				if (oldActiveJob != null) {
					changeSupport.firePropertyChange(MULTI_OPEN_ACTIVE_JOB_PROPERTY_NAME,
							oldActiveJob,
							multiOpenActiveJob);
				}
				return;
			}

			CollectionPackJob newActiveJob = jobs.get(0);
			// A new job equal to the stored one changes nothing and fires nothing; otherwise a job
			// already marked viewed clears the active slot instead of replacing it.
			if (!newActiveJob.equals(multiOpenActiveJob)) {
				// A job that has already been viewed is no longer kept as active
				if (newActiveJob.viewed) {
					multiOpenActiveJob = null;
				} else {
					multiOpenActiveJob = newActiveJob;
				}
				changeSupport.firePropertyChange(MULTI_OPEN_ACTIVE_JOB_PROPERTY_NAME, oldActiveJob, multiOpenActiveJob);
			}

		}
	}

	public void updateWithLoginPacket(JSONObject json) throws JSONException, ModelException {

		// The map is reassigned before parsing, so a failure partway leaves only the configs
		// parsed so far, and a later entry with a duplicate context overwrites an earlier one.
		rolledCollectionPackConfigs = new HashMap<String, RolledCollectionPackConfig>();

		JSONArray rolledCollectionPackConfigsJson = json.getJSONArray(PACKET_KEY);
		for (int i = 0; i < rolledCollectionPackConfigsJson.length(); i++) {
			RolledCollectionPackConfig rolledCollectionPackConfig = RolledCollectionPackConfig.create(rolledCollectionPackConfigsJson.getJSONObject(i));
			rolledCollectionPackConfigs.put(rolledCollectionPackConfig.context, rolledCollectionPackConfig);
		}
	}
}
