/*
 * Holds a rewarded-video placement's watch and skip flags, remaining and maximum watch counts, and
 * next watch time.
 */
package ata.squid.core.models.rewarded_video;

import ata.core.meta.Model;

import java.util.Date;

public class RewardedVideoPlacementState extends Model {
    public boolean canWatch;
    public boolean canSkip;
    public int availableWatches;
    public int maxWatches;

    public Date nextWatchTime;
}
