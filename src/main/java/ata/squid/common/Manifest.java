/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package ata.squid.common;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ata.squid.pimd.permission.C2D_MESSAGE";
    }
}
