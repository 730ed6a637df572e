package ata.helpfish.data;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import ata.helpfish.data.model.Message;

/**
 * Contract class containing all helper methods to get access to a Helpfish data
 * source. This contract is <b>not</b> public, so its classes and methods are
 * implementation details of this data module.
 */
@SuppressWarnings("SameParameterValue")
class HelpfishDataContract
{
    /**
     * Content authority of this module. Will be used as the start of all
     * URI referencing data on this data module.
     */
    static final String AUTHORITY = "ata.tuna.pimd.helpfish.data";

    /**
     * Path component to get a resource referring the collection of
     * {@link TicketEntry}s.
     */
    static final String PATH_TICKET = "ticket";

    /**
     * Path component to get a URI referring an item within the collection or
     * collections of {@link MessageEntry}s.
     */
    static final String PATH_MESSAGE = "message";

    /**
     * Path component to get a URI referring to an aggregation of the number of
     * unread messages in the collection of {@link MessageEntry}s.
     */
    static final String PATH_UNREAD_NUMBER = "unread_number";

    /**
     * All URIs share these parts.
     */
    private static final Uri BASE_CONTENT_URI = Uri
            .parse("content://" + AUTHORITY);

    /**
     * Defines table and column names for a collection of ticket entities
     */
    interface TicketEntry extends BaseColumns
    {
        /**
         * MIME type for a list of tickets.
         */
        String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/" + AUTHORITY + PATH_TICKET;

        /**
         * MIME type for an individual ticket.
         */
        String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/" + AUTHORITY + PATH_TICKET;

        /**
         * Collection of conversations.
         */
        String TABLE_NAME = "tickets";

        /**
         * Status of the ticket, see {@link ata.helpfish.data.model.Ticket}.
         */
        String COLUMN_STATUS = "status";

        /**
         * Long representing the timestamp of the last reading of the
         * conversation by the user.
         */
        String COLUMN_LAST_READ = "last_read";

        /**
         * Calculated column, only available after joining with the unread
         * messages per ticket.
         */
        String COLUMN_UNREAD_MESSAGES = "unread_messages";

        /**
         * Queries for applying SQL operations to this collection
         */
        String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY, "
                + COLUMN_STATUS + " INTEGER NOT NULL"
                + ", " + COLUMN_LAST_READ + " INTEGER NOT NULL"
                + ");";

        /**
         * Prefix used for the last_message column on ticket with last_message.
         */
        String LAST_MESSAGE_PREFIX = "last_message_";

        /**
         * Query to attach the last message of a ticket to the ticket row. This
         * includes last message's attributes with aliases. Returned columns by
         * this query should be transformed in order to construct a
         * {@link ata.helpfish.data.model.Ticket} object.
         * <p>
         * An aggregation function "MAX(timestamp)" does not specify which of
         * the rows the timestamp comes from within the group. The inner query
         * finds unmatched rows between messages. Then (by exclusion) the outer
         * query retrieves the only row of each "group" of messages belonging
         * to the same ticket, which is the last message of that ticket.
         * <p>
         * Internal aliasing as "last_message_*" needs to be forced as some
         * aliases are equal to each other. Cursor#getColumnNames() returns
         * the aliases used in the <b>select query</b>, so internal aliases are
         * not usable outside this join. Query outputs should be transformed
         * removing the prefix "last_message_".
         * <p>
         * Specifies table names to avoid ambiguity between column names within
         * JOINs.
         */
        String QUERY_WITH_LAST_MESSAGE = "SELECT "
                + TABLE_NAME + ".*"
                + ", unread_messages.unread_messages"
                // Internal columns for last_messages
                + ", last_messages." + MessageEntry._ID
                + " AS " + LAST_MESSAGE_PREFIX + MessageEntry._ID
                + ", last_messages." + MessageEntry.COLUMN_BACKEND_ID
                + " AS " + LAST_MESSAGE_PREFIX + MessageEntry.COLUMN_BACKEND_ID
                + ", last_messages." + MessageEntry.COLUMN_TICKET_ID
                + " AS " + LAST_MESSAGE_PREFIX + MessageEntry.COLUMN_TICKET_ID
                + ", last_messages." + MessageEntry.COLUMN_TIMESTAMP
                + " AS " + LAST_MESSAGE_PREFIX + MessageEntry.COLUMN_TIMESTAMP
                + ", last_messages." + MessageEntry.COLUMN_STATUS
                + " AS " + LAST_MESSAGE_PREFIX + MessageEntry.COLUMN_STATUS
                + ", last_messages." + MessageEntry.COLUMN_TYPE
                + " AS " + LAST_MESSAGE_PREFIX + MessageEntry.COLUMN_TYPE
                + ", last_messages." + MessageEntry.COLUMN_CONTENT
                + " AS " + LAST_MESSAGE_PREFIX + MessageEntry.COLUMN_CONTENT
                + " FROM " + TABLE_NAME + " " + TABLE_NAME
                // 1. Group by ticket to have last_message_* columns
                + " LEFT OUTER JOIN "
                + "(" + MessageEntry.QUERY_LAST_MESSAGES_PER_TICKET + ")"
                + " last_messages"
                + " ON (" + TABLE_NAME + "." + _ID + " = "
                + "last_messages." + MessageEntry.COLUMN_TICKET_ID + ")"
                // 2. Join unread messages per ticket
                + " LEFT OUTER JOIN "
                + "(" + MessageEntry.QUERY_UNREAD_MESSAGES_NUMBER_PER_TICKET
                + ") unread_messages ON "
                + "(" + TABLE_NAME + "." + _ID + " = "
                + "unread_messages." + MessageEntry.COLUMN_TICKET_ID + ")";

