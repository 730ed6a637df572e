package ata.squid.core.models.content_settings;

import ata.core.meta.Model;

/**
 * Per-user content flags; the Boolean fields may be absent, so they can be null.
 */
public class UserContentSettings extends Model {
  public Boolean showAgePrompt;
  public int numAgePromptRequestsRemaining;
  public Boolean viewAdultContentEnabled;
  public Boolean socialFeaturesEnabled;

  /**
   * Both flags must be non-null, because the && unboxes them.
   */
  public Boolean getAllFeaturesEnabled() {
    return socialFeaturesEnabled && viewAdultContentEnabled;
  }
}
