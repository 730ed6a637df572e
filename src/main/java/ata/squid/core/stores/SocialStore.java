/*
 * Holds social counters for followers, gift requests and unread messages, each with its previous
 * value, and a map of private chat status by player id. Each change notifies Observable observers
 * with a map whose single key names what changed, such as followers_count or recent_history, so
 * observers dispatch on that key.
 */
package ata.squid.core.stores;

import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.squid.core.models.social.PrivateChatUserStatus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialStore extends Observable {
    public int followerCount;
    public int prevFollowerCount;
    public int giftRequestCount;
    public int prevGiftRequestCount;
    public int messageUnreadCount;
    public int prevMessageUnreadCount;
    /**
     * Null until the first private chat status update creates it.
     */
    HashMap<Integer, PrivateChatUserStatus> privateChatStatus;

    public void addGiftRequestFromWebsocket(JSONObject json) {
        HashMap<String, Object> updateMap = new HashMap<>();
        updateMap.put("gift_request", json);
        // Saves the old count as previous, then adds one: 3 becomes previous 3 and current 4.
        // Observers receive the raw gift request JSON, not the count.
        giftRequestCount = (prevGiftRequestCount = giftRequestCount) + 1;
        setChanged();
        notifyObservers(updateMap);
    }

    public void decrementMessageUnreadCount(int messages) {
        // Clamped at zero: 5 unread minus 7 gives 0.
        setMessageUnreadCount(Math.max(messageUnreadCount - messages, 0));
    }

    /**
     * Zero is skipped; a negative value lowers the count.
     */
    public void incrementFollowerCount(int followers) {
        if (followers != 0) {
            setFollowerCount(followerCount + followers);
        }
    }

    public void setFollowerCount(int value) {
        // The previous value is recorded on every call. The notification is skipped only when the
        // value stays at zero; any nonzero value notifies even if unchanged, so 4 to 4 notifies
        // while 0 to 0 does not. The other two setters follow the same rule.
        if (value != (prevFollowerCount = followerCount) || value != 0) {
            followerCount = value;
            setChanged();
            HashMap<String, Object> updateMap = new HashMap<>();
            updateMap.put("followers_count", value);
            notifyObservers(updateMap);
        }
    }

    public void setGiftRequestCount(int value) {
        if (value != (prevGiftRequestCount = giftRequestCount) || value != 0) {
            giftRequestCount = value;
            setChanged();
            HashMap<String, Object> updateMap = new HashMap<>();
            updateMap.put("gift_request_count", value);
            notifyObservers(updateMap);
        }
    }

    public void setMessageUnreadCount(int value) {
        if (value != (prevMessageUnreadCount = messageUnreadCount) || value != 0) {
            messageUnreadCount = value;
            setChanged();
            HashMap<String, Object> updateMap = new HashMap<>();
            updateMap.put("message_unread_count", value);
            notifyObservers(updateMap);
        }
    }

    /**
     * A missing or unreadable total counts as zero. The unread count is set without its own
     * counter key; observers get the whole history object under recent_history, with the same zero
     * rule as the setters.
     */
    public void setRecentHistoryFromWebSocket(JSONObject obj) {
        int messagecount;
        try {
            messagecount = obj.getInt("total_unread_message_count");
        } catch (JSONException e) {
            DebugLog.e("tuna", "Could not access total_unread_message_count on recentHistory");
            messagecount = 0;
        }

        if (messagecount != (prevMessageUnreadCount = messageUnreadCount) || messagecount != 0) {
            messageUnreadCount = messagecount;
            HashMap<String, Object> updateMap;
            updateMap = new HashMap<String, Object>();
            updateMap.put("recent_history", obj);
            setChanged();
            notifyObservers(updateMap);
        }

    }

    /**
     * Keys are player ids as strings, parsed to ints. Statuses are collected first and merged only
     * after every key parsed, so a JSONException partway returns without changing the map or
     * notifying. Observers get only the players in this update, not the whole map.
     */
    public void updatePrivateChatStatus(JSONObject jsonData) throws ModelException, JSONException {
        try {
            if (privateChatStatus == null) {
                privateChatStatus = new HashMap<>();
            }
            Iterator<String> keys = jsonData.keys();

            // keep track of player ids of users whose status updated
            HashMap<Integer, PrivateChatUserStatus> updateMap = new HashMap<>();
            while (keys.hasNext()) {
                // create model and add it under its player id
                String playerId = keys.next();
                PrivateChatUserStatus status = Model.create(PrivateChatUserStatus.class,
                        jsonData.getJSONObject(playerId));
                int intPlayerId = Integer.valueOf(playerId);
                updateMap.put(intPlayerId, status);
            }

            // only notify when some status changed
            if (!updateMap.isEmpty()) {
                privateChatStatus.putAll(updateMap);

                // notify observers that status changed for players
                setChanged();
                HashMap<String, Object> map;
                map = new HashMap<String, Object>();
                map.put("private_chat_status_changed", updateMap);
                notifyObservers(map);
            }
        } catch (JSONException e) {
            return;
        }
    }
}
