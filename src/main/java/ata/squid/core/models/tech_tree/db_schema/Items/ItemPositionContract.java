/*
 * Defines the item_locations table, whose rows pair an id with a layer and a location, plus one
 * index on id and one on layer, location and id. Its columns are read reflectively from the Column
 * constants. None of these columns has a constraint, so the same id can appear in several rows.
 */
package ata.squid.core.models.tech_tree.db_schema.Items;

import android.database.sqlite.SQLiteDatabase;

import ata.squid.core.models.tech_tree.db_schema.DbField;
import ata.squid.core.models.tech_tree.db_schema.DbFieldType;
import ata.squid.core.models.tech_tree.db_schema.DbHelper;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public final class ItemPositionContract {

    public static final String TABLE_NAME = "item_locations";

    public static void createTable(SQLiteDatabase db) {
        List<DbField> fields = DbHelper.getFields(Column.class);
        DbHelper.createTableWithFields(db, TABLE_NAME, fields);

        List<List<DbField>> indexesList = new LinkedList<>();
        indexesList.add(Arrays.asList(Column.ID));
        // Creates idx_item_locations__layer_location_id.
        indexesList.add(Arrays.asList(Column.LAYER, Column.LOCATION, Column.ID));
        DbHelper.createIndexesOnFields(db, TABLE_NAME, indexesList);
    }

    private ItemPositionContract() {}

    public static class Column {
        public static final DbField ID = new DbField("id", DbFieldType.Integer);
        public static final DbField LAYER = new DbField("layer", DbFieldType.Integer);
        public static final DbField LOCATION = new DbField("location", DbFieldType.Integer);
    }
}
