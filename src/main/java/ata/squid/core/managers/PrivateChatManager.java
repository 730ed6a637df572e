/*
 * Wraps the server's private-message endpoints and keeps a per-player SQLite cache of chat
 * history. The remote methods forward success or failure to the caller's callback, and the clear
 * methods also delete local rows once the server call succeeds. DbConnection owns the database,
 * and its AsyncTasks read, write, poll and clear on the shared thread pool. Every database access
 * locks the DbConnection instance, and locks a PrivateMessageHistory only inside that lock. Poll
 * keeps the unread count in SocialStore up to date, and the websocket handlers push incoming
 * history and gift requests into the same store.
 */
package ata.squid.core.managers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import ata.common.ActivityUtils;
import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RatePollingConnection;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.ModelException;
import ata.core.meta.SharedModel;
import ata.core.task.AsyncTask;
import ata.core.util.DebugLog;
import ata.squid.common.social.PrivateChatCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.social.InboxList;
import ata.squid.core.models.social.PrivateMessage;
import ata.squid.core.models.social.PrivateMessageHistory;
import ata.squid.core.stores.SocialStore;

import com.google.common.collect.ImmutableList;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivateChatManager extends BaseRemoteManager {

    private static final String TAG = "PrivateChatManager";
    public static final int HISTORY_FLUSH_DELAY = 5;
    /**
     * Bucket width for findMessageGroup, which rounds each message timestamp down to a multiple of
     * this value to fill group_start.
     */
    public static final int MESSAGE_GROUP_PERIOD = 600;
    /**
     * Used both as the row limit for local history reads and as the "limit" parameter of the
     * recent-history request, so one page from the cache and one page from the server have the
     * same size.
     */
    public static final int HISTORY_PAGINATION = 30;
    public static final int PREVIEW_PAGINATION = 50;

    /**
     * Sent as "version" with every request whose parameters come from makeParams.
     */
    public static final float PM_API_VERSION = 1.1f;

    static final String CONFIDANT_TABLE = "confidants";
    static final String PM_TABLE = "private_messages";

    /**
     * Schema version passed to SQLiteOpenHelper; changing it makes the helper call onUpgrade on
     * existing database files.
     */
    static final int DB_VERSION = 1;

    /**
     * One row per other user. It holds the id and timestamp of the last message received from
     * them, which PollForNewMessagesTask reads and WriteHistoryTask keeps up to date.
     */
    static final String[] CONFIDANT_COLUMN_CREATES = {
            "id INTEGER PRIMARY KEY NOT NULL",
            "last_received_id INTEGER NOT NULL",
            "last_received_timestamp DATETIME NOT NULL"
    };

    /**
     * Column definitions joined with commas by createTable; group_start holds the bucket computed
     * by findMessageGroup.
     */
    static final String[] PM_COLUMN_CREATES = {
            "id INTEGER PRIMARY KEY NOT NULL",
            "type INTEGER NOT NULL",
            "text TEXT",
            "confidant INTEGER NOT NULL",
            "own_message BOOLEAN NOT NULL",
            "timestamp DATETIME NOT NULL",
            "group_start DATETIME NOT NULL",
            "FOREIGN KEY(confidant) REFERENCES " + CONFIDANT_TABLE + "(id)"
    };

    /**
     * Index names created in onCreate to support the timestamp ordering and filtering used by
     * ReadHistoryTask.
     */
    static final String PM_INDEX_TIMESTAMP = "pm_timestamp_idx";
    static final String PM_INDEX_GROUP_START = "pm_timestamp_group_start";

    /**
     * Null when the database could not be opened; remote calls still work, and the clear methods
     * skip local cleanup in that case.
     */
    private DbConnection connection;
    private final SocialStore store;

    public PrivateChatManager(Client client, SocialStore store) {
        super(client);
        // The database is opened eagerly here, so an open failure shows up at construction and is
        // turned into a null connection instead of an exception.
        try {
            connection = new DbConnection(SquidApplication.sharedApplication);
        } catch(SQLiteException e) {
            connection = null;
        }
        this.store = store;
    }

    public static Intent chat(Context context, int userId, String username) {
        // The chat screen reads the other user's id and name from the "user_id" and "username"
        // extras.
        Intent intent = ActivityUtils.appIntent(PrivateChatCommonActivity.class);
        intent.putExtra("user_id", userId);
        intent.putExtra("username", username);
        return intent;
    }

    // One database file per player
    public static String getDbName() {
        // For example, player id 42 gives "PrivateMessages42.sqlite"; it needs the account store
        // to already have a player.
        return String.format("PrivateMessages%d.sqlite", SquidApplication.sharedApplication.accountStore.getPlayer().userId);
    }

    public void clearPrivateMessageUnreadCount(final RemoteClient.Callback<Void> callback) {
        // The response body is ignored; any success is reported to the caller as null.
        client.performRemoteCall("game/message/clear_private_message_unread_count/", new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                callback.onFailure(failure);
            }

            @Override
            public void onSuccess(JSONObject data) throws RemoteClient.FriendlyException {
                callback.onSuccess(null);
            }
        });
    }

    public void clearPrivateMessages(ArrayList<Integer> otherUserIds, final RemoteClient.Callback<Void> callback) {
        Bundle params = makeParams();
        params.putIntegerArrayList("other_user_id_list", otherUserIds);

        // Copied into a final local so the anonymous callback can capture it.
        final ArrayList<Integer> final_otherUserIds = otherUserIds;
        client.performRemoteCall("game/message/clear_multiple_private_messages/", params, new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                callback.onFailure(failure);
            }

            @Override
            public void onSuccess(JSONObject data) throws RemoteClient.FriendlyException {
                // The caller is notified before local deletion is scheduled, and the deletion
                // itself runs asynchronously, so cached rows can still be read briefly after
                // onSuccess.
                callback.onSuccess(null);

                if (connection != null) {
                    // Each id schedules its own ClearHistoryTask.
                    for (Integer otherUserId : final_otherUserIds) {
                        connection.clearHistory(otherUserId);
                    }
                }
            }
        });
    }

    public void clearPrivateMessages(final int otherUserId, final RemoteClient.Callback<Void> callback) {
        Bundle params = makeParams();
        params.putInt("other_user_id", otherUserId);

        client.performRemoteCall("game/message/clear_private_messages/", params, new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                callback.onFailure(failure);
            }

            @Override
            public void onSuccess(JSONObject data) throws RemoteClient.FriendlyException {
                callback.onSuccess(null);

                if (connection != null) {
                    connection.clearHistory(otherUserId);
                }
            }
        });
    }

    /**
     * May return null when the database could not be opened in the constructor.
     */
    public DbConnection getDbConnection() {
        return connection;
    }

    /**
     * Owns the per-player SQLite database. Every task below locks this instance around its
     * database work, so reads, writes and deletes are serialized across pool threads.
     */
    public class DbConnection extends SQLiteOpenHelper {

        /**
         * Set when a past-history read is scheduled and reset in ReadHistoryTask.onPostExecute, so
         * callers can tell whether an older-page load is in flight.
         */
        public boolean currentlyReadingPastHistory = false;

        /**
         * Null after close(); the tasks use it without checking.
         */
        public SQLiteDatabase db;

        public DbConnection(Context context) {
            super(context, getDbName(), null, DB_VERSION);

            // Open the database early so the tables are created on first launch.
            db = getWritableDatabase();
        }

        @Override
        public void close() {
            super.close();
            // Set db to null so we can track if the connection has been closed
            db = null;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Tables and indexes are created in one transaction, so a failure partway leaves none
            // of them.
            db.beginTransaction();
            try {
                createTable(db, CONFIDANT_TABLE, CONFIDANT_COLUMN_CREATES);
                createTable(db, PM_TABLE, PM_COLUMN_CREATES);

                db.execSQL("CREATE INDEX " + PM_INDEX_TIMESTAMP + " ON " + PM_TABLE + " (timestamp)");
                db.execSQL("CREATE INDEX " + PM_INDEX_GROUP_START + " ON " + PM_TABLE + " (group_start)");
                db.setTransactionSuccessful();
                DebugLog.v(TAG, "PM DB created.");
            } finally {
                db.endTransaction();
            }
        }

        private void createTable(SQLiteDatabase db, String table, String[] columns) {
            // For example, CONFIDANT_TABLE yields "CREATE TABLE confidants (id INTEGER PRIMARY KEY
            // NOT NULL, last_received_id INTEGER NOT NULL, last_received_timestamp DATETIME NOT
            // NULL)".
            StringBuilder builder = new StringBuilder(
                    "CREATE TABLE " + table + " (" );
            for (int i = 0; i < columns.length; ++i) {
                if (i > 0) {
                    builder.append(", ");
                }
                builder.append(columns[i]);
            }
            builder.append(")");
            String create = builder.toString();
            DebugLog.v(TAG, create);
            db.execSQL(create);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        public void readHistory(PrivateMessageHistory history, boolean pastHistory) {
            try {
                new ReadHistoryTask(pastHistory).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, history);

                // The flag is set only after scheduling succeeds, so a rejected task leaves it
                // false.
                if (pastHistory) {
                    currentlyReadingPastHistory = true;
                }
            } catch (RejectedExecutionException e) {
                // task could not be scheduled; ignored
            }
        }

        public void pollForNewMessages(PrivateMessageHistory history) {
            try {
                new PollForNewMessagesTask().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, history);
            } catch (RejectedExecutionException e) {
                // task could not be scheduled; ignored
            }
        }

        public void writeHistory(PrivateMessageHistory history) {
            try {
                new WriteHistoryTask().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, history);
            } catch (RejectedExecutionException e) {
                // task could not be scheduled; ignored
            }
        }

        /**
         * Accepts any number of user ids; one task deletes them all in order.
         */
        public void clearHistory(Integer... otherUserIds) {
            try {
                new ClearHistoryTask().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, otherUserIds);
            } catch (RejectedExecutionException e) {
                // task could not be scheduled; ignored
            }
        }

        /**
         * The background step resolves the last received id from the cache. Then onPostExecute
         * sends the server request from the UI thread, using that id as the lower bound.
         */
        public class PollForNewMessagesTask extends AsyncTask<PrivateMessageHistory, Void, PrivateMessageHistory> {

            @Override
            public PrivateMessageHistory doInBackground(PrivateMessageHistory... params) {
                final PrivateMessageHistory history = params[0];
                final int confidantId = history.getId();

                // If last_received_id is 0, then we haven't yet read it from the db/server
                if (history.lastReceivedId == 0) {
                    synchronized (DbConnection.this) {
                        final String[] SELECT_COLUMNS = {"last_received_id", "last_received_timestamp"};
                        final String selection = "id = " + confidantId;
                        // Limit "1" because id is the primary key, so at most one row can match.
                        Cursor cursor = db.query(CONFIDANT_TABLE, SELECT_COLUMNS, selection, null, null, null, null, "1");
                        try {
                            if (cursor.moveToFirst()) {
                                history.setLastReceivedId(cursor.getLong(0), cursor.getLong(1));
                            } else {
                                // there are no messages
                                history.lastReceivedId = -1;
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }

                return history;
            }

            @Override
            public void onPostExecute(PrivateMessageHistory history) {
                super.onPostExecute(history);

                Bundle params = makeParams();
                params.putInt("other_user_id", history.getId());
                params.putInt("limit", HISTORY_PAGINATION);

                // With 0 or -1 there is no known last message, so the request carries no last_id.
                if (history.lastReceivedId != 0 && history.lastReceivedId != -1) {
                    BigInteger lastId = BigInteger.valueOf(history.lastReceivedId);
                    // Render as unsigned
                    if (lastId.signum() < 0) {
                        // Ids are stored as signed longs; a negative one is shifted by 2^64, so -2
                        // is sent as "18446744073709551614".
                        lastId = lastId.add(BigInteger.ONE.shiftLeft(Long.SIZE));
                    }

                    params.putString("last_id", lastId.toString());
                }

                // The history's own background callback handles the response, so new messages go
                // into the same history object.
                PrivateChatManager.this.client.performRemoteCall("game/message/get_private_message_recent_history/", params,
                    history.backgroundCallback());
            }
        }

        /**
         * Persists the confidant's last received id and every message that is new or changed since
         * it was last cached.
         */
        public class WriteHistoryTask extends AsyncTask<PrivateMessageHistory, Void, PrivateMessageHistory> {
            @Override
            public PrivateMessageHistory doInBackground(PrivateMessageHistory... params) {
                final PrivateMessageHistory history = params[0];
                final int confidantId = history.getId();

                // Lock order is always the connection first, then the history, the same as in
                // ReadHistoryTask, so the two tasks cannot deadlock on each other.
                synchronized (DbConnection.this) {
                    synchronized (history) {
                        ContentValues values;
                        boolean lastRecordedIdIsInvalid = false;
                        boolean confidantExists = false;

                        String[] lastReceivedCol = new String[] {"last_received_id"};
                        final String checkConfidant = "id = " + confidantId;

                        // The stored last_received_id is read first to decide whether the
                        // confidant row needs an update, an insert or nothing.
                        final Cursor checkConfidantValid = db.query(CONFIDANT_TABLE, lastReceivedCol,
                                checkConfidant, null, null, null, null);
                        try {
                            if (checkConfidantValid.moveToFirst()) {
                                confidantExists = true;
                                long lastRecordedId = checkConfidantValid.getLong(0);
                                if (lastRecordedId != history.lastReceivedId) {
                                    lastRecordedIdIsInvalid = true;
                                    DebugLog.d(TAG, "Existing lastReceivedId " + lastRecordedId + " is stale.");
                                }
                            } else {
                                lastRecordedIdIsInvalid = true;
                            }
                        } finally {
                            checkConfidantValid.close();
                        }

                        ArrayList<PrivateMessage> locallyCached = new ArrayList<PrivateMessage>();
                        db.beginTransaction();
                        try {
                            // An existing row gets only last_received_id updated; a new row also
                            // gets last_received_timestamp.
                            if (lastRecordedIdIsInvalid) {
                                if (confidantExists) {
                                    values = new ContentValues(1);
                                    values.put("last_received_id", history.lastReceivedId);
                                    db.update(CONFIDANT_TABLE, values, checkConfidant, null);
                                    DebugLog.d(TAG, "Updating confidant " + confidantId
                                            + " last_received_id " + history.lastReceivedId);
                                } else {
                                    values = new ContentValues(1);
                                    values.put("id", confidantId);
                                    values.put("last_received_id", history.lastReceivedId);
                                    values.put("last_received_timestamp", history.lastReceivedTimestamp);
                                    // REPLACE means a row inserted concurrently under the same id
                                    // is overwritten instead of raising a conflict.
                                    db.insertWithOnConflict(CONFIDANT_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                                    DebugLog.d(TAG, "Creating confidant " + confidantId);
                                }
                            }

                            for (Object snapshotItem : history.getHistorySnapshot()) {
                                PrivateMessage message = (PrivateMessage) snapshotItem;
                                // Messages are skipped when they are already cached and their
                                // model hash still matches the hash recorded at caching time.
                                if (!message.cachedLocally || message.modelHashCode() != message.cachedHash) {
                                    // A groupStart of 0 means no bucket is assigned yet, so one is
                                    // derived from the timestamp before saving.
                                    if (message.groupStart == 0) {
                                        message.groupStart = findMessageGroup(message.timestamp);
                                    }
                                    values = message.contentValues();

                                    // insertWithOnConflict returns -1 on failure; only messages
                                    // that were actually written are marked as cached.
                                    if (db.insertWithOnConflict(PM_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1) {
                                        locallyCached.add(message);
                                    }
                                }
                            }
                            db.setTransactionSuccessful();

                            // setCachedSuccessfully() should only be called when db.insert is successful
                            for (PrivateMessage message : locallyCached) {
                                message.setCachedSuccessfully();
                            }
                        } finally {
                            db.endTransaction();
                        }
                        // Reached only when no exception escaped the transaction block.
                        history.dirty = false;
                    }
                }
                return history;
            }

            @Override
            public void onPostExecute(PrivateMessageHistory history) {
                super.onPostExecute(history);
            }
        }

        public class ReadHistoryTask extends AsyncTask<PrivateMessageHistory, Void, PrivateMessageHistory> {
            /**
             * Each task carries its own info object, so concurrent reads do not share flags;
             * messagesAdded starts at 0 and is passed unchanged to loadedFromCacheSuccessfully.
             */
            final HistoryReadInfo historyInfo = new HistoryReadInfo();

            public ReadHistoryTask(boolean pastHistory) {
                historyInfo.pastHistory = pastHistory;
                historyInfo.messagesAdded = 0;
            }

            @Override
            public PrivateMessageHistory doInBackground(PrivateMessageHistory... params) {
                final PrivateMessageHistory history = params[0];
                final int confidantId = history.getId();

                synchronized (DbConnection.this) {
                    String selection = "confidant = " + confidantId;

                    // For an older page, the query is limited to messages before the oldest one
                    // already loaded; if its timestamp is 1200, only rows with timestamp < 1200
                    // are read.
                    if (historyInfo.pastHistory && !history.historyIsEmpty()) {
                        PrivateMessage oldestMessage = history.getHistoryFirstMessage();
                        selection += " AND timestamp < " + oldestMessage.timestamp;
                    }

                    // Newest first and capped at HISTORY_PAGINATION, so each call returns the next
                    // 30 rows going back in time.
                    final Cursor historyCursor = db.query(PM_TABLE, PrivateMessage.dbColumns, selection, null , null, null,
                        "timestamp DESC", "" + HISTORY_PAGINATION);

                    try {
                        if (historyCursor.moveToFirst()) {
                            final int idIdx = historyCursor.getColumnIndex("id");

                            synchronized (history) {
                                do {
                                    long messageId = historyCursor.getLong(idIdx);
                                    // Messages already in the history's idMap are skipped, so
                                    // reading the same page again adds no duplicates.
                                    if (!history.idMap.containsKey(messageId)) {
                                        final PrivateMessage message = new PrivateMessage();
                                        message.loadFromCursor(historyCursor, confidantId);
                                        history.addMessage(message, false);
                                    }
                                } while (historyCursor.moveToNext());
                            }
                        }
                    } finally {
                        historyCursor.close();
                    }
                }

                return history;
            }

            @Override
            public void onPostExecute(PrivateMessageHistory history) {
                // Runs on the UI thread after the background read, telling the history that cache
                // loading has finished.
                history.loadedFromCacheSuccessfully(historyInfo);

                if (historyInfo.pastHistory) {
                    currentlyReadingPastHistory = false;
                }
            }
        }

        /**
         * Removes both the confidant row and all cached messages for each given user; always
         * returns true.
         */
        public class ClearHistoryTask extends AsyncTask<Integer, Void, Boolean> {
            @Override
            public Boolean doInBackground(Integer... params) {
                for (int otherUserId : params) {
                    synchronized (DbConnection.this) {
                        // The two deletes are separate statements and are not wrapped in a
                        // transaction.
                        db.delete(CONFIDANT_TABLE, "id =" + otherUserId, null);
                        db.delete(PM_TABLE, "confidant =" + otherUserId, null);
                    }
                }
                return true;
            }
        }

        /**
         * Rounds down to the start of a MESSAGE_GROUP_PERIOD bucket; for example, 1234 gives 1234
         * - (1234 % 600) = 1200, and 1800 stays 1800.
         */
        public long findMessageGroup(long messageTimestamp) {
            return messageTimestamp - (messageTimestamp % MESSAGE_GROUP_PERIOD);
        }
    }

    /**
     * Passed from ReadHistoryTask to the history so it knows whether the finished load was an
     * older page.
     */
    public static class HistoryReadInfo {
        public boolean pastHistory;
        public int messagesAdded;
    }

    /**
     * Rate-limited polling of the unread-message count endpoint; each result is written to
     * SocialStore.
     */
    public class Poll extends RatePollingConnection {

        final InboxList inbox = SharedModel.getPlaceholder(InboxList.class, 0);

        public Poll(int otherUserId) throws ModelException {
            // otherUserId is forwarded to RatePollingConnection and shares the client and the
            // ATAApplication.WORKERS executor.
            super(PrivateChatManager.this.client, otherUserId, null, ATAApplication.WORKERS);
        }

        @Override
        public String getRemotePath() {
            return "game/message/get_message_unread_count/";
        }

        @Override
        public Bundle updateParameters(Bundle params, JSONObject lastResponse) {
            return null;
        }

        @Override
        public void onPollResult(JSONObject result) throws JSONException {
            // The unread count is read from the "int" key of the response; a missing key throws
            // JSONException.
            store.setMessageUnreadCount(result.getInt("int"));
        }
    }

    public Poll makePoll(int otherUserId) throws ModelException {
        return new Poll(otherUserId);
    }

    /**
     * Base parameters for the versioned message endpoints; callers add their own keys to the
     * returned Bundle.
     */
    public Bundle makeParams() {
        Bundle params = new Bundle();
        params.putFloat("version", PM_API_VERSION);
        return params;
    }

    public void markPrivateMessagesAsRead(ArrayList<Integer> otherUserIds, final RemoteClient.Callback<Void> callback){
        // Built as a plain Bundle, so this request carries no "version" parameter.
        Bundle params = new Bundle();
        params.putIntegerArrayList("other_user_id_list", otherUserIds);
        client.performRemoteCall("game/message/mark_private_messages_as_read/", params, new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                callback.onFailure(failure);
            }

            @Override
            public void onSuccess(JSONObject data) throws RemoteClient.FriendlyException {
                callback.onSuccess(null);
            }
        });
    }

    /**
     * Acts only when "new_message_received" is present and true; a malformed payload is dropped
     * silently by the empty catch.
     */
    public void onPrivateMessageReceived(JSONObject data) {
        try {
            if (data.has("new_message_received") && data.getBoolean("new_message_received")) {
                JSONObject recentHistory = data.getJSONObject("recent_history");
                // push the recent private message history to the SocialStore
                store.setRecentHistoryFromWebSocket(recentHistory);
            }
        } catch (JSONException e){}
    }

    public void onGiftReceived(JSONObject data) {
        try {
            // A missing "gift_request" object is logged and otherwise ignored.
            store.addGiftRequestFromWebsocket(data.getJSONObject("gift_request"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one message, and ModelListCallback turns the response into an immutable list of
     * PrivateMessage models for the caller.
     */
    public void sendPrivateMessage(int otherUserId, String message, final RemoteClient.Callback<ImmutableList<PrivateMessage>> callback) {
        final Bundle params = makeParams();
        params.putInt("to_user_id", otherUserId);
        params.putString("message", message);

        client.performRemoteCall("game/message/send_private_message/",
                params,
                new ModelListCallback<PrivateMessage>(callback, PrivateMessage.class));
    }
}
