/*
 * One reward tier for a class, with its level and threshold type. It holds an inclusive range from
 * thresholdMin to thresholdMax and the Reward entries it grants. The natural order and
 * ThresholdMinComparator both sort by thresholdMin ascending. Equal thresholds compare as 0, so
 * Collections.sort, which is stable, keeps them in their existing order.
 */
package ata.squid.core.models.competition;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import com.google.common.collect.ComparisonChain;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

public class CompetitionReward extends Model implements Comparable, Serializable{
  public int id;
  public int classId;
  public int level;
  public int thresholdType;
  public int thresholdMin;
  /**
   * Read as the upper end of the range only for RANK tiers, in Competition.rewardForPlacement.
   */
  @JsonModel.Optional public int thresholdMax;
  public int collectableMode;
  public List<Reward> rewards;
  @JsonModel.Optional public CompetitionRewardProperties properties;
  
  @Override
  public int compareTo(Object another) {
    CompetitionReward datum = (CompetitionReward) another;
    
    int otherScore = datum.thresholdMin;
    if (this.thresholdMin==otherScore) {
      return 0;
    } else if (this.thresholdMin>otherScore) {
      return 1;
    } else {
      return -1;
    }
  }

  public static class CompetitionRewardProperties extends Model implements Serializable {
    public String rankName;
    public String assetName;
  }

  public static class ThresholdMinComparator implements Comparator<CompetitionReward> {
    public int compare(CompetitionReward datum1, CompetitionReward datum2) {
      return ComparisonChain.start().compare(datum1.thresholdMin, datum2.thresholdMin).result();
    }
  }
}
