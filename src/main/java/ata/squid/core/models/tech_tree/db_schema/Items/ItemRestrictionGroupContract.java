/*
 * Defines the item_restriction_groups table, which links an item id to a restriction group, one
 * row per pair. createTable builds it from the Column fields and adds separate indexes on id and
 * on restriction_group, the two columns that item lookups and per-item deletes filter on.
 */
package ata.squid.core.models.tech_tree.db_schema.Items;

import android.database.sqlite.SQLiteDatabase;

import ata.squid.core.models.tech_tree.db_schema.DbField;
import ata.squid.core.models.tech_tree.db_schema.DbFieldType;
import ata.squid.core.models.tech_tree.db_schema.DbHelper;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public final class ItemRestrictionGroupContract {

    public static final String TABLE_NAME = "item_restriction_groups";

    private ItemRestrictionGroupContract() {

    }

    public static void createTable(SQLiteDatabase db) {
        DbHelper.createTableWithFields(db, TABLE_NAME, DbHelper.getFields(Column.class));

        List<List<DbField>> indexToCreate = new LinkedList<>();

        indexToCreate.add(Arrays.asList(Column.ID));
        indexToCreate.add(Arrays.asList(Column.RESTRICTION_GROUP));

        DbHelper.createIndexesOnFields(db, TABLE_NAME, indexToCreate);
    }

    public static class Column {
        public static final DbField ID = new DbField("id", DbFieldType.Integer);
        public static final DbField RESTRICTION_GROUP = new DbField("restriction_group", DbFieldType.Integer);
    }
}
