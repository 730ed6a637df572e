package ata.squid.core.models.social;

import android.os.Bundle;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.meta.RemoteSharedModel;
import ata.squid.pimd.R;

import com.google.common.collect.ComparisonChain;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivateMessageHistory extends RemoteSharedModel {
	public static final long UNKNOWN = 0L;
	public static final long NONE_RECEIVED_YET = -1L;
	
	@JsonModel.NotJson
	/* 
	 * lastReceivedId holds the last received id seen by the user, used for marking messages as read. When starting a conversation without any messages,
	 * you can either set it to 0 (UNKNOWN) if you don't know what is the last id, or set it to -1 (NONE_RECEIVED_YET);
	 * in both cases the next message received will be considered the last.
	 */
	public long lastReceivedId = UNKNOWN;
	@JsonModel.NotJson
	public long lastReceivedTimestamp = 0L;
	public String otherUsername;
	@JsonModel.NotJson
	public boolean dirty = false; // set when the latest received ID was updated
	
	@JsonModel.NotJson
	public final Map<Long, PrivateMessage> idMap = new HashMap<Long, PrivateMessage>();

	@JsonModel.NotJson
	private final SortedSet<PrivateMessage> history = new TreeSet<PrivateMessage>(new TimestampComparator());
	
	
	public int unreadMessagesCount;
	
	@Override
	public String getRemotePath() {
		return "game/message/get_private_message_recent_history/";
	}
	
	@Override
	public synchronized void loadFromJSON(JSONObject data) throws ModelException {
		super.loadFromJSON(data);
		
		try {
			JSONArray history = data.getJSONArray("messages");
			for (int i = 0, l = history.length(); i < l; i++) {
				addMessage(Model.create(PrivateMessage.class, history.getJSONObject(i)), true);
			}
		} catch (JSONException e) {
			throw new ModelException(ActivityUtils.tr(R.string.error_corrupt_chat), e);
		}
		
		this.notifyObservers();
	}
	
	public synchronized void addMessage(PrivateMessage message, boolean messageWasReceived) {
		long id = message.msgId;
		PrivateMessage existing = idMap.get(id);
		if (existing != null) {
			// The same instance is already stored, so nothing changes and lastReceivedId is not
			// updated.
			if (existing == message) {
				return;
			}
			
			// Otherwise, replace the existing entry
			history.remove(idMap.get(id));
		}
		
		// A received message whose comparator match is already in the set is not added, so it also
		// stays out of idMap.
		if (!messageWasReceived || !history.contains(message)) {
			history.add(message);
			idMap.put(id, message);
			
		}
		
		// Runs after insertion, so sort order never depends on groupStart. Example: timestamp 1234
		// gives 1234/600 = 2.05, floor 2, groupStart 1200.
		if (message.groupStart == 0L) {
			// Set the group start to the floor of the message timestamp within 10 mins
			message.groupStart = ((long)Math.floor(message.timestamp / 600.0)) * 600L;
		}
		
		if (messageWasReceived) {
			setLastReceivedId(id, message.timestamp);
			dirty = true;
		}
		
		// Observers are not notified here, so callers batch several adds and notify once.
		this.setChanged(); // But the client should call notifyObservers
	}
	
	public void setLastReceivedId(long id, long timestamp) {
		// Only move to a newer timestamp once a proper id is known, since messages may be added to the cache asynchronously
		if ((timestamp > lastReceivedTimestamp) || lastReceivedId == UNKNOWN || lastReceivedId == NONE_RECEIVED_YET) {
			lastReceivedId = id;
			lastReceivedTimestamp = timestamp;
			this.setChanged();
		}
	}
	
	public synchronized void addSentMessage(PrivateMessage message) {
		addMessage(message, false);
		
		this.notifyObservers();
	}

	public synchronized void loadedFromCacheSuccessfully(Object data) {
		super.loadedSuccessfully(data);
	}
	
	@Override
	public synchronized void loadedSuccessfully() {
		super.loadedSuccessfully();
	}

	public synchronized Object[] getHistorySnapshot() {
		return history.toArray();
	}
	
	public synchronized PrivateMessage getHistoryFirstMessage() {
		// Throws NoSuchElementException when the history is empty; check historyIsEmpty first.
		return history.first();
	}
	
	public synchronized boolean historyIsEmpty() {
		return history.isEmpty();
	}
	
	public synchronized boolean historyContains(PrivateMessage message) {
		return history.contains(message);
	}
	
	public synchronized int getHistorySize() {
		return history.size();
	}

	public static class TimestampComparator implements Comparator<PrivateMessage> {
		@Override
		public int compare(PrivateMessage pm1, PrivateMessage pm2) {
			// Only the same id compares as equal, so the TreeSet keeps each message once.
			if (pm1.msgId == pm2.msgId) {
				return 0;
			}
			// Otherwise it sorts by timestamp and breaks ties by id.
			return ComparisonChain.start()
					.compare(pm1.timestamp, pm2.timestamp)
					.compare(pm1.msgId, pm2.msgId)
					.result();
		}
	}

	@Override
	public String getRemoteIdParameter() {
		return "other_user_id";
	}

	@Override
	public Bundle extraGetParameters() {
		Bundle bundle = super.extraGetParameters();
		bundle.putFloat("version", 1.1f);
		
		return bundle;
	}
}
