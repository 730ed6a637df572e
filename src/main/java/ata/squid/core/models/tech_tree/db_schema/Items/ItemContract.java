/*
 * Defines the item table named counterunit and the indexes built alongside it. createTable
 * collects the Column constants reflectively, so each DbField added to Column becomes a new
 * column. isBooleanField looks up a column's declared type through a lazily built name-to-type
 * map. Column.isOptional tests whether a key has a matching constant.
 */
package ata.squid.core.models.tech_tree.db_schema.Items;

import android.database.sqlite.SQLiteDatabase;

import ata.squid.core.models.tech_tree.db_schema.DbField;
import ata.squid.core.models.tech_tree.db_schema.DbFieldType;
import ata.squid.core.models.tech_tree.db_schema.DbHelper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class ItemContract {
    public static final String TABLE_NAME = "counterunit";

    /**
     * Built on first use by getFieldTypeMap and keyed by column name, such as "gift".
     */
    private static HashMap<String, DbFieldType> fieldTypeMap;

    public static void createTable(SQLiteDatabase db) {
        List<DbField> fields = DbHelper.getFields(Column.class);
        DbHelper.createTableWithFields(db, TABLE_NAME, fields);

        List<List<DbField>> indexesList = new LinkedList<>();
        // Each list gives the index key columns in order; this one becomes
        // idx_counterunit__sort_type_id.
        indexesList.add(Arrays.asList(Column.SORT_TYPE, Column.ID));
        indexesList.add(Arrays.asList(Column.TYPE));
        indexesList.add(Arrays.asList(Column.BASE_ID, Column.ID));
        indexesList.add(Arrays.asList(Column.GIFT, Column.ACTIVE, Column.ID));
        DbHelper.createIndexesOnFields(db, TABLE_NAME, indexesList);
    }

    private static HashMap<String, DbFieldType> getFieldTypeMap() {
        // Lazy set-up without locking; concurrent first callers may each build a map, and the maps
        // hold the same entries.
        if (fieldTypeMap == null) {
            HashMap<String, DbFieldType> map = new HashMap<>();
            List<DbField> fields = DbHelper.getFields(Column.class);
            for (DbField field : fields) {
                map.put(field.name, field.type);
            }
            fieldTypeMap = map;
        }
        return fieldTypeMap;
    }

    public static boolean isBooleanField(String key) {
        DbFieldType type = getFieldTypeMap().get(key);
        // Unknown keys give null and therefore false; e.g. "active" gives true and "cost" gives
        // false.
        return type != null && type == DbFieldType.Boolean;
    }

    private ItemContract() {
    }

    ;

    public static class Column {
        public static final DbField BASE_ID = new DbField("base_id", DbFieldType.Integer);
        public static final DbField TYPE = new DbField("type", DbFieldType.Integer);

        public static final DbField SORT_TYPE = new DbField("sort_type", DbFieldType.Integer);
        public static final DbField COST = new DbField("cost", DbFieldType.Integer);
        public static final DbField POINTS_COST = new DbField("points_cost", DbFieldType.Integer);
        public static final DbField MAX_COUNT = new DbField("max_count", DbFieldType.Integer);
        public static final DbField ACTIVE = new DbField("active", DbFieldType.Boolean);
        public static final DbField GIFT = new DbField("gift", DbFieldType.Boolean);

        /**
         * Only id carries a constraint, so a duplicate id makes a plain insert fail.
         */
        public static final DbField ID = new DbField("id", DbFieldType.Integer, "UNIQUE");

        public static final DbField NAME = new DbField("name", DbFieldType.String);
        public static final DbField DESCRIPTION = new DbField("description", DbFieldType.String);

        public static final DbField OPTIONALS_JSON = new DbField("optionals_json", DbFieldType.String);

        public static final DbField SORT_DATE = new DbField("sort_date", DbFieldType.Integer);

        /**
         * Holds Java field names such as SORT_DATE, not column names.
         */
        private static Set<String> knownFieldNames;

        private static Set<String> getKnownFieldNames() {
            if (knownFieldNames == null) {
                HashSet<String> nameSet = new HashSet<>();
                // getFields returns only public fields, so the private knownFieldNames itself is
                // left out.
                Field[] fields = Column.class.getFields();
                for (Field field : fields) {
                    nameSet.add(field.getName());
                }
                knownFieldNames = nameSet;
            }
            return knownFieldNames;
        }

        // A field is optional when it has no matching column constant.
        public static boolean isOptional(String fieldName) {
            // Upper-cases with Locale.ROOT so "sort_date" matches SORT_DATE under any device
            // locale, while "color" counts as optional; a null name throws NullPointerException.
            return !getKnownFieldNames().contains(fieldName.toUpperCase(Locale.ROOT));
        }
    }
}
