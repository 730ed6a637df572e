/*
 * Model of one user's entry in a competition instance, mapping location numbers to item ids, with
 * a lookup that gives 0 for empty spots.
 */
package ata.squid.core.models.dorm_battle;

import ata.core.meta.Model;

import com.google.common.collect.ImmutableMap;

public class DormBattleEntry extends Model {
  public int userId;
  public int competitionInstanceId;
  public ImmutableMap<Integer, Integer> equipmentLocation;
  public boolean submitted;
  public int supportVotes;

  public int getItemForLocation(int location) {
    Integer itemId = equipmentLocation.get(location);
    // A location absent from the map yields 0; e.g. getItemForLocation(7) on the map {3=12}
    // returns 0.
    return itemId == null ? 0 : itemId;
  }
}
