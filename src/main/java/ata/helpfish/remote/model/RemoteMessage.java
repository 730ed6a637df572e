/*
 * Holds one message as parsed from the server, with its timestamp in seconds.
 */
package ata.helpfish.remote.model;

import com.google.gson.annotations.SerializedName;

public class RemoteMessage {

    public long ticketId;

    public int id;

    @SerializedName("messageType")
    public int type;

    public String content;

    @SerializedName("timestamp")
    private long timestampIsSeconds;

    /**
     * Converts the server's seconds to milliseconds, so 5 becomes 5000.
     */
    public long getTimestamp() {
        return timestampIsSeconds * 1000L;
    }
}
