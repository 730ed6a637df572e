/*
 * A single group chat message read from JSON, whose type code decides how it is displayed. After
 * the base mapping, loadFromJSON marks whether the sender is the logged-in player and resets
 * groupStart to 0, which GroupChatHistory.addMessage later fills in. Messages sort by timestamp
 * alone, and two messages are equal when their ids match or when both timestamp and text match.
 */
package ata.squid.core.models.social;

import androidx.annotation.NonNull;

import ata.core.meta.JsonModel;
import ata.core.meta.LocalModel;
import ata.core.meta.ModelException;
import ata.squid.core.application.SquidApplication;

import com.google.common.base.Objects;

import org.json.JSONObject;

public class GroupChat extends LocalModel implements Comparable {
    /**
     * Codes arrive in message_type; TYPE_STICKER, TYPE_CARD and values without a constant here are
     * left out of isSupportedMessageType.
     */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_ROLL_DICE = 5;
    public static final int TYPE_SPIN_BOTTLE = 6;
    public static final int TYPE_BOT = 7;
    public static final int TYPE_ROCK_PAPER_SCISSORS = 8;
    public static final int TYPE_STICKER = 9;
    public static final int TYPE_CARD = 10;
    public static final int TYPE_TAROT = 11;
    public static final int TYPE_ITALIC = 12;
    

    public long timestamp;

    @JsonModel.JsonKey("id")
    public long msgId;

    public int userId;
    public String username;
    
    @JsonModel.JsonKey("message_type")
    public int type;

    @JsonModel.JsonKey("message")
    @JsonModel.Optional
    public String text;

    @JsonModel.Optional
    public int avatarId;

    @JsonModel.Optional
    public String info;

    public int groupId;

    /**
     * Not read from JSON; 0 means the message has not yet been placed in a time bucket.
     */
    @JsonModel.NotJson
    public long groupStart;

    /**
     * True only when the message's user_id is nonzero and equals the logged-in player's id.
     */
    @JsonModel.NotJson
    public boolean ownMessage = false;

    @Override
    public void loadFromJSON(JSONObject json) throws ModelException{
        super.loadFromJSON(json);

        // user_id is read straight from the raw JSON; a missing or zero value counts as not own,
        // and in that case the account store is not consulted.
        int userId = json.optInt("user_id", 0);
        if(userId != 0) {
            ownMessage = userId == SquidApplication.sharedApplication.accountStore.getPlayer().userId;
        } else {
            ownMessage = false;
        }
        groupStart = 0;
    }

    /**
     * Orders only by timestamp, so two different messages with the same timestamp compare as 0.
     */
    public int compareTo(@NonNull Object o){
        long msgTimeStamp = ((GroupChat) o).timestamp;
        if(timestamp == msgTimeStamp){
            return 0;
        } else if (timestamp > msgTimeStamp){
            return 1;
        } else{
            return -1;
        }
    }

    /**
     * Matches on the same msgId, or on the same timestamp with non-null equal text; a
     * non-GroupChat argument throws ClassCastException.
     */
    public boolean equals(Object o){
        return (msgId == ((GroupChat) o).msgId ||
                (timestamp == ((GroupChat) o).timestamp && text != null && text.equals(((GroupChat) o).text)));
    }

    @Override
    public int modelHashCode() {
        // The hash includes groupStart and ownMessage, so it changes once addMessage sets
        // groupStart on a new message.
        return Objects.hashCode(userId, msgId, text, timestamp, groupStart, ownMessage);
    }

    public boolean hasAnimation() {
        return type == TYPE_ROCK_PAPER_SCISSORS;
    }
    
    /**
     * Spin-bottle and tarot messages count as bot messages, along with TYPE_BOT.
     */
    public boolean isBotMessageType() {
        return type == TYPE_BOT || type == TYPE_SPIN_BOTTLE || type == TYPE_TAROT;
    }
    
    /**
     * Whitelist of the codes that can be displayed; any other int returns false.
     */
    public static boolean isSupportedMessageType(int messageType) {
        return messageType == TYPE_TEXT ||
               messageType == TYPE_ROLL_DICE ||
               messageType == TYPE_SPIN_BOTTLE ||
               messageType == TYPE_BOT ||
               messageType == TYPE_ROCK_PAPER_SCISSORS ||
               messageType == TYPE_TAROT ||
               messageType == TYPE_ITALIC;
    }
    
    public boolean isSupportedMessageType() {
        return isSupportedMessageType(type);
    }

}
