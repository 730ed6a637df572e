/*
 * Customizes the shared clan leaderboard screen for this app: it sets the screen layout, builds
 * three tabs that each own a paged list and adapter, and restyles each row by rank. The
 * findViewById calls in setupTab need the layout from setLeaderboardContent to be set first. After
 * setup, any tab switch calls updateUserRank with the new tab's index. getTabIdTypeMap hands the
 * base class a fixed lookup between tab ids and leaderboard types. Row binding lets the base class
 * fill the row first, then replaces its medal, button background, avatar and avatar click target.
 */
package ata.squid.pimd.leaderboard;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import ata.common.ActivityUtils;
import ata.common.AmazingListView;
import ata.common.NavigationTabButton;
import ata.squid.common.R;
import ata.squid.common.guild.GuildProfileCommonActivity;
import ata.squid.common.leaderboard.ClanLeaderBoardCommonActivity;
import ata.squid.common.leaderboard.UserLeaderBoardCommonActivity;
import ata.squid.core.models.leaderboard.GuildLeaderBoard;
import ata.squid.core.models.leaderboard.LeaderboardGuild;
import ata.squid.pimd.common.ActivityNavigator;

import com.google.common.collect.ImmutableMap;

public class ClanLeaderBoardActivity extends ClanLeaderBoardCommonActivity implements ActivityNavigator {

	//-----------------------------
	// UI
	//-----------------------------

