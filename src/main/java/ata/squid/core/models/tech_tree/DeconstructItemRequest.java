/*
 * DeconstructItemRequest is a Model describing one item to break down: its id, a world, a location
 * and a count. It crosses Android parcels as the single string produced by toString, and CREATOR
 * passes the parcel to Model.openParcel to rebuild it. RequestComparator orders requests using
 * Item lookups from a caller-supplied map.
 */
package ata.squid.core.models.tech_tree;

import android.os.Parcel;
import android.os.Parcelable;

import ata.core.meta.Model;

import java.util.Comparator;
import java.util.Map;
import java.util.Objects;

public class DeconstructItemRequest extends Model implements Parcelable {

    public DeconstructItemRequest() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        String serialized = this.toString();
        dest.writeString(serialized);
    }

    public static final Parcelable.Creator<DeconstructItemRequest> CREATOR = new Parcelable.Creator<DeconstructItemRequest>() {
        @Override
        public DeconstructItemRequest createFromParcel(Parcel source) {
            return Model.openParcel(DeconstructItemRequest.class, source);
        }

        @Override
        public DeconstructItemRequest[] newArray(int size) {
            return new DeconstructItemRequest[size];
        }
    };

    public static class RequestComparator implements Comparator<DeconstructItemRequest> {

        private final Map<Integer, Item> itemMap;

        public RequestComparator(Map<Integer, Item> itemMap) {
            this.itemMap = itemMap;
        }

        @Override
        public int compare(DeconstructItemRequest a, DeconstructItemRequest b) {
            // For the same item, higher world sorts first, and the difference is clamped to -1..1.
            // For example, a.world 2 and b.world 5 give 3, which becomes 1, so a sorts after b.
            if (a.itemId == b.itemId) {
                int x = b.world - a.world;
                return Math.max(-1, Math.min(1, x));
            }

            Item itemA = this.itemMap.get(a.itemId);
            // Every item id that is compared must be a key in itemMap, or requireNonNull throws
            // NullPointerException.
            Objects.requireNonNull(itemA);

            Item itemB = this.itemMap.get(b.itemId);
            Objects.requireNonNull(itemB);

            return itemA.compareTo(itemB);
        }
    }

    /**
     * The room argument is stored in location, and count always starts at 1.
     */
    public DeconstructItemRequest(int itemId, int world,int room) {
        this.itemId = itemId;
        this.world = world;
        this.location = room;
        this.count = 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int itemId;

    public int world;

    public int location;

    public int count;
}
