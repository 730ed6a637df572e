/*
 * Data model carrying a rewarded video's base and total compensation.
 */
package ata.squid.core.models.video_reward;

import ata.core.meta.Model;

public class AppLovinRewardedVideoCompensation extends Model {
    public int baseCompensation;
    public int totalCompensation;
}
