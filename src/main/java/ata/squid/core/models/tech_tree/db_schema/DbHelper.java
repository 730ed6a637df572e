/*
 * Owns the tech tree SQLite database through one shared instance, builds its tables and indexes
 * from contract column lists, and keeps the data version in a meta table. Contracts collect their
 * DbField constants with getFields, then createTableWithFields and createIndexesOnFields turn them
 * into SQL statements. setInstance must run before getInstance is used, and getVersion reads
 * through that shared instance. Any schema upgrade or downgrade drops the five tables and rebuilds
 * them empty.
 */
package ata.squid.core.models.tech_tree.db_schema;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import ata.core.clients.RemoteClient;
import ata.core.util.AbstractDbHelper;
import ata.squid.core.models.tech_tree.db_schema.Items.ItemContract;
import ata.squid.core.models.tech_tree.db_schema.Items.ItemPositionContract;
import ata.squid.core.models.tech_tree.db_schema.Items.ItemRestrictionGroupContract;
import ata.squid.core.models.tech_tree.db_schema.Items.RestrictionGroupContract;
import ata.squid.core.models.tech_tree.db_schema.Version.MetaContract;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DbHelper extends AbstractDbHelper {

    /**
     * Null until setInstance runs.
     */
    protected static DbHelper mInstance = null;
    public static String TAG = DbHelper.class.getSimpleName();

    @Override
    public void finalize() throws Throwable {
        close();
        super.finalize();
    }

    private DbHelper(Context context) throws RemoteClient.FriendlyException {
        super(context);
    }

    public static void createIndexesOnFields(SQLiteDatabase db, String tableName, List<List<DbField>> indexedColumnNamesList) {
        createIndexesOnFields(db, tableName, indexedColumnNamesList, false);
    }

    /**
     * Builds the statement by plain concatenation; e.g. fields id Integer "UNIQUE" and name String
     * give CREATE TABLE t (id INTEGER UNIQUE,name TEXT ).
     */
    public static void createTableWithFields(SQLiteDatabase db, String tableName, List<DbField> fields) {
        StringBuilder query = new StringBuilder("CREATE TABLE ")
            .append(tableName)
            .append(" (");
        for (int i = 0; i < fields.size(); i++) {
            if (i != 0) {
                query.append(",");
            }
            DbField field = fields.get(i);
            query.append(field.name).append(" ")
                .append(field.type.toSqliteType()).append(" ")
                .append(field.constraints);
        }
        query.append(")");

        db.execSQL(query.toString());
    }

    public static void createUniqueIndexesOnFields(SQLiteDatabase db, String tableName, List<List<DbField>> indexedColumnNamesList) {
        createIndexesOnFields(db, tableName, indexedColumnNamesList, true);
    }

    // Collects the DbField constants declared in a contract's column class, in declaration order.
    public static List<DbField> getFields(Class columns) {
        List<DbField> fields = new ArrayList<>();
        // On IllegalAccessException, the fields collected before the failure are returned.
        try {
            for (Field field : columns.getDeclaredFields()) {
                // Only fields whose declared type is exactly DbField are kept, so other static
                // fields of a column class are skipped.
                if (field.getType() == DbField.class) {
                    fields.add((DbField) field.get(columns));
                }
            }
        } catch (IllegalAccessException e) {
        }
        return fields;
    }

    public static synchronized DbHelper getInstance() {
        return mInstance;
    }

    public static synchronized void setInstance(Context context) throws RemoteClient.FriendlyException {
        // A second call is only logged; the old instance is still replaced below.
        if (mInstance != null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("DbHelper instance already exists. Cannot set a new one."));
        }
        // The application context is used, so the helper does not hold on to the caller's
        // Activity.
        mInstance = new DbHelper(context.getApplicationContext());
    }

    @Override
    public int getVersion() {
        String selectionClause = "SELECT * FROM meta WHERE " + MetaContract.Column.FIELD.name + " = ?";
        // Queries through the shared instance rather than this one, so setInstance must already
        // have run.
        Cursor cursor = getInstance().db.rawQuery(selectionClause, new String[]{"version"});
        // No version row yet means version 0.
        if (cursor.getCount() == 0) {
            cursor.close();
            return 0;
        } else {
            cursor.moveToFirst();
            int version = cursor.getInt(cursor.getColumnIndex(MetaContract.Column.VALUE.name));
            cursor.close();
            return version;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        ItemContract.createTable(sqLiteDatabase);
        ItemPositionContract.createTable(sqLiteDatabase);
        ItemRestrictionGroupContract.createTable(sqLiteDatabase);
        RestrictionGroupContract.createTable(sqLiteDatabase);
        MetaContract.createTable(sqLiteDatabase);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade is handled like an upgrade: all tables are dropped and rebuilt.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Data is discarded, not migrated; the literal names below must match the tables created
        // in onCreate for the drops to take effect.
        db.execSQL("DROP TABLE IF EXISTS " + ItemContract.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ItemPositionContract.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS item_restriction_groups");
        db.execSQL("DROP TABLE IF EXISTS restriction_groups");
        db.execSQL("DROP TABLE IF EXISTS meta");
        onCreate(db);
    }

    @Override
    public void setVersion(int version) {
        ContentValues values = new ContentValues();
        values.put(MetaContract.Column.FIELD.name, "version");
        values.put(MetaContract.Column.VALUE.name, version);
        // CONFLICT_REPLACE replaces a row that clashes on a unique key instead of failing the
        // insert.
        db.insertWithOnConflict("meta", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Creates one index per inner list, named from the table and its columns; e.g. counterunit
     * with [sort_type, id] runs CREATE INDEX idx_counterunit__sort_type_id ON
     * counterunit(sort_type,id). No IF NOT EXISTS is used, so an index with that name must not
     * already exist.
     */
    public static void createIndexesOnFields(SQLiteDatabase db, String tableName, List<List<DbField>> indexedColumnNamesList, boolean unique) {
        for (List<DbField> fieldList : indexedColumnNamesList) {
            List<String> columnNameList = new LinkedList<>();
            for (DbField field : fieldList) {
                columnNameList.add(field.name);
            }

            StringBuilder query = new StringBuilder();
            if (unique) {
                query.append("CREATE UNIQUE INDEX idx_");
            } else {
                query.append("CREATE INDEX idx_");
            }
            query.append(tableName)
                .append("__").append(TextUtils.join("_", columnNameList))
                .append(" ON ").append(tableName).append("(")
                .append(TextUtils.join(",", columnNameList))
                .append(")");
            db.execSQL(query.toString());
        }
    }
}
