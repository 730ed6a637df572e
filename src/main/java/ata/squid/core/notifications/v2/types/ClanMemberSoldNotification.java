/*
 * Builds a notification with the fixed type number 13. Its channel comes from the inherited
 * serverType, the inherited message is the title, a fixed translated action string is the body,
 * and tapping it views the stored URI.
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

public class ClanMemberSoldNotification extends LocalNotification {

  private final String intentUri;

  public ClanMemberSoldNotification(String content, Date when, String tag, String intentUri, int callbackIntentId) {
    // The fourth argument goes to the superclass as it is; this class keeps no copy of it.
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
    return 13;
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
    // With no URI there is nothing to view, so null is returned instead of an intent.
    if (intentUri != null) {
      return new Intent(Intent.ACTION_VIEW, Uri.parse(intentUri));
    }
    return null;
  }
}
