/*
 * Fetches the full list of gift requests from a fixed remote path, with no id parameter, into
 * array.
 */
package ata.squid.core.models.social;

import ata.core.meta.ModelException;
import ata.core.meta.RemoteSharedModel;
import ata.squid.core.application.SquidApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GiftRequestList extends RemoteSharedModel {

    public static final int COMMON_ID = 0;

    public List<GiftRequest> array;

    public GiftRequestList(){
        array = new ArrayList<>();
    }

    /**
     * After the base loader fills array, the social store's gift request count is set to its size,
     * so the badge count matches the parsed list.
     */
    @Override
    public void loadFromJSON(JSONObject json) throws ModelException {
        super.loadFromJSON(json);
        SquidApplication.sharedApplication.socialStore.setGiftRequestCount(array.size());
    }

    /**
     * Only delegates to the parent.
     */
    @Override
    public void loadedSuccessfully() {
        super.loadedSuccessfully();
    }

    @Override
    public String getRemotePath() {
        return "game/gift/get_all_gift_requests/";
    }

    @Override
    public String getRemoteIdParameter() {
        return null;
    }
}
