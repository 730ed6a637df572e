/*
 * Defines the restriction_groups table, whose rows place a restriction group at a layer and
 * location with an active flag. createTable creates the table from the Column fields, then adds a
 * plain index on layer and location and a unique index over group, layer and location.
 */
package ata.squid.core.models.tech_tree.db_schema.Items;

import android.database.sqlite.SQLiteDatabase;

import ata.squid.core.models.tech_tree.db_schema.DbField;
import ata.squid.core.models.tech_tree.db_schema.DbFieldType;
import ata.squid.core.models.tech_tree.db_schema.DbHelper;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public final class RestrictionGroupContract {

    public static final String TABLE_NAME = "restriction_groups";

    private RestrictionGroupContract() {

    }

    public static void createTable(SQLiteDatabase db) {
        DbHelper.createTableWithFields(db, TABLE_NAME, DbHelper.getFields(Column.class));

        List<List<DbField>> indexToCreate = new LinkedList<>();

        // Lookups by position use both columns together, so they share one index.
        indexToCreate.add(Arrays.asList(Column.LAYER, Column.LOCATION));

        DbHelper.createIndexesOnFields(db, TABLE_NAME, indexToCreate);

        List<List<DbField>> indexesToForceUnique = new LinkedList<>();

        // This unique index makes each restriction group appear at most once per layer and
        // location, while one group may still span several positions.
        indexesToForceUnique.add(Arrays.asList(Column.RESTRICTION_GROUP, Column.LAYER, Column.LOCATION));
        DbHelper.createUniqueIndexesOnFields(db, TABLE_NAME, indexesToForceUnique);
    }

    public static class Column {
        public static final DbField RESTRICTION_GROUP = new DbField("restriction_group", DbFieldType.Integer);
        public static final DbField LAYER = new DbField("layer", DbFieldType.Integer);
        public static final DbField LOCATION = new DbField("location", DbFieldType.Integer);
        public static final DbField ACTIVE = new DbField("active", DbFieldType.Boolean);
    }
}
