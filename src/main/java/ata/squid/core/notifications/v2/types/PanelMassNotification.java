/*
 * Reuses the older message notification with the type number fixed at 42, and overrides the
 * channel, the preference string and the icon.
 */
package ata.squid.core.notifications.v2.types;

import ata.squid.common.R;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.v2.NotificationChannels;

import java.util.Date;

public class PanelMassNotification extends ata.squid.core.notifications.types.MessageNotification {

  public PanelMassNotification(String content, Date when, String tag, String sender, int callbackIntentId) {
    super(content, when, tag, sender, callbackIntentId);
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
  public int getType() {
    // Overrides the superclass type so that every instance reports 42.
    return 42;
  }

  @Override
  public int getIconRes() {
    return R.drawable.notification_general;
  }
}
