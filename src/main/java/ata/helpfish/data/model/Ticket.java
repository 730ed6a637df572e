/*
 * Immutable value object for one conversation that combines the stored ticket row with a count of
 * unread messages and the ticket's latest message. It flattens itself into a Parcel, nested
 * message included.
 */
package ata.helpfish.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A model class for Helpfish's conversation.
 */
public class Ticket implements Parcelable
{
    /**
     * Status codes are private, so callers can test activity only through isActive; the
     * constructor still accepts values outside 1 to 5.
     */
    private static final int STATUS_RESOLVED_BY_AGENT = 1;
    private static final int STATUS_PENDING_AGENT = 2;
    private static final int STATUS_PENDING_USER = 3;
    private static final int STATUS_CLOSED_RESOLVED = 4;
    private static final int STATUS_CLOSED_UNRESOLVED = 5;

    public final long id;
    public final int status;
    public final long lastReadTimestamp;
    public final int unreadMessages;
    public final Message lastMessage;

    public Ticket(long id,
                  int status,
                  long lastReadTimestamp,
                  int unreadMessages,
                  Message lastMessage)
    {
        this.id = id;
        this.status = status;
        this.lastReadTimestamp = lastReadTimestamp;
        this.unreadMessages = unreadMessages;
        this.lastMessage = lastMessage;
    }

    /**
     * Only the two pending statuses count as active; for example, status 4 (closed resolved) or 1
     * (resolved by agent) returns false.
     */
    public boolean isActive()
    {
        return status == STATUS_PENDING_AGENT || status == STATUS_PENDING_USER;
    }

    /*
     * Parcelable implementation.
     */

    private Ticket(Parcel parcel)
    {
        id = parcel.readLong();
        status = parcel.readInt();
        lastReadTimestamp = parcel.readLong();
        unreadMessages = parcel.readInt();
        // Message's class loader is passed so that the nested Parcelable can be resolved; reads
        // follow writeToParcel's order, with lastMessage last.
        lastMessage = parcel.readParcelable(Message.class.getClassLoader());
    }

    @Override
    public String toString()
    {
        return "RemoteTicket{" +
                "id=" + id +
                ", status=" + status +
                ", lastReadTimestamp=" + lastReadTimestamp +
                ", unreadMessages=" + unreadMessages +
                ", lastMessage='" + lastMessage + '\'' +
                '}';
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeLong(id);
        parcel.writeInt(status);
        parcel.writeLong(lastReadTimestamp);
        parcel.writeInt(unreadMessages);
        // When lastMessage is null, writeParcelable records a null marker, so readParcelable later
        // returns null for it.
        parcel.writeParcelable(lastMessage, 0);
    }

    public static final Creator<Ticket> CREATOR
            = new Creator<Ticket>()
    {
        public Ticket createFromParcel(Parcel parcel)
        {
            return new Ticket(parcel);
        }

        public Ticket[] newArray(int size)
        {
            return new Ticket[size];
        }
    };
}
