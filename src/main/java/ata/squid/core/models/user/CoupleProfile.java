/*
 * Holds a player's couple state: optional date and event details, stat bonuses, partner and online
 * flag, plus the required pending request count and next request cost.
 */
package ata.squid.core.models.user;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.models.player.Player;

import org.json.JSONException;
import org.json.JSONObject;

public class CoupleProfile extends Model {

	@JsonModel.Optional
	public CoupleDate dateObject;	
	
	@JsonModel.Optional
	public int eventType;
	
	@JsonModel.Optional
	public String eventName;
	
	@JsonModel.Optional
	public int eventStartDate;
	
	@JsonModel.Optional
	public int eventEndDate;

	public int pendingRequestCount;

	public int nextRequestCost;

	@JsonModel.Optional
	public long attackBonus;

	@JsonModel.Optional
	public long defenseBonus;
	
	@JsonModel.Optional
	public long spyattackBonus;

	@JsonModel.Optional
	public long spydefenseBonus;	
	
	@JsonModel.Optional
	public long startDate;
	
	@JsonModel.Optional
	public boolean isOnline;

	@JsonModel.Optional
	public Player partnerPlayer;
	
	/**
	 * Refreshes this instance in place from new JSON through the inherited loadFromJSON, so
	 * callers keep the same object. JSON and model errors pass through to the caller.
	 */
	public void update(JSONObject json) throws JSONException, ModelException {
        loadFromJSON(json);
    }

}
