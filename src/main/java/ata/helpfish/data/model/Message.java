/*
 * Immutable value object for one stored message whose plain fields mirror the message table's
 * columns. The is* predicates compare the integer sender type and delivery status against the
 * class constants. A Parcelable implementation lets the object travel in Bundles and Intents.
 */
package ata.helpfish.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Message implements Parcelable
{
    /**
     * Type codes match the integers stored in the type column. The contract's SQL inlines
     * TYPE_SYSTEM to filter out system messages and TYPE_USER to keep the user's own messages out
     * of unread counts, so changing a value changes those queries.
     */
    public static final int TYPE_USER = 1;
    public static final int TYPE_AGENT = 2;
    public static final int TYPE_SYSTEM = 3;
    /**
     * Status codes stored in the status column; a value outside 0 to 2 makes isSending, isSent and
     * isFailed all return false.
     */
    public static final int STATUS_SENDING = 0;
    public static final int STATUS_SENT = 1;
    public static final int STATUS_FAILED = 2;

    public final long id;
    public final long backendId;
    public final long ticketId;
    public final long timestamp;
    public final int status;
    public final int type;
    public final String content;

    public Message(long id,
                   long backendId,
                   long ticketId,
                   long creationTimestamp,
                   int status,
                   int type,
                   String content)
    {
        this.id = id;
        this.backendId = backendId;
        this.ticketId = ticketId;
        timestamp = creationTimestamp;
        this.status = status;
        this.type = type;
        this.content = content;
    }

    public boolean isUserMessage()
    {
        return type == TYPE_USER;
    }

    public boolean isAgentMessage()
    {
        return type == TYPE_AGENT;
    }

    public boolean isSystemMessage()
    {
        return type == TYPE_SYSTEM;
    }

    public boolean isSending()
    {
        return status == STATUS_SENDING;
    }

    public boolean isFailed()
    {
        return status == STATUS_FAILED;
    }

    public boolean isSent()
    {
        return status == STATUS_SENT;
    }

    @Override
    public String toString()
    {
        return "Message{" +
                "id=" + id +
                ", backendId=" + backendId +
                ", ticketId=" + ticketId +
                ", timestamp=" + timestamp +
                ", status=" + status +
                ", type=" + type +
                ", content='" + content + '\'' +
                '}';
    }

    /*
     * Parcelable implementation.
     */

    Message(Parcel parcel)
    {
        // Field order here must match writeToParcel exactly, since Parcel data carries no field
        // names; swapping two long reads would silently mix up values.
        id = parcel.readLong();
        backendId = parcel.readLong();
        ticketId = parcel.readLong();
        timestamp = parcel.readLong();
        status = parcel.readInt();
        type = parcel.readInt();
        content = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeLong(id);
        parcel.writeLong(backendId);
        parcel.writeLong(ticketId);
        parcel.writeLong(timestamp);
        parcel.writeInt(status);
        parcel.writeInt(type);
        parcel.writeString(content);
    }

    @Override
    public int describeContents()
    {
        // Zero signals that the flattened data holds no file descriptors.
        return 0;
    }

    public static final Creator<Message> CREATOR
            = new Creator<Message>()
    {
        public Message createFromParcel(Parcel parcel)
        {
            return new Message(parcel);
        }

        public Message[] newArray(int size)
        {
            return new Message[size];
        }
    };
}
