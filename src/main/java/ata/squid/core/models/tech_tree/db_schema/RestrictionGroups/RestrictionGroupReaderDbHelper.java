/*
 * Reads and writes rows of the restriction_groups SQLite table through the shared DbHelper
 * database. getRestrictionGroups maps a group number to its active locations, keyed by world
 * (stored in the LAYER column), and keeps each result in a static map for the life of the process.
 * getRestrictionGroupsFromPlacement does the reverse lookup without a cache and lists the active
 * groups that cover one world and location. writeJSONArray parses JSON objects and inserts or
 * replaces their rows.
 */
package ata.squid.core.models.tech_tree.db_schema.RestrictionGroups;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ata.squid.core.models.tech_tree.db_schema.DbHelper;
import ata.squid.core.models.tech_tree.db_schema.Items.RestrictionGroupContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RestrictionGroupReaderDbHelper {

    /**
     * Keyed by restriction group. Each value is the world-to-locations map built on the first
     * lookup of that group, and later calls return that same instance.
     */
    private static Map<Integer, Map<Integer, Set<Integer>>> restrictionGroupsCache =
            new HashMap<Integer, Map<Integer, Set<Integer>>>();

    /**
     * Private constructor, so all access goes through the static methods.
     */
    private RestrictionGroupReaderDbHelper() {
    }

    /**
     * Returns each world mapped to the set of active locations in the group. A group with no
     * active rows yields an empty map, which is cached as well, so that group is not queried
     * again.
     */
    public static Map<Integer, Set<Integer>> getRestrictionGroups(int group) {
        if (restrictionGroupsCache.containsKey(group)) {
            return restrictionGroupsCache.get(group);
        }

        String query = "SELECT " +
                RestrictionGroupContract.Column.LAYER.name +
                "," +
                RestrictionGroupContract.Column.LOCATION.name +
                " FROM " +
                "restriction_groups" +
                " WHERE " +
                RestrictionGroupContract.Column.RESTRICTION_GROUP.name +
                " = " +
                group +
                " AND " +
                RestrictionGroupContract.Column.ACTIVE.name +
                " = 1";

        Cursor cursor = DbHelper.getInstance().db.rawQuery(query, null);
        // On an empty result, moveToFirst leaves isAfterLast true, so the loop body never runs.
        cursor.moveToFirst();
        HashMap<Integer, Set<Integer>> restrictionWorldLocation = new HashMap<>();
        while (!cursor.isAfterLast()) {
            int world = cursor.getInt(cursor.getColumnIndex(RestrictionGroupContract.Column.LAYER.name));
            int location = cursor.getInt(cursor.getColumnIndex(RestrictionGroupContract.Column.LOCATION.name));
            // Groups rows by world: rows (world 1, loc 5), (1, 7) and (2, 5) give {1: {5, 7}, 2:
            // {5}}. A repeated location within one world collapses into the set.
            Set<Integer> locationSet = restrictionWorldLocation.get(world);
            if (locationSet == null) {
                locationSet = new HashSet<>();
                restrictionWorldLocation.put(world, locationSet);
            }
            locationSet.add(location);
            cursor.moveToNext();
        }
        cursor.close();
        restrictionGroupsCache.put(group, restrictionWorldLocation);
        return restrictionWorldLocation;
    }

    /**
     * Lists the group of every active row that matches this world and location. A group is listed
     * again for each extra matching row, and the list is empty when nothing matches.
     */
    public static List<Integer> getRestrictionGroupsFromPlacement(int world, int location) {
        String query = "SELECT " +
                RestrictionGroupContract.Column.RESTRICTION_GROUP.name +
                " FROM " +
                "restriction_groups" +
                " WHERE " +
                RestrictionGroupContract.Column.LAYER.name +
                " = " +
                world +
                " AND " +
                RestrictionGroupContract.Column.LOCATION.name +
                " = " +
                location +
                " AND " +
                RestrictionGroupContract.Column.ACTIVE.name +
                " = 1";

        Cursor cursor = DbHelper.getInstance().db.rawQuery(query, null);
        cursor.moveToFirst();
        List<Integer> restrictionGroups = new ArrayList<>();
        while (!cursor.isAfterLast()) {
            restrictionGroups.add(cursor.getInt(cursor.getColumnIndex(RestrictionGroupContract.Column.RESTRICTION_GROUP.name)));
            cursor.moveToNext();
        }
        cursor.close();
        return restrictionGroups;
    }

    /**
     * Synchronized, so writers going through this method run one at a time. Each object needs
     * integer keys restriction_group, world and location and a boolean key active. A missing or
     * mistyped key throws JSONException, and the objects processed before it stay written because
     * each insert runs on its own. On a constraint clash, CONFLICT_REPLACE deletes the old row and
     * inserts this one.
     */
    public static synchronized void writeJSONArray(List<JSONObject> array) throws JSONException {
        for (int i = 0; i < array.size(); ++i) {
            JSONObject obj = array.get(i);
            int restrictionGroup = obj.getInt("restriction_group");
            int world = obj.getInt("world");
            int location = obj.getInt("location");
            boolean active = obj.getBoolean("active");
            ContentValues values = new ContentValues();
            values.put(RestrictionGroupContract.Column.RESTRICTION_GROUP.name, restrictionGroup);
            values.put(RestrictionGroupContract.Column.LAYER.name, world);
            values.put(RestrictionGroupContract.Column.LOCATION.name, location);
            // ContentValues stores the boolean, and SQLite keeps it as 1 or 0, which matches the
            // ACTIVE = 1 filter in both reads.
            values.put(RestrictionGroupContract.Column.ACTIVE.name, active);
            DbHelper dbHelper = DbHelper.getInstance();
            dbHelper.db.insertWithOnConflict("restriction_groups", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
