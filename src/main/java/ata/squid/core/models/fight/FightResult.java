/*
 * Carries a fight outcome: story text, a win flag and optional losses, winnings, item lists and
 * defender details, including scouted buildings. FightResult and its nested ScoutResultBuilding
 * can both travel in an Android Parcel. writeToParcel stores the model's string form as one
 * string, and each CREATOR passes the parcel to Model.openParcel to rebuild the object.
 * ScoutResultBuilding extends the inherited JSON conversion by hand, because its world and
 * location pairs are excluded from automatic mapping and kept under the key "locations".
 */
package ata.squid.core.models.fight;

import android.os.Parcel;
import android.os.Parcelable;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FightResult extends Model implements Parcelable {
  public String story;
  public boolean won;

  @JsonModel.Optional public Long winnings;
  @JsonModel.Optional public Long unitsLost;
  @JsonModel.Optional public Long spyUnitsLost;
  @JsonModel.Optional public Long unitAttackLost;
  @JsonModel.Optional public Long unitSpyAttackLost;
  @JsonModel.Optional public Long clanWinnings;
  @JsonModel.Optional public ImmutableList<ScoutResultBuilding> defenderBuildings;
  @JsonModel.Optional public String defenderInfo;
  @JsonModel.Optional public int defenderId;
  @JsonModel.Optional public Long warTax;

  @JsonModel.Optional public ImmutableList<Integer> effectiveItemIdList;
  @JsonModel.Optional public ImmutableList<Integer> usedItemIdList;
  @JsonModel.Optional public ImmutableMap<Integer, Boolean> transientItemMap;

  @JsonModel.Optional public ImmutableList<AssassinateUnitKilled> defenderUnitsKilled;
  @JsonModel.Optional public Long defenderUnitsLost;
  @JsonModel.Optional public Long defenderSpyUnitsLost;

  public static class AssassinateUnitKilled extends Model {
    public int id;
    public int level;
    public long unitAttackLost;
    public long unitsKilled;
    public long unitSpyAttackLost;
  }

  public static class ScoutResultBuilding extends Model implements Parcelable {
    public int id;
    public int level;
    public int count;

    /**
     * Excluded from automatic JSON mapping; convertToJSON and loadFromJSON handle it as
     * "locations". Each inner list holds a world number, then a location number.
     */
    @JsonModel.NotJson
    public ImmutableList<ImmutableList<Long>> worldAndLocation;

    @Override
    public JSONObject convertToJSON() throws ModelException {
      // Inherited fields are written first, and the pairs are added on top of that object.
      JSONObject obj = super.convertToJSON();

      JSONArray jsonWorldAndLocation = new JSONArray();

      // Expects worldAndLocation to be set, as loadFromJSON always leaves it, and each inner list
      // to have at least two entries; only the first two are written.
      for (ImmutableList<Long> worldAndLocationUnit : worldAndLocation) {
        JSONArray worldAndLocationPairs = new JSONArray();
        worldAndLocationPairs.put(worldAndLocationUnit.get(0));
        worldAndLocationPairs.put(worldAndLocationUnit.get(1));
        jsonWorldAndLocation.put(worldAndLocationPairs);
      }

      try {
        // A failed put is ignored, and the object is returned without "locations".
        obj.put("locations", jsonWorldAndLocation);
      } catch (JSONException e) {
      }
      return obj;
    }

    @Override
    public void loadFromJSON(JSONObject obj) throws ModelException {
      super.loadFromJSON(obj);

      // The builder is built after the try, so pairs read before a failure are kept.
      ImmutableList.Builder<ImmutableList<Long>> builder = ImmutableList.builder();

      try {
        // A missing key or a malformed pair throws JSONException and ends the loop; e.g.
        // [[1,5],[2,"x"]] yields only [1,5], and no "locations" key yields an empty list.
        JSONArray worldAndLocationJSONList = obj.getJSONArray("locations");
        for (int i = 0; i < worldAndLocationJSONList.length(); i++) {
          JSONArray worldAndLocationPairs = worldAndLocationJSONList.getJSONArray(i);
          long worldNumber = worldAndLocationPairs.getLong(0);
          long locationNumber = worldAndLocationPairs.getLong(1);

          builder.add(ImmutableList.of(worldNumber, locationNumber));
        }
      } catch (JSONException e) {
      }

      // Always replaced and never null after loading, even when parsing stopped early.
      this.worldAndLocation = builder.build();
    }

    /**
     * Android uses this to rebuild the building from the single string that writeToParcel stores.
     */
    @JsonModel.NotJson
    public static final Creator<ScoutResultBuilding> CREATOR = new Creator<ScoutResultBuilding>() {
      @Override
      public ScoutResultBuilding createFromParcel(Parcel in) {
        return Model.openParcel(ScoutResultBuilding.class, in);
      }

      @Override
      public ScoutResultBuilding[] newArray(int size) {
        return new ScoutResultBuilding[size];
      }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // The whole object goes into the parcel as its string form; createFromParcel reads it back
      // through Model.openParcel, so the two must stay paired.
      dest.writeString(this.toString());
    }

    @Override
    public int describeContents() {
      return 0;
    }
  };

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.toString());
  }

  /**
   * Typed to FightResult, so a subclass without its own CREATOR comes back from a parcel as a
   * plain FightResult.
   */
  @JsonModel.NotJson
  public static final Parcelable.Creator<FightResult> CREATOR = new Parcelable.Creator<FightResult>() {
    @Override
    public FightResult createFromParcel(Parcel in) {
      return Model.openParcel(FightResult.class, in);
    }

    @Override
    public FightResult[] newArray(int size) {
      return new FightResult[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }
}
