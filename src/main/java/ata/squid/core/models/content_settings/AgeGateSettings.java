/*
 * Model carrying the list of age ranges used for age gating.
 */
package ata.squid.core.models.content_settings;

import ata.core.meta.Model;

import java.util.List;

public class AgeGateSettings extends Model {
  public List<AgeRange> ageRanges;
}
