/*
 * Opens TechTree.sqlite in the app data directory's databases folder, first copying it from
 * assets/databases when no file is there. The constructor makes sure the file exists, copies the
 * asset only when it was missing, turns off write-ahead logging, opens the file writable into db,
 * and deletes it again if the integrity check fails. Each failure surfaces as
 * RemoteClient.FriendlyException. The static helpers getDbPath, internalDatabaseFileExists and
 * deleteInternalDatabaseFile work on the same path without an instance. Subclasses supply
 * getVersion and setVersion.
 */
package ata.core.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ata.core.clients.RemoteClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractDbHelper extends SQLiteOpenHelper {
    public static String TAG = AbstractDbHelper.class.getSimpleName();
    /**
     * Handle opened in the constructor; removeInternalDatabase takes the file path from it.
     */
    public SQLiteDatabase db;

    /**
     * SQLiteOpenHelper compares this with the file's stored version on open and calls the create,
     * upgrade or downgrade callbacks.
     */
    public static final int DATABASE_VERSION = 7;

    public static final String DATABASE_NAME = "TechTree.sqlite";

    public abstract int getVersion();

    public abstract void setVersion(int version);

    public AbstractDbHelper(Context context) throws RemoteClient.FriendlyException {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // make sure there is a database file in storage
        if (!internalDatabaseFileExists(context, true)) {
            // copy the bundled db to storage; a failed copy leaves no file behind
            try {
                copyDatabaseFromAssets(context);
            } catch (RemoteClient.FriendlyException e) {
                // Without this delete, the empty file created above would count as existing on the
                // next start and the copy would be skipped.
                deleteInternalDatabaseFile(context);
                throw e;
            }
        }

        // Must come before getWritableDatabase to take effect for this open.
        setWriteAheadLoggingEnabled(false);
        db = getWritableDatabase();

        // a corrupt copy in storage is deleted and the open fails
        if (!db.isDatabaseIntegrityOk()) {
            // SQLiteDatabase.deleteDatabase also removes the journal files, so the next
            // construction finds no file and copies the asset again.
            removeInternalDatabase();
            throw new RemoteClient.FriendlyException("Database failed integrity check.");
        }
    }

    private void copyDatabaseFromAssets(Context context) throws RemoteClient.FriendlyException {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = context.getAssets().open("databases/" + DATABASE_NAME);
            String dbPath = context.getApplicationInfo().dataDir + "/databases/" + DATABASE_NAME; ;
            out = new FileOutputStream(dbPath);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop; each pass copies at most 1024
            // bytes.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            out.flush();
            out.close();
            // Nulling the stream tells the finally block that it is already closed.
            out = null;
            in.close();
            in = null;
            DebugLog.e("copied bundled techtree db into cache");
        } catch (FileNotFoundException e) {
            DebugLog.e("Could not find TechTree database file ", e);
            throw new RemoteClient.FriendlyException("Could not find TechTree database file ", e);
        } catch (IOException|OutOfMemoryError e) {
            DebugLog.e("Could not copy TechTree database file ", e);
            throw new RemoteClient.FriendlyException("Could not copy TechTree database file ", e);
        } finally {
            if (out != null) {
                try{out.close();} catch(IOException ignored){}
            }
            if (in != null) {
                try{in.close();} catch(IOException ignored){}
            }
        }
    }

    public static void deleteInternalDatabaseFile(Context context) {
        String dbPath = getDbPath(context);
        File dbFile = new File(dbPath);
        if (dbFile.exists())
            dbFile.delete();
    }

    public static String getDbPath(Context context) {
        return context.getApplicationInfo().dataDir + "/databases/" + DATABASE_NAME;
    }

    public void removeInternalDatabase() {
        File dbFile = new File(db.getPath());
        SQLiteDatabase.deleteDatabase(dbFile);
        DebugLog.e("deleted cached techtree db");
    }

    /**
     * Returns true only when the file already existed. With createIfNeeded it creates the single
     * databases directory level and an empty file, then still returns false; an IOException is
     * printed and also yields false.
     */
    public static boolean internalDatabaseFileExists(Context context, boolean createIfNeeded) {
        String dbPath = getDbPath(context);
        File f = new File(dbPath);
        if(f.exists()) {
            return true;
        } else if(createIfNeeded) {
            try {
                String dir = context.getApplicationInfo().dataDir + "/databases/";
                File dbDir = new File(dir);
                if(!dbDir.exists()) dbDir.mkdir();
                f.createNewFile();
            }catch(IOException e) {
                e.printStackTrace();
            }
        }
        DebugLog.e("cached techtree db does not exist");
        return false;
    }
}
