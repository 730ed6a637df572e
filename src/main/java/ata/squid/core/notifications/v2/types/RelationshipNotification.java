/*
 * Extends the older relationship notification with a caller-chosen type number, while the channel
 * comes from serverType through the v2 lookup.
 */
package ata.squid.core.notifications.v2.types;

import ata.squid.common.R;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.v2.NotificationChannels;

import java.util.Date;

/**
 * getPrefString is not overridden, so the superclass's value applies.
 */
public class RelationshipNotification extends ata.squid.core.notifications.types.RelationshipNotification {

  private final int notificationType;

  public RelationshipNotification(String message, Date when, int serverType, int notificationType) {
    super(message, when, serverType);
    this.notificationType = notificationType;
  }

  @Override
  public CustomChannels getCustomChannel () {
    return NotificationChannels.fromType(serverType);
  }

  @Override
  public int getType() {
    // Reports the constructor's notificationType in place of the superclass's type.
    return this.notificationType;
  }

  @Override
  public int getIconRes() {
    return R.drawable.notification_general;
  }
}
