/*
 * Result of a wheel spin (a reward and its quantity) that can be passed in an Android Parcel.
 * writeToParcel writes the model's toString form as one string, and CREATOR rebuilds it through
 * Model.openParcel.
 */
package ata.squid.core.models.video_reward;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import ata.core.meta.Model;
import ata.squid.core.models.tech_tree.WheelReward;

public class WheelResult extends Model implements Parcelable {

    public long quantity;

    public WheelReward reward;

    public static final Parcelable.Creator<WheelResult> CREATOR = new Parcelable.Creator<WheelResult>() {
        public WheelResult createFromParcel(Parcel in) {
            return Model.openParcel(WheelResult.class, in);
        }

        public WheelResult[] newArray(int size) {
            return new WheelResult[size];
        }
    };

    public int describeContents() {
        // No special contents such as file descriptors are flagged.
        return 0;
    }

    public void writeToParcel(@NonNull Parcel out, int flags) {
        out.writeString(toString());
    }
}
