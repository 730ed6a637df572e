/*
 * Answers whether social features are off for the current user and, if so, which message to show.
 * Both checks read the user content settings from the shared application store.
 */
package ata.squid.pimd.content_settings;

import static ata.common.ActivityUtils.tr;

import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.content_settings.UserContentSettings;
import ata.squid.pimd.R;

public class ContentSettingsUtil {

    /**
     * Returns null only when settings exist with social features on. If social features are off
     * but adult content is allowed, the permanent message is shown; in every other case, including
     * a missing store or missing settings, the temporary-disabled message is shown.
     */
    public static CharSequence getMessageIfSocialFeaturesDisabled() {
        if (SquidApplication.sharedApplication.contentSettingsStore == null) {
            return tr(R.string.social_features_temporary_disabled_message);
        }
        UserContentSettings settings = SquidApplication.sharedApplication.contentSettingsStore.getUserContentSettings();
        if (settings != null && settings.socialFeaturesEnabled) {
            return null;
        }

        if (settings != null && settings.viewAdultContentEnabled) {
            return tr(R.string.social_features_disabled_message);
        }

        return tr(R.string.social_features_temporary_disabled_message);
    }

    public static boolean getSocialFeaturesDisabled() {
        // When the store does not exist yet, social features count as disabled. This null check is
        // also made in getMessageIfSocialFeaturesDisabled.
        if (SquidApplication.sharedApplication.contentSettingsStore == null) {
            return true;
        }
        UserContentSettings settings = SquidApplication.sharedApplication.contentSettingsStore.getUserContentSettings();
        // Missing settings count as disabled, just as a missing store does, so only an explicit
        // enabled flag returns false.
        if (settings != null && settings.socialFeaturesEnabled) {
            return false;
        }
        return true;
    }
}
