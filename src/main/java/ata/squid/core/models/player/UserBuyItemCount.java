/*
 * Plain data model pairing a user and an item with a count and a reset date.
 */
package ata.squid.core.models.player;

import ata.core.meta.Model;

public class UserBuyItemCount extends Model {
  public int userId;
  public int itemId;
  public int count;
  public long resetDate;
}
