/*
 * A guild's balance and points, made Parcelable by writing its string form as a single parcel
 * string, with CREATOR reading it back through openParcel.
 */
package ata.squid.core.models.guild;

import android.os.Parcel;
import android.os.Parcelable;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

public class GuildCost extends Model implements Parcelable {
    public long balance;
    public long points;

    @JsonModel.NotJson
    public static final Creator<GuildCost> CREATOR = new Creator<GuildCost>() {
        @Override
        public GuildCost createFromParcel(Parcel source) {
            return openParcel(GuildCost.class, source);
        }

        @Override
        public GuildCost[] newArray(int size) {
            return new GuildCost[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Everything travels as this one string, so createFromParcel has a single value to read.
        dest.writeString(this.toString());
    }
}
