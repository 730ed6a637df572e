/*
 * Builds LocalNotification objects from push payloads, either a Firebase data map (fromMap) or
 * Intent extras (fromIntent). Both read the same keys and default the type to GIFT_ACCEPTED. They
 * parse the timestamp with the current time as fallback. They build the types that need sender
 * fields (0 to 3, 17) and the mass-panel type (42) themselves, and fromMap also builds 351. Every
 * other code goes to notificationFromType, which picks a subclass from the type alone. The int
 * constants name some of the codes, but the switches use bare literals, so changing a code means
 * changing both places.
 */
package ata.squid.core.notifications.v2;

import android.content.Intent;

import ata.squid.core.notifications.LocalNotification;
import ata.squid.core.notifications.v2.types.AttackedNotification;
import ata.squid.core.notifications.v2.types.ClanMemberSoldNotification;
import ata.squid.core.notifications.v2.types.GiftNotification;
import ata.squid.core.notifications.v2.types.GroupMessageNotification;
import ata.squid.core.notifications.v2.types.GroupMissionNotification;
import ata.squid.core.notifications.v2.types.GuildNotification;
import ata.squid.core.notifications.v2.types.HelpshiftNotification;
import ata.squid.core.notifications.v2.types.MessageNotification;
import ata.squid.core.notifications.v2.types.ModNotification;
import ata.squid.core.notifications.v2.types.NewFollowerNotification;
import ata.squid.core.notifications.v2.types.NewFriendNotification;
import ata.squid.core.notifications.v2.types.NewPrivateMessageNotification;
import ata.squid.core.notifications.v2.types.NewWallPostNotification;
import ata.squid.core.notifications.v2.types.PanelMassNotification;
import ata.squid.core.notifications.v2.types.PanelUserNotification;
import ata.squid.core.notifications.v2.types.RegenNotification;
import ata.squid.core.notifications.v2.types.RelationshipNotification;
import ata.squid.core.notifications.v2.types.RewardNotification;
import ata.squid.core.notifications.v2.types.TimerCompletedNotification;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class Notification {
    /**
     * Type codes as sent in the payload's type field; they are grouped by topic rather than by
     * value, and many codes handled below, such as 0 to 3, have no named constant.
     */
    public static final int GIFT_RECEIVED = 30;
    public static final int GIFT_ACCEPTED = 31;
    public static final int GIFT_REJECTED = 32;
    public static final int RELATIONSHIP_REQUESTED = 33;
    public static final int RELATIONSHIP_ACCEPTED = 34;
    public static final int RELATIONSHIP_REJECTED = 35;
    public static final int RELATIONSHIP_DATE_STARTED = 36;
    public static final int RELATIONSHIP_BREAKUP = 37;
    public static final int MOD_SILENCED = 38;
    public static final int MOD_WARNING = 39;
    public static final int MOD_CLEARED_STATUS = 40;
    public static final int GROUP_MISSION_MOVED_FORWARD = 24;
    public static final int GROUP_MISSION_EXTENDED = 25;
    public static final int GROUP_MISSION_FORFEITED = 26;
    public static final int GROUP_MISSION_STARTED = 27;
    public static final int GUILD_JOIN_REQUEST_REJECTED = 18;
    public static final int GUILD_DISBANDED = 19;
    public static final int GUILD_MEMBER_ROLE_CHANGED = 20;
    public static final int GUILD_MEMBER_MUTED = 21;
    public static final int GUILD_MEMBER_UNMUTED = 22;
    public static final int GUILD_KICKED = 23;
    public static final int REWARDS_AVAILABLE = 29;
    public static final int EVENT_REWARDS_AVAILABLE = 28;
    public static final int EVENT_LEADERBOARD_REWARDED = 350;
    public static final int PANEL_USER_NOTIFICATION = 17;
    public static final int PANEL_MASS_NOTIFICATION = 42;
    public static final int TIMER_COMPLETED = 41;
    public static final int HELPSHIFT_UPDATE = 351;

    public static LocalNotification fromMap(Map<String, String> map) {
        // A payload without a type key is treated as GIFT_ACCEPTED (31); a key whose value is not
        // an integer makes parseInt throw NumberFormatException out of this method.
        int type = GIFT_ACCEPTED;

        if (map.containsKey("type")) {
            type = Integer.parseInt(map.get("type"));
        }

        // A missing message becomes an empty string here, whereas fromIntent leaves it null.
        String message = "";

        if (map.containsKey("message")) {
            message = map.get("message");
        }

        // These three stay null when absent and are passed on as null to the constructors.
        String timestamp = null;
        String batchIdentifier = null;
        String intentUrl = null;

        if (map.containsKey("timestamp")) {
            timestamp = map.get("timestamp");
        }

        if (map.containsKey("batch_id")) {
            batchIdentifier = map.get("batch_id");
        }

        if (map.containsKey("intent_uri")) {
            intentUrl = map.get("intent_uri");
        }

        Date date;

        // Timestamps use the pattern yyyy-MM-dd HH:mm:ss, read in the device's default time zone;
        // a missing or unparsable value falls back to the current time.
        if (timestamp != null) {
            try {
                date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timestamp);
            } catch (ParseException e) {
                date = new Date();
            }
        } else {
            date = new Date();
        }

        switch(type) {
            case 0:
                // Sender-based types require their id key: a missing or non-numeric id makes
                // parseInt throw, while a missing username or body is simply null.
                int senderId = Integer.parseInt(map.get("friend_id"));
                String senderUsername = map.get("friend_username");
                return new NewFriendNotification(message, date, senderId, senderUsername, type);
            case 1:
                senderId = Integer.parseInt(map.get("sender_id"));
                senderUsername = map.get("sender_username");
                String body = map.get("message_body");
                return new NewPrivateMessageNotification(message, date, senderId, senderUsername, body, type);
            case 2:
                int posterId = Integer.parseInt(map.get("poster_id"));
                String posterUsername = map.get("poster_username");
                body = map.get("post");
                return new NewWallPostNotification(message, date, posterId, posterUsername, body, type);
            case 3:
                int followerId = Integer.parseInt(map.get("follower_id"));
                String followerUsername = map.get("follower_username");
                return new NewFollowerNotification(message, date, followerId, followerUsername, type);
            // 17 is PANEL_USER_NOTIFICATION; it reads the same keys as type 1 but builds a
            // PanelUserNotification.
            case 17:
                senderId = Integer.parseInt(map.get("sender_id"));
                senderUsername = map.get("sender_username");
                body = map.get("message_body");
                return new PanelUserNotification(message, date, senderId, senderUsername, body, type);
            case 42:
                return new PanelMassNotification(message, date, batchIdentifier, intentUrl, type);
            // 351 is HELPSHIFT_UPDATE, the type HelpshiftNotificationUtil.convertNotification
            // writes; only message, date and type are kept.
            case 351:
                return new HelpshiftNotification(message, date, type);
            default:
                // Every other code, including unknown ones, is resolved by notificationFromType,
                // which always returns a new object.
                return notificationFromType(message, date, batchIdentifier, intentUrl, type);
        }
    }

    /**
     * Intent counterpart of fromMap; every value is read with getStringExtra, so each one is null
     * when its extra is absent.
     */
    public static LocalNotification fromIntent(Intent intent) {
        int type;

        try {
            // Any failure, including a missing extra (parseInt of null) or a non-numeric one,
            // falls back to GIFT_ACCEPTED (31) instead of throwing.
            type = Integer.parseInt(intent.getStringExtra("type"));
        } catch (Exception e) {
            type = GIFT_ACCEPTED;
        }

        String message = intent.getStringExtra("message");
        String timestamp = intent.getStringExtra("timestamp");
        String batchIdentifier = intent.getStringExtra("batch_id");
        String intentUrl = intent.getStringExtra("intent_uri");
        Date date;

        if (timestamp != null) {
            try {
                date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timestamp);
            } catch (ParseException e) {
                date = new Date();
            }
        } else {
            date = new Date();
        }

        // There is no case for 351 here: a HELPSHIFT_UPDATE intent reaches notificationFromType
        // and, having no case there either, becomes a MessageNotification.
        switch(type) {
            case 0:
                // As in fromMap, a missing or non-numeric id extra makes parseInt throw; the
                // fallback above covers only the type.
                int senderId = Integer.parseInt(intent.getStringExtra("friend_id"));
                String senderUsername = intent.getStringExtra("friend_username");
                return new NewFriendNotification(message, date, senderId, senderUsername, type);
            case 1:
                senderId = Integer.parseInt(intent.getStringExtra("sender_id"));
                senderUsername = intent.getStringExtra("sender_username");
                String body = intent.getStringExtra("message_body");
                return new NewPrivateMessageNotification(message, date, senderId, senderUsername, body, type);
            case 2:
                int posterId = Integer.parseInt(intent.getStringExtra("poster_id"));
                String posterUsername = intent.getStringExtra("poster_username");
                body = intent.getStringExtra("post");
                return new NewWallPostNotification(message, date, posterId, posterUsername, body, type);
            case 3:
                int followerId = Integer.parseInt(intent.getStringExtra("follower_id"));
                String followerUsername = intent.getStringExtra("follower_username");
                return new NewFollowerNotification(message, date, followerId, followerUsername, type);
            case 17:
                senderId = Integer.parseInt(intent.getStringExtra("sender_id"));
                senderUsername = intent.getStringExtra("sender_username");
                body = intent.getStringExtra("message_body");
                return new PanelUserNotification(message, date, senderId, senderUsername, body, type);
            case 42:
                return new PanelMassNotification(message, date, batchIdentifier, intentUrl, type);
            default:
                return notificationFromType(message, date, batchIdentifier, intentUrl, type);
        }
    }

    /**
     * Chooses a subclass by type for payloads that need no sender fields. Most constructors get
     * the type twice, once as the notification's type and once as a literal subtype equal to it.
     * For example, 24 yields a GroupMissionNotification with 24 and 24. Codes with no case, such
     * as 4 or 8, fall to the default MessageNotification.
     */
    private static LocalNotification notificationFromType(String message, Date date, String batchIdentifier,
                                                         String intentUrl, int type) {
        switch (type) {
            // Reward family: 5, 6, 7, 28 (EVENT_REWARDS_AVAILABLE), 29 (REWARDS_AVAILABLE) and 350
            // (EVENT_LEADERBOARD_REWARDED).
            case 5:
                return new RewardNotification(message, date, batchIdentifier, intentUrl, type, 5);
            case 6:
                return new RewardNotification(message, date, batchIdentifier, intentUrl, type, 6);
            case 7:
                return new RewardNotification(message, date, batchIdentifier, intentUrl, type, 7);
            case 9:
                // Guild family: 9, 12, 14 and 18 to 23; group missions are 10 and 24 to 27.
                return new GuildNotification(message, date, batchIdentifier, intentUrl, type, 9);
            case 10:
                return new GroupMissionNotification(message, date, batchIdentifier, intentUrl, type, 10);
            case 11:
                // 11 and 16 build the same MessageNotification as the default branch.
                return new MessageNotification(message, date, batchIdentifier, intentUrl, type);
            case 12:
                return new GuildNotification(message, date, batchIdentifier, intentUrl, type, 12);
            case 13:
                return new ClanMemberSoldNotification(message, date, batchIdentifier, intentUrl, type);
            case 14:
                return new GuildNotification(message, date, batchIdentifier, intentUrl, type, 14);
            case 15:
                return new AttackedNotification(message, date, batchIdentifier, intentUrl, type);
            case 16:
                return new MessageNotification(message, date, batchIdentifier, intentUrl, type);
            case 18:
                return new GuildNotification(message, date, batchIdentifier, intentUrl, type, 18);
            case 19:
                return new GuildNotification(message, date, batchIdentifier, intentUrl, type, 19);
            case 20:
                return new GuildNotification(message, date, batchIdentifier, intentUrl, type, 20);
            case 21:
                return new GuildNotification(message, date, batchIdentifier, intentUrl, type, 21);
            case 22:
                return new GuildNotification(message, date, batchIdentifier, intentUrl, type, 22);
            case 23:
                return new GuildNotification(message, date, batchIdentifier, intentUrl, type, 23);
            case 24:
                return new GroupMissionNotification(message, date, batchIdentifier, intentUrl, type, 24);
            case 25:
                return new GroupMissionNotification(message, date, batchIdentifier, intentUrl, type, 25);
            case 26:
                return new GroupMissionNotification(message, date, batchIdentifier, intentUrl, type, 26);
            case 27:
                return new GroupMissionNotification(message, date, batchIdentifier, intentUrl, type, 27);
            case 28:
                return new RewardNotification(message, date, batchIdentifier, intentUrl, type, 28);
            case 29:
                return new RewardNotification(message, date, batchIdentifier, intentUrl, type, 29);
            case 30:
                return new GiftNotification(message, date, batchIdentifier, intentUrl, type, 30);
            case 31:
                return new GiftNotification(message, date, batchIdentifier, intentUrl, type, 31);
            case 32:
                return new GiftNotification(message, date, batchIdentifier, intentUrl, type, 32);
            case 33:
                // Relationship codes 33 to 37 are built without the batch id or intent URI.
                return new RelationshipNotification(message, date, type, 33);
            case 34:
                return new RelationshipNotification(message, date, type, 34);
            case 35:
                return new RelationshipNotification(message, date, type, 35);
            case 36:
                return new RelationshipNotification(message, date, type, 36);
            case 37:
                return new RelationshipNotification(message, date, type, 37);
            case 38:
                return new ModNotification(message, date, batchIdentifier, intentUrl, type, 38);
            case 39:
                return new ModNotification(message, date, batchIdentifier, intentUrl, type, 39);
            case 40:
                return new ModNotification(message, date, batchIdentifier, intentUrl, type, 40);
            case 41:
                return new TimerCompletedNotification(message, date, batchIdentifier, intentUrl, type);
            case 200:
                // 200 builds a RegenNotification with no arguments, so the payload's message, date
                // and type are not used.
                return new RegenNotification();
            case 230:
                return new GroupMessageNotification(message, date, batchIdentifier, intentUrl, type);
            case 350:
                return new RewardNotification(message, date, batchIdentifier, intentUrl, type, 350);
            default:
                // Unknown codes still produce a displayable MessageNotification that keeps the raw
                // type.
                return new MessageNotification(message, date, batchIdentifier, intentUrl, type);
        }
    }
}
