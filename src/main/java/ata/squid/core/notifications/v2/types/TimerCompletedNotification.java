/*
 * Builds a timer-completion notification with the fixed type number 41. Its channel comes from the
 * inherited serverType, the inherited message is the title and a fixed translated action string is
 * the body. Tapping it gives an ACTION_VIEW intent on intentUri when a URI exists.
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

public class TimerCompletedNotification extends LocalNotification {

  /**
   * May be null; getIntent then returns null.
   */
  private final String intentUri;

  public TimerCompletedNotification(String content, Date when, String tag, String intentUri, int callbackIntentId) {
    super(content, when, tag, callbackIntentId);
    this.intentUri = intentUri;
  }

  @Override
  public CustomChannels getCustomChannel () {
    return NotificationChannels.fromType(serverType);
  }

  @Override
  public String getPrefString() {
    // No preference key is supplied for this type.
    return null;
  }

  @Override
  public int getType() {
    return 41;
  }

  @Override
  public int getIconRes() {
    // The common R is spelled out because the imported R is the pimd one.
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
