/*
 * Tracks one user's state in a competition instance: class, division, lock state, score progress
 * and per-level collection lists. The lists start out empty. CompetitionInstance reads
 * uncollectedLevels to decide whether the instance stays active into the reward window. rank()
 * returns null when no progress has been set.
 */
package ata.squid.core.models.competition;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;

public class UserCompetition extends Model {
  public static enum State {
    UNLOCKED,
    LOCKED;
  }

  public static class Progress extends Model {
    public long score;
    public ImmutableMap<String, Integer> actionPoints;
    @JsonModel.Optional public int rank;
  }

  public int userId;
  public int classId;
  public int competitionInstanceId;
  public int lastUpdatedDate;
  public int divisionId;

  public Progress progress;
  public State state;

  public List<Integer> levelsCollected = new ArrayList<Integer>();
  /**
   * While this list is non-empty, CompetitionInstance.isActive keeps the instance active after
   * progression ends, until rewardEndDate.
   */
  public List<Integer> uncollectedLevels = new ArrayList<Integer>();
  @JsonModel.Optional public List<Integer> levelsAvailable = new ArrayList<Integer>();
  @JsonModel.Optional public List<Integer> levelsExcluded = new ArrayList<Integer>();

  @JsonModel.Optional public int participantId;

  public boolean isLevelCollected(int level) {
    // The int level is boxed to an Integer, so contains matches by value.
    return levelsCollected.contains(level);
  }

  public Integer rank() {
    if (progress != null) {
      return progress.rank;
    } else {
      return null;
    }
  }
}
