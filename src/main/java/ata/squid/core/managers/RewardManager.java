/*
 * Keeps the player's reward inboxes as fetched from the server, counts how many can be collected
 * at the current server time, and pushes that count to registered listeners. getCurrentUserRewards
 * replaces both inbox maps and then recounts. The remove methods and the repeat-collect call
 * change or re-read those maps and recount too, so listeners see each change. Reward history is
 * cached separately by getHistoryUserRewards and copied out on request.
 */
package ata.squid.core.managers;

import android.content.Context;
import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.common.rewards.RewardUpdateListener;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.rewards.RewardCollectedPacket;
import ata.squid.core.models.rewards.UserOneTimeRewardInbox;
import ata.squid.core.models.rewards.UserRepeatRewardInbox;
import ata.squid.core.models.rewards.UserRewardHistoryInbox;
import ata.squid.core.models.rewards.UserRewardInbox;
import ata.squid.core.models.rewards.UserRewardPacket;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardManager extends BaseRemoteManager {
	private static final String TAG = "RewardManager";

	/**
	 * Keyed by inbox id: long ids for one-time inboxes, int ids for repeat inboxes. Both stay null
	 * until getCurrentUserRewards completes.
	 */
	public Map<Long, UserOneTimeRewardInbox> userRewardInboxMap;
	public Map<Integer, UserRepeatRewardInbox> userRepeatRewardInboxMap;

	private final HashSet<RewardUpdateListener> rewardUpdateListeners = new HashSet<>();

	public ArrayList<UserRewardHistoryInbox> userRewardHistoryInboxList;

	public int uncollectedRewardsCount;

	public boolean showRewardInbox;
	
	/**
	 * A null map counts as zero, and listeners are still notified. Otherwise a one-time inbox
	 * counts when it has no expiry or expires after now. A repeat inbox counts when its next
	 * collect time has passed and its final collect time is absent or still ahead. All comparisons
	 * are strict. For example, next 10:00, now 10:05 and final 12:00 counts, while a next collect
	 * time exactly equal to now does not.
	 */
	public void updateUncollectedRewardsCount() {
		if (userRewardInboxMap == null || userRepeatRewardInboxMap == null) {
			uncollectedRewardsCount = 0;
			notifyRewardUpdateListeners();
			return;
		}
		int count = 0;
		// Server time is multiplied by 1000 because Date takes milliseconds, so 1,700 becomes
		// 1,700,000.
		long now = SquidApplication.sharedApplication.getCurrentServerTime() * 1000L;
		Date nowDate = new Date(now);
						
		// Both loops walk copied lists rather than the live map views.
		ArrayList<UserOneTimeRewardInbox> oneTimeInboxes = new ArrayList<>(userRewardInboxMap.values());
		
		ArrayList<UserRepeatRewardInbox> repeatInboxes = new ArrayList<>(userRepeatRewardInboxMap.values());
		for (UserOneTimeRewardInbox oneTimeInbox : oneTimeInboxes) {
			if (oneTimeInbox.expireDate == null || oneTimeInbox.expireDate.after(nowDate)) {
				count++;
			}
		}
		
		for (UserRepeatRewardInbox repeatInbox : repeatInboxes) {
			if (repeatInbox.nextCollectTime != null && repeatInbox.nextCollectTime.before(nowDate)) {
				if (repeatInbox.finalCollectTime == null || repeatInbox.finalCollectTime.after(nowDate)) {
					count++;
				}
			}
		}
		uncollectedRewardsCount = count;
		notifyRewardUpdateListeners();
	}
	/**
	 * Sets the count directly without checking the maps; the next updateUncollectedRewardsCount
	 * overwrites it.
	 */
	public void setUncollectedRewardsCount(int count){
		uncollectedRewardsCount = count;
		notifyRewardUpdateListeners();
	}
	/**
	 * The raw JSON response goes straight to the caller, and neither the map nor the count changes
	 * here; removeOneTimeReward does that.
	 */
	public void collectUserRewardInbox(UserOneTimeRewardInbox inbox, boolean addUpToMax, RemoteClient.Callback<JSONObject> collectCallback) {
		Bundle params = new Bundle();
		params.putLong("reward_inbox_id", inbox.userRewardInboxId);
		params.putBoolean("add_up_to_max", addUpToMax);

		client.performRemoteCall("game/rewards/collect_user_reward_add_up_to_max",params, collectCallback);
	}
	/**
	 * The count is recomputed from the inbox entries as they still stand in the map;
	 * removeRepeatReward is what swaps in the entry's new state.
	 */
	public void collectUserRepeatRewardInbox(UserRepeatRewardInbox inbox, RemoteClient.Callback<RewardCollectedPacket> callback) {
		Bundle params = new Bundle();
		params.putInt("reward_inbox_id", inbox.userRepeatRewardInboxId);

		client.performRemoteCall("game/rewards/collect_user_repeat_reward", params, new ChainCallback<RewardCollectedPacket>(callback) {
			@Override
			public RewardCollectedPacket chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
				RewardCollectedPacket packet = Model.create(RewardCollectedPacket.class, response);
				updateUncollectedRewardsCount();
				return packet;
			}
		});
	}

	/**
	 * Removes the entry under id, then stores the replacement under its own id, which may differ.
	 * A null replacement only removes. The map must already be loaded.
	 */
	public void removeRepeatReward(int id, UserRepeatRewardInbox repeat){
		userRepeatRewardInboxMap.remove(id);
		if(repeat != null){
			userRepeatRewardInboxMap.put(repeat.userRepeatRewardInboxId,repeat);
		}
		updateUncollectedRewardsCount();
	}
	public RewardManager(Client client) {
		super(client);
	}
	/**
	 * The long id boxes to Long, matching the map's key type, so the remove finds the entry.
	 */
	public void removeOneTimeReward(long id){
		userRewardInboxMap.remove(id);
		updateUncollectedRewardsCount();
	}

	/**
	 * The request sends no parameters. Both maps are replaced wholesale by the parsed packet, so
	 * stale local edits are discarded.
	 */
	public void getCurrentUserRewards(RemoteClient.Callback<UserRewardPacket> userRewardPacketCallback) {
	    client.performRemoteCall("game/rewards/current_user_rewards", null, new ChainCallback<UserRewardPacket>(userRewardPacketCallback) {
            @Override
            public UserRewardPacket chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
                UserRewardPacket userRewardPacket = Model.create(UserRewardPacket.class, response);
                RewardManager.this.userRewardInboxMap = userRewardPacket.userRewardInboxResults;
                RewardManager.this.userRepeatRewardInboxMap = userRewardPacket.userRepeatRewardInboxResults;
                // ChainCallback passes the returned packet to the caller, after the count is updated.
                updateUncollectedRewardsCount();
                return userRewardPacket;
            }
        });
    }

	/**
	 * Keeps a mutable copy of the parsed list for userRewardHistoryInboxes and returns the
	 * immutable list to the caller.
	 */
	public void getHistoryUserRewards(RemoteClient.Callback<ImmutableList<UserRewardHistoryInbox>> callback) {
		client.performRemoteCall("game/rewards/history_user_rewards",
				new ModelListCallback<UserRewardHistoryInbox>(callback, UserRewardHistoryInbox.class) {

					@Override
					public ImmutableList<UserRewardHistoryInbox> chain(JSONObject response) throws JSONException,
							ModelException {
						ImmutableList<UserRewardHistoryInbox> rewardHistoryInboxList = super.chain(response);
						userRewardHistoryInboxList = new ArrayList<>(rewardHistoryInboxList);
						return rewardHistoryInboxList;
					}
				});
	}

	/**
	 * Reads the whole named asset into one buffer sized by available() and decodes it as UTF-8. It
	 * returns null after printing the stack trace if opening or reading fails.
	 */
	public String loadJSONFromAsset(Context context, String json) {
		String jsonString = null;
		try {
			InputStream is = context.getAssets().open(json);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			jsonString = new String(buffer, "UTF-8");
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		return jsonString;
	}
	/**
	 * Runs on the caller's thread. The HashSet ignores duplicate registrations and gives no fixed
	 * order.
	 */
	private void notifyRewardUpdateListeners() {
		for (RewardUpdateListener listener : rewardUpdateListeners)
			listener.onUncollectedRewardsCountUpdated(uncollectedRewardsCount);
	}
	public void addRewardUpdateListener(RewardUpdateListener listener) {
		rewardUpdateListeners.add(listener);
	}
	public void removeRewardUpdateListener(RewardUpdateListener listener) {
		rewardUpdateListeners.remove(listener);
	}

	public void setShowRewardInbox(boolean showRewardInbox){
		this.showRewardInbox = showRewardInbox;
	}

    /**
     * One-time inboxes come first, then repeat inboxes; both maps must be loaded.
     */
    public ArrayList<UserRewardInbox> userRewardInboxes() {
        ArrayList<UserRewardInbox> list = new ArrayList<>(userRewardInboxMap.values());
        list.addAll(new ArrayList<UserRewardInbox>(userRepeatRewardInboxMap.values()));
        return list;
    }

	/**
	 * Returns a copy, so callers can modify it freely; getHistoryUserRewards must have completed
	 * first.
	 */
	public ArrayList<UserRewardHistoryInbox> userRewardHistoryInboxes() {
		return new ArrayList<>(userRewardHistoryInboxList);
	}


}
