/*
 * Holds a ticket and its messages as parsed from the server; the read time arrives in seconds.
 */
package ata.helpfish.remote.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RemoteTicket {

    public long id;

    @SerializedName("readMessageTime")
    public long lastReadTimestamp;

    public int status;

    public List<RemoteMessage> messages;

    /**
     * Returns milliseconds, so 12 becomes 12000.
     */
    public long getLastReadTimestamp() {
        return lastReadTimestamp * 1000L;
    }
}
