/*
 * Holds the user content settings and age gate settings parsed from the login packet, and exposes
 * them through getters, with a setter for the user settings only.
 */
package ata.squid.core.stores;

import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.models.content_settings.AgeGateSettings;
import ata.squid.core.models.content_settings.UserContentSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentSettingsStore {
    private static final String USER_CONTENT_SETTINGS_KEY = "user_content_settings";
    private static final String AGE_GATE_SETTINGS_KEY = "age_gate_settings";

    private UserContentSettings userContentSettings;
    private AgeGateSettings ageGateSettings;

    public AgeGateSettings getAgeGateSettings() {
        return ageGateSettings;
    }

    public UserContentSettings getUserContentSettings() {
        return userContentSettings;
    }

    public void setUserContentSettings(UserContentSettings userContentSettings) {
        this.userContentSettings = userContentSettings;
    }

    /**
     * Each key is optional: when a key is absent the matching field keeps its previous value,
     * which may be null before the first packet; a key that is present but not a JSON object makes
     * getJSONObject throw.
     */
    public  void updateWithLoginPacket(JSONObject contentSettings) throws JSONException, ModelException {
        if (contentSettings.has(USER_CONTENT_SETTINGS_KEY)) {
            this.userContentSettings = Model.create(UserContentSettings.class,
                    contentSettings.getJSONObject(USER_CONTENT_SETTINGS_KEY));
        }

        if (contentSettings.has(AGE_GATE_SETTINGS_KEY)) {
            this.ageGateSettings = Model.create(AgeGateSettings.class,
                    contentSettings.getJSONObject(AGE_GATE_SETTINGS_KEY));
        }
    }


}
