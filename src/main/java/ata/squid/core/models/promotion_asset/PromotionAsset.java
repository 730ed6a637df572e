/*
 * Promotion model whose server-time window includes startDate and excludes endDate.
 */
package ata.squid.core.models.promotion_asset;

import ata.core.meta.Model;
import ata.squid.core.application.SquidApplication;

public class PromotionAsset extends Model {
  public long startDate;
  public long endDate;
  public String assetName;
  public String target;

  public boolean isFutureAsset() {
    return SquidApplication.sharedApplication.getCurrentServerTime() < startDate;
  }

  /**
   * Active means the current server time is inside the start and end window.
   */
  public boolean isActive() {
    long now = SquidApplication.sharedApplication.getCurrentServerTime();
    return now >= startDate && now < endDate;
  }
}