	@Override
	public void bindItemView(final LeaderboardGuild guild, GuildLeaderBoardItemViewHolder holder, String typeDesc) {
		// The base class fills the row first, so every setting below overrides what it did.
		super.bindItemView(guild, holder, typeDesc);

		// Ranks 1 to 3 get a medal icon and a matching gold, silver or bronze button. Any other
		// rank, including 0 or a negative value, falls to the else branch. Each branch sets both
		// the star and the button, so nothing is left over from an earlier binding of the same
		// holder.
		if (guild.rank == 1) {
			holder.star.setImageDrawable(getResources().getDrawable(R.drawable.lb_1st_icon));
			holder.star.setVisibility(View.VISIBLE);
			holder.viewButton.setBackgroundResource(ata.squid.pimd.R.drawable.bt_lb_gold);
		} else if (guild.rank == 2) {
			holder.star.setImageDrawable(getResources().getDrawable(R.drawable.lb_2nd_icon));
			holder.star.setVisibility(View.VISIBLE);
			holder.viewButton.setBackgroundResource(ata.squid.pimd.R.drawable.bt_lb_silver);
		} else if (guild.rank == 3) {
			holder.star.setImageDrawable(getResources().getDrawable(R.drawable.lb_3rd_icon));
			holder.star.setVisibility(View.VISIBLE);
			holder.viewButton.setBackgroundResource(ata.squid.pimd.R.drawable.bt_lb_bronze);
		} else {
			// INVISIBLE rather than GONE keeps the star's space, so rows without a medal keep the
			// same layout as medal rows.
			holder.star.setVisibility(View.INVISIBLE);
			holder.viewButton.setBackgroundResource(ata.squid.pimd.R.drawable.bt_lb_white);
		}

		// Clan rows show the group avatar fetched by guildAvatarId and hide the user avatar slot
		// from the shared row layout.
		core.mediaStore.fetchGroupAvatarImage(guild.guildAvatarId, R.drawable.placeholder_clubavatar, holder.clanAvatar);
		holder.clanAvatar.setVisibility(View.VISIBLE);
		holder.avatar.setVisibility(View.GONE);

		// The listener captures the final guild, so a tap opens the profile of the clan bound at
		// that moment. Each rebind replaces the listener.
		holder.clanAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = ActivityUtils.appIntent(GuildProfileCommonActivity.class);
				// The clan is identified by its groupId, not by its avatar id.
				intent.putExtra("guild_id", guild.groupId);
				startActivity(intent);
			}
		});
	}

	@Override
	public ImmutableMap<Integer, Integer> getTabIdTypeMap() {
		// The keys and values are read by the base class. Key 2 maps to 0, key 3 to 1, and key 1
		// to 2.
		ImmutableMap<Integer, Integer> tabIdTypeMap = new ImmutableMap.Builder<Integer, Integer>()
			.put(2, 0)
			.put(3, 1)
			.put(1, 2)
			.build();

		return tabIdTypeMap;
	}

	//-----------------------------
	// Listeners
	//-----------------------------

	public void onPetsButtonClicked(View v) {
		hamburgerMenuButtonClickEffect(v);

		showOwnPets(this);
	}

	//We want to go to "Room"
	public void onRoomButtonClicked(View v) {
		hamburgerMenuButtonClickEffect(v);

		showRoom(this);
	}

	// ----------------------------
	// Utility
	//-----------------------------

	@Override
	public void setLeaderboardContent() {
		// The clan screen hides the playerStats view that the base class keeps.
		setContentViewWithMiniShell(ata.squid.pimd.R.layout.leaderboard_clans, ata.squid.pimd.R.drawable.bg_tile_dark_repeat);
		playerStats.setVisibility(View.GONE);
	}

	@Override
	public void setupTab() {
		// getTabContentView stays null until tabHost.setup() has run. A repeated call therefore
		// returns here instead of adding a second set of tabs and adapters.
		if (tabHost.getTabContentView() != null) {
			return;
		}
		tabHost.setup();

		//strongest clans tab
		NavigationTabButton tab1 = new NavigationTabButton(this);
		tab1.setText(getResources().getString(ata.squid.pimd.R.string.leaderboard_clans_strongest_header));
		tab1.setBadgeValue(0);
		// Only the first tab starts selected, which matches setCurrentTab(0) below.
		tab1.setSelected(true);
		TabHost.TabSpec strongestClanTab = tabHost.newTabSpec("strongest").setIndicator(tab1);
		// Each tab's content id is the same id later used to find its list, so every tab shows its
		// own list.
		strongestClanTab.setContent(ata.squid.pimd.R.id.leaderboard_clans_strongest);
		tabHost.addTab(strongestClanTab);

		NavigationTabButton tab2 = new NavigationTabButton(this);
		tab2.setText(getResources().getString(ata.squid.pimd.R.string.leaderboard_clans_cash_header));
		tab2.setBadgeValue(0);
		tab2.setSelected(false);
		TabHost.TabSpec cashClanTab = tabHost.newTabSpec("cashwon").setIndicator(tab2);
		cashClanTab.setContent(ata.squid.pimd.R.id.leaderboard_clans_cash);
		tabHost.addTab(cashClanTab);

		NavigationTabButton tab3 = new NavigationTabButton(this);
		tab3.setText(getResources().getString(ata.squid.pimd.R.string.leaderboard_clans_war_header));
		tab3.setBadgeValue(0);
		tab3.setSelected(false);
		TabHost.TabSpec warClanTab = tabHost.newTabSpec("warswon").setIndicator(tab3);
		warClanTab.setContent(ata.squid.pimd.R.id.leaderboard_clans_war);
		tabHost.addTab(warClanTab);

		AmazingListView strongestClanLV = findViewById(ata.squid.pimd.R.id.leaderboard_clans_strongest);
		strongestClanLV.setEmptyView(getLayoutInflater().inflate(ata.squid.pimd.R.layout.leaderboard_empty, null));
		strongestClanLV.setLoadingView(getLayoutInflater().inflate(ata.squid.pimd.R.layout.loading_view, null));
		// Each list gets its own adapter over a new empty GuildLeaderBoard, paired with the config
		// for that tab's ranking. The three blocks differ only in the view id and the config.
		GuildLeaderboardAdapter strongestClanAdapter = new GuildLeaderboardAdapter(new GuildLeaderBoard(), new StrongestLeaderboardConfig());
		strongestClanLV.setAdapter(strongestClanAdapter);
		strongestClanAdapter.notifyMayHaveMorePages();

		AmazingListView cashClanLV = findViewById(ata.squid.pimd.R.id.leaderboard_clans_cash);
		cashClanLV.setEmptyView(getLayoutInflater().inflate(ata.squid.pimd.R.layout.leaderboard_empty, null));
		cashClanLV.setLoadingView(getLayoutInflater().inflate(ata.squid.pimd.R.layout.loading_view, null));
		GuildLeaderboardAdapter cashClanAdapter = new GuildLeaderboardAdapter(new GuildLeaderBoard(), new CashLeaderboardConfig());
		cashClanLV.setAdapter(cashClanAdapter);
		cashClanAdapter.notifyMayHaveMorePages();

		AmazingListView warClanLV = findViewById(ata.squid.pimd.R.id.leaderboard_clans_war);
		warClanLV.setEmptyView(getLayoutInflater().inflate(ata.squid.pimd.R.layout.leaderboard_empty, null));
		warClanLV.setLoadingView(getLayoutInflater().inflate(ata.squid.pimd.R.layout.loading_view, null));
		GuildLeaderboardAdapter warClanAdapter = new GuildLeaderboardAdapter(new GuildLeaderBoard(), new WarLeaderboardConfig());
		warClanLV.setAdapter(warClanAdapter);
		warClanAdapter.notifyMayHaveMorePages();

		//Set up tab changing
		tabHost.setCurrentTab(0);
		// The change listener is attached only after this point, so the first tab's rank is loaded
		// by this direct call.
		updateUserRank(tabHost.getCurrentTab());
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// The tabId string is ignored. The index follows the order the tabs were added, so
				// 0 is strongest, 1 is cash and 2 is wars.
				updateUserRank(tabHost.getCurrentTab());
			}
		});

		TabWidget tabWidget = findViewById(android.R.id.tabs);

		// Every tab header gets a margin of 5 pixels on each side. The cast holds because
		// TabWidget is a LinearLayout, so its children carry LinearLayout params.
		final int childCount = tabWidget.getChildCount();
		for (int i = 0; i < childCount; i++) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabWidget.getChildAt(i).getLayoutParams();

			lp.setMargins(5, 5, 5, 5);
		}
		//Force the tab widget to show the refreshed layout
		tabWidget.requestLayout();

		//Top users
		View leaderTasks = findViewById(ata.squid.pimd.R.id.leaderboard_clans_top_users_button);
		// This button opens the player leaderboard, which is resolved through the common activity
		// class.
		leaderTasks.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = ActivityUtils.appIntent(UserLeaderBoardCommonActivity.class);
				startActivity(intent);
			}
		});
	}
}
