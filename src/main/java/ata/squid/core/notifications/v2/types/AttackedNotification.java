/*
 * Describes an attack notification for display: the channel is looked up from the inherited
 * serverType, the type number is fixed at 15, the inherited message becomes the title and a fixed
 * translated action string becomes the body. Tapping it views the supplied URI when one was given;
 * otherwise getIntent yields null.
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

public class AttackedNotification extends LocalNotification {

  private final String intentUri;

  public AttackedNotification(String content, Date when, String tag, String intentUri, int callbackIntentId) {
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
    return 15;
  }

  @Override
  public int getIconRes() {
    // Fully qualified because the imported R is the pimd one, not the common one that holds this
    // drawable.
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
