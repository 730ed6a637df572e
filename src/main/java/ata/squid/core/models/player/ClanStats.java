package ata.squid.core.models.player;

import ata.core.meta.JSONObjects;
import ata.core.meta.ModelException;

import java.util.Observable;
import java.util.SortedMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds clan stat totals plus an optional table mapping lowland equipment thresholds to bonus
 * values. The table stays null until updateLowlandStatsBuckets is called.
 */
public class ClanStats extends Observable {
    private int count = 0;
    private long attackBonus = 0;
    private long defenseBonus = 0;
    private long spyAttackBonus = 0;
    private long spyDefenseBonus = 0;
    private long totalCost = 0;
    private int maxCount = 0;

    private SortedMap<Long, Double> lowlandEquipmentBuckets;

    public synchronized long getAttackBonus() {
        return attackBonus;
    }

    public synchronized int getCount() {
        return count;
    }

    public synchronized long getDefenseBonus() {
        return defenseBonus;
    }

    public synchronized int getMaxCount() {
        return maxCount;
    }

    public synchronized long getSpyAttackBonus() {
        return spyAttackBonus;
    }

    public synchronized long getSpyDefenseBonus() {
        return spyDefenseBonus;
    }

    public synchronized long getTotalCost() {
        return totalCost;
    }

    /**
     * @return True if lowlandEquipmentBuckets is not null
     */
    public boolean lowLandBucketsExist() {
        return lowlandEquipmentBuckets != null;
    }

    /**
     * @param equipment A number of lowland equipment
     * @return The bonus of the smallest number of lowland equipment possible greater than the provided number, or null if there is none
     */
    public Double nextLowlandBonus(long equipment) {
        if(lowlandEquipmentBuckets != null && nextLowlandBonusBucket(equipment) != null) {
            return lowlandEquipmentBuckets.get(nextLowlandBonusBucket(equipment));
        }

        return null;
    }

    /**
     * @param equipment A number of lowland equipment
     * @return Returns the smallest number of lowland equipment possible greater than the provided number, or null if there is none
     */
    public Long nextLowlandBonusBucket(long equipment) {
        // An exact match is bumped by one so the result is strictly greater than equipment. For example,
        // with buckets 10 and 20, passing 10 gives 20. Throws when the buckets are null; gives null
        // when no key is greater.
        if(lowlandEquipmentBuckets.containsKey(equipment)) {
            equipment++;
        }

        if(lowlandEquipmentBuckets.tailMap(equipment).isEmpty()) {
            return null;
        }

        return lowlandEquipmentBuckets.tailMap(equipment).firstKey();
    }

    /**
     * @param equipment A number of lowland equipment
     * @return The bonus multiplier for the provided number of lowland equipment
     */
    public Double toLowlandBonus(long equipment) {
        // When the returned bucket is 0 and 0 is not a key, the lookup yields null.
        if(lowlandEquipmentBuckets != null) {
            return lowlandEquipmentBuckets.get(toLowlandBonusBucket(equipment));
        }

        return null;
    }

    /**
     * @param equipment A number of lowland equipment
     * @return The largest bucket not greater than the provided number, or 0 if there is none
     */
    public Long toLowlandBonusBucket(long equipment) {
        // headMap excludes its bound, so an exact match is checked first. For example, with
        // buckets 10 and 20, passing 15 gives 10 and passing 5 gives 0. Throws when the buckets
        // are null.
        if(lowlandEquipmentBuckets.containsKey(equipment)) {
            return equipment;
        } else if(!lowlandEquipmentBuckets.headMap(equipment).isEmpty()) {
            return lowlandEquipmentBuckets.headMap(equipment).lastKey();
        } else {
            return 0L;
        }
    }

    /**
     * Every listed key is required; a missing one throws JSONException partway through, leaving
     * earlier fields already overwritten.
     */
    public synchronized void update(JSONObject o) throws JSONException {
        count = o.getInt("count");
        attackBonus = o.getLong("attack");
        defenseBonus = o.getLong("defense");
        spyAttackBonus = o.getLong("spy_attack");
        spyDefenseBonus = o.getLong("spy_defense");
        totalCost = o.getLong("total_cost");
        maxCount = o.getInt("max_count");

        setChanged();
        notifyObservers();
    }

    @SuppressWarnings("unchecked")
    public void updateLowlandStatsBuckets(JSONObject json) throws JSONException, ModelException {
        // Replaces the whole table each call. The cast assumes buildMap returns a SortedMap, since
        // the bucket methods rely on headMap and tailMap.
        lowlandEquipmentBuckets = (SortedMap<Long, Double>) JSONObjects.buildMap(json, null, Long.class, Double.class);
    }

    /**
     * Adjusts maxCount by a delta, so a negative valueChange lowers it. Observers are not
     * notified.
     */
    public synchronized void updateMaxTotal(int valueChange) {
        maxCount += valueChange;
    }
}
