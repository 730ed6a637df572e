/*
 * Extends the older regen notification, replacing only the channel lookup, the preference string
 * and the icon.
 */
package ata.squid.core.notifications.v2.types;

import ata.squid.common.R;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.v2.NotificationChannels;

/**
 * Declares no constructor, so Java supplies one that calls the superclass's no-argument
 * constructor.
 */
public class RegenNotification extends ata.squid.core.notifications.types.RegenNotification {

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
