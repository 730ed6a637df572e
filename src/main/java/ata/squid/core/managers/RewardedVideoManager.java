/*
 * Thin wrappers over the server's rewarded-video endpoints: read the game state, ask whether a
 * placement may be watched, then report the start, finish or skip of one watch. Each placement
 * call sends the placement name and the placement JSON serialized to a string. The start, finish
 * and skip calls also send a watch UUID. Responses go to the caller's callback as raw JSON, and no
 * state is kept here.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;

import java.util.UUID;

import org.json.JSONObject;

public class RewardedVideoManager extends BaseRemoteManager {

    public RewardedVideoManager(Client client) {
        super(client);
    }

    public void getGameState(RemoteClient.Callback<JSONObject> callback) {
        client.performRemoteCall("game/rewarded_video/get_game_state/", callback);
    }

    /**
     * placementData must be non-null because it is serialized with toString().
     */
    public void canWatch(String placementName, JSONObject placementData, RemoteClient.Callback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putString("placement_name", placementName);
        params.putString("placement_data", placementData.toString());

        client.performRemoteCall("game/rewarded_video/can_watch/", params, callback);
    }

    public void startWatch(String placementName, JSONObject placementData, UUID watchId, RemoteClient.Callback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putString("placement_name", placementName);
        params.putString("placement_data", placementData.toString());
        // String.valueOf turns a null watchId into the text "null" rather than throwing.
        params.putString("watch_id", String.valueOf(watchId));

        client.performRemoteCall("game/rewarded_video/start_watch/", params, callback);
    }

    /**
     * Sends exactly the same parameter set as startWatch and skipWatch; only the endpoint differs.
     */
    public void finishWatch(String placementName, JSONObject placementData, UUID watchId, RemoteClient.Callback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putString("placement_name", placementName);
        params.putString("placement_data", placementData.toString());
        params.putString("watch_id", String.valueOf(watchId));

        client.performRemoteCall("game/rewarded_video/finish_watch/", params, callback);
    }

    public void skipWatch(String placementName, JSONObject placementData, UUID watchId, RemoteClient.Callback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putString("placement_name", placementName);
        params.putString("placement_data", placementData.toString());
        params.putString("watch_id", String.valueOf(watchId));

        client.performRemoteCall("game/rewarded_video/skip_watch/", params, callback);
    }
}
