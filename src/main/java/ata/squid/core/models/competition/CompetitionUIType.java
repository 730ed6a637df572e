/*
 * Int codes compared with CompetitionProperties.uiType in the competition type checks.
 */
package ata.squid.core.models.competition;

public enum CompetitionUIType {
  DORM_BATTLE(1),
  BATTLE_PASS(2);

  public int value;

  CompetitionUIType(int value) {
    this.value = value;
  }
}
