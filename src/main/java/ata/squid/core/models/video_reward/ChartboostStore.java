/*
 * Chartboost-backed VendorStore, vendor type 3, that caches and shows rewarded videos at the
 * Default location.
 */
package ata.squid.core.models.video_reward;

import android.app.Activity;

import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.core.application.SquidApplication;

import com.chartboost.sdk.Chartboost;

import java.util.UUID;

public class ChartboostStore extends VendorStore {

  private static ChartboostStore instance = null;
  private static String userId;

  public static ChartboostStore getInstance(){
    // Lazy singleton without synchronization; the user id is refreshed each time a video is played.
    if(instance == null){
      userId = Integer.toString(SquidApplication.sharedApplication.accountStore.getPlayer().userId);
      instance = new ChartboostStore();
    }
    return instance;
  }


  @Override
  public void requestAdSuccess() {
    super.requestAdSuccess();
  }

  @Override
  public void requestAdFailure() {
    super.requestAdFailure();
  }

  public void setVideoAvailable(boolean val){
    this.videoAvailable = val;
  }


  private ChartboostStore() {
    venderType = 3;
  }

  @Override
  protected boolean queryForVideoAd(Activity activity) {
    // Requests a new cache only when the SDK is up and no video is held. Local time must also have
    // passed sponsorpayVideoOfferTime plus (CACHED_VIDEO_VALID_TIME - 1) * 60. True means a
    // request went out.
    if (sdkInitialized && !videoAvailable && Utility.getLocalTime() > sponsorpayVideoOfferTime + (CACHED_VIDEO_VALID_TIME - 1) * 60 ) {
      Chartboost.cacheRewardedVideo("Default");
      return true;
    }
    return false;
  }

  @Override
  protected void playRewardVideo(BaseActivity activity) {
    if(canDisplayAd()) {
      UUID transactionId = UUID.randomUUID();
      userId = Integer.toString(SquidApplication.sharedApplication.accountStore.getPlayer().userId);
      // The custom id joins the player id and a fresh random UUID with a bar, e.g. user 42 gives
      // 42|<uuid>.
      Chartboost.setCustomId(userId+"|"+transactionId.toString());
      Chartboost.showRewardedVideo("Default");
      // Cleared after showing so the next query may cache another video.
      videoAvailable = false;
    }
  }
}
