/*
 * Shows four action buttons and, when one is tapped, returns the user id this screen was started
 * with and the chosen action code to the caller, then closes. Nothing is sent anywhere; the caller
 * decides what to do with the result.
 */
package ata.squid.common.fight;

import android.content.Intent;
import android.view.View;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;

public class ActionSelectCommonActivity extends BaseActivity {

	@Injector.InjectView(R.id.action_select_scout)
	protected View scoutButton;

	@Injector.InjectView(R.id.action_select_steal)
	protected View stealButton;

	@Injector.InjectView(R.id.action_select_assassinate)
	protected View assassinateButton;

	@Injector.InjectView(R.id.action_select_attack)
	protected View attackButton;

	/**
	 * These values travel in the "action_id" extra; ITEM has no button on this screen.
	 */
	public static final int SCOUT = 0, STEAL = 1, ASSASSINATE = 2, ATTACK = 3, ITEM = 4;


	@Override
	public void onLogin() {
		setContentViewWithActionBarShell(R.layout.action_select);

		setTitle(R.string.select_action_title);

		attackButton.setOnClickListener(getOnClick(ATTACK));
		scoutButton.setOnClickListener(getOnClick(SCOUT));
		assassinateButton.setOnClickListener(getOnClick(ASSASSINATE));
		stealButton.setOnClickListener(getOnClick(STEAL));

	}

	/**
	 * Each listener captures its own action code, so the four buttons differ only in that value.
	 */
	private View.OnClickListener getOnClick(final int actionId) {
		return new View.OnClickListener() {
			public void onClick(View oh) {
				Intent action = ActivityUtils.appIntent(BattleListCommonActivity.class);
				// The starting intent must carry extras; getInt gives 0 if "user_id" is absent.
				action.putExtra("user_id", getIntent().getExtras().getInt("user_id"));
				action.putExtra("action_id", actionId);
				setResult(RESULT_OK, action);
				finish();
			}
		};
	}
}
