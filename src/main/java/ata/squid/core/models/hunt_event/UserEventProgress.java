/*
 * Holds the user's progress in one event, fetched from the "game/event/get_progress/" path with an
 * event_id parameter.
 */
package ata.squid.core.models.hunt_event;

import ata.core.meta.JsonModel;
import ata.core.meta.ModelException;
import ata.core.meta.RemoteSharedModel;

import com.google.common.collect.ImmutableMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserEventProgress extends RemoteSharedModel {
	@Override
	public String getRemotePath() {
		return "game/event/get_progress/";
	}

	@Override
	public String getRemoteIdParameter() {
		return "event_id";
	}

	public Boolean rewardAvailable;
	public Boolean rewardCollected;
	public Integer eventId;
  @JsonModel.Optional
  public Integer currentRewardTierId;
  @JsonModel.Optional
  public Integer currentRank;
  public Integer userItemCount;
  public ImmutableMap<Integer, Integer> topCollectorsProgress;

	public void updateProgress(JSONObject jsonObject) throws JSONException, ModelException {
		// Pushed progress is loaded from the given JSON and then marked as loaded successfully.
		loadFromJSON(jsonObject);
		this.loadedSuccessfully();
	}
}
