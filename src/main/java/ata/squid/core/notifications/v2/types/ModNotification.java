/*
 * Builds a notification whose type number is whatever the caller passes as notificationType, while
 * the channel is looked up from serverType, so the two may differ. The inherited message is the
 * title and a fixed translated action string is the body. Tapping it views intentUri with
 * ACTION_VIEW when set; otherwise getIntent returns null.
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

public class ModNotification extends LocalNotification {

  private final String intentUri;
  private final int notificationType;

  public ModNotification(String content, Date when, String tag, String intentUri, int serverType, int notificationType) {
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
    // The common R is named in full because the imported R belongs to pimd.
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
