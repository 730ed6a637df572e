/*
 * Loads every ticket through the ticket collection URI and maps each cursor row, from the first
 * onward, to a Ticket in the cursor's order.
 */
package ata.helpfish.data;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import ata.helpfish.data.model.Ticket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TicketsLoader extends CursorLoader
{
    public TicketsLoader(Context context)
    {
        super(context,
                HelpfishDataContract.buildTicketsUri(),
                null,
                null,
                null,
                null);
    }

    public static List<Ticket> cursorToTicketsList(Cursor cursor)
    {
        // Null gives an immutable empty list, so callers must not add to the result in that case.
        if (cursor == null)
            return Collections.emptyList();

        List<Ticket> tickets = new ArrayList<>();
        // moveToFirst returns false on an empty cursor, so the list stays empty and the do-while
        // loop is never entered.
        if (cursor.moveToFirst())
        {
            do {
                tickets.add(HelpfishData.cursorToTicket(cursor));
            } while(cursor.moveToNext());
        }
        return tickets;
    }
}
