package ata.squid.core.models.video_reward;

import android.app.Activity;

import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.core.application.SquidApplication;

/**
 * Per-vendor state for a cached rewarded video; the offer is usable only for a limited time after
 * it loads.
 */
abstract class VendorStore {

    protected boolean videoAvailable = false;
    protected boolean sdkInitialized = true;
    protected int sponsorpayVideoOfferTime = 0;
    public static int CACHED_VIDEO_VALID_TIME = 5; // minutes
    public int venderType;

    public VendorStore() {}

    public VendorStore getSelf() {
        return this;
    }

    // First step to load any video, call this to determine if you'll be able to download a video
    protected abstract boolean queryForVideoAd(Activity activity);

    // if a video exists for the vendor and the vendor is okay
    public boolean canDisplayAd() {
        // A cached video expires CACHED_VIDEO_VALID_TIME minutes after requestAdSuccess; with 5
        // that is 300 seconds past the load time.
        return sdkInitialized && videoAvailable && Utility.getLocalTime() < (sponsorpayVideoOfferTime + (CACHED_VIDEO_VALID_TIME * 60));
    }

    protected abstract void playRewardVideo(BaseActivity activity);

    /**
     * Resetting the offer time to 0 also makes the expiry check fail.
     */
    protected void removeCachedVideo() {
        sponsorpayVideoOfferTime = 0;
        videoAvailable = false;
    }

    public void requestAdFailure() {
        SquidApplication.sharedApplication.videoRewardData.requestAdFailure();
    }

    public void requestAdSuccess() {
        sponsorpayVideoOfferTime = Utility.getLocalTime();
        videoAvailable = true;
    }
}
