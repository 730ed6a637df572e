/*
 * Kingdom screen base that shows a short toast when a building-purchase screen it started reports
 * a purchase.
 */
package ata.squid.common.kingdom;

import android.content.Intent;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;

public abstract class KingdomCommonActivity extends BaseActivity {
	/**
	 * Request codes to pass when starting sub-screens, so onActivityResult can tell which one
	 * returned.
	 */
	protected static final int REQUEST_BUILDING_INFO = 0;
	protected static final int REQUEST_BUY_BUILDING = 1;

	@Override
	public void onActivityResult(int request, int result, Intent resultIntent) {
		// The superclass handling runs first. Other request codes, or a purchase screen closed
		// without buying, pass through without a toast.
		super.onActivityResult(request, result, resultIntent);
		if (request == REQUEST_BUY_BUILDING) {
			if (result == KingdomBuyBuildingCommonActivity.RESULT_BOUGHT) {
                ActivityUtils.makeToast(this, ActivityUtils.tr(R.string.kingdom_bought), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
