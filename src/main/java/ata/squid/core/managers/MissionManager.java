/*
 * Caches the player's mission list and keeps it in step with server replies to mission calls.
 * getList fetches the list using the account's current attack and spy attack, then replaces the
 * cache. getDifficulty sends the cached mission ids and writes the returned difficulties into the
 * cached Mission objects. attempt posts a try, refreshes the AccountStore and copies the new
 * mastery into the cached mission. The list is guarded by this manager's monitor, and
 * getMissionList and getPendingMissionList return immutable snapshots.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.JSONObjects;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.models.mission.Mission;
import ata.squid.core.models.mission.MissionResult;
import ata.squid.core.stores.AccountStore;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MissionManager extends BaseRemoteManager {
    private final String TAG = getClass().getCanonicalName();

    private final AccountStore accountStore;
    /**
     * Mutable cache, read and written only while this manager's lock is held; each getList reply
     * replaces its whole contents.
     */
    private final List<Mission> missions = new ArrayList<Mission>();

    public MissionManager(Client client, AccountStore accountStore) {
        super(client);

        this.accountStore = accountStore;
    }
    
    /**
     * Linear scan that returns the first match, or null when the id is not cached, as happens
     * before any getList reply has arrived.
     */
    private synchronized Mission getMissionById(int id) {
    	for (Mission m : missions) {
    		if (m.id == id) return m;
    	}
    	return null;
    }
    
    private synchronized List<Integer> getMissionIds() {
        List<Integer> ret = new ArrayList<Integer>();

        for (Mission mission : missions) {
            ret.add(mission.id);
        }
        return ret;
    }

    /**
     * Updates the difficulty value of all the missions.
     * @param missionMap A map of the missions with their Id and difficulty.
	 */
	private synchronized void updateMissionDifficulty(ImmutableMap<Integer, Integer> missionMap){
    	// Missions missing from the map keep their earlier difficulty. Example: cached ids 3 and 7
    	// with map {3=2} give mission 3 difficulty 2 and leave mission 7 unchanged.
    	for(Mission mmission: missions){
    		if(missionMap.containsKey(mmission.id))
    			mmission.difficulty=missionMap.get(mmission.id);
    	}
    }

    public void attempt(int missionId, final RemoteClient.Callback<ata.squid.core.models.mission.MissionResult> callback) {
    	// Always sent as an empty list; the key is still part of the request.
    	ArrayList<Integer> transientItems = new ArrayList<Integer>();

        Bundle data = new Bundle();
        data.putInt("mission_id", missionId);
        data.putIntegerArrayList("transient_item_id", transientItems);

        ChainCallback<ata.squid.core.models.mission.MissionResult> thisCallback=new ChainCallback<ata.squid.core.models.mission.MissionResult>(callback) {
			@Override
			public MissionResult chain(JSONObject resp) throws JSONException, RemoteClient.FriendlyException {
				ata.squid.core.models.mission.MissionResult res=Model.create(ata.squid.core.models.mission.MissionResult.class,resp);
                accountStore.update(resp);

                Mission heldMission=MissionManager.this.getMissionById(res.missionId);
                if (heldMission != null){
                	//update mastery
                	res.previousMastery = heldMission.mastery;
                	heldMission.mastery=res.mastery;
                }
            	    
                return res;
			}
		};
		client.performRemoteCall("game/mission/attempt/", data, thisCallback);
    }

    
    /** 
     * 	Requests the difficulty of the known missions and stores it in the mission list.
     */
    public void getDifficulty(RemoteClient.Callback<ImmutableMap<Integer, Integer>> callback) {
    	Bundle data = new Bundle();
        data.putLong("current_attack", accountStore.getAttack());
        data.putLong("current_spy_attack", accountStore.getSpyAttack());

        // The ids are copied under the lock when this is called, so missions loaded later are left
        // out; before any getList reply the list is empty.
        data.putIntegerArrayList("mission_id", new ArrayList<Integer>(getMissionIds()));
        ChainCallback<ImmutableMap<Integer, Integer>> difficultyCallback = new ChainCallback<ImmutableMap<Integer, Integer>>(callback){

			@Override
			public ImmutableMap<Integer, Integer> chain(JSONObject resp) throws JSONException, ModelException {
				// Reply keys are read as mission ids and values as difficulties; the same map goes
				// to the caller after the cache is updated.
				ImmutableMap<Integer, Integer> subList=JSONObjects.buildImmutableMap(resp, Integer.class);

                MissionManager.this.updateMissionDifficulty(subList);
				return subList;
			}
        };
        client.performRemoteCall("game/mission/get_mission_difficulty/", data, difficultyCallback);
    }

    /**
     * The method lock covers only issuing the request; the reply is handled in chain, which takes
     * the lock itself. Missions absent from the new reply drop out of the cache, along with any
     * difficulty or mastery set earlier on their objects.
     */
    public synchronized void getList(final RemoteClient.Callback<ImmutableList<Mission>> urCallback) {
        Bundle data = new Bundle();
        data.putLong("current_attack", accountStore.getAttack());
        data.putLong("current_spy_attack", accountStore.getSpyAttack());
        
        
        client.performRemoteCall("game/mission/get_mission_list/", data,
            new ModelListCallback<Mission>(urCallback, Mission.class) {
            public ImmutableList<Mission> chain(JSONObject resp) throws JSONException, ModelException {
                ImmutableList<Mission> ret = super.chain(resp);
                // Clear-then-add runs inside chain, holding this manager's lock.
                synchronized (MissionManager.this) {
                    missions.clear();
                    missions.addAll(ret); 
                }
                return ret;
            }
        });
    }

    /**
     * Returns a copy, so later getList replies do not change a list that has already been
     * returned.
     */
    public synchronized ImmutableList<Mission> getMissionList() {
        ImmutableList.Builder<Mission> builder = ImmutableList.builder();
        builder.addAll(missions);
        return builder.build();
    }

    public synchronized ImmutableList<Mission> getPendingMissionList() {
        ImmutableList.Builder<Mission> builder = ImmutableList.builder();

        for (Mission mission : missions) {
            // Mastery 100 counts as finished: a mission at 99 is kept and one at 100 is skipped.
            if (mission.mastery == 100) {
                continue;
            }
            builder.add(mission);
        }
        return builder.build();
    }

    /**
     * Sends no parameters and passes the reply's hint string to the caller; a reply without a
     * "hint" key makes getString throw JSONException.
     */
    public void getUnlockHint(RemoteClient.Callback<String> urCallback) {
        ChainCallback<String> hintCallback = new ChainCallback<String>(urCallback){

			@Override
			public String chain(JSONObject resp) throws JSONException {
				return resp.getString("hint");
			}
        };
        client.performRemoteCall("game/mission/get_mission_unlock_hint/", hintCallback);
    }

}
