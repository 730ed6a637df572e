/*
 * Static helpers that turn Ticket and Message models into ContentValues, send them to the content
 * provider through the ticket and message URIs, and read rows back into models. Single-row results
 * go through getFirstLine, which queries a URI, converts the first cursor row and always closes
 * the cursor. Ticket rows are read from the provider's joined query, so cursorToTicket also
 * rebuilds the last message from columns carrying the `last_message_` prefix.
 */
package ata.helpfish.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import ata.helpfish.data.model.Message;
import ata.helpfish.data.model.Ticket;

import rx.functions.Func1;

public class HelpfishData {

    private static final String TAG = "HelpfishData";

    /**
     * Inserts into the tickets collection, then re-reads the new row through its returned URI, so
     * the result includes the derived unread count and last message.
     */
    public static Ticket insert(Context context, Ticket ticket) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues cv = ticketToCV(ticket);
        Uri insertedTicketUri = contentResolver.insert(HelpfishDataContract.buildTicketsUri(), cv);
        return getFirstLine(contentResolver, insertedTicketUri, HelpfishData::cursorToTicket);
    }

    /**
     * Reads the stored ticket first and only moves last_read forward: with a stored value of 100,
     * a timestamp of 90 changes nothing and 120 is written.
     */
    public static void updateLastReadTimestamp(Context context, long ticketId, long timestamp) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri ticketUri = HelpfishDataContract.buildTicketUri(ticketId);
        Ticket ticket = getFirstLine(contentResolver, ticketUri, HelpfishData::cursorToTicket);
        if (timestamp > ticket.lastReadTimestamp) {
            ContentValues cv = new ContentValues();
            cv.put("last_read", timestamp);
            contentResolver.update(ticketUri, cv, null, null);
        }
    }

    public static void update(Context context, Ticket ticket) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues cv = ticketToCV(ticket);
        Uri ticketUri = HelpfishDataContract.buildTicketUri(ticket.id);
        contentResolver.update(ticketUri, cv, null, null);
    }

    /**
     * A constraint failure on insert, such as an _id that is already stored, falls back to
     * updating the existing row by ticket.id; both paths then re-read the row from the ticket URI.
     */
    public static Ticket insertOrUpdate(Context context, Ticket ticket) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri ticketsUri = HelpfishDataContract.buildTicketsUri();
        ContentValues cv = ticketToCV(ticket);
        Uri insertedTicketUri;
        try {
            insertedTicketUri = contentResolver.insert(ticketsUri, cv);
        } catch (SQLiteConstraintException e) {
            insertedTicketUri = HelpfishDataContract.buildTicketUri(ticket.id);
            contentResolver.update(insertedTicketUri, cv, null, null);
        }
        return getFirstLine(contentResolver, insertedTicketUri, HelpfishData::cursorToTicket);
    }

    /**
     * The insert URI is built from message.ticketId, and the provider writes that id into
     * ticket_id; the stored row is then read back through its ticket/message URI.
     */
    public static Message insert(Context context, Message message) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues cv = messageToCV(message);
        Uri insertedMessageUri = contentResolver.insert(
                HelpfishDataContract.buildTicketMessagesUri(message.ticketId), cv);
        return getFirstLine(contentResolver, insertedMessageUri, HelpfishData::cursorToMessage);
    }

    /**
     * Only constraint violations are swallowed; any other exception still reaches the caller.
     */
    public static void insertOrIgnore(Context context, Message message) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues cv = messageToCV(message);
        Uri messagesUri = HelpfishDataContract.buildTicketMessagesUri(message.ticketId);
        try {
            contentResolver.insert(messagesUri, cv);
        } catch (SQLiteConstraintException ignore) {
            // message already stored, ignore
        }
    }

    /**
     * The URI carries both ids, so nothing is updated if message.ticketId differs from the stored
     * ticket.
     */
    public static void update(Context context, Message message) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues cv = messageToCV(message);
        Uri messageUri = HelpfishDataContract.buildTicketMessageUri(message.ticketId, message.id);
        contentResolver.update(messageUri, cv, null, null);
    }

    public static void delete(Context context, long ticketId, long messageId) {
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.delete(HelpfishDataContract.buildTicketMessageUri(ticketId, messageId),
                null, null);
    }

    /**
     * Reads column 0 of the provider's single COUNT(*) row.
     */
    public static int getUnreadMessagesCount(Context context) {
        return getFirstLine(context.getContentResolver(),
                HelpfishDataContract.buildUnreadMessagesNumberUri(), c -> c.getInt(0));
    }

    /** Erase all data from db. */
    public static void erase(Context context) {
        // Deleting the tickets collection also clears the messages table in the provider.
        context.getContentResolver().delete(HelpfishDataContract.buildTicketsUri(), null, null);
    }

    /**
     * Not supported; always throws.
     */
    public static void dumpDB(Context context) {
        throw new UnsupportedOperationException("This is only for debug purposes!");
    }

    /**
     * Passes null for projection, selection and sort order, so ticket URIs take the provider's
     * joined query path. Returns null for a null or empty cursor, converts only the first row, and
     * closes the cursor even if the converter throws.
     */
    private static <T> T getFirstLine(ContentResolver contentResolver, Uri uri, Func1<Cursor, T> converter) {
        Cursor ticketCursor = null;
        try {
            ticketCursor = contentResolver.query(uri, null, null, null, null);
            if (ticketCursor == null || !ticketCursor.moveToFirst()) return null;
            return converter.call(ticketCursor);
        } finally {
            if (ticketCursor != null) {
                ticketCursor.close();
            }
        }
    }

    /**
     * Only the stored ticket columns are written; the unread count and last message are computed
     * at query time and have no column here.
     */
    private static ContentValues ticketToCV(Ticket ticket) {
        ContentValues cv = new ContentValues();
        cv.put("_id", ticket.id);
        cv.put("status", ticket.status);
        cv.put("last_read", ticket.lastReadTimestamp);
        return cv;
    }

    /**
     * Needs the column set of the joined ticket query; lastMessage is null when the ticket has no
     * message of a type other than 3.
     */
    static Ticket cursorToTicket(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        int status = cursor.getInt(cursor.getColumnIndex("status"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("last_read"));
        int unreadMessages = cursor.getInt(cursor.getColumnIndex("unread_messages"));
        Message lastMessage = cursorToMessage("last_message_", cursor);
        return new Ticket(id, status, timestamp, unreadMessages, lastMessage);
    }



    private static ContentValues messageToCV(Message message) {
        ContentValues cv = new ContentValues();
        // A backend id that is zero or less is left out. An insert then gives the column whatever
        // the table supplies, and an update keeps the stored value.
        if (message.backendId > 0L) cv.put("backend_id", message.backendId);
        cv.put("ticket_id", message.ticketId);
        cv.put("timestamp", message.timestamp);
        cv.put("status", message.status);
        cv.put("type", message.type);
        cv.put("content", message.content);
        return cv;
    }

    /**
     * Reads a plain messages row, where the column names carry no prefix.
     */
    static Message cursorToMessage(Cursor cursor) {
        return cursorToMessage("", cursor);
    }

    /**
     * The prefix and base names are joined directly, e.g. "last_message_" + "_id" gives the
     * "last_message__id" alias. A NULL id, as produced by a left join that found no message,
     * yields null.
     */
    static Message cursorToMessage(String prefix, Cursor cursor) {
        int idColumnIndex = cursor.getColumnIndex(prefix + "_id");
        if (cursor.isNull(idColumnIndex)) return null;
        long id = cursor.getLong(idColumnIndex);
        long backendId = cursor.getLong(cursor.getColumnIndex(prefix + "backend_id"));
        long ticketId = cursor.getLong(cursor.getColumnIndex(prefix + "ticket_id"));
        long timestamp = cursor.getLong(cursor.getColumnIndex(prefix + "timestamp"));
        int status = cursor.getInt(cursor.getColumnIndex(prefix + "status"));
        int type = cursor.getInt(cursor.getColumnIndex(prefix + "type"));
        String content = cursor.getString(cursor.getColumnIndex(prefix + "content"));
        return new Message(id, backendId, ticketId, timestamp, status, type, content);
    }

    /**
     * Private so the class is only used through its static methods.
     */
    private HelpfishData() {}
}
