/*
 * Maps a notification type code to the CustomChannels value it is posted on, using the same codes
 * as Notification. Codes are grouped per channel by fall-through cases. Any code not listed,
 * including negative or new ones, goes to MISC_ACTIVITY, so the method never returns null.
 */
package ata.squid.core.notifications.v2;

import ata.squid.core.notifications.CustomChannels;

public class NotificationChannels {
    public static CustomChannels fromType(int type) {
        CustomChannels returned;

        switch(type) {
            case 0:
                returned = CustomChannels.FRIEND_ACTIVITY;
                break;
            case 1:
                returned = CustomChannels.PRIVATE_MESSAGE;
                break;
            case 2:
                returned = CustomChannels.WALL_ACTIVITY;
                break;
            case 3:
                returned = CustomChannels.FOLLOWER_ACTIVITY;
                break;
            // Some codes here, such as 8, 70 and 352, have a channel but no case of their own in
            // Notification, which builds a MessageNotification for them.
            case 5:
            case 6:
            case 7:
            case 8:
            case 28:
            case 29:
            case 350:
                returned = CustomChannels.REWARD_ACTIVITY;
                break;
            case 9:
            case 10:
            case 12:
            case 14:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                returned = CustomChannels.CLUB_ACTIVITY;
                break;
            // 11 shares the relationship channel with codes 33 to 37.
            case 11:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
                returned = CustomChannels.RELATIONSHIP_ACTIVITY;
                break;
            case 13:
            case 70:
                returned = CustomChannels.TUTOR_ACTIVITY;
                break;
            // Both panel codes, user (17) and mass (42), go to one news channel, while 351
            // (HELPSHIFT_UPDATE) below has its own support channel.
            case 17:
            case 42:
                returned = CustomChannels.PIMD_NEWS;
                break;
            case 15:
                returned = CustomChannels.PVP_ACTIVITY;
                break;
            // 16 joins the moderation codes 38 to 40 on MOD_ACTIONS, e.g. MOD_WARNING (39).
            case 16:
            case 38:
            case 39:
            case 40:
                returned = CustomChannels.MOD_ACTIONS;
                break;
            case 30:
            case 31:
            case 32:
                returned = CustomChannels.GIFT_ACTIVITY;
                break;
            case 41:
            case 352:
                returned = CustomChannels.TIMER_ACTIVITY;
                break;
            case 230:
                returned = CustomChannels.GROUP_CHAT_ACTIVITY;
                break;
            case 351:
                returned = CustomChannels.PIMD_SUPPORT;
                break;
            default:
                returned = CustomChannels.MISC_ACTIVITY;
        }

        return returned;
    }
}
