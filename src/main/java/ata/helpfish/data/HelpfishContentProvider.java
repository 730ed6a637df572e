/*
 * Exposes the app's ticket and message tables through content URIs. Incoming URIs are mapped to
 * integer codes by the static matcher, and each operation switches on that code to pick its SQL.
 * Ticket reads return ticket rows joined with two derived columns: an unread-message count and the
 * latest message, as `last_message_`-prefixed columns. Writes take their row ids from the URI path
 * rather than from the selection arguments. Each read cursor is registered on its query URI, and
 * writes that change rows call notifyChange on the written URI, so observers of that URI reload.
 */
package ata.helpfish.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Content Provider to provide access to locally stored app data.
 */
public class HelpfishContentProvider extends ContentProvider {

    private static final int TEST = 1;
    /**
     * Codes returned by uriMatcher.match; ticket-level and message-level URIs fall in separate
     * hundreds.
     */
    private static final int TICKETS = 100;
    private static final int TICKETS_ID = 101;
    private static final int TICKETS_MESSAGES = 200;
    private static final int TICKETS_MESSAGES_ID = 201;
    private static final int UNREAD_MESSAGES_NUMBER = 300;
    private static final int MESSAGES = 1100;
    /**
     * Root is NO_MATCH, so any URI not added below matches -1 and reaches the throwing default
     * branch of each operation.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // In each pattern the '#' wildcard only matches a numeric path segment, so ids in these
        // URIs are always digits.
        uriMatcher.addURI("ata.tuna.pimd.helpfish.data", "ticket", TICKETS);
        uriMatcher.addURI("ata.tuna.pimd.helpfish.data", "ticket/#", TICKETS_ID);
        uriMatcher.addURI("ata.tuna.pimd.helpfish.data", "ticket/#/message", TICKETS_MESSAGES);
        uriMatcher.addURI("ata.tuna.pimd.helpfish.data", "ticket/#/message/#", TICKETS_MESSAGES_ID);
        uriMatcher.addURI("ata.tuna.pimd.helpfish.data", "message/unread_number", UNREAD_MESSAGES_NUMBER);
    }

    /**
     * Created in onCreate and shared by all operations; each call asks it for a readable or
     * writable database.
     */
    private HelpfishDbHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new HelpfishDbHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Only the four ticket and message patterns have a MIME type; "dir" marks a collection and
        // "item" a single row; message/unread_number and unknown URIs yield null.
        final int match = uriMatcher.match(uri);

