package ata.squid.core.models.social;

import android.content.ContentValues;
import android.database.Cursor;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.LocalModel;
import ata.core.meta.ModelException;
import ata.squid.core.application.SquidApplication;
import ata.squid.pimd.R;

import com.google.common.base.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivateMessage extends LocalModel {
	
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_IMAGE = 2;
	public static final int TYPE_TRADE_UPDATE = 4;
	public static final int TYPE_ROLL_DICE = 5;
	public static final int TYPE_SPIN_BOTTLE = 6;
	public static final int TYPE_BOT = 7;
	public static final int TYPE_ROCK_PAPER_SCISSORS = 8;
	public static final int TYPE_STICKER = 9;
	public static final int TYPE_CARD = 10;
	public static final int TYPE_TAROT = 11;
	public static final int TYPE_ITALIC = 12;
	
	@JsonModel.NotJson
	public boolean ownMessage;
	@JsonModel.JsonKey("id")
	public long msgId;
	@JsonModel.JsonKey("message_type")
	public int type;
	@JsonModel.Optional
	@JsonModel.JsonKey("message")
	public String text;
	public long timestamp;
	@JsonModel.NotJson
	public long groupStart;
	
	@JsonModel.Optional
	public String info;
	@JsonModel.Optional
	public String botName;
	
	@JsonModel.NotJson
	public int otherUserId; // This is the ID of the *other* user, i.e. not our user ID.
	
	private int tradeUpdateId; // TODO: Have a constructor so that we don't have to have this be lazy
	
	/**
	 * Order matters: loadFromCursor reads these by index. "confidant" is written by contentValues
	 * but not read back, so the caller supplies otherUserId.
	 */
	public static final String[] dbColumns = new String[] {
		"id",
		"type",
		"text",
		"timestamp",
		"group_start",
		"own_message",
	};
	
	/**
	 * Reads columns by position, so the cursor must have been queried with dbColumns in exactly
	 * that order; reordering either one shifts every field.
	 */
	public void loadFromCursor(Cursor cursor, int otherUserId) {
		int column = 0;
		this.msgId = cursor.getLong(column++);
		this.type = cursor.getInt(column++);
		this.text = cursor.getString(column++);
		this.timestamp = cursor.getLong(column++);
		this.groupStart = cursor.getLong(column++);
		this.ownMessage = cursor.getInt(column++) != 0;
		this.otherUserId = otherUserId;
		
		setCachedSuccessfully();
	}
	
	public ContentValues contentValues() {
		ContentValues cv = new ContentValues();
		
		cv.put("id", msgId);
		cv.put("type", type);
		cv.put("text", text);
		cv.put("confidant", otherUserId);
		cv.put("own_message", ownMessage);
		cv.put("timestamp", timestamp);
		cv.put("group_start", groupStart);

		return cv;
	}
	
	@Override
	public boolean equals(Object other) {
		// Casts without a type check, so comparing against a non-PrivateMessage throws
		// ClassCastException rather than returning false.
		PrivateMessage otherPm = (PrivateMessage)other;
		if (this.msgId == otherPm.msgId) {
			return true;
		}
		
		// With equal timestamps, two messages count as equal only when the text matches and
		// exactly one of them uses the legacy id format; a message without text never matches.
		if (this.timestamp == otherPm.timestamp) {
			// If messages are initialized with a timestamp, one with the legacy id and one without, then this will save us from double displaying a message
			if (this.text == null || !this.text.equals(otherPm.text) || this.isLegacyID() == otherPm.isLegacyID()) {
				return false;
			}
			return true;
		} 
		
		return false;
	}
	
	public boolean isSupportedMessageType() {
		return isSupportedMessageType(type);
	}

	public static boolean isSupportedMessageType(int messageType) {
		return messageType == TYPE_TEXT || messageType == TYPE_ROLL_DICE || messageType == TYPE_SPIN_BOTTLE || messageType == TYPE_BOT
			|| messageType == TYPE_ROCK_PAPER_SCISSORS || messageType == TYPE_TAROT || messageType == TYPE_ITALIC;
	}
	
	public boolean isBotMessageType() {
		return type == TYPE_SPIN_BOTTLE || type == TYPE_BOT || type == TYPE_TAROT;
	}
	
	public boolean hasAnimation() {
		return type == TYPE_ROCK_PAPER_SCISSORS;
	}
	
	public int getTradeUpdateId() {
		if (type != TYPE_TRADE_UPDATE) {
			throw new UnsupportedOperationException();
		}
		// Zero means not parsed yet; if the JSON has no "id" or fails to parse, it stays zero and
		// parsing is retried on every call.
		if (tradeUpdateId == 0) {
			try {
				tradeUpdateId = new JSONObject(text).getInt("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return tradeUpdateId;
	}
	
	
	
	
	@Override
	public void loadFromJSON(JSONObject data) throws ModelException {
		super.loadFromJSON(data);
		
		try {
			int fromUserid = data.getInt("from_user_id");
			int toUserId = data.getInt("to_user_id");
			// Requires a logged-in player in the account store; the sender decides ownership, and
			// the other user is whichever side is not us.
			ownMessage = fromUserid == SquidApplication.sharedApplication.accountStore.getPlayer().userId;
			otherUserId = ownMessage ? toUserId : fromUserid;
			// Zero tells PrivateMessageHistory.addMessage to derive the group start from the
			// timestamp.
			groupStart = 0;
			
		} catch (JSONException e) {
			throw new ModelException(ActivityUtils.tr(R.string.error_corrupt_pm), e);
		}
	}

	@Override
	public int modelHashCode() {
		return Objects.hashCode(otherUserId, msgId, text, timestamp, groupStart, ownMessage);
	}
	
	public void setCachedSuccessfully() {
		this.cachedLocally = true;
		// The hash is taken after the fields are set, so later edits make modelHashCode differ
		// from cachedHash.
		cachedHash = modelHashCode();
	}
	
	// PM ids have a v1/v2 format to differentiate between messages with legacy ids and ones without
	public boolean isLegacyID() {
		
		// True when the upper 32 bits are all zeros or all ones, i.e. the id fits in a signed
		// 32-bit int, e.g. 5 or -3.
		return ((msgId >> 32) == 0L || (msgId >> 32) == -1);
	}
}
