/*
 * Model placing one item id at one location number.
 */
package ata.squid.core.models.dorm_battle;

import ata.core.meta.Model;

public class ItemLocation extends Model {
  public int itemId;
  public int location;
}