        switch (match) {
            case TICKETS:
                return "vnd.android.cursor.dir/ata.tuna.pimd.helpfish.dataticket";
            case TICKETS_ID:
                return "vnd.android.cursor.item/ata.tuna.pimd.helpfish.dataticket";
            case TICKETS_MESSAGES:
                return "vnd.android.cursor.dir/ata.tuna.pimd.helpfish.datamessage";
            case TICKETS_MESSAGES_ID:
                return "vnd.android.cursor.item/ata.tuna.pimd.helpfish.datamessage";
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        long ticketID;
        long messageID;

        switch (uriMatcher.match(uri)) {
            case TEST: {
                cursor = dbHelper.getReadableDatabase().rawQuery("SELECT "
                        + "tickets.*, "
                        + "unread_messages.unread_messages, "
                        + "last_messages._id AS last_message__id, "
                        + "last_messages.backend_id AS last_message_backend_id, "
                        + "last_messages.ticket_id AS last_message_ticket_id, "
                        + "last_messages.timestamp AS last_message_timestamp, "
                        + "last_messages.status AS last_message_status, "
                        + "last_messages.type AS last_message_type, "
                        + "last_messages.content AS last_message_content"
                        + " FROM tickets tickets"
                        + " LEFT OUTER JOIN ("
                        + "SELECT t1.* FROM "
                        + "(SELECT * FROM messages WHERE type != 3) t1 "
                        + "LEFT OUTER JOIN "
                        + "(SELECT * FROM messages WHERE type != 3) t2 "
                        + "ON (t1.ticket_id = t2.ticket_id AND t1.timestamp < t2.timestamp) "
                        + "WHERE t2._id IS NULL"
                        + ") last_messages ON (tickets._id = last_messages.ticket_id) "
                        + "LEFT OUTER JOIN ("
                        + "SELECT m.ticket_id, COUNT(*) AS unread_messages FROM messages m LEFT OUTER JOIN tickets t ON (m.ticket_id = t._id) WHERE (m.timestamp > t.last_read) AND (m.type != 1) GROUP BY ticket_id"
                        + ") unread_messages ON (tickets._id = unread_messages.ticket_id)", null);
                break;
            }

            case TICKETS: {
                // A non-null selection switches to a plain query of the tickets table that honours
                // projection, selectionArgs and sortOrder but has no unread_messages or
                // last_message_ columns; with a null selection those three arguments are ignored
                // and the joined columns are returned.
                if (selection == null) {
                    // last_messages keeps, per ticket, the message of type other than 3 with no
                    // later message of such type; of two sharing the newest timestamp, the one
                    // with the higher _id.
                    cursor = dbHelper.getReadableDatabase().rawQuery("SELECT "
                            + "tickets.*, "
                            + "unread_messages.unread_messages, "
                            + "last_messages._id AS last_message__id, "
                            + "last_messages.backend_id AS last_message_backend_id, "
                            + "last_messages.ticket_id AS last_message_ticket_id, "
                            + "last_messages.timestamp AS last_message_timestamp, "
                            + "last_messages.status AS last_message_status, "
                            + "last_messages.type AS last_message_type, "
                            + "last_messages.content AS last_message_content"
                            + " FROM tickets tickets"
                            + " LEFT OUTER JOIN ("
                            + "SELECT t1.* FROM "
                            + "(SELECT * FROM messages WHERE type != 3) t1 "
                            + "LEFT OUTER JOIN "
                            + "(SELECT * FROM messages WHERE type != 3) t2 "
                            + "ON (t1.ticket_id = t2.ticket_id AND (t1.timestamp < t2.timestamp OR (t1.timestamp = t2.timestamp AND t1._id < t2._id))) "
                            + "WHERE t2._id IS NULL"
                            + ") last_messages ON (tickets._id = last_messages.ticket_id) "
                            + "LEFT OUTER JOIN ("
                            + "SELECT m.ticket_id, COUNT(*) AS unread_messages FROM messages m LEFT OUTER JOIN tickets t ON (m.ticket_id = t._id) WHERE (m.timestamp > t.last_read) AND (m.type != 1) GROUP BY ticket_id"
                            + ") unread_messages ON (tickets._id = unread_messages.ticket_id)"
                            + "ORDER BY last_message_timestamp DESC", null);
                } else {
                    // Rows from this branch lack the joined columns that
                    // HelpfishData.cursorToTicket reads.
                    cursor = dbHelper.getReadableDatabase().query("tickets", projection, selection, selectionArgs, null, null, sortOrder);
                }
                break;
            }

            case TICKETS_ID: {
                // The ticket id comes from the URI path; the selection arguments passed by the
                // caller are not used here.
                ticketID = HelpfishDataContract.getTicketIdFromUri(uri);
                // Same joined query as TICKETS, filtered to one ticket through a bound argument.
                // For example, messages with timestamp 10/_id 5, timestamp 10/_id 7 and timestamp
                // 8 give the _id 7 row as the last message: _id 5 loses on the _id tie-break and
                // the timestamp 8 row loses on time.
                cursor = dbHelper.getReadableDatabase().rawQuery("SELECT "
                        + "tickets.*, "
                        + "unread_messages.unread_messages, "
                        + "last_messages._id AS last_message__id, "
                        + "last_messages.backend_id AS last_message_backend_id, "
                        + "last_messages.ticket_id AS last_message_ticket_id, "
                        + "last_messages.timestamp AS last_message_timestamp, "
                        + "last_messages.status AS last_message_status, "
                        + "last_messages.type AS last_message_type, "
                        + "last_messages.content AS last_message_content"
                        + " FROM tickets tickets"
                        + " LEFT OUTER JOIN ("
                        + "SELECT t1.* FROM "
                        + "(SELECT * FROM messages WHERE type != 3) t1 "
                        + "LEFT OUTER JOIN "
                        + "(SELECT * FROM messages WHERE type != 3) t2 "
                        + "ON (t1.ticket_id = t2.ticket_id AND (t1.timestamp < t2.timestamp OR (t1.timestamp = t2.timestamp AND t1._id < t2._id))) "
                        + "WHERE t2._id IS NULL"
                        + ") last_messages ON (tickets._id = last_messages.ticket_id) "
                        + "LEFT OUTER JOIN ("
                        + "SELECT m.ticket_id, COUNT(*) AS unread_messages FROM messages m LEFT OUTER JOIN tickets t ON (m.ticket_id = t._id) WHERE (m.timestamp > t.last_read) AND (m.type != 1) GROUP BY ticket_id"
                        + ") unread_messages ON (tickets._id = unread_messages.ticket_id)"
                        + " WHERE tickets._id = ?", new String[]{Long.toString(ticketID)});
                break;
            }

            case TICKETS_MESSAGES: {
                ticketID = HelpfishDataContract.getTicketIdFromUri(uri);
                // The ORDER BY is placed inside the selection string because sortOrder is passed
                // as null; messages come oldest first, and equal timestamps are ordered by
                // backend_id. The caller's selection, args and sortOrder are ignored.
                cursor = dbHelper.getReadableDatabase().query("messages", projection, "ticket_id = ? ORDER BY timestamp ASC, backend_id ASC", new String[]{Long.toString(ticketID)}, null, null, null);
                break;
            }

            case TICKETS_MESSAGES_ID: {
                ticketID = HelpfishDataContract.getTicketIdFromUri(uri);
                messageID = HelpfishDataContract.getMessageIdFromUri(uri);
                // Both ids must match, so a message id paired with the wrong ticket id yields an
                // empty cursor.
                cursor = dbHelper.getReadableDatabase().query("messages", projection, "ticket_id = ? AND _id = ?", new String[]{Long.toString(ticketID), Long.toString(messageID)}, null, null, null);
                break;
            }


            case UNREAD_MESSAGES_NUMBER: {
                // COUNT(*) with no GROUP BY always returns exactly one row, 0 when nothing
                // matches. For example, if last_read is 100 and the messages are timestamp 90
                // (type 2), 110 (type 1) and 120 (type 2), the count is 1. A message whose
                // ticket_id has no ticket gets a NULL last_read, so its comparison is not true and
                // it is not counted.
                cursor = dbHelper.getReadableDatabase().rawQuery("SELECT COUNT(*) "
                        + "FROM messages m "
                        + "LEFT OUTER JOIN tickets t ON (m.ticket_id = t._id) "
                        + "WHERE (m.timestamp > t.last_read) AND (m.type != 1)", null);
                break;
            }


            case MESSAGES: {
                cursor = dbHelper.getReadableDatabase().query("messages", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }

            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }

        // Registers the cursor on the query URI, so a later notifyChange on that URI tells the
        // cursor's observers the data changed.
        setNotificationUri(cursor, uri);

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri returnUri;
        long ticketID;

        switch (uriMatcher.match(uri)) {
            case TICKETS: {
                // insertOrThrow raises an SQLException on failure, including
                // SQLiteConstraintException for a duplicate _id; HelpfishData.insertOrUpdate
                // relies on that exception to fall back to an update.
                long _id = dbHelper.getWritableDatabase().insertOrThrow("tickets", null, values);

                // A row id that is zero or negative is treated as a failed insert.
                if (_id > 0) {
                    returnUri = HelpfishDataContract.buildTicketUri(_id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                break;
            }

            case TICKETS_MESSAGES: {
                ticketID = HelpfishDataContract.getTicketIdFromUri(uri);
                // The URI's ticket id overrides any ticket_id already in the values; the caller's
                // ContentValues object is modified.
                values.put("ticket_id", ticketID);

                long _id = dbHelper.getWritableDatabase().insertOrThrow("messages", null, values);

                if (_id > 0) {
                    returnUri = HelpfishDataContract.buildTicketMessageUri(ticketID, _id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                break;
            }

            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }

        // Notifies the collection URI that was inserted into, not the URI of the new row.
        notifyChange(uri);

        return returnUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsUpdated;
        long ticketID;
        long messageID;

        switch (uriMatcher.match(uri)) {
            case TICKETS_ID: {
                ticketID = HelpfishDataContract.getTicketIdFromUri(uri);

                // The selection and selectionArgs parameters are ignored; the URI's id is the only
                // filter.
                rowsUpdated = dbHelper.getWritableDatabase().update("tickets", values, "_id = ?", new String[]{Long.toString(ticketID)});

                break;
            }

            case TICKETS_MESSAGES_ID: {
                ticketID = HelpfishDataContract.getTicketIdFromUri(uri);
                messageID = HelpfishDataContract.getMessageIdFromUri(uri);

                // Rows are matched on both ticket_id and _id, so the update only applies if the
                // message belongs to the ticket named in the URI.
                rowsUpdated = dbHelper.getWritableDatabase().update("messages", values, "ticket_id = ? AND _id = ?", new String[]{Long.toString(ticketID), Long.toString(messageID)});

                break;
            }

            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }

        //noinspection ConstantConditions
        if (rowsUpdated > 0) {
            // Observers are only notified when at least one row changed, so an update that matches
            // nothing triggers no reload.
            notifyChange(uri);
        }

        return rowsUpdated;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted;
        long ticketID;
        long messageID;

        SQLiteDatabase db;

        switch (uriMatcher.match(uri)) {
            case TICKETS: {
                db = dbHelper.getWritableDatabase();
                // Passing "1" as the where clause makes delete return the count of removed rows.
                // The messages delete that follows discards its count, so rowsDeleted counts
                // tickets only, and a table with messages but no tickets returns 0 and sends no
                // notification.
                rowsDeleted = db.delete("tickets", "1", null);
                db.delete("messages", null, null);

                break;
            }

            case TICKETS_ID: {
                db = dbHelper.getWritableDatabase();

                ticketID = HelpfishDataContract.getTicketIdFromUri(uri);
                rowsDeleted = db.delete("tickets", "_id = ?", new String[]{Long.toString(ticketID)});
                // The ticket's messages are removed along with it; rowsDeleted is 0 or 1 and
                // reflects only the tickets table.
                db.delete("messages", "ticket_id = ?", new String[]{Long.toString(ticketID)});

                break;
            }

            case TICKETS_MESSAGES_ID: {
                ticketID = HelpfishDataContract.getTicketIdFromUri(uri);
                messageID = HelpfishDataContract.getMessageIdFromUri(uri);

                // Removes the message only when it belongs to the ticket given in the URI.
                rowsDeleted = dbHelper.getWritableDatabase().delete("messages", "ticket_id = ? AND _id = ?", new String[]{Long.toString(ticketID), Long.toString(messageID)});

                break;
            }

            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }

        //noinspection ConstantConditions
        if (rowsDeleted > 0) {
            notifyChange(uri);
        }

        return rowsDeleted;
    }


    /**
     * Helper method to notify registered listeners.
     * @param uri uri for which the change has happened
     */
    private void notifyChange(Uri uri) {
        // getContext can be null, for example before the provider is attached; in that case the
        // notification is skipped silently.
        Context context = getContext();

        if (context == null) {
            return;
        }

        context.getContentResolver().notifyChange(uri, null);
    }


    /**
     * Helper method to register a content observer on the cursor and therefore handle and react to events.
     * @param cursor cursor to register observers to
     * @param uri uri to register to
     */
    private void setNotificationUri(Cursor cursor, Uri uri) {
        // Same null-context guard as notifyChange; without a context the cursor is returned
        // without a notification URI.
        Context context = getContext();

        if (context == null) {
            return;
        }

        cursor.setNotificationUri(context.getContentResolver(), uri);
    }

}
