/*
 * Wraps the server's dorm battle endpoints. Each public method packs its arguments into an Android
 * Bundle, makes one remote call under game/dorm_battle/, and hands the response to an anonymous
 * callback whose chain method parses it into the value the caller's callback gets. Calls that
 * change an entry (change, equip, unequip, submit) also push the parsed DormBattleEntry into the
 * shared CompetitionStore, and the active-entries call hands the store the whole list. Purchases
 * made while changing an entry, and the responses to votes, are written into the AccountStore
 * inventory, so both stores follow the server without a separate fetch. Match fetches and
 * single-entry lookups leave the stores untouched.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.common.BaseFragment;
import ata.squid.core.models.dorm_battle.DormBattleEntry;
import ata.squid.core.models.dorm_battle.DormBattleEntryMatch;
import ata.squid.core.stores.AccountStore;
import ata.squid.core.stores.CompetitionStore;

import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The manager responsible for calling the server's dorm battle service
 *
 */
public class DormBattleManager extends BaseRemoteManager {
	public static final int DORM_BATTLE_ROOM_NUMBER = 1;

	private final AccountStore accountStore;
	private final CompetitionStore competitionStore;

	public Integer incrementerHook;
	public Integer voteTokenId;
	public Integer supportVoteTokenId;

	/**
	 * Both stores are kept for the callbacks below, which write server results into them once each
	 * call returns.
	 */
	public DormBattleManager(Client client, AccountStore accountStore, CompetitionStore competitionStore) {
		super(client);
		this.accountStore = accountStore;
		this.competitionStore = competitionStore;
	}

	/**
	 * Sends the whole wanted layout plus any items to buy in one request. itemLocations maps
	 * location to item and purchaseItemCountMap maps an item key to a count; both go out as JSON
	 * strings, and the response carries the purchase results and the updated entry.
	 */
	public void changeEntry(int competitionInstanceId, Map<Integer, Integer> itemLocations,
            Map<Integer, Integer> purchaseItemCountMap,
			RemoteClient.Callback<DormBattleEntry> callback) {
		// A JSON object built from a map takes String keys, so each Integer key is turned into its
		// decimal text first; for example location 3 holding item 42 is sent as {"3":42}.
		Map<String, Integer> itemLocationsString = new HashMap<String,Integer>();
		for( Integer location : itemLocations.keySet()) {
			itemLocationsString.put( Integer.toString(location), itemLocations.get(location));
		}
        // Same key conversion for the purchase counts; an empty map is sent as {}.
        Map<String, Integer> purchaseItemCountMapString = new HashMap<String,Integer>();
        for( Integer k : purchaseItemCountMap.keySet() ) {
            purchaseItemCountMapString.put( Integer.toString(k), purchaseItemCountMap.get(k));
        }
		Bundle b = new Bundle();
		b.putInt("competition_instance_id", competitionInstanceId);
        b.putString("item_locations", new JSONObject(itemLocationsString).toString() );
        b.putString("purchase_item_count_map", new JSONObject(purchaseItemCountMapString).toString() );

		client.performRemoteCall("game/dorm_battle/change_and_submit_entry/", b,
				new ChainCallback<DormBattleEntry>(callback) {
			@Override
			public DormBattleEntry chain(JSONObject json) throws JSONException, RemoteClient.FriendlyException {
                // For some reason, purchase_results is a JSONArray
                JSONArray purchaseResults = json.getJSONArray("purchase_results");
                // For each purchase result, in order, the bought item and the user's buy counts
                // are updated and unit stats are recomputed, so stats are recalculated once per
                // result.
                int count = purchaseResults.length();
                for( int i = 0; i < count; i++ ) {
                    JSONObject purchaseResult = purchaseResults.getJSONObject(i);
                    accountStore.getInventory().updateItem( purchaseResult.getJSONObject("purchased_object") );
                    accountStore.getInventory().updateUserBuyItemCounts( purchaseResult.getJSONArray("user_buy_item_counts") );
                    accountStore.updateUnitStats();
                }
                // Only the last result's bank_account is applied, and none at all when nothing was
                // bought; with three results, only index 2 is read for the balance.
                if( count > 0) {
                    JSONObject lastPurchaseResult = purchaseResults.getJSONObject(count - 1);
                    accountStore.updateBankAccount( lastPurchaseResult.getJSONObject("bank_account"));
                }
				// Here the entry is nested under dorm_battle_entry, unlike equip, unequip and
				// submit, which parse the whole response as the entry. It is stored before it is
				// returned.
				DormBattleEntry dormBattleEntry = Model.create(DormBattleEntry.class, json.getJSONObject("dorm_battle_entry"));
				competitionStore.updateDormBattleEntry(dormBattleEntry);
				return dormBattleEntry;
			}
		});
	}

