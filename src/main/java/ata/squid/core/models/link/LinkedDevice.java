/*
 * A device channel with its last-seen time, ordered so that the most recently seen device sorts
 * first.
 */
package ata.squid.core.models.link;

public class LinkedDevice implements Comparable<LinkedDevice> {

    public int channel;
    public long lastSeen;

    public LinkedDevice(int ch, long ls) {
        this.channel = ch;
        this.lastSeen = ls;
    }

    @Override
    public int compareTo(LinkedDevice another) {
        // Subtracts in reverse order and clamps to int range; e.g. this 100 and another 300 give
        // 200, so this sorts after another.
        final long resVal = another.lastSeen - this.lastSeen;
        if (resVal >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        } else if (resVal <= Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        } else {
            return (int) resVal;
        }
    }
}
