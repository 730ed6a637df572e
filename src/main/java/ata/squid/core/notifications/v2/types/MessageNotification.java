/*
 * Reuses the older message notification type and changes only the channel source, the preference
 * string and the icon.
 */
package ata.squid.core.notifications.v2.types;

import ata.squid.common.R;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.v2.NotificationChannels;

import java.util.Date;

/**
 * The superclass is fully qualified because it shares this class's simple name.
 */
public class MessageNotification extends ata.squid.core.notifications.types.MessageNotification {

  public MessageNotification(String content, Date when, String tag, String sender, int serverType) {
    super(content, when, tag, sender, serverType);
  }

  @Override
  public CustomChannels getCustomChannel () {
    // The channel follows serverType through the v2 NotificationChannels lookup.
    return NotificationChannels.fromType(serverType);
  }

  @Override
  public String getPrefString() {
    return null;
  }

  @Override
  public int getIconRes() {
    return R.drawable.notification_general;
  }
}
