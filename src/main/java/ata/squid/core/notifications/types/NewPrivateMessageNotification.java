/*
 * Builds a notification for an incoming private chat message. The sender's name goes into a
 * localized title, and the message body, after emoji conversion, is the text. Tapping it opens a
 * chat with the sender through PrivateChatManager. All three values are captured at construction
 * in final fields.
 */
package ata.squid.core.notifications.types;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.squid.common.R;
import ata.squid.core.managers.PrivateChatManager;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.LocalNotification;

import java.util.Date;

public class NewPrivateMessageNotification extends LocalNotification {
    private final int senderId;
    private final String senderUsername;
    /**
     * Kept apart from the inherited message field; getMessage() reads this one instead.
     */
    private final String messageBody;

    public NewPrivateMessageNotification(String id, Date timeStamp, int senderId, String senderUsername, String messageBody, int serverType) {
        super(id, timeStamp, serverType);
        this.senderId = senderId;
        this.senderUsername = senderUsername;
        this.messageBody = messageBody;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public CustomChannels getCustomChannel() {
        return CustomChannels.fromType(serverType);
    }

    @Override
    public int getIconRes() {
        if(userAlphaOnlyIcon())
            return R.drawable.news_general_alpha_only;
        else
            return R.drawable.news_general;
    }

    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(ata.squid.pimd.R.string.notification_message_received, senderUsername);
    }

    @Override
    public CharSequence getMessage() {
        // Emoji conversion runs on every call rather than once at construction.
        return Emoji.convertImageEmojiIfNeeded(this.messageBody);
    }

    @Override
    public Intent getIntent(Context context) {
        // Both the sender id and the username are passed on, and the context comes from the
        // caller.
        return PrivateChatManager.chat(context, senderId, senderUsername);
    }

    @Override
    public String getPrefString() {
        return "new_private_message_notification";
    }
}
