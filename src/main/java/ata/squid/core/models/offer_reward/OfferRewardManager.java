/*
 * Keeps offer-wall settings set from elsewhere, a promo value and a RevU offer-wall URL, and opens
 * that URL with a VIEW intent tagged with the user ID. setRevUOfferWallURL must supply a non-empty
 * URL before openRevUOfferwall has any effect; otherwise the call is ignored.
 */
package ata.squid.core.models.offer_reward;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import ata.core.clients.Client;
import ata.core.managers.BaseRemoteManager;

import com.safedk.android.utils.Logger;

public class OfferRewardManager extends BaseRemoteManager {
  private int offerWallPromo;
  private String revUOfferWallUrl;
  final OfferRewardData offerRewardData;

  public OfferRewardManager(Client client, OfferRewardData offerRewardData) {
    super(client);
    this.offerRewardData = offerRewardData;
  }

  public int getOfferWallPromo() {
    return offerWallPromo;
  }

  public void openRevUOfferwall(Activity activity, int userId) {
    if (revUOfferwallEnabled()) {
      // The user ID is appended as a query parameter, so for a base B and user 42 the result is
      // B?uid=42; a base that already has a query string would get a second '?'.
      String url = String.format("%s?uid=%d", revUOfferWallUrl, userId);
      startActivityLogged(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
  }

  public boolean revUOfferwallEnabled() {
    // Both null and the empty string count as disabled.
    return revUOfferWallUrl != null && revUOfferWallUrl.length() > 0;
  }

  public void setOfferWallPromo(int offerWallPromo) {
    this.offerWallPromo = offerWallPromo;
  }

  public void setRevUOfferWallURL(String url) {
    this.revUOfferWallUrl = url;
  }

    public static void startActivityLogged(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // A null intent is dropped here instead of being passed to startActivity.
        if(intent == null)
            return;
        activity.startActivity(intent);
    }
}
