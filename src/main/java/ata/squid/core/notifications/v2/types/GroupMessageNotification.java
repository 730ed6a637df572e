/*
 * Represents a group message as a notification with the fixed type number 230. Its channel comes
 * from the inherited serverType, its title is the inherited message and its body is a fixed
 * translated action string. A tap views intentUri through ACTION_VIEW; when intentUri is null,
 * getIntent returns null instead.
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

public class GroupMessageNotification extends LocalNotification {

  private final String intentUri;

  public GroupMessageNotification(String content, Date when, String tag, String intentUri, int callbackIntentId) {
    super(content, when, tag, callbackIntentId);
    this.intentUri = intentUri;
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
    // Fixed regardless of the int values given to the constructor.
    return 230;
  }

  @Override
  public int getIconRes() {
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
    // Uri.parse is reached only with a non-null string.
    if (intentUri != null) {
      return new Intent(Intent.ACTION_VIEW, Uri.parse(intentUri));
    }
    return null;
  }
}
