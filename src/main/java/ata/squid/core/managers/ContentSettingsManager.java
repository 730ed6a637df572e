/*
 * Sends age-related requests to the server and, on success, parses each reply into
 * UserContentSettings, saves it in the content settings store, and then hands the same object to
 * the caller's callback, so the store is current before the callback runs.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.models.content_settings.UserContentSettings;
import ata.squid.core.stores.ContentSettingsStore;

import org.json.JSONObject;

public class ContentSettingsManager extends BaseRemoteManager {
    ContentSettingsStore contentSettingsStore;

    public ContentSettingsManager(Client client, ContentSettingsStore contentSettingsStore) {
        super(client);

        this.contentSettingsStore = contentSettingsStore;
    }

    /**
     * Sends an empty Bundle; the request carries no parameters.
     */
    public void requestAgePrompt(RemoteClient.Callback<UserContentSettings> callback) {
        Bundle bundle = new Bundle();
        this.client.performRemoteCall("game/user/request_age_prompt/", bundle, new ChainCallback<UserContentSettings>(callback) {
            @Override
            public UserContentSettings chain(JSONObject responseObject) throws ModelException {
                UserContentSettings contentSettings = Model.create(UserContentSettings.class, responseObject);
                contentSettingsStore.setUserContentSettings(contentSettings);

                return contentSettings;
            }
        });
    }

    /**
     * Either argument may be null and is then left out of the Bundle; with both null the request
     * goes out with no parameters at all.
     */
    public void updateAgeRange(Integer ageRangeId, String ageRangeSource, RemoteClient.Callback<UserContentSettings> callback) {
        Bundle bundle = new Bundle();

        if (ageRangeId != null) {
            bundle.putInt("age_range_id", ageRangeId);
        }

        if (ageRangeSource != null) {
            bundle.putString("age_range_source", ageRangeSource);
        }

        this.client.performRemoteCall("game/user/update_age_range/", bundle, new ChainCallback<UserContentSettings>(callback) {
            @Override
            public UserContentSettings chain(JSONObject responseObject) throws ModelException {
                UserContentSettings contentSettings = Model.create(UserContentSettings.class, responseObject);
                contentSettingsStore.setUserContentSettings(contentSettings);

                return contentSettings;
            }
        });
    }
}
