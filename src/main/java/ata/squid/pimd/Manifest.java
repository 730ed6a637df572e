package ata.squid.pimd;

/**
 * Holds two custom permission names as string constants.
 */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "ata.squid.pimd.permission.C2D_MESSAGE";
    public static final String RESTRICTED = "ata.squid.permission.RESTRICTED";
  }
}
