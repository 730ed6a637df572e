/*
 * Keeps the older private-message notification's behaviour and passes all six constructor
 * arguments straight through. It replaces only the channel lookup, the preference string and the
 * icon.
 */
package ata.squid.core.notifications.v2.types;

import ata.squid.common.R;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.v2.NotificationChannels;

import java.util.Date;

/**
 * Fully qualified superclass: both classes are named NewPrivateMessageNotification.
 */
public class NewPrivateMessageNotification extends ata.squid.core.notifications.types.NewPrivateMessageNotification {

  public NewPrivateMessageNotification(String frienderUsername,
      Date when,
      int frienderUserId,
      String friendedUsername,
      String messageString, int serverType) {
    super(frienderUsername, when, frienderUserId, friendedUsername, messageString, serverType);
  }

  @Override
  public CustomChannels getCustomChannel () {
    return NotificationChannels.fromType(serverType);
  }

  @Override
  public String getPrefString() {
    // No preference key is given for this type.
    return null;
  }

  @Override
  public int getIconRes() {
    return R.drawable.notification_general;
  }
}
