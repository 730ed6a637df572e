/*
 * Holds a player's achievement level and update time, and sorts newest first.
 */
package ata.squid.core.models.player;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.pimd.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerAchievement extends Model implements Comparable<PlayerAchievement>{
    public int level;
    public long lastUpdated;
    @JsonModel.Optional
    public int id;

    @Override
    public void loadFromJSON(JSONObject json) throws ModelException{
        super.loadFromJSON(json);

        try {
            // Payloads may send the id as "id" or as "achievement_id"; if neither is present, the
            // JSONException becomes a ModelException.
            if(!json.isNull("id")){
                id = json.getInt("id");
            }
            else{
                id = json.getInt("achievement_id");
            }

        }
        catch (JSONException exception){
            throw new ModelException(ActivityUtils.tr(R.string.error_json), exception);
        }
    }

    /**
     * Sorts newer first: if this is at 100 and other is at 200, the result is 100, so this sorts
     * after other.
     */
    public int compareTo(PlayerAchievement other){
        return (int)(other.lastUpdated - lastUpdated);
    }
}
