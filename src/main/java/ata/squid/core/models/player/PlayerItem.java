/*
 * Tracks one item a player owns: its id, an optional expiry, and counts split by an outer key (the
 * world passed to setCount) and an inner location. loadFromJSON and setCount fill the nested map,
 * update merges another instance's counts into it, and the count getters sum slices of it. The map
 * starts null, so every getter assumes setCount has run at least once. The item also travels
 * through Android parcels in its string form.
 */
package ata.squid.core.models.player;

import android.os.Parcel;
import android.os.Parcelable;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.squid.pimd.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerItem extends Model implements Parcelable {
    @JsonModel.NotJson
    public static final Parcelable.Creator<PlayerItem> CREATOR = new Parcelable.Creator<PlayerItem>() {
        @Override
        public PlayerItem createFromParcel(Parcel parcel) {
            return openParcel(PlayerItem.class, parcel);
        }

        @Override
        public PlayerItem[] newArray(int size) {
            return new PlayerItem[size];
        }
    };

    @JsonModel.Optional
    public int id;
    @JsonModel.Optional
    public Long expireDate;
    @JsonModel.Optional
    public long lastModified;

    // The amount of items this user has that have this item id.
    // map of world_id --> location --> count
    // *NOT* final
    protected HashMap<Integer, HashMap<Integer, Integer>> countsByLocation;

    @Override
    public synchronized JSONObject convertToJSON() throws ModelException {
        // Adds a "count" key holding only the outer-key-0 total, not the sum across all keys.
        JSONObject json = super.convertToJSON();

        try {
            json.put("count", getInventoryCount());
        }
        catch (JSONException exception) { }

        return json;
    }

    public boolean existsAt(int ts) {
        // An item exists while any count is positive, or, with zero counts, while expireDate lies
        // after ts.
        return getCount() > 0 || (expireDate != null && expireDate > ts);
    }

    public int getCount() {
        int count = 0;
        // Sums every location under every outer key; for example, {0:{0:2}, 1:{3:1}} gives 3.
        Collection<HashMap<Integer, Integer>> worldCounts = countsByLocation.values();
        for (HashMap<Integer, Integer> counts: worldCounts)
            for (Integer amt: counts.values())
                count += amt;
        return count;
    }

    public Map<Integer, Map<Integer, Integer>> getCountsByLocation() {
        // Only the outer map is unmodifiable; the inner maps are the live HashMaps.
        return Collections.unmodifiableMap(countsByLocation);
    }

    // Key 1 of countsByLocation holds the equipped counts.
    public int getEquippedCount() {
        if (!countsByLocation.containsKey(1))
            return 0;

        int count = 0;
        Collection<Integer> amounts = countsByLocation.get(1).values();
        for (Integer amt: amounts)
            count += amt;
        return count;
    }

    public int getEquippedCountInLocations(Set<Integer> locations) {
        if (!countsByLocation.containsKey(1)) {
            return 0;
        }
        int count = 0;
        // Counts only locations present both in the stored map and in the argument; stored {2:1,
        // 4:3} with locations {4, 7} gives 3.
        Collection<Integer> locations_ = countsByLocation.get(1).keySet();
        for (Integer location_ : locations_) {
            if (locations.contains(location_)) {
                count += countsByLocation.get(1).get(location_);
            }
        }
        return count;
    }

    public List<Integer> getEquippedLocations() {
        List<Integer> locations = new ArrayList<>();

        if (countsByLocation.containsKey(1)) {
            for (Integer location : countsByLocation.get(1).keySet()) {
                int count = countsByLocation.get(1).get(location);
                // Locations holding a zero count are left out, and the list follows HashMap
                // iteration order rather than a sorted order.
                if (count > 0) {
                    locations.add(location);
                }
            }
        }
        return locations;
    }

    // Key 0 of countsByLocation holds the inventory counts.
    public int getInventoryCount() {
        if (!countsByLocation.containsKey(0))
            return 0;

        int count = 0;
        Collection<Integer> amounts = countsByLocation.get(0).values();
        for (Integer amt: amounts)
            count += amt;
        return count;
    }

    @Override
    public void loadFromJSON(JSONObject json) throws ModelException {
        super.loadFromJSON(json);
        try {
            // The id is taken from "id", then from a nested item.id, then from "item_id"; if none
            // is present, the JSONException becomes a ModelException.
            if (!json.isNull("id"))
                id = json.getInt("id");
            else if (!json.isNull("item") && !json.getJSONObject("item").isNull("id"))
                id = json.getJSONObject("item").getInt("id");
            else
                id = json.getInt("item_id");

            int worldId = 0, location = 0;
            // World and location are read only when both keys are present; otherwise the count
            // goes to world 0, location 0, which getInventoryCount includes.
            if (json.has("location") && json.has("world")) {
                location = json.getInt("location");
                worldId = json.getInt("world");
            }

            // "count" is required. The map is not cleared first, so loading into an existing
            // instance keeps counts stored under other keys.
            setCount(json.getInt("count"), worldId, location);
        } catch (JSONException e) {
            throw new ModelException(ActivityUtils.tr(R.string.error_json), e);
        }
    }

    public void setCount(int count, int world, int location) {
        if (countsByLocation == null)
            countsByLocation = new HashMap<>();
        if (!countsByLocation.containsKey(world))
            countsByLocation.put(world, new HashMap<Integer, Integer>());
        // Replaces rather than adds: setCount(3, 1, 5) followed by setCount(2, 1, 5) leaves 2.
        countsByLocation.get(world).put(location, count);
    }


    /**
     * Copies updates from item into this item
     */
    public void update(PlayerItem item) {
        // First update counts
        for (Entry<Integer, HashMap<Integer, Integer>> world : item.countsByLocation.entrySet()) {
            // Merges counts: entries in item overwrite matching ones here, and entries found only
            // here keep their values. expireDate is then taken from item even when it is null.
            for (Entry<Integer, Integer> location : world.getValue().entrySet()) {
                setCount(location.getValue(), world.getKey(), location.getKey());
            }
        }

        // Then any other update
        // At this point, this is just the expire date
        this.expireDate = item.expireDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Logs the same string before writing it, so each parcel write appears in the verbose log.
        DebugLog.v("MissionResult.writeToParcel", this.toString());
        out.writeString(this.toString());
    }
}
