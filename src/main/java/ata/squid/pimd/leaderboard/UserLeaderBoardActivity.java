/*
 * Customizes the shared player leaderboard screen for this app: it sets the layout, adds four tab
 * headers with spacing, and restyles each player row by rank. setUpTabHeaders only creates tabs
 * and margins. The content ids it names must exist in the layout chosen by setLeaderboardContent.
 * Row binding lets the base class fill the row first, then sets the medal and button style and
 * makes the avatar open that player's profile.
 */
package ata.squid.pimd.leaderboard;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import ata.common.NavigationTabButton;
import ata.squid.common.R;
import ata.squid.common.leaderboard.UserLeaderBoardCommonActivity;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.core.models.leaderboard.LeaderboardPlayer;
import ata.squid.pimd.common.ActivityNavigator;

public class UserLeaderBoardActivity extends UserLeaderBoardCommonActivity implements ActivityNavigator {

	@Override
	public void bindItemView(final LeaderboardPlayer player, ViewHolder holder, String typeDesc) {
		// The base class binds the row first, so the rank styling and listener below override its
		// settings.
		super.bindItemView(player, holder, typeDesc);

		// Ranks 1 to 3 get the medal icon and matching button. Any other rank hides the star but
		// keeps its space and uses the white button. Both values are set in every branch, so a
		// rebound holder never keeps an earlier medal.
		if (player.rank == 1) {
			holder.star.setImageDrawable(getResources().getDrawable(R.drawable.lb_1st_icon));
			holder.star.setVisibility(View.VISIBLE);
			holder.viewButton.setBackgroundResource(ata.squid.pimd.R.drawable.bt_lb_gold);
		} else if (player.rank == 2) {
			holder.star.setImageDrawable(getResources().getDrawable(R.drawable.lb_2nd_icon));
			holder.star.setVisibility(View.VISIBLE);
			holder.viewButton.setBackgroundResource(ata.squid.pimd.R.drawable.bt_lb_silver);
		} else if (player.rank == 3) {
			holder.star.setImageDrawable(getResources().getDrawable(R.drawable.lb_3rd_icon));
			holder.star.setVisibility(View.VISIBLE);
			holder.viewButton.setBackgroundResource(ata.squid.pimd.R.drawable.bt_lb_bronze);
		} else {
			holder.star.setVisibility(View.INVISIBLE);
			holder.viewButton.setBackgroundResource(ata.squid.pimd.R.drawable.bt_lb_white);
		}

		// The captured player decides whose profile opens. Each bind installs a new listener, so a
		// reused holder opens the latest player.
		holder.userAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewProfileCommonActivity.startProfileActivity(UserLeaderBoardActivity.this, player.userId);
			}
		});
	}

	//-----------------------------
	// Listeners
	//-----------------------------

	public void onPetsButtonClicked(View v) {
		hamburgerMenuButtonClickEffect(v);

		showOwnPets(UserLeaderBoardActivity.this);
	}

	//We want to go to "Room"
	public void onRoomButtonClicked(View v) {
		hamburgerMenuButtonClickEffect(v);

		showRoom(UserLeaderBoardActivity.this);
	}

	// ----------------------------
	// Utility
	//-----------------------------

	@Override
	public void setLeaderboardContent() {
		// The playerStats view from the base class is hidden on this screen.
		setContentViewWithMiniShell(ata.squid.pimd.R.layout.leaderboard_users, ata.squid.pimd.R.drawable.bg_tile_dark_repeat);
		playerStats.setVisibility(View.GONE);
	}

	@Override
	public void setUpTabHeaders(TabHost tabHost) {
		// The order tabs are added fixes their indices: overall is 0, battles 1, allies 2 and
		// valuable 3. Only the first tab starts selected.
		NavigationTabButton tab1 = new NavigationTabButton(this);
		tab1.setText(getResources().getString(ata.squid.pimd.R.string.leaderboard_users_overall_header));
		tab1.setBadgeValue(0);
		tab1.setSelected(true);
		TabHost.TabSpec overallTab = tabHost.newTabSpec("overall").setIndicator(tab1);
		// Each tab's content id must match a view in the layout set by setLeaderboardContent.
		overallTab.setContent(ata.squid.pimd.R.id.leaderboard_user_overall);
		tabHost.addTab(overallTab);

		NavigationTabButton tab2 = new NavigationTabButton(this);
		tab2.setText(getResources().getString(ata.squid.pimd.R.string.leaderboard_users_fights_header));
		tab2.setBadgeValue(0);
		tab2.setSelected(false);
		TabHost.TabSpec battleTab = tabHost.newTabSpec("battle").setIndicator(tab2);
		battleTab.setContent(ata.squid.pimd.R.id.leaderboard_user_battles);
		tabHost.addTab(battleTab);

		NavigationTabButton tab3 = new NavigationTabButton(this);
		tab3.setText(getResources().getString(ata.squid.pimd.R.string.leaderboard_users_tutors_header));
		tab3.setBadgeValue(0);
		tab3.setSelected(false);
		TabHost.TabSpec allyTab = tabHost.newTabSpec("allies").setIndicator(tab3);
		allyTab.setContent(ata.squid.pimd.R.id.leaderboard_user_allies);
		tabHost.addTab(allyTab);

		NavigationTabButton tab4 = new NavigationTabButton(this);
		tab4.setText(getResources().getString(ata.squid.pimd.R.string.leaderboard_users_valuable_header));
		tab4.setBadgeValue(0);
		tab4.setSelected(false);
		TabHost.TabSpec valuableTab = tabHost.newTabSpec("valuable").setIndicator(tab4);
		valuableTab.setContent(ata.squid.pimd.R.id.leaderboard_user_valuable);
		tabHost.addTab(valuableTab);

		// Each tab header gets a 5 pixel margin on every side, as on the clan screen.
		// requestLayout makes the new margins take effect.
		TabWidget tabWidget = findViewById(android.R.id.tabs);

		final int childCount = tabWidget.getChildCount();
		for (int i = 0; i < childCount; i++) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabWidget.getChildAt(i).getLayoutParams();

			lp.setMargins(5, 5, 5, 5);
		}
		//Force the tab widget to show the refreshed layout
		tabWidget.requestLayout();
	}
}