        /**
         * Query to attach the last message of a ticket to the ticket row
         * attached to an specific ticket id.
         * <p>
         * See also {@see #QUERY_WITH_LAST_MESSAGE} for a complete description.
         */
        String QUERY_WITH_LAST_MESSAGE_BY_ID = QUERY_WITH_LAST_MESSAGE
                + " WHERE " + TABLE_NAME + "." + _ID + " = ?";

        /**
         * Query to attach the last message of a ticket to the ticket row,
         * ordered by last message timestamp, newest first.
         * <p>
         * See also {@see #QUERY_WITH_LAST_MESSAGE} for a complete description.
         */
        String QUERY_WITH_LAST_MESSAGE_ORDERED = QUERY_WITH_LAST_MESSAGE
                + "ORDER BY " + LAST_MESSAGE_PREFIX
                + MessageEntry.COLUMN_TIMESTAMP + " DESC";

        /**
         * Selection fragment to look up a single ticket by id.
         */
        String LOOK_UP = _ID + " = ?";
    }

    /**
     * Defines table and column names for a collection of message entities. Rows reference a ticket
     * through COLUMN_TICKET_ID, and the SQL fragments below assume that column links to
     * TicketEntry's _ID.
     */
    interface MessageEntry extends BaseColumns
    {
        /**
         * MIME type for a list of messages.
         */
        String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/" + AUTHORITY + PATH_MESSAGE;

        /**
         * MIME type for an individual message.
         */
        String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/" + AUTHORITY + PATH_MESSAGE;

        /**
         * Collection of messages.
         */
        String TABLE_NAME = "messages";

        /**
         * ID of the message in the backend system.
         */
        String COLUMN_BACKEND_ID = "backend_id";

        /**
         * References a ticket in the collection of TicketEntry
         */
        String COLUMN_TICKET_ID = "ticket_id";

        /**
         * Long representing the timestamp of this message.
         */
        String COLUMN_TIMESTAMP = "timestamp";

        /**
         * Indicates whether the message is still to be sent, failed or sent,
         * see {@link ata.helpfish.data.model.Message}'s status constants.
         * ({@code 0: SENDING, 1: SENT, 2: FAILED}).
         */
        String COLUMN_STATUS = "status";

        /**
         * Indicates whether the message is coming from the user, an agent or
         * the system, see {@link ata.helpfish.data.model.Message}'s type
         * constants. ({@code USER = 1, AGENT = 2, SYSTEM = 3}).
         */
        String COLUMN_TYPE = "type";

        /**
         * Text of the message.
         */
        String COLUMN_CONTENT = "content";

        /**
         * Queries for applying SQL operations to this collection.
         */
        String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_BACKEND_ID + " INTEGER UNIQUE"
                + ", " + COLUMN_TICKET_ID + " INTEGER NOT NULL"
                + ", " + COLUMN_TIMESTAMP + " INTEGER NOT NULL"
                + ", " + COLUMN_STATUS + " INTEGER NOT NULL"
                + ", " + COLUMN_TYPE + " INTEGER NOT NULL"
                + ", " + COLUMN_CONTENT + " TEXT NOT NULL"
                + " );";

        /**
         * Query to get all non system messages.
         */
        String QUERY_NON_SYSTEM = "SELECT * FROM " + TABLE_NAME
                + " WHERE " + COLUMN_TYPE + " != " + Message.TYPE_SYSTEM;

        /**
         * Selection fragments to look up messages by ticket, or a single
         * message within a ticket.
         */
        String LOOK_UP_BY_TICKET = COLUMN_TICKET_ID + " = ?";
        /**
         * Two placeholders in order: the ticket id first, then the message id. Callers must supply
         * selection arguments in that order.
         */
        String LOOK_UP = LOOK_UP_BY_TICKET + " AND " + _ID + " = ?";

        /**
         * Selection fragment to get the messages of a ticket in chronological
         * order.
         */
        String QUERY_BY_TICKET_ORDERED = LOOK_UP_BY_TICKET + " ORDER BY "
                + COLUMN_TIMESTAMP + " ASC, " + COLUMN_BACKEND_ID + " ASC";

