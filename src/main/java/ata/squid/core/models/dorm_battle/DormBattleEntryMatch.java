/*
 * Pairs two dorm battle entries as one match.
 */
package ata.squid.core.models.dorm_battle;

import ata.core.meta.Model;

public class DormBattleEntryMatch extends Model {
  public DormBattleEntry firstDormBattleEntry;
  public DormBattleEntry secondDormBattleEntry;
}
