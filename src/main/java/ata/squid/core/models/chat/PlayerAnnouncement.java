/*
 * An announcement posted by a player, with its display window; two are equal when their ids match,
 * and sorting puts lower ids first.
 */
package ata.squid.core.models.chat;

import androidx.annotation.NonNull;

import ata.core.meta.Model;

import com.google.common.collect.ComparisonChain;

public class PlayerAnnouncement extends Model implements Comparable<PlayerAnnouncement> {
    public int id;
    public int userId;
    public String username;
    public String message;
    public long startDate;
    public long endDate;

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (!(o instanceof PlayerAnnouncement)) {
            return false;
        }

        return this.id == ((PlayerAnnouncement) o).id;
    }

    public boolean isSystemMessage() {
        // Only a negative userId marks a system announcement; unlike Message, a userId of 0 does
        // not.
        return userId < 0;
    }

    @Override
    public int compareTo(@NonNull PlayerAnnouncement another) {
        return ComparisonChain.start()
                .compare(this.id, another.id)
                .result();
    }
}
