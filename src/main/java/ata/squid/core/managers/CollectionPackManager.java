/*
 * Posts collection pack requests to the server: rolling or rerolling the rewards for a context
 * string, and fetching the odds for one pack. Roll and reroll send the same single "context" field
 * and take a ChainCallback that builds the list of reward rolls. The odds request hands the raw
 * JSON object to its callback.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.squid.core.models.collection_pack.CollectionPackRewardRoll;

import java.util.List;

import org.json.JSONObject;

public class CollectionPackManager extends BaseRemoteManager {

  public CollectionPackManager(Client client) {
    super(client);
  }

  public void fetchRolledCollectionPackRewardsRemote(String rewardContext, ChainCallback<List<CollectionPackRewardRoll>> callback) {
    Bundle bundle = new Bundle();
    bundle.putString("context", rewardContext);
    // These endpoint paths have no trailing slash, unlike the account endpoints.
    client.performRemoteCall("game/collection/roll_collection_pack", bundle, callback);
  }

  public void getCollectionPackOdds(int collectionPackId, RemoteClient.Callback<JSONObject> callback) {
    Bundle data = new Bundle();
    data.putInt("collection_pack_id", collectionPackId);
    client.performRemoteCall("game/collection/get_collection_pack_odds", data, callback);
  }

  public void rerollCollectionPackRemote(String rewardContext, ChainCallback<List<CollectionPackRewardRoll>> callback) {
    Bundle bundle = new Bundle();
    bundle.putString("context", rewardContext);
    client.performRemoteCall("game/collection/reroll_collection_pack", bundle, callback);
  }
}
