package ata.squid.common.mission;

import ata.squid.core.models.mission.MissionResult;

/**
 * Callbacks for a mission result dialog, called in the order listeners were added.
 */
public interface MissionResultListener {
  /**
   * Notify listeners after mission completes or fails.
   */
  public void onMissionResult(MissionResult result);

  /**
   * Notify listeners after mission result is dismissed.
   */
  public void onMissionDismiss();
}
