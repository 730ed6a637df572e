package ata.squid.common;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "ata.squid.pimd";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prodGoogle";
  public static final int VERSION_CODE = 618;
  public static final String VERSION_NAME = "7.59";
  public static final String GIT_HASH = "c7f6c77ac";

  public static final String FLAVOR_market = "google";
  public static final String FLAVOR_server = "prod";
}
