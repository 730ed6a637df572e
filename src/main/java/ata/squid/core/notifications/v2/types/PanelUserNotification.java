/*
 * Turns a message from another user into a notification with the fixed type number 17. The title
 * and body come from the sender's name and the message body kept here, with the body passed
 * through Emoji.convertImageEmojiIfNeeded. Tapping it opens a chat built by
 * PrivateChatManager.chat from the sender id and name, and the channel is looked up from
 * serverType.
 */
package ata.squid.core.notifications.v2.types;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.squid.core.managers.PrivateChatManager;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.LocalNotification;
import ata.squid.core.notifications.v2.NotificationChannels;
import ata.squid.pimd.R;

import java.util.Date;

public class PanelUserNotification extends LocalNotification {

  private final int senderId;
  private final String senderUsername;
  private final String messageBody;

  public PanelUserNotification(
      String content,
      Date when,
      int senderId,
      String senderUsername,
      String messageBody, int serverType) {
    // content goes only to the superclass; the title and body getters here read the sender and
    // body fields instead.
    super(content, when, serverType);
    this.senderId = senderId;
    this.senderUsername = senderUsername;
    this.messageBody = messageBody;
  }

  @Override
  public CustomChannels getCustomChannel () {
    return NotificationChannels.fromType(serverType);
  }

  @Override
  public int getIconRes() {
    return ata.squid.common.R.drawable.notification_general;
  }

  @Override
  public CharSequence getTitle() {
    return ActivityUtils.tr(R.string.notification_message_received, senderUsername);
  }

  @Override
  public CharSequence getMessage() {
    return Emoji.convertImageEmojiIfNeeded(messageBody);
  }

  @Override
  public String getPrefString() {
    return null;
  }

  @Override
  public Intent getIntent(Context context) {
    return PrivateChatManager.chat(context, senderId, senderUsername);
  }

  @Override
  public int getType() { return 17; }
}
