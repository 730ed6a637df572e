/*
 * Defines the meta table schema, a unique text field name column and an integer value column, and
 * creates the table through DbHelper from the fields declared in Column.
 */
package ata.squid.core.models.tech_tree.db_schema.Version;

import android.database.sqlite.SQLiteDatabase;

import ata.squid.core.models.tech_tree.db_schema.DbField;
import ata.squid.core.models.tech_tree.db_schema.DbFieldType;
import ata.squid.core.models.tech_tree.db_schema.DbHelper;

public final class MetaContract {

    private MetaContract() {}

    public static final String TABLE_NAME = "meta";

    /**
     * Builds the table from the DbField list that DbHelper.getFields returns for Column.
     */
    public static void createTable(SQLiteDatabase db) {
        DbHelper.createTableWithFields(db, TABLE_NAME, DbHelper.getFields(Column.class));
    }

    public static class Column {
        /**
         * UNIQUE allows at most one row per field name.
         */
        public static final DbField FIELD
            = new DbField("field", DbFieldType.String, "UNIQUE");

        public static final DbField VALUE
            = new DbField("value", DbFieldType.Integer);
    }

}