    /**
     * transientId is sent under the item_id key; the response body is the entry itself, which
     * replaces the stored one.
     */
    public void equipItem(int competitionInstanceId, int transientId, int location, RemoteClient.Callback<DormBattleEntry> callback) {
        Bundle bundle = new Bundle();
        bundle.putInt("competition_instance_id", competitionInstanceId);
        bundle.putInt("item_id", transientId);
        bundle.putInt("location", location);
        client.performRemoteCall("game/dorm_battle/equip_item/", bundle,
                new ChainCallback<DormBattleEntry>(callback) {
            @Override
            public DormBattleEntry chain(JSONObject json) throws JSONException, ModelException {
                DormBattleEntry dormBattleEntry = Model.create(DormBattleEntry.class, json);
                competitionStore.updateDormBattleEntry(dormBattleEntry);
                return dormBattleEntry;
            }
        });
    }

	/**
	 * Fetches all active entries; the list callback builds the models, then this override hands
	 * the complete list to CompetitionStore before returning it to the progress callback.
	 */
	public void getDormBattleEntries(BaseFragment.ProgressCallback<ImmutableList<DormBattleEntry>> pc) {

		client.performRemoteCall("game/dorm_battle/get_active_entries/",
                new ModelListCallback<DormBattleEntry>(pc, DormBattleEntry.class) {
			@Override
			public ImmutableList<DormBattleEntry> chain(JSONObject json) throws JSONException, ModelException {
                ImmutableList<DormBattleEntry> entries = super.chain(json);
                competitionStore.onDormBattleEntriesUpdated(entries);
                return entries;
			}
		});
	}

	/**
	 * Looks up one user's entry in a competition instance without touching CompetitionStore.
	 */
	public void getEntry(int userId, int competitionInstanceId, RemoteClient.Callback<DormBattleEntry> callback) {
        Bundle bundle = new Bundle();
        bundle.putInt("entry_user_id", userId);
        bundle.putInt("competition_instance_id", competitionInstanceId);
		client.performRemoteCall("game/dorm_battle/get_entry/", bundle,
				new ModelCallback<DormBattleEntry>(callback, DormBattleEntry.class) {
			@Override
			public DormBattleEntry chain(JSONObject json) throws ModelException {
				// An empty JSON object means the user has no entry, so the callback gets null
				// instead of a model built from nothing.
				if (json.length() == 0) {
					return null;
				}
				return super.chain(json);
			}
		});
	}

	/**
	 * Parses the response as a DormBattleEntryMatch; no store is updated.
	 */
	public void getMatch(int competitionInstanceId, RemoteClient.Callback<DormBattleEntryMatch> callback) {
		Bundle b = new Bundle();
		b.putInt("competition_instance_id", competitionInstanceId);

		client.performRemoteCall("game/dorm_battle/get_match/", b, new ChainCallback<DormBattleEntryMatch>(callback) {
			@Override
			public DormBattleEntryMatch chain(JSONObject json) throws JSONException, ModelException {
				return Model.create(DormBattleEntryMatch.class, json);
			}
		});
	}

