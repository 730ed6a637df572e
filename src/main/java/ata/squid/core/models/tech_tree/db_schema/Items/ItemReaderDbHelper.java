/*
 * Reads tech tree items from the counterunit SQLite table into Item objects and writes JSON item
 * data back into it. Lookups by id, sort type, base id, equipment slot, gift flag and restriction
 * group run raw SQL for ids, then resolve each id through getItem, which builds an Item from one
 * row via readCursorLineToItem and keeps it in itemsCache. Static maps remember id lists per query
 * key, so repeated lookups skip the database. writeJSONArray inserts a batch of items in one
 * transaction, and writeJSON, called once per item, also rewrites that item's rows in
 * item_locations and the item restriction group table.
 */
package ata.squid.core.models.tech_tree.db_schema.Items;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.DatabaseUtils;
import android.database.SQLException;

import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.tech_tree.db_schema.DbField;
import ata.squid.core.models.tech_tree.db_schema.DbHelper;

import com.annimon.stream.Stream;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.annimon.stream.Collectors.joining;

public class ItemReaderDbHelper {

    // caches for the tech tree data
    private static HashMap<Integer, Item> itemsCache = new HashMap<>();
    /**
     * Maps a base id to the ids of its items, filled by getItemsWithBaseId; the lists hold ids
     * rather than items, so each hit is still resolved through getItem and itemsCache.
     */
    private static HashMap<Integer, List<Integer>> baseIdToItemIds = new HashMap<>();
    /**
     * Holds ids per sort type; it is only filled by a query run without the active filter, so a
     * cached list may contain inactive items that callers filter afterwards.
     */
    private static HashMap<Item.SortType, List<Integer>> sortTypeIdToItemIds = new HashMap<>();
    /**
     * Keyed by the string "layer:location", for example "2:5", and also stores empty lists, so a
     * slot with no items is queried once.
     */
    private static HashMap<String, List<Integer>> equipmentIdToItemIds = new HashMap<>();
    /**
     * Holds only the ids of active giftable items; while the list is empty it counts as not
     * loaded, so if no active giftable item exists the query runs on every call.
     */
    private static ArrayList<Integer> giftableItems = new ArrayList<>();
    /**
     * Loaded once and reused; its order fixes both the column order of the batch insert and the
     * indexes stored in writeJSONArray's hashmap.
     */
    private static List<DbField> cachedItemContractColumnFields;

    private ItemReaderDbHelper() {

    }

    /**
     * Fills the column list on first use and returns the same list afterwards.
     */
    private static List<DbField> getCachedItemContractColumnFields(){
        if(cachedItemContractColumnFields == null) {
            cachedItemContractColumnFields = DbHelper.getFields(ItemContract.Column.class);
        }
        return cachedItemContractColumnFields;
    }


    /**
     * Returns the ids of items placed at a layer and location, reading item_locations on the first
     * call for that pair and serving later calls from equipmentIdToItemIds.
     */
    public static List<Integer> getEquipmentIds(int layer, int location) {
        // The key joins layer and location with a separator, so layer 1 location 23 and layer 12
        // location 3 map to different cached entries.
        if(equipmentIdToItemIds.containsKey("" +layer + ":" + location)) {
            return equipmentIdToItemIds.get("" + layer + ":" + location);
        }
        String query =
                "SELECT " + ItemPositionContract.Column.ID.name +
                        " FROM item_locations" +
                        " WHERE " + ItemPositionContract.Column.LAYER.name + " = " + layer +
                        " AND " + ItemPositionContract.Column.LOCATION.name + " = " + location;

        Cursor cursor = DbHelper.getInstance().db.rawQuery(query, null);
        // On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty list is cached.
        cursor.moveToFirst();
        List<Integer> itemIdResults = new ArrayList<>();
        while(!cursor.isAfterLast()){
            int id = cursor.getInt(cursor.getColumnIndex(ItemPositionContract.Column.ID.name));
            itemIdResults.add(id);
            cursor.moveToNext();
        }
        cursor.close();
        equipmentIdToItemIds.put("" + layer + ":" + location, itemIdResults);
        return itemIdResults;
    }

