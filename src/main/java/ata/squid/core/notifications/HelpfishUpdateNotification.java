/*
 * A local notification for a helpfish update from another user. Its title names the sender using
 * the same string as private messages, its body is the message with emoji conversion, its type is
 * 4, it has no tap intent, and its channel comes from the server type.
 */
package ata.squid.core.notifications;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.squid.pimd.R;

import java.util.Date;

class HelpfishUpdateNotification extends LocalNotification {

    private final String senderUsername;

    public HelpfishUpdateNotification(String message, Date timestamp, String senderUsername, int serverType)
    {
        // The base class stores the message text and serverType, which getMessage and
        // getCustomChannel read.
        super(message, timestamp, serverType);
        this.senderUsername = senderUsername;
    }

    @Override
    public String getPrefString() {
        return "helpfish_update_notification";
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public int getIconRes() {
        // The alpha-only icon is used when userAlphaOnlyIcon reports true.
        return userAlphaOnlyIcon() ? R.drawable.news_general_alpha_only : R.drawable.news_general;
    }

    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(R.string.notification_message_received, senderUsername);
    }

    @Override
    public CharSequence getMessage() {
        return Emoji.convertImageEmojiIfNeeded(message);
    }

    @Override
    public CustomChannels getCustomChannel() {
        return CustomChannels.fromType(serverType);
    }

    @Override
    public Intent getIntent(Context context) {
        // No intent is returned, so this notification carries no tap target.
        return null;
    }


}
