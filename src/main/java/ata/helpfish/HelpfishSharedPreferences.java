/*
 * Thin wrapper over a private SharedPreferences file named by PREFS_NAME that holds two values;
 * both getters return 0 until something has been written.
 */
package ata.helpfish;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the help desk keeps between runs: when the tickets were last synced and how many unread
 * messages the last sync found.
 */
public class HelpfishSharedPreferences {
    private static final String PREFS_NAME = "helpfish";
    private static final String KEY_LAST_SYNCED = "last_synced";
    private static final String KEY_NUMBER_OF_UNREAD_MESSAGES = "number_of_unread_messages";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Server time of the last sync in milliseconds, 0 before the first one.
     */
    public static long getLastSynced(Context context) {
        return prefs(context).getLong(KEY_LAST_SYNCED, 0);
    }

    public static void updateLastSynced(Context context, long lastSynced) {
        // apply() updates the in-memory value at once and writes to disk in the background, so a
        // read right after sees the new value.
        prefs(context).edit().putLong(KEY_LAST_SYNCED, lastSynced).apply();
    }

    /**
     * Package-private so Helpfish can seed new listeners with it.
     */
    static int getNumberOfUnreadMessages(Context context) {
        return prefs(context).getInt(KEY_NUMBER_OF_UNREAD_MESSAGES, 0);
    }

    /**
     * Only stores the count and never notifies listeners;
     * Helpfish.notifyUnreadMessagesNumberChanged does that separately.
     */
    public static void updateNumberOfUnreadMessages(Context context, int numberOfUnreadMessages) {
        prefs(context).edit().putInt(KEY_NUMBER_OF_UNREAD_MESSAGES, numberOfUnreadMessages).apply();
    }
}