    /**
     * Get the equipment
     * @return a list of the items for a equip slot
     */
    public static ImmutableList<Item> getEquipmentItems(int layer, int location){
        // Guava's ImmutableList.copyOf rejects null elements, so every id here must resolve
        // through getItem to a non-null item.
        return ImmutableList.copyOf(getItems(getEquipmentIds(layer, location)));
    }

    /**
     * Returns the active items marked as giftable, querying the gift column only while
     * giftableItems is empty and resolving cached ids through getItems afterwards.
     */
    public static List<Item> getGiftableItems() {
        if(giftableItems.size() != 0) {
            return getItems(giftableItems);
        } else {
            LinkedList<Item> itemResults = new LinkedList<>();
            String query =
                    "SELECT " + ItemContract.Column.ID.name +
                            " FROM counterunit" +
                            " WHERE " + ItemContract.Column.GIFT.name + " = 1 ";

            Cursor cursor = DbHelper.getInstance().db.rawQuery(query, null);
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                int id = cursor.getInt(cursor.getColumnIndex(ItemContract.Column.ID.name));
                Item item = getItem(id);
                // The query does not filter on the active column, so inactive giftable items are
                // dropped here and their ids are not cached.
                if(item.isActive()) {
                    itemResults.add(item);
                    giftableItems.add(id);
                }
                cursor.moveToNext();
            }
            cursor.close();

            return itemResults;
        }
    }

    /**
     * Returns the active items among the given ids.
     */
    public static ImmutableList<Item> getActiveItems(List<Integer> ids) {
        String query =
                "SELECT " + ItemContract.Column.ID.name +
                        " FROM counterunit" +
                        " WHERE " + ItemContract.Column.ACTIVE.name + " = 1 and " + ItemContract.Column.ID.name + " in ( %s )";
        // The ids are joined with commas, so [1, 2] becomes "1,2".
        query = String.format(query, Stream.of(ids).map((element -> {
            return String.valueOf(element);
        })).collect(joining(",")));
        Cursor cursor = DbHelper.getInstance().db.rawQuery(query, null);
        cursor.moveToFirst();

        List<Integer> itemIdResults = new ArrayList<>();
        while(!cursor.isAfterLast()){
            itemIdResults.add(cursor.getInt(cursor.getColumnIndex(ItemPositionContract.Column.ID.name)));
            cursor.moveToNext();
        }
        cursor.close();
        // The rows come back in database order, not in the order of ids, and ids without an active
        // row are left out.
        return ImmutableList.copyOf(getItems(itemIdResults));
    }

    /**
     * Returns the item ids linked to any of the given restriction groups; an item in two of the
     * groups appears twice, and nothing is cached.
     */
    public static List<Integer> getItemIdsWithRestrictionGroups(List<Integer> restrictionGroups) {
        String query =
                "SELECT " + ItemRestrictionGroupContract.Column.ID.name +
                        " FROM " + ItemRestrictionGroupContract.TABLE_NAME +
                        " WHERE " + ItemRestrictionGroupContract.Column.RESTRICTION_GROUP.name + " in ( %s )";
        // As in getActiveItems, the groups are joined with commas, so [12, 15] becomes "12,15".
        query = String.format(query, Stream.of(restrictionGroups).map((element -> {
            return String.valueOf(element);
        })).collect(joining(",")));
        Cursor cursor = DbHelper.getInstance().db.rawQuery(query, null);
        cursor.moveToFirst();

        List<Integer> resultIds = new ArrayList<>();
        while(!cursor.isAfterLast()){
            resultIds.add(cursor.getInt(cursor.getColumnIndex(ItemRestrictionGroupContract.Column.ID.name)));
            cursor.moveToNext();
        }
        cursor.close();
        return resultIds;
    }


    /**
     * Get the rows count in the items table.
     * @return the number of rows in the items table
     */
    public static int getItemsRowCout(){
        // COUNT(*) always yields exactly one row, so reading column 0 after moveToFirst is sound
        // even for an empty table.
        Cursor c = DbHelper.getInstance().db.rawQuery("SELECT COUNT(*) FROM counterunit", null);
        c.moveToFirst();
        int itemsCount = c.getInt(0);
        c.close();
        return itemsCount;
    }

    /**
     * Keeps the order and length of ids, duplicates included, with one getItem call per entry; an
     * id of zero or less yields a null entry.
     */
    public static List<Item> getItems(List<Integer> ids) {
        List<Item> items = new ArrayList<>();
        for (int id : ids) {
            items.add(ItemReaderDbHelper.getItem(id));
        }
        return items;
    }
    /**
     * A convenience wrapper that returns items regardless of whether they are active.
     * @param type the type to query by.
     * @return the items having the sort type
     */
    public static Collection<Item> getItemsForSortType(Item.SortType type) {
        return getItemsForSortType(type, false);
    }

    /**
     * Returns ids of active avatar items straight from the table without caching them and without
     * loading the items themselves.
     */
    public static Collection<Integer> getAvatarIds() {
        String query =
                "SELECT " + ItemContract.Column.ID.name +
                        " FROM counterunit" +
                        " WHERE " + ItemContract.Column.SORT_TYPE.name + " = " + Item.SortType.toInt(Item.SortType.AVATAR) +
                        " and active = 1";

        Cursor cursor = DbHelper.getInstance().db.rawQuery(query, null);
        ArrayList<Integer> itemResults = new ArrayList<>();
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int id = cursor.getInt(cursor.getColumnIndex(ItemContract.Column.ID.name));
                itemResults.add(id);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            // A failure while reading is logged rather than thrown, and the ids read before it are
            // still returned.
            String errorMessage = "Error retrieving tech tree items for sort type " + Item.SortType.AVATAR + " Error message is: " + e.getMessage();
            DebugLog.e(errorMessage, new Exception(errorMessage));
        } finally {
            cursor.close();
        }
        return itemResults;
    }

    /**
     * Returns a list of item objects that have the specified sortType
     *
     * @param sortType The type of tech tree objects to be returned
     * @param onlyActive Whether only active items should be included in the result.
     * @return A list of item objects having the sortType.
     */
    public static Collection<Item> getItemsForSortType(Item.SortType sortType, boolean onlyActive) {
        // Cache hit: the stored list is the unfiltered result, so the active filter is applied in
        // memory here when onlyActive is true.
        if (sortTypeIdToItemIds.containsKey(sortType)) {
            List<Item> items = ItemReaderDbHelper.getItems(sortTypeIdToItemIds.get(sortType));
            List<Item> itemsMatchingOnlyActiveCriteria = new ArrayList<>();
            for(Item item : items) {
                if(!onlyActive || item.isActive()) {
                    itemsMatchingOnlyActiveCriteria.add(item);
                }
            }
            return itemsMatchingOnlyActiveCriteria;

        } else {

            LinkedList<Item> items = new LinkedList<>();
            // With onlyActive the SQL already restricts to active = 1; without it every item of
            // the sort type is fetched.
            String query =
                    onlyActive ?
                            "SELECT " + ItemContract.Column.ID.name +
                            " FROM counterunit" +
                            " WHERE " + ItemContract.Column.SORT_TYPE.name + " = " + Item.SortType.toInt(sortType) +
                            " and active = 1" : "SELECT " + ItemContract.Column.ID.name +
                            " FROM counterunit" +
                            " WHERE " + ItemContract.Column.SORT_TYPE.name + " = " + Item.SortType.toInt(sortType);

            Cursor cursor = DbHelper.getInstance().db.rawQuery(query, null);
            List<Integer> itemIdResults = new ArrayList<>();
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int id = cursor.getInt(cursor.getColumnIndex(ItemContract.Column.ID.name));
                    itemIdResults.add(id);
                    cursor.moveToNext();
                }
                // Every id is resolved to an item before filtering, so the isActive check below
                // uses the item model rather than the database flag alone.
                List<Item> tempItems = getItems(itemIdResults);

                List<Integer> idResults = new ArrayList<>();
                for(Item item : tempItems) {
                    if(!onlyActive || item.isActive()) {
                        items.add(item);
                        idResults.add(item.id);
                    }
                }
                // only a complete result may serve later calls without the active filter
                if (!onlyActive) {
                    sortTypeIdToItemIds.put(sortType, idResults);
                }

            } catch (Exception e) {
                // As in getAvatarIds, errors are logged and the items collected so far are
                // returned, and the sort type is not cached on that path.
                String errorMessage = "Error retrieving tech tree items for sort type " + sortType + " Error message is: " + e.getMessage();
                DebugLog.e(errorMessage, new Exception(errorMessage));
            } finally {
                cursor.close();
            }
            return items;
        }
    }

    /**
     * Retrieve all the items loaded into the app in the techtree of type. This is not limited to only 
     * items that a player can purchase.
     * @param type the type to query by.
     * @return the items of the type
     */
    public static List<Item> getItemsOfType(Item.Type type) {
        // Nothing is cached here, so each call runs the query and resolves every id through
        // getItem.
        List<Item> items = new ArrayList<>();
        String query =
                "SELECT " + ItemContract.Column.ID.name +
                        " FROM counterunit" +
                        " WHERE " + ItemContract.Column.TYPE.name + " = " + Item.Type.toInt(type);
        
        Cursor cursor = DbHelper.getInstance().db.rawQuery(query, null);
        cursor.moveToFirst();
        
        List<Integer> itemIdResults = new ArrayList<>();
        while(!cursor.isAfterLast()) {
            int id = cursor.getInt(cursor.getColumnIndex(ItemContract.Column.ID.name));
            itemIdResults.add(id);
            items.add(getItem(id));
            cursor.moveToNext();
        }
        cursor.close();
        return items;
    }
    
    /**
     * Returns a list of item objects that have the specified base id
     *
     * @param baseId The base id by which to return items
     * @return A list of item objects associated with the base id
     */
    public static List<Item> getItemsWithBaseId(int baseId) {
        // Cache hit: each id is resolved again through getItem, so the items come from itemsCache
        // or are reloaded one by one.
        if (baseIdToItemIds.containsKey(baseId)) {
            List<Integer> itemIds = baseIdToItemIds.get(baseId);
            List<Item> items = new ArrayList<>();
            for (int id : itemIds) {
                items.add(ItemReaderDbHelper.getItem(id));
            }
            return items;
        } else {
            List<Item> items = new ArrayList<>();
            String query =
                    "SELECT " + ItemContract.Column.ID.name +
                            " FROM counterunit" +
                            " WHERE " + ItemContract.Column.BASE_ID.name + " = " + baseId;

            Cursor cursor = DbHelper.getInstance().db.rawQuery(query, null);
            cursor.moveToFirst();
            List<Integer> itemIdResults = new ArrayList<>();
            while(!cursor.isAfterLast()){
                int id = cursor.getInt(cursor.getColumnIndex(ItemContract.Column.ID.name));
                itemIdResults.add(id);
                items.add(getItem(id));
                cursor.moveToNext();
            }
            // The id list is cached even when empty, so a base id with no items is not queried
            // again.
            baseIdToItemIds.put(baseId, itemIdResults);
            cursor.close();
            return items;
        }
    }


    /**
     * Returns one item by id, from itemsCache when present, otherwise by reading its row; a
     * missing or unreadable row yields a NonexistentItem placeholder rather than an exception.
     */
    public static Item getItem(Integer id) {

        // Ids of zero or less are logged and answered with null before any cache or database
        // lookup.
        if (id <= 0) {

            String message = "Retrieving nonexistent item_id 0";
            DebugLog.e(message, new Exception(message));
            return null;

        }

        // items are only cached after a successful fetch from the database
        if (itemsCache.containsKey(id)) {
            return itemsCache.get(id);
        }
        
        // The id is passed as a bound argument rather than concatenated into the SQL.
        Cursor cursor = DbHelper.getInstance().db.rawQuery("SELECT * FROM counterunit WHERE ID = ?", new String[] {id.toString()});
        
        Item item;
        
        try {
            // If no row matches, moveToFirst fails and the first getString in readCursorLineToItem
            // throws CursorIndexOutOfBoundsException, which the catch below turns into a
            // placeholder.
            cursor.moveToFirst();
            item = readCursorLineToItem(cursor);
            itemsCache.put(id, item);
    
        } catch(JSONException | CursorIndexOutOfBoundsException | ModelException e) {

            // return a placeholder item instead of null
            int rowCount = getItemsRowCout();
            String dbVersion = String.valueOf(DbHelper.getInstance().getVersion());
            String exceptionDetailMessage = "Cannot retrieve tech tree item id: " + id + " counterunit row count: " + rowCount + " techtree db version is: " + dbVersion;
            // The placeholder is not stored in itemsCache, so a later call for the same id reads
            // the database again.
            item = new Item.NonexistentItem(id);

            String exceptionLogMessage = "Error getting tech tree item " + id;
            DebugLog.e(exceptionLogMessage);
            DebugLog.e(exceptionDetailMessage);

            // Besides logging the id, row count and database version, a failed read flags the
            // whole tech tree for removal.
            SquidApplication.sharedApplication.techTree.markTechTreeForRemoval();
            
        } finally {
            cursor.close();
        }
        return item;
    }

    /**
     * Copies every column of the current row except optionals_json into a JSONObject as strings,
     * merges in the keys of the optionals JSON, and passes the result to Model.create.
     */
    private static Item readCursorLineToItem(Cursor cursor) throws JSONException, ModelException {
        // construct JSONObject based on values in cursor
        JSONObject itemData = new JSONObject();
        for (DbField field : getCachedItemContractColumnFields()) {
            if(field == ItemContract.Column.OPTIONALS_JSON) {
                continue;
            } else {
                // Each value is read as a string, so numbers and booleans reach Model.create as
                // text such as "1" or "0".
                itemData.put(field.name, cursor.getString(cursor.getColumnIndex(field.name)));
            }
        }

        String optionalsString = cursor.getString(cursor.getColumnIndex(ItemContract.Column.OPTIONALS_JSON.name));
        JSONObject optionalData = new JSONObject(optionalsString);
        Iterator<String> iterator = optionalData.keys();
        while(iterator.hasNext()) {
            String key = iterator.next();
            // JSONObject.put replaces an existing key, so an optional key named like a regular
            // column overrides that column's value.
            itemData.put(key, optionalData.get(key));
        }

        // return Item created from JSONObject
        return Model.create(Item.class, itemData);
    }
    
    /**
     * Turns one item JSON into a row array indexed by column position, and as a side effect
     * replaces the item's rows in item_locations and the restriction group table.
     */
    private static String[] writeJSON(JSONObject json, HashMap<String, Integer> hashmap, int columnsSize) throws JSONException {
        // all optional fields are stuffed into a json string and stored in a single column in the database
        JSONObject toWrite = new JSONObject();
        String[] insertionList = new String[columnsSize];
        Iterator<String> keys = json.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            // Every key that is not optional must name a column, since its array index is looked
            // up in hashmap.
            if (ItemContract.Column.isOptional(key)) {
                toWrite.put(key, value);
            } else if (ItemContract.isBooleanField(key)) {
                // Only the text "true" becomes "1": a JSON true gives "1", while false, "1" or
                // "yes" all give "0".
                boolean truthValue = (value.toString().equals("true"));
                insertionList[hashmap.get(key)] = truthValue ? "1" : "0";
            } else if (value.toString().equals("null")) {
                // A JSON null prints as "null"; that marker, like a column never set, is written
                // as SQL NULL by writeJSONArray.
                insertionList[hashmap.get(key)] = "null";
            } else {
                insertionList[hashmap.get(key)] = value.toString();
            }
        }
        // The optionals column is always set, to "{}" when the item has no optional keys.
        insertionList[hashmap.get("optionals_json")] = toWrite.toString();

        // getJSONArray throws JSONException when the key is missing, so every item JSON must carry
        // "restrictions" and "restriction_groups" arrays.
        JSONArray restrictionLocations = json.getJSONArray("restrictions");

        // An empty array leaves the item's existing location rows as they are; a non-empty one
        // deletes them all and inserts the new set.
        if (restrictionLocations.length() > 0) {
            long itemId = json.getInt("id");
            String query = "DELETE FROM item_locations WHERE " + ItemPositionContract.Column.ID.name + " = " + itemId;

            DbHelper.getInstance().db.execSQL(query);

            for (int i = 0; i < restrictionLocations.length(); i++) {
                JSONObject restrictionLocationObject = restrictionLocations.getJSONObject(i);
                // The "world" value of each restriction is stored as the layer.
                int layer = restrictionLocationObject.getInt("world");
                int location = restrictionLocationObject.getInt("location");
                ContentValues contentValues = new ContentValues();
                contentValues.put(ItemPositionContract.Column.ID.name, itemId);
                contentValues.put(ItemPositionContract.Column.LAYER.name, layer);
                contentValues.put(ItemPositionContract.Column.LOCATION.name, location);
                DbHelper.getInstance().db.insert("item_locations", null, contentValues);
            }
        }

        JSONArray restrictionGroups = json.getJSONArray("restriction_groups");
        // As with locations, an empty array keeps the stored groups and a non-empty one replaces
        // them.
        if(restrictionGroups.length() > 0) {
            long itemId = json.getInt("id");
            String query = "DELETE FROM " + ItemRestrictionGroupContract.TABLE_NAME + " WHERE " + ItemRestrictionGroupContract.Column.ID.name + " = " + itemId;
            DbHelper.getInstance().db.execSQL(query);
            for(int i = 0; i < restrictionGroups.length(); i++) {
                long restrictionGroup = restrictionGroups.getLong(i);
                ContentValues contentValues = new ContentValues();
                contentValues.put(ItemRestrictionGroupContract.Column.ID.name, itemId);
                contentValues.put(ItemRestrictionGroupContract.Column.RESTRICTION_GROUP.name, restrictionGroup);
                DbHelper.getInstance().db.insert(ItemRestrictionGroupContract.TABLE_NAME, null, contentValues);
            }
        }

        return insertionList;
    }

    /**
     * Writes a batch of item JSONs as one multi-row INSERT OR REPLACE into counterunit inside a
     * transaction, so a failure rolls back the item rows and the location and group rows written
     * by writeJSON.
     */
    public static synchronized void writeJSONArray(List<JSONObject> items) throws JSONException {
        DbHelper.getInstance().db.beginTransaction();

        // first we need to populate a hashmap that corresponds column names to indeces in the columns array
        HashMap<String, Integer> hashmap = new HashMap<>();
        List<DbField> columns = getCachedItemContractColumnFields();

        // INSERT OR REPLACE lets a row that conflicts with an existing row on a unique key replace
        // it instead of failing.
        String query = "INSERT OR REPLACE INTO counterunit ( ";
        query += columns.get(0).name;
        hashmap.put(columns.get(0).name, 0);
        // Column i of the insert and index i in hashmap refer to the same field, which keeps
        // writeJSON's array aligned with the column list.
        for (int i = 1; i < columns.size(); i++) {
            query += ", " + columns.get(i).name;
            hashmap.put(columns.get(i).name, i);
        }

        query += ") VALUES ";

        StringBuilder sb = new StringBuilder(query);

        try {
            for (JSONObject item : items) {
                sb.append("(");
                // now we parse the json data into a string array.

                String[] parsedItem = writeJSON(item, hashmap, columns.size());

                // All columns but the last are followed by ", "; nulls become the SQL keyword NULL
                // and other values are quoted.
                for (int i = 0; i < columns.size() - 1; i++) {
                    if (parsedItem[i] == null || parsedItem[i].equals("null")) {
                        sb.append("NULL").append(", ");
                    } else {
                        // appendEscapedSQLString wraps the value in single quotes and doubles any
                        // quote inside it, so "it's" becomes 'it''s'.
                        DatabaseUtils.appendEscapedSQLString(sb, parsedItem[i]);
                        sb.append(", ");
                    }
                }

                // The last column closes the tuple with "), " so the next item's tuple can follow.
                if (parsedItem[columns.size() - 1] == null || parsedItem[columns.size() - 1].equals("null")) {
                    sb.append("NULL").append("), ");
                } else {
                    DatabaseUtils.appendEscapedSQLString(sb, parsedItem[columns.size() - 1]);
                    sb.append("), ");
                }

            }



            // replace the trailing comma with a semicolon, then run the statement
            sb.replace(sb.length() - 2, sb.length(), ";");


            // All rows go to the database in this single statement.
            DbHelper.getInstance().db.compileStatement(sb.toString()).executeInsert();
            DbHelper.getInstance().db.setTransactionSuccessful();
        } catch (SQLException e) {
            String errorMessage = "Error writing tech tree updates. Error message is: " + e.getMessage();
            DebugLog.e(errorMessage, e);
            throw e;
        } finally {
            // Without setTransactionSuccessful, endTransaction rolls back, which covers the
            // rethrown SQLException and any JSONException from writeJSON.
            if (DbHelper.getInstance().db.isOpen() && DbHelper.getInstance().db.inTransaction()) {
                DbHelper.getInstance().db.endTransaction();
            }
        }
    }
}
