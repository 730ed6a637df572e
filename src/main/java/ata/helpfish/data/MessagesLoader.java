/*
 * Loads one ticket's messages in the background by querying the content URI
 * ticket/<ticketId>/message, passing no projection, selection or sort order of its own. It then
 * turns the resulting cursor into a list of Message objects, one per row, in the cursor's row
 * order.
 */
package ata.helpfish.data;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import ata.helpfish.data.model.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessagesLoader extends CursorLoader {

    public MessagesLoader(Context context, long ticketId)
    {
        super(context,
                HelpfishDataContract.buildTicketMessagesUri(ticketId),
                null,
                null,
                null,
                null);
    }

    public static List<Message> cursorToMessagesList(Cursor cursor)
    {
        // A null cursor yields an immutable empty list, unlike the mutable list returned
        // otherwise.
        if (cursor == null)
            return Collections.emptyList();

        List<Message> messages = new ArrayList<>();
        if (cursor.moveToFirst())
        {
            do {
                messages.add(HelpfishData.cursorToMessage(cursor));
            } while(cursor.moveToNext());
        }
        return messages;
    }
}
