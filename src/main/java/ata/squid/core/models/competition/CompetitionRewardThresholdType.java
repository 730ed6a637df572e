/*
 * Int codes compared with CompetitionReward.thresholdType to sort tiers by kind.
 */
package ata.squid.core.models.competition;

public enum CompetitionRewardThresholdType {
  NONE(0),
  SCORE_ABSOLUTE(1),
  RANK(2);

  public int value;

  CompetitionRewardThresholdType(int value) {
    this.value = value;
  }
}
