/*
 * Holds display settings for one subscription tier, loaded from JSON through Model and also
 * written to and read from a Parcel field by field. Each Parcelable class here writes its fields
 * in a fixed order and its Parcel constructor reads them back in that same order, so the two must
 * change together. The card section is never parcelled: its slot is written as null, so a tier
 * rebuilt from a Parcel has a null card while details survives, down to its sections and their
 * item lists. compareTo sorts tiers by orderPriority from highest to lowest.
 */
package ata.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import ata.core.meta.Model;

import java.util.List;

public class SubscriptionTierDisplayDetails extends Model implements Parcelable, Comparable<SubscriptionTierDisplayDetails> {
    public String tierKey;
    public int orderPriority;
    public boolean showTitleIcon;
    public SubscriptionCardDetails card;
    public SubscriptionViewDetails details;

    /**
     * Required because Model.create builds instances through newInstance, which calls the
     * no-argument constructor.
     */
    public SubscriptionTierDisplayDetails(){
        // Default constructor needed for JSON deserialization
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order is tierKey, orderPriority, showTitleIcon as one byte, an empty card slot, then
     * details; the Parcel constructor reads in exactly this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.tierKey);
        dest.writeInt(this.orderPriority);
        // showTitleIcon is stored as byte 1 or 0 and read back as true for any non-zero byte.
        dest.writeByte(this.showTitleIcon ? (byte)1 : (byte)0);
        // card is not parcelable; keep its slot empty so details is read back in place
        dest.writeParcelable(null, flags);
        dest.writeParcelable(this.details, flags);
    }

    /**
     * Reads fields in the order writeToParcel wrote them; readParcelable returns null for the null
     * card slot, so card is always null here, and details is null if it was null when written.
     */
    public SubscriptionTierDisplayDetails(Parcel in) {
        this.tierKey = in.readString();
        this.orderPriority = in.readInt();
        this.showTitleIcon = in.readByte() != 0;
        this.card = in.readParcelable(SubscriptionCardDetails.class.getClassLoader());
        this.details = in.readParcelable(SubscriptionViewDetails.class.getClassLoader());
    }

    public static final Creator<SubscriptionTierDisplayDetails> CREATOR = new Creator<SubscriptionTierDisplayDetails>() {
        @Override
        public SubscriptionTierDisplayDetails createFromParcel(Parcel source) {
            return new SubscriptionTierDisplayDetails(source);
        }

        @Override
        public SubscriptionTierDisplayDetails[] newArray(int size) {
            return new SubscriptionTierDisplayDetails[size];
        }
    };

    // Flip the order to get DESC
    @Override
    public int compareTo(final SubscriptionTierDisplayDetails another) {
        // Subtracting this from another gives descending order. Example: with this at 5 and
        // another at 2 the result is -3, so this tier sorts before the other; equal priorities
        // give 0.
        return another.orderPriority - this.orderPriority;
    }

    /**
     * Filled only from JSON; it does not implement Parcelable, which is why the tier writes its
     * card slot as null.
     */
    public static class SubscriptionCardDetails extends Model {
        public SubscriptionCardItemDetails daily;
        public SubscriptionCardItemDetails weekly;
        public SubscriptionCardItemDetails bonus;
    }

    /**
     * Leaf of the card tree holding three plain strings, filled only from JSON.
     */
    public static class SubscriptionCardItemDetails extends Model {
        public String title;
        public String itemName;
        public String amountDescription;
    }

    /**
     * Wraps three sections, each parcelled as a nested parcelable that may be null.
     */
    public static class SubscriptionViewDetails extends Model implements Parcelable {
        public SubscriptionViewSectionDetails daily;
        public SubscriptionViewSectionDetails weekly;
        public SubscriptionViewSectionDetails bonus;

        public SubscriptionViewDetails() {
            // Default constructor needed for JSON deserialization
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Written with flags 0 rather than the caller's flags; the Parcel constructor reads
            // daily, weekly and bonus in this same order.
            dest.writeParcelable(this.daily, 0);
            dest.writeParcelable(this.weekly, 0);
            dest.writeParcelable(this.bonus, 0);
        }

        public SubscriptionViewDetails(Parcel in) {
            // Each section is created through SubscriptionViewSectionDetails.CREATOR, found via
            // its class loader; a section written as null reads back as null.
            this.daily = in.readParcelable(SubscriptionViewSectionDetails.class.getClassLoader());
            this.weekly = in.readParcelable(SubscriptionViewSectionDetails.class.getClassLoader());
            this.bonus = in.readParcelable(SubscriptionViewSectionDetails.class.getClassLoader());
        }

        public static final Creator<SubscriptionViewDetails> CREATOR = new Creator<SubscriptionViewDetails>() {
            @Override
            public SubscriptionViewDetails createFromParcel(Parcel source) {
                return new SubscriptionViewDetails(source);
            }

            @Override
            public SubscriptionViewDetails[] newArray(int size) {
                return new SubscriptionViewDetails[size];
            }
        };
    }

    public static class SubscriptionViewSectionDetails extends Model implements Parcelable {
        public String title;
        public List<SubscriptionViewItemDetails> items;

        public SubscriptionViewSectionDetails() {
            // Default constructor needed for JSON deserialization
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // writeTypedList records the list length followed by each item, and a null list is
            // written as a marker that createTypedArrayList turns back into null.
            dest.writeString(this.title);
            dest.writeTypedList(this.items);
        }

        public SubscriptionViewSectionDetails(Parcel in) {
            this.title = in.readString();
            // Rebuilds the list with each item's CREATOR; the result is an ArrayList whatever List
            // type items held before.
            this.items = in.createTypedArrayList(SubscriptionViewItemDetails.CREATOR);
        }

        public static final Creator<SubscriptionViewSectionDetails> CREATOR = new Creator<SubscriptionViewSectionDetails>() {
            @Override
            public SubscriptionViewSectionDetails createFromParcel(Parcel source) {
                return new SubscriptionViewSectionDetails(source);
            }

            @Override
            public SubscriptionViewSectionDetails[] newArray(int size) {
                return new SubscriptionViewSectionDetails[size];
            }
        };
    }

    public static class SubscriptionViewItemDetails extends Model implements Parcelable {
        public String name;
        public String amountDescription;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes name then amountDescription; the Parcel constructor below reads them in this
            // order.
            dest.writeString(this.name);
            dest.writeString(this.amountDescription);
        }

        /**
         * Needed for JSON loading through Model.create, alongside the Parcel constructor.
         */
        public SubscriptionViewItemDetails() {
            // Default constructor needed for JSON deserialization
        }

        public SubscriptionViewItemDetails(Parcel in) {
            this.name = in.readString();
            this.amountDescription = in.readString();
        }

        public static final Creator<SubscriptionViewItemDetails> CREATOR = new Creator<SubscriptionViewItemDetails>() {
            @Override
            public SubscriptionViewItemDetails createFromParcel(Parcel source) {
                return new SubscriptionViewItemDetails(source);
            }

            @Override
            public SubscriptionViewItemDetails[] newArray(int size) {
                return new SubscriptionViewItemDetails[size];
            }
        };
    }

}
