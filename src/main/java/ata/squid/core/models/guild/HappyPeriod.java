/*
 * Represents a multiplier period and who started it. compareTo orders periods by endTime only,
 * ascending, with explicit comparisons instead of subtraction.
 */
package ata.squid.core.models.guild;

import ata.core.meta.Model;

public class HappyPeriod extends Model implements Comparable<HappyPeriod> {
    public int starterUserId;
    public String starterUsername;
    public float multiplier;
    public int startTime;
    public int endTime;

    @Override
    public int compareTo(HappyPeriod another) {
        return (endTime < another.endTime) ? -1 : ((endTime > another.endTime) ? 1 : 0);
    }
}
