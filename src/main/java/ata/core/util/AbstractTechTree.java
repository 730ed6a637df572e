package ata.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tech tree model that is serialized into a file named after the app version, with that version
 * recorded in preferences.
 */
public abstract class AbstractTechTree extends Model implements Serializable
{

    public static String TAG = AbstractTechTree.class.getSimpleName();


    private static final long serialVersionUID = 42L;
    public static final String TECH_TREE_PREFS = "tech_tree_prefs";

    @JsonModel.NotJson
    protected ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Remove all files related to a cached tech tree.
     */
    public abstract void removeCachedTechtreeFiles();
	public abstract boolean doUpdate(JSONObject json) throws JSONException, RemoteClient.FriendlyException;

    /**
     * Saves the tech tree for the installed app version to the given
     * directory. Overwrites any file that is already there.
     *
     * @param filesDir the directory to save the files in
     * @throws RemoteClient.FriendlyException if the file could not be written
     */
    public void save(File filesDir) throws RemoteClient.FriendlyException
    {
        ObjectOutputStream out = null;
        try
        {
            SharedPreferences preferences = ATAApplication.sharedApplication.getSharedPreferences(TECH_TREE_PREFS, Context.MODE_PRIVATE);

            // first, write to a temp file
            File tmpFile = new File(filesDir, "techtree-" + Utility.getAppVersion() + "-tmp");
            File file = new File(filesDir, "techtree-" + Utility.getAppVersion());

            out = new ObjectOutputStream(new FileOutputStream(tmpFile));
            try
            {
                lock.readLock().lock();
                out.writeObject(this);
            }
            finally
            {
                lock.readLock().unlock();
            }

            // the save was successful, clear the preferences and remove the old tech tree (if there was one)
            preferences.edit().clear().apply();

            if (file.exists())
            {
                file.delete();
            }

            // The version is recorded only when the rename succeeds, so a stored version implies a
            // matching file.
            if (tmpFile.renameTo(file))
            {
                preferences.edit().putString("version-" + Utility.getAppVersion(), getVersion()).apply();
            }
        }
        catch (FileNotFoundException e)
        {
            ErrorMessage error = ErrorMessage.TECH_TREE_NOT_FOUND;
            DebugLog.e(error.getMessage().toString(), e);
            throw new RemoteClient.FriendlyException(error.getMessage(), e);
        }
        catch (IOException | OutOfMemoryError e)
        {
            ErrorMessage error = ErrorMessage.TECH_TREE_CACHE_WRITE;
            DebugLog.e(error.getMessage().toString(), e);
            throw new RemoteClient.FriendlyException(error.getMessage(), e);
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
    }

    public abstract String getVersion();

    /**
     * Updates the tech tree from the given json and, if it changed, saves it to the cache
     * directory on a background thread.
     *
     * @param json basic json to turn into a tree
     * @throws RemoteClient.FriendlyException
     */
	public void update(JSONObject json) throws RemoteClient.FriendlyException, JSONException
    {
		//doUpdate actually performs the tech tree updating
		if(!doUpdate(json)) return;

		new Thread(
				new Runnable() {
					public void run() {
						try {
							save(ATAApplication.sharedApplication.getCacheDir());

						} catch (RemoteClient.FriendlyException e) {
							DebugLog.wtf(TAG, e);
						}
					}
				}, "Tech tree saver"
        ).start();
	}
}
