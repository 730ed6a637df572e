/*
 * One inbox row: a message preview from a private or group conversation, its unread count, and
 * data about the other user. Besides the base mapping, loadFromJSON reads is_online from the
 * nested user_data object. Rows sort newest first by preview timestamp.
 */
package ata.squid.core.models.social;

import androidx.annotation.NonNull;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.models.player.PlayerAvatar;

import com.google.common.collect.ComparisonChain;

import org.json.JSONException;
import org.json.JSONObject;

public class InboxPreview extends Model implements Comparable<InboxPreview> {

    public Preview preview;
    public int unreadMessagesCount;

    /**
     * The latest message shown for a conversation, with its type read from message_type and other
     * fields optional.
     */
    public static class Preview extends Model {
        public long timestamp;

        @JsonModel.Optional
        public int groupId;

        @JsonModel.Optional
        public int userId;

        @JsonModel.Optional
        public String username;

        @JsonModel.Optional
        public String message;

        @JsonModel.Optional
        public int fromUserId;

        @JsonModel.Optional
        public int toUserId;

        @JsonModel.JsonKey("message_type")
        public int type;
    }

    @JsonModel.JsonKey("user_data")
    @JsonModel.Optional
    public PlayerAvatar fromUserData;

    /**
     * Filled by hand in loadFromJSON, not by the JSON mapping.
     */
    @JsonModel.NotJson
    public int isOnline;

    @JsonModel.Optional
    public Boolean isGroupChat;

    @JsonModel.Optional
    public String groupName;

    @JsonModel.Optional
    public String username;

    @JsonModel.Optional
    public Boolean hasOngoingTrade;

    @Override
    public synchronized void loadFromJSON(JSONObject json) throws ModelException{
        super.loadFromJSON(json);

        // A malformed user_data or is_online is swallowed, leaving isOnline unchanged (0 on a new
        // object); the base-mapped fields are kept.
        try {
            if (json.has("user_data")) {
                JSONObject other = json.getJSONObject("user_data");
                if (other.has("is_online")) {
                    isOnline = other.getInt("is_online");
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Returns whichever participant is not userId; with a message from 5 to 9, otherUserId(5)
     * gives 9 and any other value gives 5.
     */
    public int otherUserId(int userId){
        if(userId == preview.fromUserId){
            return preview.toUserId;
        }
        return preview.fromUserId;
    }

    @Override
    public int compareTo(@NonNull InboxPreview another) {
        // The arguments are swapped so larger timestamps come first; a null preview on either side
        // throws NullPointerException.
        return ComparisonChain.start().compare(another.preview.timestamp, preview.timestamp).result();
    }

}
