/*
 * ObtaVel-backed VendorStore, vendor type 2, wrapping one rewardable ad unit. queryForVideoAd
 * starts a load under the same time and state gate as ChartboostStore. The Listener turns load
 * results into requestAdSuccess or requestAdFailure. canDisplayAd asks the SDK whether an ad is
 * ready.
 */
package ata.squid.core.models.video_reward;

import android.app.Activity;
import android.content.Context;

import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.core.application.SquidApplication;

import com.obtavel.android.sdk.ObtaVelReward;
import com.obtavel.android.sdk.ObtaVelRewardable;
import com.obtavel.android.sdk.ObtaVelRewardableListener;

public class ObtaVelStore extends VendorStore {

  private static ObtaVelStore instace = null;
  private final ObtaVelRewardable rewardable;


  /**
   * The context is used only on the first call; later calls return the existing instance whatever
   * they pass.
   */
  public static ObtaVelStore getInstance(Context ctx){
    if(instace == null){
      instace = new ObtaVelStore(ctx);
    }
    return instace;
  }

  private ObtaVelStore(Context ctx){
    venderType = 2;
    rewardable = ObtaVelRewardable.getRewardable(ctx, "YOUR_OBTAVEL_AD_UNIT_ID");
    rewardable.setListener(new Listener());
  }

  @Override
  protected boolean queryForVideoAd(Activity activity) {
    if (sdkInitialized && !videoAvailable && Utility.getLocalTime() > sponsorpayVideoOfferTime + (CACHED_VIDEO_VALID_TIME - 1) * 60 ) {
      rewardable.loadAd();
      return true;
    }
    return false;
  }

  @Override
  protected void playRewardVideo(BaseActivity activity) {
    rewardable.showAd();
  }

  @Override
  public boolean canDisplayAd() {
    // Refreshed from the SDK before super.canDisplayAd() runs, so the stored flag matches the ad's
    // current readiness.
    videoAvailable = rewardable.isAdReady();
    return super.canDisplayAd() && videoAvailable;
  }


  class Listener implements ObtaVelRewardableListener {
    private Listener() {
    }

    @Override
    public void onRewardableLoaded(ObtaVelRewardable obtaVelRewardable) {
      requestAdSuccess();
    }

    @Override
    public void onRewardableFailed(ObtaVelRewardable obtaVelRewardable) {
      requestAdFailure();
    }

    @Override
    public void onRewardableShow(ObtaVelRewardable obtaVelRewardable) {

    }

    @Override
    public void onRewardableShown(ObtaVelRewardable obtaVelRewardable) {

    }

    @Override
    public void onRewardableDismiss(ObtaVelRewardable obtaVelRewardable) {

    }

    @Override
    public void onRewardableDismissed(ObtaVelRewardable obtaVelRewardable) {
      // Grants the reward when the ad closes, then clears availability so a new load can be
      // queried.
      VideoRewardData.giveVideoReward();
      videoAvailable = false;
    }

    @Override
    public void onRewardableRewardUser(ObtaVelRewardable obtaVelRewardable, ObtaVelReward obtaVelReward) {
      // Only records provider 2 and the reward flag; the grant itself happens in
      // onRewardableDismissed.
      VideoRewardData.reward_provider = 2;
      VideoRewardData.should_reward_user = true;
    }
  }
}
