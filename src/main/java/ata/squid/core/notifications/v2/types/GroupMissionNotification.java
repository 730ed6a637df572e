/*
 * The caller supplies both serverType, which selects the channel through
 * NotificationChannels.fromType, and notificationType, which getType reports. The inherited
 * message serves as the title and a fixed translated action string as the body. A tap opens
 * intentUri with ACTION_VIEW when it is not null.
 */
package ata.squid.core.notifications.v2.types;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ata.common.ActivityUtils;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.LocalNotification;
import ata.squid.core.notifications.v2.NotificationChannels;
import ata.squid.pimd.R;

import java.util.Date;

/* This class is used for multiple group mission notification types. */
public class GroupMissionNotification extends LocalNotification {

  private final String intentUri;
  /**
   * Kept apart from serverType so that the reported type number and the channel lookup can come
   * from different values.
   */
  private final int notificationType;

  public GroupMissionNotification(String content, Date when, String tag, String intentUri, int serverType, int notificationType) {
    super(content, when, tag, serverType);
    this.intentUri = intentUri;
    this.notificationType = notificationType;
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
    return notificationType;
  }

  @Override
  public int getIconRes() {
    // The qualified name picks the common R, since R here is imported from pimd.
    return ata.squid.common.R.drawable.notification_general;
  }

  @Override
  public CharSequence getTitle() {
    return message;
  }

  @Override
  public CharSequence getMessage() {
    return ActivityUtils.tr(R.string.notification_action_default);
  }

  @Override
  public Intent getIntent(Context context) {
    if (intentUri != null) {
      return new Intent(Intent.ACTION_VIEW, Uri.parse(intentUri));
    }
    return null;
  }
}
