/*
 * Creates the SQLite database for tickets and messages from the contract's CREATE statements, and
 * on any version change drops both tables and rebuilds them empty.
 */
package ata.helpfish.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite database helper to internally manage Helpfish's database resources.
 */
class HelpfishDbHelper extends SQLiteOpenHelper
{
    private static final String DB_NAME = "helpfish.db";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade the next time an existing database
     * file is opened.
     */
    private static final int DB_VERSION = 1;

    HelpfishDbHelper(Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database)
    {
        database.execSQL(HelpfishDataContract.TicketEntry.SQL_CREATE);
        database.execSQL(HelpfishDataContract.MessageEntry.SQL_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        // Both tables are dropped before onCreate runs again because CREATE TABLE fails on a table
        // that already exists.
        database.execSQL("DROP TABLE IF EXISTS "
                + HelpfishDataContract.TicketEntry.TABLE_NAME);
        database.execSQL("DROP TABLE IF EXISTS "
                + HelpfishDataContract.MessageEntry.TABLE_NAME);
        onCreate(database);
    }
}
