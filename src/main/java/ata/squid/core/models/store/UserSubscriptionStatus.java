/*
 * Maps one subscription's state from server JSON. The generic load fills the plain fields, and the
 * platform is then set from the raw string.
 */
package ata.squid.core.models.store;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.models.store.subscriptions.Platform;

import org.json.JSONObject;

/**
 * The player's state of one subscription product: when it expires (server seconds, null when
 * unknown), whether it was cancelled, and the store platform it was bought on (null when the
 * server names none).
 */
public class UserSubscriptionStatus extends Model {
    public String productId;
    public Long expiryDate;
    public boolean cancelled;
    @JsonModel.NotJson
    public Platform platform;

    @Override
    public synchronized void loadFromJSON(JSONObject json) throws ModelException {
        super.loadFromJSON(json);
        // isNull is true both for a missing key and for a JSON null, so either case gives null. A
        // string that no Platform matches gives UNKNOWN, not null.
        platform = json.isNull("platform") ? null : Platform.fromString(json.optString("platform"));
    }
}
