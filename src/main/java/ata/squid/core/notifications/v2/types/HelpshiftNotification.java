/*
 * Builds a support-conversation notification with the fixed type number 351 and a channel taken
 * from serverType. The title is a fixed translated string, and the body is the inherited message
 * passed through Emoji.convertImageEmojiIfNeeded. Tapping it launches HomeActivity with a boolean
 * extra set to true, whose key is read from a string resource.
 */
package ata.squid.core.notifications.v2.types;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.LocalNotification;
import ata.squid.core.notifications.v2.NotificationChannels;
import ata.squid.pimd.HomeActivity;
import ata.squid.pimd.R;

import java.util.Date;

public class HelpshiftNotification extends LocalNotification {

  /**
   * Exposed both as a public constant and through getNotificationCategory, which returns this same
   * value.
   */
  public static final String PIMD_SUPPORT_CATEGORY = "2";
  public static String getNotificationCategory() {
    return PIMD_SUPPORT_CATEGORY;
  }

  public HelpshiftNotification(String content, Date when, int serverType) {
    super(content, when, serverType);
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
    return 351;
  }

  @Override
  public int getIconRes() {
    return ata.squid.common.R.drawable.notification_general;
  }

  @Override
  public CharSequence getTitle() {
    return ActivityUtils.tr(R.string.notification_helpshift);
  }

  @Override
  public CharSequence getMessage() {
    return Emoji.convertImageEmojiIfNeeded(message);
  }

  @Override
  public Intent getIntent(Context context) {
    Intent intent = new Intent(context, HomeActivity.class);
    // The extra's key is resolved through the shared application instance, not through the context
    // argument.
    intent.putExtra(SquidApplication.sharedApplication.getString(R.string.helpshift_show_conversation_extra), true);
    return intent;
  }
}
