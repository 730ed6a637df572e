/*
 * Holds the player's land property as an ordered list of worlds, with world id n stored at index
 * n-1. The list is built from a resource array of sizes, or rebuilt from a total land count by
 * updateNumberOfLands. Server JSON updates for buildings, land masks and next-land costs are
 * routed to the matching World. The batch update methods mark the object changed and notify
 * observers once per batch.
 */
package ata.squid.core.models.player;

import android.content.res.Resources;

import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.tech_tree.TechTree;
import ata.squid.pimd.R;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Property extends Observable {
    
    /**
     * Land count of a full world; updateNumberOfLands uses it to split a total into worlds.
     */
    public static final int PIMD_NUMBER_OF_LANDS_PER_WORLD = 62;

    private final List<World> worlds = new ArrayList<World>();

    public Property(TechTree techTree) {
        Resources res = SquidApplication.sharedApplication.getResources();
        int[] sizes = res.getIntArray(R.array.world_sizes);

        for (int i = 0; i < sizes.length; i++) {
            // World ids start at 1, matching the 1-based lookup in getWorld and the JSON keys in
            // updateLands.
            worlds.add(new World(techTree, i + 1, sizes[i]));
        }
    }

    public List<World> getAllWorlds() {
        // Returns the live list; updateNumberOfLands refills this same list, so a held reference
        // sees the rebuilt worlds.
        return worlds;
    }

    public ImmutableList<Building> getBuildings() {
        ImmutableList.Builder<Building> bldgs = ImmutableList.builder();
        for (World w : worlds) {
            bldgs.addAll(w.getBuildings());
        }

        return bldgs.build();
    }

    public int getTotalLandCount() {
        int worldSize = 0;
        for (World world : getAllWorlds()) {
            worldSize += world.getSize();
        }
        return worldSize;
    }

    public long getTotalNumLandsExplored() {
        long explored = 0;
        for(World world : this.worlds) {
            // Counts the set bits of each world's mask, one per explored land; for example, mask
            // 0b1011 counts 3.
            long landMask = world.getLandMask();
            while (landMask > 0) {
                if((landMask & 1) == 1) {
                    explored++;
                }
                landMask = (landMask >> 1);
            }
        }
        return explored;
    }

    public int getTotalWorlds() {
        return worlds.size();
    }

    public World getWorld(int worldId) {
        // An id past the last world returns null instead of throwing.
        if(worldId > this.worlds.size()) {
            return null;
        }

        return this.worlds.get(worldId - 1);
    }

    public synchronized void removeBuilding(JSONObject bldgJson) throws JSONException {
        World world = this.getWorld(bldgJson.getInt("world"));
        // A building for an unknown world is ignored.
        if(world == null) {
            return;
        }

        world.removeBuilding(bldgJson);
    }

    public synchronized void reset() {
        for(World world : this.worlds) {
            world.reset();
        }
    }

    public synchronized void updateBuilding(JSONObject bldgJson) throws JSONException{
        World world = this.getWorld(bldgJson.getInt("world"));
        if(world == null) {
            return;
        }

        world.updateBuilding(bldgJson);
    }

    public synchronized void updateBuildings(JSONArray bldgJson) throws JSONException{
        for(int i = 0; i < bldgJson.length(); i++) {
            this.updateBuilding(bldgJson.getJSONObject(i));
            // The object is marked changed per building, but observers are notified once after the
            // loop; an empty array marks nothing, so no notification goes out.
            this.setChanged();
        }

        this.notifyObservers();
    }

    public synchronized void updateLands(JSONObject landJson) throws JSONException{
        for(World world : this.worlds) {
            // update next land cost
            if(!landJson.isNull("next_land_costs")
                && !landJson.getJSONObject("next_land_costs").isNull(String.valueOf(worlds.indexOf(world) + 1))) {
                JSONObject next_land_costs = landJson.getJSONObject("next_land_costs");
                world.updateNextLandCost(next_land_costs.getLong(Integer.toString(worlds.indexOf(world) + 1)));
                this.setChanged();
            }

            // update land mask
            if(!landJson.isNull("land_masks")
                && !landJson.getJSONObject("land_masks").isNull(String.valueOf(worlds.indexOf(world) + 1))) {
                JSONObject land_masks = landJson.getJSONObject("land_masks");
                world.updateLand(land_masks.getLong(Integer.toString(worlds.indexOf(world) + 1)));
                this.setChanged();
            }
        }

        this.notifyObservers();
    }

    public synchronized void updateNumberOfLands(TechTree techTree, int numberOfLands) {
        this.worlds.clear();

        // calculates how many worlds
        int worldCount = ((numberOfLands - 1) / PIMD_NUMBER_OF_LANDS_PER_WORLD) + 1;
        for(int i = 0; i < worldCount; i++) {
            if(numberOfLands < PIMD_NUMBER_OF_LANDS_PER_WORLD) {
                // add smaller world for excess lands
                worlds.add(new World(techTree, i + 1, numberOfLands));
            }
            else {
                // add world that matches the size of pimd worlds.
                worlds.add(new World(techTree, i + 1, PIMD_NUMBER_OF_LANDS_PER_WORLD));

            }
            // Each new world is reset right away; this method sends no observer notification.
            worlds.get(i).reset();
            numberOfLands -= PIMD_NUMBER_OF_LANDS_PER_WORLD;
        }

    }

    public ImmutableList<Building> getBuildings(int worldId) {
        ImmutableList.Builder<Building> bldgs = ImmutableList.builder();
        // Unlike getWorld, an id past the end throws IndexOutOfBoundsException instead of
        // returning null.
        bldgs.addAll(worlds.get(worldId - 1).getBuildings());

        return bldgs.build();
    }

}
