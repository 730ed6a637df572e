/*
 * Wraps the Fyber rewarded-video SDK as a single shared VendorStore. getInstance creates it once,
 * which hands GDPR consent to the SDK and starts it with the app key, security token and user id;
 * later calls with a different user id only update the SDK's user id. queryForVideoAd sends an ad
 * request with this object as the callback. onAdAvailable keeps the returned play intent and
 * reports success, while the not-available and error callbacks report failure. playRewardVideo
 * launches the kept intent, and canDisplayAd needs that intent, so a request must succeed before a
 * video can be played.
 */
package ata.squid.core.models.video_reward;

import android.app.Activity;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.pimd.R;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.user.User;

public class FyberStore extends VendorStore implements RequestCallback{
    Integer currentUserId;
    private static FyberStore instance;
    private Intent playVideoIntent;

    Fyber.Settings fyberSettings;

    public static FyberStore getInstance(int currentUserId, Activity activity){
        if(instance == null) {
            instance = new FyberStore(currentUserId, activity);
        }
        else if(instance.currentUserId != null && instance.currentUserId != currentUserId) {
            instance.currentUserId = currentUserId;
            Fyber.Settings.updateUserId(Integer.toString(currentUserId));
        }
        return instance;
    }

    private FyberStore(int currentUserId, Activity activity){
        venderType = 1;
        this.currentUserId = currentUserId;

        // Consent is passed to the SDK before start, and only for European users.
        if(SquidApplication.sharedApplication.gdprManager.isEuropean()){
            User.setGdprConsent(SquidApplication.sharedApplication.gdprManager.hasAcceptedGDPRDiaog(), activity);
        }

        // Both branches start the SDK with the same key, token and user id. They differ only in
        // that manual precaching is turned on when pre-caching is not allowed.
        if(VideoRewardData.allowPreCache) {
            fyberSettings = Fyber
                    .with(ActivityUtils.tr(R.string.sponsorpay_app_key).toString(), activity)
                    .withUserId(Integer.toString(currentUserId))
                    .withSecurityToken(ActivityUtils.tr(R.string.sponsorpay_security_token).toString())
                    .start();
        }
        else{
            fyberSettings = Fyber
                    .with(ActivityUtils.tr(R.string.sponsorpay_app_key).toString(), activity)
                    .withUserId(Integer.toString(currentUserId))
                    .withSecurityToken(ActivityUtils.tr(R.string.sponsorpay_security_token).toString())
                    .withManualPrecaching()
                    .start();
        }
    }

    @Override
    public void onAdAvailable(Intent intent) {
        // The intent is kept because playRewardVideo launches it and canDisplayAd checks that it
        // is present.
        playVideoIntent = intent;
        requestAdSuccess();
    }

    @Override
    public void onAdNotAvailable(AdFormat adFormat) {
        // Clearing the intent makes canDisplayAd return false until a later request succeeds.
        playVideoIntent = null;
        requestAdFailure();
    }

    @Override
    public void onRequestError(RequestError requestError) {
        // Unlike onAdNotAvailable, this leaves any intent already kept in place.
        requestAdFailure();
    }

    @Override
    public boolean queryForVideoAd(Activity activity) {
        long now = Utility.getLocalTime();
        // The request is refused if the SDK is not initialized, a video is already available, or
        // the last offer is still inside its cache window minus 60. For example, with an offer
        // time of 1000 and a valid time of 10, queries stay refused until now exceeds 1000 + 600 -
        // 60 = 1540.
        if (!sdkInitialized || videoAvailable || now <= sponsorpayVideoOfferTime + CACHED_VIDEO_VALID_TIME * 60 - 60){
            return false;
        }
        else {
            // Create a request for Ads.
            RewardedVideoRequester rewardedVideoRequester = RewardedVideoRequester.create(this);
            // The request uses the application context, and the SDK's own completion notice is
            // turned off. The result arrives later through onAdAvailable, onAdNotAvailable or
            // onRequestError.
            rewardedVideoRequester.notifyUserOnCompletion(false).request(activity.getApplicationContext());
            return true;
        }
    }


    @Override
    protected void playRewardVideo(final BaseActivity activity){
        // The result comes back to the activity under FYBER_VIDEO_REWARD_REQUEST_CODE. Resetting
        // videoAvailable lets the next queryForVideoAd go through.
        activity.startActivityForResult(playVideoIntent, VideoRewardData.FYBER_VIDEO_REWARD_REQUEST_CODE);
        videoAvailable = false;
    }

    @Override
    protected void removeCachedVideo() {
        super.removeCachedVideo();
        // Dropping the intent as well keeps canDisplayAd false once the cached video has been
        // removed.
        playVideoIntent = null;
    }

    @Override
    public boolean canDisplayAd() {
        return (super.canDisplayAd() && playVideoIntent != null);
    }
}
