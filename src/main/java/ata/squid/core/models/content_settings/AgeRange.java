/*
 * Model for one age range; end is a boxed Integer, so it may be null.
 */
package ata.squid.core.models.content_settings;

import ata.core.meta.Model;

public class AgeRange extends Model {
  public int rangeId;
  public int start;
  public Integer end;
}
