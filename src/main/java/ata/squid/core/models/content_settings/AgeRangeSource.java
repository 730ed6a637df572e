/*
 * String constants naming where an age range came from: user or google.
 */
package ata.squid.core.models.content_settings;

public class AgeRangeSource {
  public static final String USER = "user";
  public static final String GOOGLE = "google";
}
