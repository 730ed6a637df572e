/*
 * Enumerates three age range identifiers: child, teenager and adult.
 */
package ata.squid.core.models.content_settings;

public enum AgeRangeId {
  CHILD,
  TEENAGER,
  ADULT
}
