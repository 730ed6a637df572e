/*
 * Job status enum in which each constant carries its wire string. A static table maps those
 * strings back to constants, and a transition check states which status changes are allowed.
 */
package ata.squid.core.models.collection_pack;

import java.util.HashMap;

public enum CollectionPackJobStatus {
    UNKNOWN("UNKNOWN"),
    RUNNING("RUNNING"),
    COMPLETED("COMPLETED"),
    CANCEL_PENDING("CANCEL_PENDING"),
    CANCELLED("CANCELLED");

    /**
     * Filled once in the static block from values(), so every constant is found by its own name
     * string.
     */
    private static final HashMap<String, CollectionPackJobStatus> lookupTable = new HashMap<>();
    private final String value;

    static {
        // On class init, fill in the look up table
        for (CollectionPackJobStatus e : values()) {
            lookupTable.put(e.value, e);
        }
    }
    private CollectionPackJobStatus(String val) {
        this.value = val;
    }

    /**
     * Exact, case-sensitive match only: "running" or null finds no entry and throws
     * IllegalArgumentException.
     */
    public static CollectionPackJobStatus fromString(String val) {
        CollectionPackJobStatus ret = lookupTable.get(val);
        if (ret == null) {
            throw new IllegalArgumentException("No CollectionPackJobStatus found with value " + val);
        }
        return ret;
    }

    public String getValue() {
        return value;
    }

    /**
     * Given the current state, is it valid to go to the given state?
     */
    public boolean isValidStateTransition(CollectionPackJobStatus to) {
        // Moving to the same state is always allowed, and any state may move to UNKNOWN. COMPLETED
        // and CANCELLED accept no other target. CANCEL_PENDING can reach COMPLETED or CANCELLED
        // but not RUNNING, so CANCEL_PENDING.isValidStateTransition(RUNNING) is false.
        switch(to) {
            case RUNNING:
                return this == UNKNOWN || this == RUNNING;
            case COMPLETED:
                return this == UNKNOWN || this == RUNNING || this == COMPLETED || this == CANCEL_PENDING;
            case CANCEL_PENDING:
                return this == UNKNOWN || this == RUNNING || this == CANCEL_PENDING;
            case CANCELLED:
                return this == UNKNOWN || this == CANCEL_PENDING || this == RUNNING || this == CANCELLED;
            case UNKNOWN:
                return true;
            default:
                return false;
        }
    }
}
