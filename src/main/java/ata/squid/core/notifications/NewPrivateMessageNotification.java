/*
 * A private-message notification. Its title names the sender, its body is the message body after
 * emoji conversion, and tapping opens a chat with the sender through PrivateChatManager.
 */
package ata.squid.core.notifications;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.squid.core.managers.PrivateChatManager;
import ata.squid.pimd.R;

import java.util.Date;

class NewPrivateMessageNotification extends LocalNotification
{
    private final int senderId;
    private final String senderUsername;
    private final String messageBody;
    
    public NewPrivateMessageNotification(String message, Date timestamp, int senderId, String senderUsername, String messageBody, int serverType)
    {
        // The message handed to the base class is not shown; getMessage displays messageBody
        // instead.
        super(message, timestamp, serverType);
        this.senderId = senderId;
        this.senderUsername = senderUsername;
        this.messageBody = messageBody;
    }

    @Override
    public String getPrefString() {
        return "new_private_message_notification";
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public int getIconRes() {
        return userAlphaOnlyIcon() ? R.drawable.news_general_alpha_only : R.drawable.news_general;
    }

    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(R.string.notification_message_received, senderUsername);
    }

    @Override
    public CharSequence getMessage() {
        // The text shown is messageBody, not the base message field.
        return Emoji.convertImageEmojiIfNeeded(messageBody);
    }

    @Override
    public Intent getIntent(Context context) {
        // The sender's id and username are both passed to build the chat intent.
        return PrivateChatManager.chat(context, senderId, senderUsername);
    }

    @Override
    public CustomChannels getCustomChannel() {
        return CustomChannels.fromType(serverType);
    }

}
