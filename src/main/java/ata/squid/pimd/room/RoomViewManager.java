/*
 * Holds shared dorm constants and a static flag that marks dorms as enabled.
 */
package ata.squid.pimd.room;

public class RoomViewManager {
    public static final int DORM_ACHIEVEMENT = 38;
    public static final int DORM_PROGRESS_REQUIREMENT = 2;
    public static boolean dormEnabled;
}
