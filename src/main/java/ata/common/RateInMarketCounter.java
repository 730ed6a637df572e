/*
 * Counter subclass built with a count of 5, whose fire step asks the player to rate the game.
 * Confirming calls success() and opens the market link from resources; declining calls failure().
 */
package ata.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import ata.squid.core.application.SquidApplication;
import ata.squid.pimd.R;

public class RateInMarketCounter extends Counter {

	private static int RATE_IN_MARKET_COUNT = 5;

	public RateInMarketCounter(SquidApplication core) {
		super(core, RATE_IN_MARKET_COUNT);
	}

	@Override
	protected void fire(final Activity activity) {
		ActivityUtils.showConfirmationDialog(activity, activity.getString(R.string.message_rate_game), new View.OnClickListener() {
			public void onClick(View v) {
				success();
				// ACTION_VIEW lets the system pick whichever app handles the market link.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(core.getString(R.string.market_link)));
				activity.startActivity(intent);
			}
		}, new View.OnClickListener() {
			public void onClick(View v) {
				failure();
			}
		});
	}
}
