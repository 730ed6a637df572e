/*
 * Holds one startup notice from the server, whose type is one of the three STARTUP_NOTICE
 * constants. It travels in a Parcel as a single string, its toString() form, which CREATOR hands
 * back to Model.openParcel, so those two must agree on that format.
 */
package ata.squid.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

public class StartupNotice extends Model implements Parcelable {

    public static final int STARTUP_NOTICE_EMERGENCY = 1;
    public static final int STARTUP_NOTICE_GENERAL = 2;
    public static final int STARTUP_NOTICE_BANNED = 3;

    public int type;
    public String text;
    public boolean isSurvey;
    public boolean dontShowAgainButton;
    public int promotionId;
    @JsonModel.Optional public String url;
    @JsonModel.Optional public String actionText;
    @JsonModel.Optional public String contentUrl;

    public static final Creator<StartupNotice> CREATOR = new Creator<StartupNotice>() {

        @Override
        public StartupNotice createFromParcel(Parcel in) {
            return Model.openParcel(StartupNotice.class, in);
        }

        @Override
        public StartupNotice[] newArray(int size) {
            return new StartupNotice[size];
        }

    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toString());
    }
}
