/*
 * Loads a single ticket through the content URI ticket/<ticketId> and converts only the first row
 * of the result into a Ticket.
 */
package ata.helpfish.data;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.Nullable;
import androidx.loader.content.CursorLoader;

import ata.helpfish.data.model.Ticket;

public class TicketLoader extends CursorLoader {

    public TicketLoader(Context context, long ticketId)
    {
        super(context,
                HelpfishDataContract.buildTicketUri(ticketId),
                null,
                null,
                null,
                null);
    }

    @Nullable
    public static Ticket cursorToTicket(@Nullable Cursor cursor)
    {
        if (cursor == null)
            return null;

        // Rows beyond the first are ignored, and an empty cursor gives null just as a null cursor
        // does.
        if (cursor.moveToFirst())
            return HelpfishData.cursorToTicket(cursor);

        return null;
    }
}
