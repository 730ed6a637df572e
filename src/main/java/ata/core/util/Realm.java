package ata.core.util;

/**
 * Defines constants for runtime environments.
 */
public class Realm {

    /**
     * The production runtime environment.
     */
    public static final String PROD = "prod";

    /**
     * The dev runtime environment.
     */
    public static final String DEVO = "devo";

}
