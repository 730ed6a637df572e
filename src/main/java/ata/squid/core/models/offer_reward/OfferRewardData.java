/*
 * Holds the app's one Tapjoy offer-wall store and passes clear, load and show requests to it.
 * instantiateOfferWall must run first, because the other methods do nothing while tapjoyStore is
 * null.
 */
package ata.squid.core.models.offer_reward;

import ata.squid.common.BaseActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.pimd.R;

import java.util.Observable;

@SuppressWarnings("deprecation")
public class OfferRewardData extends Observable {
	public TapjoyStore tapjoyStore;

	public void clearOffers() {
		if (tapjoyStore != null)
			tapjoyStore.clearOfferWall();
	}

	public void instantiateOfferWall(BaseActivity mActivity, int userID) {
		// While the GDPR dialog still needs showing, no store is created, so later calls stay
		// no-ops until this method runs again.
		if (SquidApplication.sharedApplication.gdprManager.shouldShowGDPRDialog())
			return;

		if (mActivity.getResources().getBoolean(R.bool.tapjoy_enabled)) {
			tapjoyStore = TapjoyStore.getInstance(userID, mActivity);
		}
	}

	public void loadOffers(BaseActivity mActivity) {
		if (tapjoyStore != null)
			tapjoyStore.loadOfferWall();
	}

	public void showOffers(BaseActivity mActivity) {
		if (tapjoyStore != null)
			tapjoyStore.showOrLoadOfferWall(mActivity);
	}
}