    /**
     * The whole response is passed to the inventory as one item update and then returned raw to
     * the caller.
     */
    public void giveSupportVote(int receivingUserId, int competitionInstanceId, RemoteClient.Callback<JSONObject> callback) {
        Bundle bundle = new Bundle();
        bundle.putInt("receiving_user_id", receivingUserId);
        bundle.putInt("competition_instance_id", competitionInstanceId);
        client.performRemoteCall("game/dorm_battle/give_support_vote/", bundle,
                new ChainCallback<JSONObject>(callback) {
            @Override
            public JSONObject chain(JSONObject json) throws JSONException, ModelException {
                accountStore.getInventory().updateItem(json);
                return json;
            }
        });
    }

	/**
	 * Same shape as getMatch on the skip endpoint: the response is parsed as a
	 * DormBattleEntryMatch and no store is touched.
	 */
	public void skipMatch(int competitionInstanceId, RemoteClient.Callback<DormBattleEntryMatch> callback) {
		Bundle b = new Bundle();
		b.putInt("competition_instance_id", competitionInstanceId);
		client.performRemoteCall("game/dorm_battle/skip_match/", b, new ChainCallback<DormBattleEntryMatch>(callback) {
			@Override
			public DormBattleEntryMatch chain(JSONObject json) throws JSONException, ModelException {
				return Model.create(DormBattleEntryMatch.class, json);
			}
		});
	}

	/**
	 * Sends only the competition instance id, with no layout change, and stores the returned
	 * entry.
	 */
	public void submitEntry(int competitionInstanceId, RemoteClient.Callback<DormBattleEntry> callback) {
		Bundle b = new Bundle();
		b.putInt("competition_instance_id", competitionInstanceId);
		client.performRemoteCall("game/dorm_battle/submit_entry/", b,
				new ChainCallback<DormBattleEntry>(callback) {
			@Override
			public DormBattleEntry chain(JSONObject json) throws JSONException, ModelException {
				DormBattleEntry dormBattleEntry = Model.create(DormBattleEntry.class, json);
				competitionStore.updateDormBattleEntry(dormBattleEntry);
				return dormBattleEntry;
			}
		});
	}


    /**
     * Sends the same three values as equipItem to the unequip endpoint and stores the returned
     * entry in the same way.
     */
    public void unequipItem(int competitionInstanceId, int transientId, int location, RemoteClient.Callback<DormBattleEntry> callback) {
        Bundle bundle = new Bundle();
        bundle.putInt("competition_instance_id", competitionInstanceId);
        bundle.putInt("item_id", transientId);
        bundle.putInt("location", location);
        client.performRemoteCall("game/dorm_battle/unequip_item/", bundle,
                new ChainCallback<DormBattleEntry>(callback) {
            @Override
            public DormBattleEntry chain(JSONObject json) throws JSONException, ModelException {
                DormBattleEntry dormBattleEntry = Model.create(DormBattleEntry.class, json);
                competitionStore.updateDormBattleEntry(dormBattleEntry);
                return dormBattleEntry;
            }
        });
    }

	/**
	 * Votes for the winner of a match and updates the vote token item.
	 */
	public void voteOnMatch(int competitionInstanceId, int winningUserId, int losingUserId, RemoteClient.Callback<JSONObject> callback) {
		Bundle b = new Bundle();
		b.putInt("competition_instance_id", competitionInstanceId);
		b.putInt("winning_user_id", winningUserId);
        b.putInt("losing_user_id", losingUserId);
		// Both user ids are sent with the instance id; as in giveSupportVote, the response goes
		// straight into the inventory as an item update and is returned unparsed.
		client.performRemoteCall("game/dorm_battle/vote_on_match/", b,
				new ChainCallback<JSONObject>(callback) {
			@Override
			public JSONObject chain(JSONObject json) throws JSONException, ModelException {
                accountStore.getInventory().updateItem(json);
				return json;
			}
		});
	}


}
