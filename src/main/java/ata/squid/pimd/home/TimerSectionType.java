/*
 * Maps the timer tab kinds to the fixed ints used in fragment arguments and back, through a lookup
 * table filled once from values().
 */
package ata.squid.pimd.home;

import java.util.HashMap;

public enum TimerSectionType {
    UNKNOWN(-1),
    COLLECTION_PACK_MULTI_OPEN(0),
    TIMER_BOXES(1),
    PET_CAPSULES(2);

    private static HashMap<Integer, TimerSectionType> lookupTable = new HashMap<>();

    static {
        for (TimerSectionType s : values()) {
            lookupTable.put(s.value, s);
        }
    }

    private int value;

    TimerSectionType(int value) {
        this.value = value;
    }

    /**
     * Any int without a matching constant, including -1, yields UNKNOWN rather than null.
     */
    public static TimerSectionType fromInt(int value) {
        TimerSectionType res = lookupTable.get(value);
        if(res != null) {
            return res;
        }
        return UNKNOWN;
    }

    public int getValue() {
        return value;
    }
}