        /**
         * Query to get unread messages number.
         * <p>
         * {@code m} alias for {@link #TABLE_NAME} is used to avoid ambiguity
         * of _id in further joins where {@link TicketEntry#TABLE_NAME} is also
         * present.
         */
        String QUERY_UNREAD_MESSAGES_NUMBER = "SELECT COUNT(*) FROM "
                + TABLE_NAME + " m LEFT OUTER JOIN " + TicketEntry.TABLE_NAME
                + " t ON (m." + COLUMN_TICKET_ID + " = t." + _ID + ") WHERE "
                + "(m." + COLUMN_TIMESTAMP + " > t." + TicketEntry.COLUMN_LAST_READ + ") "
                + "AND (m." + COLUMN_TYPE + " != " + Message.TYPE_USER + ")";

        /**
         * Query to get unread messages number per ticket, which will be added
         * as a new column in ticket's queries.
         * <p>
         * {@code m} alias for {@link #TABLE_NAME} is used to avoid ambiguity
         * of _id in further joins where {@link TicketEntry#TABLE_NAME} is also
         * present.
         */
        String QUERY_UNREAD_MESSAGES_NUMBER_PER_TICKET = "SELECT m."
                + COLUMN_TICKET_ID + ", COUNT(*) AS "
                + TicketEntry.COLUMN_UNREAD_MESSAGES + " FROM "
                + MessageEntry.TABLE_NAME + " m LEFT OUTER JOIN"
                + " " + TicketEntry.TABLE_NAME + " t ON (m." + COLUMN_TICKET_ID
                + " = t._id) WHERE (m." + COLUMN_TIMESTAMP + " > t." + TicketEntry.COLUMN_LAST_READ + ")"
                + " AND (m." + COLUMN_TYPE + " != " + Message.TYPE_USER + ")"
                + " GROUP BY " + COLUMN_TICKET_ID;


        /**
         * Query to get the last non system message of each ticket.
         * <p>
         * See {@link TicketEntry#QUERY_WITH_LAST_MESSAGE} for further details.
         */
        String QUERY_LAST_MESSAGES_PER_TICKET = "SELECT"
                + " t1.*"
                + " FROM"
                + " (" + QUERY_NON_SYSTEM + ") t1 LEFT OUTER JOIN "
                + "(" + QUERY_NON_SYSTEM + ") t2"
                + " ON (t1." + COLUMN_TICKET_ID + " = t2." + COLUMN_TICKET_ID
                + " AND (t1." + COLUMN_TIMESTAMP + " < t2." + COLUMN_TIMESTAMP
                + " OR (t1." + COLUMN_TIMESTAMP + " = t2." + COLUMN_TIMESTAMP
                + " AND t1." + _ID + " < t2." + _ID + ")))"
                + " WHERE t2." + _ID + " IS NULL";
    }

    static Uri buildTicketsUri()
    {
        return BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_TICKET).build();
    }

    /**
     * Appends the ticket id as the second path segment, e.g. .../ticket/42. getTicketIdFromUri
     * reads that segment at index 1.
     */
    static Uri buildTicketUri(long ticketId)
    {
        return buildTicketsUri().buildUpon()
                .appendPath(Long.toString(ticketId)).build();
    }

    /**
     * Messages of one ticket, e.g. .../ticket/42/message. The ticket id stays at segment index 1,
     * so getTicketIdFromUri works on these URIs too.
     */
    static Uri buildTicketMessagesUri(long ticketId)
    {
        return buildTicketUri(ticketId).buildUpon()
                .appendPath(PATH_MESSAGE)
                .build();
    }

    /**
     * Single message within a ticket, e.g. .../ticket/42/message/7. The message id lands at
     * segment index 3, the position getMessageIdFromUri reads.
     */
    static Uri buildTicketMessageUri(long ticketId, long messageId)
    {
        return buildTicketMessagesUri(ticketId).buildUpon()
                .appendPath(Long.toString(messageId)).build();
    }

    /**
     * URI for all messages regardless of ticket, e.g. .../message. It has no id segment, so
     * neither id extractor applies to it.
     */
    static Uri buildMessagesUri()
    {
        return BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_MESSAGE).build();
    }

    /**
     * Aggregated unread count, e.g. .../message/unread_number.
     */
    static Uri buildUnreadMessagesNumberUri()
    {
        return buildMessagesUri().buildUpon()
                .appendPath(PATH_UNREAD_NUMBER).build();
    }

    /**
     * Expects a URI shaped like buildTicketUri's output or longer. A shorter path throws
     * IndexOutOfBoundsException, and a non-numeric segment throws NumberFormatException.
     */
    static long getTicketIdFromUri(Uri uri)
    {
        return Long.parseLong(uri.getPathSegments().get(1));
    }

    /**
     * Only valid for URIs built by buildTicketMessageUri, where the message id is the fourth path
     * segment. For .../ticket/42/message/7 this returns 7.
     */
    static long getMessageIdFromUri(Uri uri)
    {
        return Long.parseLong(uri.getPathSegments().get(3));
    }
}
