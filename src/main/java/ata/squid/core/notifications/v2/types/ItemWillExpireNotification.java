package ata.squid.core.notifications.v2.types;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.format.DateUtils;

import ata.common.ActivityUtils;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.LocalNotification;
import ata.squid.pimd.R;

import java.util.Date;

/**
 * Reminder shown a configured number of seconds before a player item expires. It is built locally
 * with a fixed type id of 352 and a tag equal to the item id.
 */
public class ItemWillExpireNotification extends LocalNotification {

  private final String tag;

  public ItemWillExpireNotification(String content, Date when, String tag) {
    super(content, when, 352);
    // Each reminder counts as one unread notification.
    this.unreadCount = 1;
    this.tag = tag;
  }

  /**
   * Take a playerItem and turns it into a ItemWillExpireNotification. Returns null if no notification can/should be displayed.
   */
  static public ItemWillExpireNotification fromPlayerItem(PlayerItem playerItem) {
    SquidApplication squid = SquidApplication.sharedApplication;
    Resources resources = squid.getResources();
    long notifyBeforeSeconds = resources.getInteger(R.integer.notify_before_item_expiry_seconds);
    // Skip the reminder if its fire time is already at or before the current server time. For
    // example, with expiry at 1000, a lead of 300 and server time 800, 700 <= 800, so this returns
    // null.
    if (playerItem.expireDate - notifyBeforeSeconds <= squid.getCurrentServerTime()) {
      return null;
    }

    // We need the item name to provide a meaningful message.
    String itemName = squid.techTree.getItem(playerItem.id).name;
    String content = ActivityUtils.tr(R.string.item_will_expire, itemName).toString();
    // Fire the configured number of seconds before the item expires, in local time.
    long when = (squid.getLocalTimeFromServerTime(playerItem.expireDate) - notifyBeforeSeconds) * DateUtils.SECOND_IN_MILLIS;
    // The tag is the item id, so a later reminder for the same item carries the same tag.
    return new ItemWillExpireNotification(content, new Date(when), String.valueOf(playerItem.id));
  }

  @Override
  public CustomChannels getCustomChannel() {
    // Unlike the sibling types, this resolves the channel through CustomChannels directly.
    return CustomChannels.fromType(this.serverType);
  }

  @Override
  public String getPrefString() {
    // Returns a preference key rather than null, so this reminder is tied to that setting.
    return "other_notification";
  }

  @Override
  public String getTag() {
    return this.tag;
  }

  @Override
  public int getType() {
    return 352;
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
    return ActivityUtils.tr(R.string.notification_open_app);
  }

  @Override
  public Intent getIntent(Context context) {
    // No specific screen is opened for this notification.
    return null;
  }
}
