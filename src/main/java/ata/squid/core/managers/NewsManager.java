/*
 * Links a news store to the server's notices endpoint. The constructor gives the store a reference
 * back to this manager, and makePoll builds a poll that runs at a given rate and hands every
 * result straight to the store. Between polls, updateParameters keeps the id of the newest notice
 * seen as notices_last_id. sendLastNoticeViewedId reports the viewed position on its own and
 * ignores the outcome.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RatePollingConnection;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.squid.core.stores.NewsStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages news notices, including polling for them.
 *
 */

public class NewsManager extends BaseRemoteManager {
	
	private final NewsStore store;

	public NewsManager(Client client, NewsStore store) {
		super(client);
		this.store = store;
		// The store gets this manager in the constructor, before any poll is made.
		this.store.setNewsManager(this);
	}
	
	public Poll makePoll(int rate) {
		return new Poll(rate);
	}
	
	public class Poll extends RatePollingConnection {
		
		public Poll(int rate) {
			super(NewsManager.this.client, rate, null, ATAApplication.WORKERS);
		}

		@Override
		public String getRemotePath() {
			return "game/poll/notices/";
		}

		@Override
		public void onPollResult(JSONObject json) throws JSONException, RemoteClient.FriendlyException {
			store.updateFromPoll(json);
		}

		@Override
		public Bundle updateParameters(Bundle data, JSONObject result) throws JSONException {
			JSONArray rawNotices = result.getJSONArray("notices");
			if(rawNotices.length() > 0) {
				Bundle myData = new Bundle();
				// Takes the last array element as the largest id, so this depends on the server
				// listing notices in ascending id order; ids [5, 7, 9] give notices_last_id 9.
				JSONObject rawNoticeThatContainsLargestId = rawNotices.getJSONObject(rawNotices.length()-1);
				myData.putInt("notices_last_id", rawNoticeThatContainsLargestId.getInt("id"));
				return myData;
			}
			// An empty result must not lose the recorded id, so the old bundle is returned
			// unchanged when it has one; null is returned only when no id was ever recorded.
			if(data != null && data.containsKey("notices_last_id")) {
				//keep what we had
				return data;
			}
			return null;
		}
		
	}
	
	public void sendLastNoticeViewedId(final int lastNoticeViewedId) {
		Bundle data = new Bundle();
		data.putInt("last_viewed_id", lastNoticeViewedId);
		// Both callbacks are empty, so a failed report is neither retried nor shown.
		client.performRemoteCall("game/message/set_notices_last_viewed_id/", data, new RemoteClient.Callback<JSONObject>() {
			@Override
			public void onSuccess(JSONObject response) throws RemoteClient.FriendlyException {
			}
			
			@Override
			public void onFailure(RemoteClient.Failure failure) {
				
			}
		});
	}

	

}
