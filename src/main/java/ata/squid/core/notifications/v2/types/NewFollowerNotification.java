/*
 * Adapts the older new-follower notification. The constructor forwards every argument unchanged,
 * and only the channel lookup, the preference string and the icon are replaced.
 */
package ata.squid.core.notifications.v2.types;

import ata.squid.common.R;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.v2.NotificationChannels;

import java.util.Date;

/**
 * The full superclass name avoids a clash with this class's own simple name.
 */
public class NewFollowerNotification extends ata.squid.core.notifications.types.NewFollowerNotification {

  public NewFollowerNotification(String frienderUsername, Date when, int frienderUserId, String friendedUsername, int serverType) {
    super(frienderUsername, when, frienderUserId, friendedUsername, serverType);
  }

  @Override
  public CustomChannels getCustomChannel () {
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
