package ata.squid.core.notifications;

import android.content.Context;
import android.content.Intent;

import ata.squid.core.notifications.types.HelpshiftNotification;
import ata.squid.core.notifications.types.HuntEventNotification;
import ata.squid.core.notifications.types.MessageNotification;
import ata.squid.core.notifications.types.NewFollowerNotification;
import ata.squid.core.notifications.types.NewFriendNotification;
import ata.squid.core.notifications.types.NewPrivateMessageNotification;
import ata.squid.core.notifications.types.NewWallPostNotification;
import ata.squid.core.notifications.types.RegenNotification;
import ata.squid.core.notifications.types.RelationshipNotification;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public abstract class LocalNotification {

    public static final int ACKNOWLEDGEMENT_TYPE = 1;

    public static final int NEW_FRIEND = 0;
    public static final String NEW_FRIEND_PREFS = "new_friend_notification";
    public static final int NEW_PRIVATE_MESSAGE = 1;
    public static final String NEW_PRIVATE_MESSAGE_PREFS = "new_private_message_notification";
    public static final int NEW_WALL_POST = 2;
    public static final String NEW_WALL_POST_PREFS = "new_wall_post_notification";
    public static final int GROUP_MISSION_COMPENSATION = 5;
    public static final int GROUP_MISSION_REWARD = 6;
    public static final int GROUP_MISSION_CUSTOM_REWARD = 7;
    public static final int WAR_REWARD = 8;
    public static final int GUILD_JOIN_REQUEST_ACCEPTED = 9;
    public static final int GROUP_MISSION_ALERT = 10;
    public static final int RELATIONSHIP = 11;
    public static final int GUILD_TOPIC_UPDATE = 12;
    public static final int CLAN_MEMBER_SOLD = 13;
    public static final int GUILD_ALERT = 14;
    public static final int ATTACKED = 15;
    public static final int MOD_ALERT = 16;
    public static final int NEW_FOLLOWER = 3;
    public static final String NEW_FOLLOWER_PREFS = "new_follower_notification";
    public static final int NEW_GROUP_MESSAGE = 230;
    public static final String NEW_GROUP_MESSAGE_PREFS = "new_group_message_notification";
    public static final int ALLY_UPDATE = 70;

    public static final String OTHER_PREFS = "other_notification";

    public static final int HELPSHIFT_UPDATE = 351;
    public static final int ITEM_WILL_EXPIRE = 352;
    public static final int MESSAGE = 31;
    public static final int REGEN = 200;
    public static final int HUNT_EVENT = 38;
    public static final String VIBRATE = "vibrate";
    protected final Date timestamp;
    protected final String message;
    protected final String batchId;
    protected final int serverType;
    public int unreadCount;

    public LocalNotification(String message, Date timestamp, int type) {
        this.message = message;
        this.timestamp = timestamp;
        this.batchId = null;
        this.serverType = type;
    }

    public LocalNotification(String message, Date timestamp, String batchId, int type) {
        this.message = message;
        this.timestamp = timestamp;
        this.batchId = batchId;
        this.serverType = type;
    }

    private LocalNotification() {
        this.message = null;
        this.timestamp = null;
        this.batchId = null;
        this.serverType = 0;
    }

    @SuppressWarnings("deprecation")
    public static LocalNotification fromIntent(Intent intent) {
        int type;
        try {
            type = Integer.parseInt(intent.getStringExtra("type"));
        } catch (Exception e) {
            type = MESSAGE;
        }

        String message = intent.getStringExtra("message");

        Date timestamp;
        String timestampString = intent.getStringExtra("timestamp");
        if (timestampString != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                timestamp = sdf.parse(timestampString);
            } catch (ParseException pe) {
                timestamp = new Date();
            }
        } else {
            timestamp = new Date();
        }

        switch (type) {
            case NEW_FRIEND: {
                int friendId = Integer.parseInt(intent.getStringExtra("friend_id"));
                String friendUsername = intent.getStringExtra("friend_username");
                return new NewFriendNotification(message, timestamp, friendId, friendUsername, type);
            }
            case NEW_PRIVATE_MESSAGE: {
                int senderId = Integer.parseInt(intent.getStringExtra("sender_id"));
                String senderUsername = intent.getStringExtra("sender_username");
                String messageBody = intent.getStringExtra("message_body");
                return new NewPrivateMessageNotification(message, timestamp, senderId, senderUsername, messageBody, type);
            }
            case NEW_WALL_POST: {
                int posterId = Integer.parseInt(intent.getStringExtra("poster_id"));
                String posterUsername = intent.getStringExtra("poster_username");
                String post = intent.getStringExtra("post");
                return new NewWallPostNotification(message, timestamp, posterId, posterUsername, post, type);
            }
            case NEW_FOLLOWER: {
                int posterId = Integer.parseInt(intent.getStringExtra("follower_id"));
                String posterUsername = intent.getStringExtra("follower_username");
                return new NewFollowerNotification(message, timestamp, posterId, posterUsername, type);
            }
            case RELATIONSHIP:
                return new RelationshipNotification(message, timestamp, type);
            default: {
                String batchId = intent.getStringExtra("batch_id");
                String intentUri = intent.getStringExtra("intent_uri");
                return new MessageNotification(message, timestamp, batchId, intentUri, type);
            }
        }
    }

    @SuppressWarnings("deprecation")
    public static LocalNotification fromMap(Map<String, String> data) {

        int type = data.containsKey("type") ? Integer.parseInt(data.get("type")) : MESSAGE;
        String message = data.containsKey("message") ? data.get("message") : "";
        String timestampString = data.containsKey("timestamp") ? data.get("timestamp") : null;
        Date timestamp;
        if (timestampString != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                timestamp = sdf.parse(timestampString);
            } catch (ParseException pe) {
                timestamp = new Date();
            }
        } else {
            timestamp = new Date();
        }

        switch (type) {
            case NEW_FRIEND: {
                int friendId = Integer.parseInt(data.get("friend_id"));
                String friendUsername = data.get("friend_username");
                return new NewFriendNotification(message, timestamp, friendId, friendUsername, type);
            }
            case NEW_PRIVATE_MESSAGE: {
                int senderId = Integer.parseInt(data.get("sender_id"));
                String senderUsername = data.get("sender_username");
                String messageBody = data.get("message_body");
                return new NewPrivateMessageNotification(message, timestamp, senderId, senderUsername, messageBody, type);
            }
            case NEW_WALL_POST: {
                int posterId = Integer.parseInt(data.get("poster_id"));
                String posterUsername = data.get("poster_username");
                String post = data.get("post");
                return new NewWallPostNotification(message, timestamp, posterId, posterUsername, post, type);
            }
            case NEW_FOLLOWER: {
                int posterId = Integer.parseInt(data.get("follower_id"));
                String posterUsername = data.get("follower_username");
                return new NewFollowerNotification(message, timestamp, posterId, posterUsername, type);
            }
            case HELPSHIFT_UPDATE:
                return new HelpshiftNotification(message, timestamp, type);
            case RELATIONSHIP:
                return new RelationshipNotification(message, timestamp, type);
            default: {
                String batchId = data.get("batch_id");
                String intentUri = data.get("intent_uri");
                return new MessageNotification(message, timestamp, batchId, intentUri, type);
            }
        }
    }

    public static LocalNotification getAttackNotification() {
        return new RegenNotification();
    }

    public static LocalNotification getEventNotification() {
        return new HuntEventNotification();
    }

    public String getBatchId() {
        return batchId;
    }

    public abstract CharSequence getTitle();
    public abstract CharSequence getMessage();
    public abstract Intent getIntent(Context context);
    public abstract String getPrefString();
    public abstract int getType();
    public abstract CustomChannels getCustomChannel();
    public abstract int getIconRes();
    public String getTag() {
        return null;
    }

    public boolean userAlphaOnlyIcon() {
        return true;
    }
}
