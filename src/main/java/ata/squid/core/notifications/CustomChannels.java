package ata.squid.core.notifications;

import static android.app.NotificationManager.IMPORTANCE_DEFAULT;

import ata.common.ActivityUtils;
import ata.squid.pimd.R;

public enum CustomChannels {
    NEW_FRIEND("0", "New Friend", "New friend message", IMPORTANCE_DEFAULT),
    NEW_PRIVATE_MESSAGE("1", "New Private Message", "New private message", IMPORTANCE_DEFAULT),
    NEW_WALL_POST("2", "New Wall Post", "New wall post", IMPORTANCE_DEFAULT),
    GROUP_MISSION("5", "Group Mission Alert", ActivityUtils.tr(R.string.custom_channel_group_mission_desc).toString(), IMPORTANCE_DEFAULT),
    ALLY_UPDATE("70", "Ally Update", "Any updates to allies", IMPORTANCE_DEFAULT),
    ATTACK_UPDATE("6", "Attack Update", "Any messages related to being attacked", IMPORTANCE_DEFAULT),
    NEW_GROUP_MESSAGE("230", "New Group Message", "New group message", IMPORTANCE_DEFAULT),
    OTHER("71", "Other Notifications", "Any other notifications", IMPORTANCE_DEFAULT),
    PIMD_NEWS("11", "PIMD News", "PIMD news from the game team", IMPORTANCE_DEFAULT),
    PIMD_SUPPORT("12", "PIMD Support", "Support ticket is updated", IMPORTANCE_DEFAULT),
    MOD_ACTIONS("13", "Moderator Actions", "Moderator actions on your account", IMPORTANCE_DEFAULT),
    CLUB_ACTIVITY("14", "ClubActivity", "What's happening with your club", IMPORTANCE_DEFAULT),
    RELATIONSHIP_ACTIVITY("15","Relationship Activity","What's happening with your relationship", IMPORTANCE_DEFAULT),
    FRIEND_ACTIVITY("16","Friend Activity","What's happening with your friends", IMPORTANCE_DEFAULT),
    FOLLOWER_ACTIVITY("17","Follower Activity","PIMD news from the game team", IMPORTANCE_DEFAULT),
    WALL_ACTIVITY("18","Wall Activity","PIMD news from the game team", IMPORTANCE_DEFAULT),
    TUTOR_ACTIVITY("19","Tutor Activity","PIMD news from the game team", IMPORTANCE_DEFAULT),
    GIFT_ACTIVITY("20","Gift Activity","PIMD news from the game team", IMPORTANCE_DEFAULT),
    PRIVATE_MESSAGE("21","Private Message","PIMD news from the game team", IMPORTANCE_DEFAULT),
    GROUP_CHAT_ACTIVITY("22","Group Chat Activity","PIMD news from the game team", IMPORTANCE_DEFAULT),
    REWARD_ACTIVITY("23","Reward Activity","PIMD news from the game team", IMPORTANCE_DEFAULT),
    TIMER_ACTIVITY("24","Timer Activity","PIMD news from the game team", IMPORTANCE_DEFAULT),
    PVP_ACTIVITY("25","PVP Activity","PIMD news from the game team", IMPORTANCE_DEFAULT),
    MISC_ACTIVITY("26","Misc Activity","PIMD news from the game team", IMPORTANCE_DEFAULT)
    ;

    private final String CHANNEL_ID;
    private final String CHANNEL_NAME;
    private final String DESCRIPTION;
    private final int PRIORITY;

    private CustomChannels(String id, String channel_name, String description, int priority) {
        this.CHANNEL_ID = id;
        this.CHANNEL_NAME = channel_name;
        this.DESCRIPTION = description;
        this.PRIORITY = priority;
    }

    public static CustomChannels fromType(int type) {
        switch (type) {
            case LocalNotification.NEW_FRIEND:
            case LocalNotification.NEW_FOLLOWER:
                return NEW_FRIEND;
            case LocalNotification.NEW_PRIVATE_MESSAGE:
                return NEW_PRIVATE_MESSAGE;
            case LocalNotification.NEW_GROUP_MESSAGE:
                return NEW_GROUP_MESSAGE;
            case LocalNotification.NEW_WALL_POST:
                return NEW_WALL_POST;
            case LocalNotification.GROUP_MISSION_ALERT:
            case LocalNotification.GROUP_MISSION_COMPENSATION:
            case LocalNotification.GROUP_MISSION_CUSTOM_REWARD:
            case LocalNotification.GROUP_MISSION_REWARD:
                return GROUP_MISSION;
            case LocalNotification.ALLY_UPDATE:
                return ALLY_UPDATE;
            case LocalNotification.ATTACKED:
                return ATTACK_UPDATE;
            default:
                return OTHER;
        }
    }

    public String getChannelId() {
        return CHANNEL_ID;
    }

    public String getChannelName() {
        return CHANNEL_NAME;
    }

    public String getLongTextDescription() {
        return DESCRIPTION;
    }

    public int getPriority() {
        return PRIORITY;
    }
}
