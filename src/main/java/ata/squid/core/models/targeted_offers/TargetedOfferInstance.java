/*
 * Holds one targeted offer with its display settings and bundles, and can cross Android process or
 * activity boundaries as a Parcelable. writeToParcel stores the model's string form, and CREATOR
 * rebuilds it through Model.openParcel, so both sides depend on toString and openParcel agreeing.
 * The helper methods classify the offer by which bundle list holds entries and check its end time
 * against server time.
 */
package ata.squid.core.models.targeted_offers;

import android.os.Parcel;
import android.os.Parcelable;

import ata.core.ATAApplication;
import ata.core.meta.Model;

import java.util.List;

/**
 * One targeted offer shown to the player: how it is displayed, and the bundles it sells, either
 * regular bundles or store (IAP) bundles. Times are server seconds; an endDate of 0 means the
 * offer never ends. Instances sort by descending sortRank.
 */
public class TargetedOfferInstance extends Model implements Parcelable, Comparable<TargetedOfferInstance> {
    public int id;
    public int sortRank;
    /**
     * 0 means the offer never ends, as isOfferActive checks.
     */
    public long endDate;
    public long viewedAt;
    public boolean hasUserSchedule;
    public TargetedOfferDisplayProperties displayProperties;
    public List<TargetedOfferBundle> offerBundles;
    public List<TargetedOfferBundleIAP> offerBundlesIap;

    /**
     * Android uses this to rebuild instances from a Parcel, reading back the string that
     * writeToParcel wrote.
     */
    public static final Creator<TargetedOfferInstance> CREATOR = new Creator<TargetedOfferInstance>() {
        @Override
        public TargetedOfferInstance createFromParcel(Parcel in) {
            return Model.openParcel(TargetedOfferInstance.class, in);
        }

        @Override
        public TargetedOfferInstance[] newArray(int size) {
            return new TargetedOfferInstance[size];
        }
    };

    public boolean isIapOffer() {
        // Both checks are independent: an offer with bundles in both lists counts as both kinds,
        // and one with neither counts as neither.
        return offerBundlesIap != null && !offerBundlesIap.isEmpty();
    }

    public boolean isRegularOffer() {
        return offerBundles != null && !offerBundles.isEmpty();
    }

    public boolean isOfferActive() {
        // The end must be strictly later than server time. With endDate 1000 and server time 1000,
        // the offer is already inactive.
        return endDate == 0 || endDate > ATAApplication.sharedApplication.getCurrentServerTime();
    }

    @Override
    public int compareTo(TargetedOfferInstance another) {
        // The arguments are swapped for descending order, so ranks 10 and 3 sort as 10, then 3.
        return Integer.compare(another.sortRank, sortRank);
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds only a string and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole model goes into the parcel as its JSON text, read back by openParcel.
        dest.writeString(toString());
    }
}
