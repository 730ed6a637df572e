/*
 * Holds one group's messages in a set ordered by timestamp and then id, with an id-to-message map
 * used to replace older copies. loadFromJSON maps the base fields, then passes every element of
 * "messages" to addMessage as server data. Server messages advance the last received id and
 * timestamp and set dirty; locally sent ones only join the set. Each add calls setChanged and
 * notifyObservers.
 */
package ata.squid.core.models.social;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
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

public class GroupChatHistory extends Model {

    /**
     * Sentinels for lastReceivedId; while it holds either one, setLastReceivedId accepts any
     * timestamp.
     */
    public static final long UNKNOWN = 0;
    public static final long NONE_RECEIVED_YET = -1;

    public int groupId;
    public String groupName;

    @JsonModel.NotJson
    public long lastReceivedId = UNKNOWN;

    @JsonModel.NotJson
    public long lastReceivedTimestamp = UNKNOWN;

    @JsonModel.NotJson
    public boolean dirty = false;

    /**
     * Because TreeSet uses the comparator, contains and remove treat messages with the same
     * timestamp and id as the same element, whatever GroupChat.equals says.
     */
    @JsonModel.NotJson
    public final SortedSet<GroupChat> history = new TreeSet<GroupChat>(new TimestampComparator());

    @JsonModel.NotJson
    public final Map<Long, GroupChat> idMap = new HashMap<>();

    /**
     * A missing or malformed "messages" array or element becomes a ModelException carrying the
     * corrupt-chat text.
     */
    @Override
    public synchronized void loadFromJSON(JSONObject json) throws ModelException{
        super.loadFromJSON(json);

        try {
            JSONArray chatArray = json.getJSONArray("messages");
            for(int i = 0; i < chatArray.length(); i++) {
                addMessage(Model.create(GroupChat.class, chatArray.getJSONObject(i)), true);
            }
        } catch(JSONException e) {
            throw new ModelException(ActivityUtils.tr(R.string.error_corrupt_chat), e);
        }

        notifyObservers();
    }

    /**
     * Moves only forward: once a real id is stored, a timestamp that is not newer is ignored. For
     * example, with timestamp 1000 stored, 1000 is ignored and 1001 replaces both id and
     * timestamp.
     */
    public void setLastReceivedId(long msgId, long timestamp) {
        if(timestamp <= lastReceivedTimestamp && lastReceivedId != GroupChatHistory.UNKNOWN && lastReceivedId != GroupChatHistory.NONE_RECEIVED_YET) {
            return;
        }

        lastReceivedId = msgId;
        lastReceivedTimestamp = timestamp;
        setChanged();
    }

    public synchronized void addMessage(GroupChat msg, boolean fromServer) {
        long msgId = msg.msgId;
        GroupChat previousId = idMap.get(msgId);
        if(previousId != null) {
            // The same instance added again changes nothing; a different object with the same id
            // has its old entry removed from the set first, so the new copy replaces it.
            if(previousId == msg) {
                return;
            } else {
                history.remove(idMap.get(msgId));
            }
        }

        // Local messages are always stored; server ones are skipped if an element with the same
        // timestamp and id is still in the set.
        if(!fromServer || !history.contains(msg)) {
            history.add(msg);
            idMap.put(msgId, msg);
        }

        if(msg.groupStart == 0) {
            // Buckets the message into blocks of 600 timestamp units, so 1234 gives
            // floor(1234/600)×600 = 1200; a nonzero groupStart is kept.
            msg.groupStart = (long)Math.floor(msg.timestamp / 600D) * 600;
        }

        // Only server messages move the last received marker and set dirty.
        if(fromServer) {
            setLastReceivedId(msgId, msg.timestamp);
            dirty = true;
        }

        setChanged();
        notifyObservers();
    }

    /**
     * Adds a locally sent message, which never moves lastReceivedId or sets dirty.
     */
    public synchronized void addSentMessage(GroupChat chat) {
        addMessage(chat, false);
        notifyObservers();
    }

    /**
     * Ties on timestamp are broken by msgId, so distinct messages with equal timestamps both stay
     * in the set, unlike with GroupChat.compareTo.
     */
    public static class TimestampComparator implements Comparator<GroupChat> {
        public int compare(GroupChat o1, GroupChat o2) {
            return ComparisonChain.start()
                    .compare(o1.timestamp, o2.timestamp)
                    .compare(o1.msgId, o2.msgId)
                    .result();
        }
    }

}
