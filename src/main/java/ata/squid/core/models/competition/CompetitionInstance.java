/*
 * Schedules one run of a competition using integer server-time seconds, and finds its definition
 * through competitionId in the tech tree. Its phases are read from the current server time:
 * visible, then upcoming before progression starts, then active during progression. After
 * progression it stays active into the reward window while the given UserCompetition still has
 * uncollected levels. It counts as finished at rewardEndDate, or earlier once nothing is left to
 * collect. A value of 0 in an optional end date means there is no end. Equality and hashing use
 * only instanceId.
 */
package ata.squid.core.models.competition;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.application.SquidApplication;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class CompetitionInstance extends Model {
  public int instanceId;
  public int competitionId;
  public int progressionStartDate;
  public int lastUpdatedDate;
  public int visibleStartDate;
  @JsonModel.Optional public int scheduleInstanceId;
  @JsonModel.Optional public int randomizedPropertyId;
  @JsonModel.Optional public int visibleEndDate;
  @JsonModel.Optional public int progressionEndDate;
  @JsonModel.Optional public int rewardStartDate;
  @JsonModel.Optional public int rewardEndDate;
  @JsonModel.Optional public int activeStartDate;
  @JsonModel.Optional public int activeEndDate;
  @JsonModel.Optional public int cooldownEndDate;
  
  /**
   * Set from server time when the object is constructed.
   */
  public int modelUpdateTime = SquidApplication.sharedApplication.getCurrentServerTime();
  
  public boolean completed() {
    // A progressionEndDate of 0 means no end, so the instance never counts as completed.
    if (progressionEndDate==0) {
      return false;
    }
    return (SquidApplication.sharedApplication.getCurrentServerTime() >= progressionEndDate);
  }

  public boolean equals(Object other) {
    CompetitionInstance otherCI = (CompetitionInstance) other;
    if (otherCI==null) {
      return false;
    }
    // Uses only instanceId, matching hashCode, so two copies of the same instance count as equal
    // in sets and maps.
    return (otherCI.instanceId == instanceId);
  }
  
  public String formattedTimeToActiveEnd() {
    String text = "";
    
    if (timeToActiveEnd()>0) {
      text = "Ended";
    }

    return text;
  }
    
  public String formattedTimeToEnd() {
    final int time = timeToEnd();
    
    return getFormattedRemainingTime(time);
  }
  
  public String formattedTimeToExpire() {
    final int time = timeToExpire();
    
    return getFormattedRemainingTime(time);
  }
  
  public String formattedTimeToStart() {
    final int time = timeToStart();
    
    return getFormattedRemainingTime(time);
  }
  
  public Competition getCompetition() {
    // Falls back to the placeholder competition, so callers always get an object to query.
    Competition competition = SquidApplication.sharedApplication.techTree.competitions.get(competitionId);
    if (competition==null) {
      competition = new Competition.NonexistentCompetition();
    } 
    return competition;
  }
  
  public CompetitionReward getCompetitionRewardTier(UserCompetition competition, int level) {
    return getCompetition().getCompetitionRewardTier(competition.classId, level);
  }
  
  /**
   * Fills the two caller-supplied lists. Both are cleared first, so an early return leaves them
   * empty. ret1 gets the class's SCORE_ABSOLUTE tiers in ascending thresholdMin order. ret2 gets
   * its RANK tiers in descending order: rank tiers with thresholdMin 1, 4 and 11 come out as 11,
   * 4, 1. Tiers of any other type are dropped.
   */
  public void getCompetitionRewards(UserCompetition dcc, List<CompetitionReward> ret1, List<CompetitionReward> ret2) {
    ret1.clear();
    ret2.clear();
    
    final Competition dcf = getCompetition();
    if (dcc==null || dcf==null || dcf.rewards==null) { //if no data, just leave it empty
      return;
    }
    
    if (dcf.rewards.containsKey(String.valueOf(dcc.classId))) {
      for (CompetitionReward reward : dcf.rewards.get(String.valueOf(dcc.classId))) {
        if (reward.thresholdType == CompetitionRewardThresholdType.SCORE_ABSOLUTE.value)  {
          ret1.add(reward);
        } else if (reward.thresholdType == CompetitionRewardThresholdType.RANK.value) {
          ret2.add(reward);
        }
      }
      Collections.sort(ret1, new Comparator<CompetitionReward>() {
        @Override
        public int compare(CompetitionReward cr1, CompetitionReward cr2) {
          return cr1.compareTo(cr2);
        }
      });
      Collections.sort(ret2, new Comparator<CompetitionReward>() {
        @Override
        public int compare(CompetitionReward cr1, CompetitionReward cr2) {
          return cr2.compareTo(cr1);
        }
      });
    }
  }

  /**
   * Gives "" when the time is zero or negative. Otherwise it splits the seconds into hours,
   * minutes and seconds, with each part padded to two digits. Hours do not wrap at 24. For 3725 it
   * returns "01:02:05", and for 90061 it returns "25:01:01".
   */
  public String getFormattedRemainingTime(final long time) {
    if (time<=0) {
      return "";
    }
    
    final int hours = (int) Math.floor(time / 3600L);
    final int minutes = (int) Math.floor(time / 60L % 60L);
    final int seconds = (int) Math.floor(time % 60L);
    
    return (hours<10 ? "0" + hours : hours) +
        ":" + 
      (minutes<10 ? "0" + minutes : minutes) +
        ":" + 
      (seconds<10 ? "0" + seconds : seconds); 
  }
  
  public int hashCode() {
    return instanceId;
  }

  /**
   * The progression window includes both ends. Afterwards the instance stays active until
   * rewardEndDate, exclusive, but only while uncollected levels remain. With progression from 1000
   * to 2000 and rewardEnd at 3000, at time 2500 it returns true if one level is uncollected and
   * false if none are.
   */
  public boolean isActive(UserCompetition dcc) {
    final int currentTime = SquidApplication.sharedApplication.getCurrentServerTime();
    
    if (currentTime>=progressionStartDate && currentTime<=progressionEndDate) {
      return true;
    } else if (currentTime>=progressionEndDate && currentTime<rewardEndDate && dcc!=null && dcc.uncollectedLevels!=null && dcc.uncollectedLevels.size()>0) {
      return true;
    }

    return false;
  }

  public boolean isBattlePass() {
    return getCompetition().isBattlePass();
  }

  /**
   * A null dcc, or a null or empty uncollectedLevels list, counts as nothing left to collect. In
   * that case the instance is finished as soon as progression has ended.
   */
  public boolean isFinished(UserCompetition dcc) {
    final int currentTime = SquidApplication.sharedApplication.getCurrentServerTime();
    if (currentTime>=rewardEndDate) {
      return true;
    } else if (currentTime>=progressionEndDate && (dcc==null || dcc.uncollectedLevels==null || dcc.uncollectedLevels.size()==0)) {
      return true;
    }
    return false;
  }

  public boolean isGroupCompetition() {
    return getCompetition().isGroupCompetition();
  }

  public boolean isPremiumBattlePass() {
    return getCompetition().isPremiumBattlePass();
  }
  
  public boolean isUpcoming() {
    final int currentTime = SquidApplication.sharedApplication.getCurrentServerTime();
    
    // Half-open window: the instance is upcoming at visibleStartDate and stops being upcoming at
    // progressionStartDate.
    return (currentTime>=visibleStartDate && currentTime<progressionStartDate);
  }
  
  public boolean shouldDisplayLeaderboard() {
    return !getCompetition().shouldHideLeaderboard();
  }

  /**
   * A value of 0 means no end and gives Integer.MAX_VALUE. Otherwise it gives the seconds left,
   * which turn negative once the date has passed.
   */
  public int timeToActiveEnd() {
    if (activeEndDate == 0) {
      return Integer.MAX_VALUE;
    }

    return activeEndDate - SquidApplication.sharedApplication.getCurrentServerTime();
  }

  public int timeToEnd() {
    if (progressionEndDate == 0) {
      return Integer.MAX_VALUE;
    }
    
    return progressionEndDate - SquidApplication.sharedApplication.getCurrentServerTime();
  }
  
  public int timeToExpire() {
    if (rewardEndDate == 0) {
      return Integer.MAX_VALUE;
    }
    
    return rewardEndDate - SquidApplication.sharedApplication.getCurrentServerTime();
  }
  
  /**
   * There is no check for 0 here. Once progression starts the result is negative, and
   * getFormattedRemainingTime turns that into "".
   */
  public int timeToStart() {
    return progressionStartDate - SquidApplication.sharedApplication.getCurrentServerTime();
  }

  public boolean visible() {
    final int currentTime = SquidApplication.sharedApplication.getCurrentServerTime();
    // With no end date the instance stays visible for good from visibleStartDate. Otherwise both
    // ends of the window are inclusive.
    if (visibleEndDate==0) {
      return currentTime>=visibleStartDate;
    }
    return currentTime>=visibleStartDate && currentTime<=visibleEndDate;
  }
}
