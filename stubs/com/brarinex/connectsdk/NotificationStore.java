// Stands in for a class missing from the project's partial copy of the brarinex connect push SDK (src/main/java/com/brarinex):
// the database of message ids already shown, in the table "notification" (column message_id).
package com.brarinex.connectsdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class NotificationStore {
    private final SQLiteOpenHelper dbHelper;

    NotificationStore(Context context) {
        dbHelper = new SQLiteOpenHelper(context, "connectsdk_notifications.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE notification (_id INTEGER PRIMARY KEY AUTOINCREMENT, message_id TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    SQLiteOpenHelper getDbHelper() {
        return dbHelper;
    }
}
