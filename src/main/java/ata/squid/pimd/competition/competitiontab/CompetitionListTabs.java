/*
 * Lists the competition-list tabs, each pairing a fixed position with its display label, and maps
 * a position back to its tab.
 */
package ata.squid.pimd.competition.competitiontab;

public enum CompetitionListTabs {
    UPCOMING(0, "Upcoming"),
    ACTIVE(1, "Active"),
    BATTLEPASS(2, "Battlepass"),
    FINISHED(3, "Ended");

    private final int position;
    private final String name;

    CompetitionListTabs(int position, String name) {
        this.position = position;
        this.name = name;
    }

    /**
     * Scans the values in declaration order for a matching position; any unmatched value, such as
     * 7 or -1, falls back to the first tab.
     */
    public static CompetitionListTabs fromInt(int position) {
        for (CompetitionListTabs e : CompetitionListTabs.values()) {
            if (e.position == position) {
                return e;
            }
        }
        return UPCOMING; // Default
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }
}
