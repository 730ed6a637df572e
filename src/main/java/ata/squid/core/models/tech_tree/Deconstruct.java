/*
 * Deconstruct holds the outcome of taking an item apart: a fixed base reward map plus an optional
 * list of item ids whose counts depend on the user. buildFromJson reads "rewards" and
 * "comparative_advantage_rewards" from a JSON object. getRewardsForUser then merges the
 * user-specific counts over a copy of the base map.
 */
package ata.squid.core.models.tech_tree;

import ata.core.meta.JSONObjects;
import ata.core.meta.ModelException;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Deconstruct implements Serializable {
    public Deconstruct(
            ImmutableMap<Integer, Integer> rewards,
            ImmutableList<Integer> items,
            int lowCount,
            int highCount) {
        this.rewards = rewards;
        this.items = items;
        this.lowCount = lowCount;
        this.highCount = highCount;
    }

    /**
     * A null or missing "rewards" gives an empty map, and the comparative block is used only when
     * it and both of its "items" and "counts" arrays are present; otherwise items is empty and
     * both counts stay 0.
     */
    public static Deconstruct buildFromJson(JSONObject object) throws JSONException,
                                                                      ModelException {
        ImmutableMap<Integer, Integer> rewards = object.isNull("rewards")
                ? ImmutableMap.<Integer, Integer>of()
                : JSONObjects.buildImmutableMap(object.getJSONObject("rewards"),
                                                Integer.class);

        ImmutableList<Integer> items;
        int highCount = 0;
        int lowCount = 0;

        if (!object.isNull("comparative_advantage_rewards")
                && !object.getJSONObject("comparative_advantage_rewards").isNull("items")
                && !object.getJSONObject("comparative_advantage_rewards").isNull("counts")) {
            JSONObject comparativeAdvantageRewards =
                    object.getJSONObject("comparative_advantage_rewards");
            JSONArray countsArray = comparativeAdvantageRewards.getJSONArray("counts");
            // Index 0 of counts is the high count and index 1 is the low count.
            highCount = countsArray.getInt(0);
            lowCount = countsArray.getInt(1);
            items = JSONObjects.buildImmutableList(
                    comparativeAdvantageRewards.getJSONArray("items"),
                    Integer.class);
        } else {
            items = ImmutableList.of();
        }

        return new Deconstruct(rewards, items, lowCount, highCount);
    }

    public Map<Integer, Integer> getRewardsForUser(int uid) {
        HashMap<Integer, Integer> map = new HashMap<>(this.rewards);
        // Without comparative advantage items only the base rewards apply.
        if (items.isEmpty())
            return map;
        // The uid picks one listed item by remainder: items [7, 9, 11] and uid 5 give 5 % 3 = 2,
        // so item 11 gets highCount and 7 and 9 get lowCount. A negative uid yields a negative
        // index, and get then throws.
        int highIndex = items.get(uid % items.size());
        for (Integer item : items)
            map.put(item, (item == highIndex) ? this.highCount : this.lowCount);
        return map;
    }

    private ImmutableMap<Integer, Integer> rewards;
    private ImmutableList<Integer> items;
    private int lowCount;
    private int highCount;
}
