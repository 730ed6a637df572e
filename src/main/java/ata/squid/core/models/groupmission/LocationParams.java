/*
 * Places an element by relative height, width and offsets from top and left, with a repeat
 * interval and optional named animations.
 */
package ata.squid.core.models.groupmission;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

import java.io.Serializable;

public class LocationParams extends Model implements Serializable {
  public double relativeHeight;
  public double relativeWidth;
  public double relativeToTop;
  public double relativeToLeft;
  public long repeatInterval;

  @JsonModel.Optional
  public String animName;
  /**
   * Nested LocationParams of the same shape, so an animation can itself hold animations.
   */
  @JsonModel.Optional
  public ImmutableList<LocationParams> animations;
}
