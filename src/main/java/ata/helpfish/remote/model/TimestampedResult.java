/*
 * Wraps a result with the server's timestamp; getTimestamp converts its seconds to milliseconds.
 */
package ata.helpfish.remote.model;

import com.google.gson.annotations.SerializedName;

public class TimestampedResult<T> {

    @SerializedName("timestamp")
    private long timestampInSeconds;

    public T results;

    public long getTimestamp() {
        return timestampInSeconds * 1000L;
    }
}
