/*
 * Tracks one world's land slots, keyed by single-bit locations 1L << i for each i below size, plus
 * a map of the buildings placed on them. reset rebuilds every slot. updateLand and getLandMask
 * convert between a bit mask and each slot's isUncovered state. Building changes come from scout
 * results or JSON, and each one replaces the whole Land object. Every method other than the
 * constructor that touches the maps or nextLandCost is synchronized.
 */
package ata.squid.core.models.player;

import ata.squid.core.models.fight.FightResult;
import ata.squid.core.models.tech_tree.TechTree;

import com.google.common.collect.ImmutableList;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class World
{
  public World(TechTree techTree, int id, int size)
  {
    this.id = id;
    this.size = size;
    this.techTree = techTree;
    lands = new TreeMap<Long, Land>();
    reset();
  }
  
  /**
   * Each entry is a [world, location] pair, and pairs for other worlds are skipped. Unit count
   * comes from the tech tree's stats for the scouted level, and the land is built with its flag
   * true.
   */
  public synchronized void addScoutResult(FightResult.ScoutResultBuilding scoutResultBuilding)
  {
    for(ImmutableList<Long> worldAndLocation : scoutResultBuilding.worldAndLocation)
    {
      long world = worldAndLocation.get(0);
      long location = worldAndLocation.get(1);
      
      if(world != getId())
      {
        continue;
      }
      
      ata.squid.core.models.tech_tree.Building building = techTree.getBuilding(scoutResultBuilding.id);
      lands.put(location,
          new Land(new Building(building,
          scoutResultBuilding.level,
          building.stats.get(scoutResultBuilding.level).unitCap),
          true,
          location));
      this.buildings.put(location, lands.get(location).getBuilding());
    }
  }
  
  public synchronized ImmutableList<Building> getBuildings()
  {
    return ImmutableList.copyOf(buildings.values());
  }
  
  public int getId()
  {
    return id;
  }
  
  /**
   * Bit i is set when the land at 1L << i is uncovered. A long holds 64 bits, so sizes above 64
   * cannot map one bit per land.
   */
  public synchronized long getLandMask()
  {
    long mask = 0L;
    for(int i = 0; i < getSize(); i++)
    {
      if((lands.get(1L << i).isUncovered()))
      {
        mask |= 1L << i;
      }
    }
    return mask;
  }
  
  public synchronized Land getLandSlot(long location)
  {
    return lands.get(location);
  }
  
  public synchronized ImmutableList<Land> getLands()
  {
    return ImmutableList.copyOf(lands.values());
  }
  
  public synchronized long getNextLandCost()
  {
    return nextLandCost;
  }
  
  public int getSize()
  {
    return size;
  }
  
  /**
   * The slot is cleared only when the stored building's id and level both match the JSON. The slot
   * is then replaced by an empty land with its flag true.
   */
  public synchronized void removeBuilding(JSONObject jsonBuidling) throws JSONException
  {
    long location = jsonBuidling.getLong("location");
    if(null == this.lands)
      return;
    Land land = this.lands.get(location);
    if(null == land)
      return;
    Building building = land.getBuilding();
    if(building == null)
      return;
    if(building.getId() != jsonBuidling.getInt("id"))
      return;
    if(building.getLevel() != jsonBuidling.getInt("level"))
      return;
    this.lands.put(location, new Land(null, true, location));
    this.buildings.remove(location);
  }
  
  public synchronized void reset()
  {
    lands = new TreeMap<Long, Land>();
    for (int i = getSize() - 1; i >= 0; i--)
    {
      lands.put(1L << i, new Land(1L << i));
    }
    buildings = new TreeMap<Long, Building>();
    nextLandCost = 0;
  }
  
  /**
   * Lands are not rebuilt here. Until reset runs, getLandMask and updateLand look up 1L << i up to
   * the new size and find no land beyond the old one.
   */
  public void setSize(int size)
  {
    this.size = size;
  }
  
  public synchronized void updateBuilding(JSONObject jsonBuilding) throws JSONException
  {
    long location = jsonBuilding.getLong("location");
    if(null == this.lands)
      return;
    Land land = this.lands.get(location);
    Building building = null;
    if(null != land)
      building = land.getBuilding();
    
    // A new Building is made only when something differs. An identical id, level and unit count
    // leaves the existing objects untouched.
    if(building == null || building.getId() != jsonBuilding.getInt("id")
        || building.getLevel() != jsonBuilding.getInt("level")
        || building.getUnitCount() != jsonBuilding.getInt("unit_count"))
    {
      building = new Building(techTree.getBuilding(jsonBuilding.getInt("id")),
          jsonBuilding.getInt("level"), jsonBuilding.getInt("unit_count"));
      lands.put(location,
          new Land(building, true, location));
      this.buildings.put(location, building);
    }
  }
  
  public synchronized void updateLand(long mask)
  {
    for (int i = 0; i < getSize(); i++)
    {
      // Despite its name, covered holds isUncovered. When it differs from mask bit i, the land is
      // rebuilt with the negated value and keeps its building. The mask then shifts right one bit
      // per slot.
      boolean covered = lands.get(1L << i).isUncovered();
      boolean newCovered = ((mask & 1L) == 1L);
      if (covered != newCovered)
      {
        lands.put(1L << i, new Land(lands.get(1L << i).getBuilding(),
            !covered, 1L << i));
      }
      mask >>= 1;
    }
  }
  
  public synchronized void updateNextLandCost(long nextLandCost)
  {
    this.nextLandCost = nextLandCost;
  }
  
  private Map<Long, Land> lands;
  private Map<Long, Building> buildings;
  private final int id;
  private int size;
  private long nextLandCost;
  private final TechTree techTree;
}
