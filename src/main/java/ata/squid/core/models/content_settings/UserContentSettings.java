/*
 * Model of a user's content flags and age-prompt counter, with a helper that combines two of the
 * boolean flags.
 */
package ata.squid.core.models.content_settings;

import ata.core.meta.Model;

public class UserContentSettings extends Model {
  public Boolean showAgePrompt;
  public int numAgePromptRequestsRemaining;
  public Boolean viewAdultContentEnabled;
  public Boolean socialFeaturesEnabled;

  /**
   * A null flag counts as false.
   */
  public Boolean getAllFeaturesEnabled() {
    // True only when both flags hold Boolean.TRUE; comparing from the TRUE side avoids unboxing a
    // null field.
    return Boolean.TRUE.equals(socialFeaturesEnabled) && Boolean.TRUE.equals(viewAdultContentEnabled);
  }
}
