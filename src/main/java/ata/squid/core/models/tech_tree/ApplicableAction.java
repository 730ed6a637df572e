package ata.squid.core.models.tech_tree;

/** Bit flags for actions.
 *  These can be combined to include multiple capabilities.
 * */

public class ApplicableAction {

    /**
     * Each value is a distinct bit, so a set of actions is tested with a bitwise AND, for example
     * ATTACK | MISSION_ATTACK is 0x11.
     */
    public static final int NONE = 0x0;
    public static final int ATTACK = 0x1;
    public static final int SPY_ATTACK = 0x2;
    public static final int GROUPMISSION_ATTACK = 0x4;
    public static final int GROUPMISSION_SPY_ATTACK = 0x8;
    public static final int MISSION_ATTACK = 0x10;
    public static final int MISSION_SPY_ATTACK = 0x20;

}
