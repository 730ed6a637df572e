/*
 * Shows a guild's events in a tabbed screen: tab 0 lists active group missions, tab 1 active wars
 * and tab 2 incoming wars, each in its own paging list view with its own adapter. On login the
 * layout is set and the subclass's setupTab configures the tab host. Each profile update then
 * calls updateTabs, which rebuilds only the adapter of the selected tab. Every adapter pages
 * through the guild manager in blocks of LIMIT, appends each block to its list and uses the block
 * size to decide whether to ask for more. The three inner adapters share the activity's core and
 * LIMIT, and each binds rows through a view holder class whose fields are injected by id.
 */
package ata.squid.common.guild;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.AmazingAdapter;
import ata.common.AmazingListView;
import ata.core.activity.Injector.InjectView;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.widget.GuildNameTextView;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.guild.GuildWar;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Shows all the clan events, clan active war, upcomming war and group mission
 */
public abstract class GuildEventsCommonActivity extends BaseGuildActivity {
	/**
	 * List for tab 0; while that tab is selected, each updateTabs call gives it a new adapter.
	 */
	@InjectView(R.id.guild_event_epic_battles)
	private AmazingListView epicwareventlist;

	/**
	 * List for tab 1; while that tab is selected, each updateTabs call gives it a new adapter.
	 */
	@InjectView(R.id.guild_event_active_war)
	private AmazingListView activewareventlist;

	/**
	 * List for tab 2; while that tab is selected, each updateTabs call gives it a new adapter.
	 */
	@InjectView(R.id.guild_event_upcomming_wars)
	private AmazingListView upcommingwareventlist;

	@InjectView(android.R.id.tabhost)
	protected TabHost tabHost;

	/**
	 * Adapters now attached to the three lists; each stays null until updateTabs first runs with
	 * its tab selected, and later calls replace it.
	 */
	GuildActiveWarEventAdapter clanActiveWarEventAdapter = null;
	GuildIncomingWarEventAdapter clanIncomingWarEventAdapter = null;
	GuildGroupMissionEventAdapter clanEpicWarEventAdapter = null;

	/**
	 * Page size for every request here; page p maps to offset LIMIT * p, so page 2 asks for items
	 * 30 to 44.
	 */
	private final int LIMIT = 15;
	/**
	 * Tab index last read from tabHost in updateTabs; 0, 1 and 2 pick the three lists, and any
	 * other index loads nothing.
	 */
	private int currentTab = 0;

	/**
	 * Ignores the profile itself and reloads the list of whichever tab is selected.
	 */
	@Override
	public void updateProfileView(GuildProfile profile) {
		updateTabs(true);
	}

	@Override
	public void renderContentView() {

	}

	/**
	 * Factory for the tab 1 adapter, public so subclasses can override it; updateTabs passes null
	 * here.
	 */
	public GuildActiveWarEventAdapter getActiveWarAdapter(List<GuildWar> wars) {
		return new GuildActiveWarEventAdapter(wars);
	}

	/**
	 * Factory for the tab 0 adapter, public so subclasses can override it; updateTabs passes null
	 * here.
	 */
	public GuildGroupMissionEventAdapter getGroupMissionAdapter(List<GroupMissionInstance> instances) {
		return new GuildGroupMissionEventAdapter(instances);
	}

	/**
	 * Factory for the tab 2 adapter, overridable by subclasses like the other two.
	 */
	public GuildIncomingWarEventAdapter getIncomingWarAdapter(List<GuildWar> wars) {
		return new GuildIncomingWarEventAdapter(null);
	}

	@Override
	public void onLogin() throws RemoteClient.FriendlyException {

		// The layout goes in first so the tab host and lists declared in guild_events exist before
		// setupTab configures the tabs.
		setContentViewWithChatShell(R.layout.guild_events);
		setTitle(R.string.guild_events_title);

		setupTab();

		super.onLogin();
	}

	/**
	 * Each subclass configures tabHost here; onLogin calls it once, after the layout is set.
	 */
	public abstract void setupTab();

	public void updateTabs(boolean reload) {
		// The selection is read fresh on each call, so calling this again after a tab switch loads
		// the newly selected list.
		currentTab = tabHost.getCurrentTab();
		if (currentTab == 0) {
			// New empty and loading views are inflated on every call; the empty view carries this
			// tab's no-results text.
			epicwareventlist.setEmptyView(getLayoutInflater().inflate(R.layout.empty_view, null),
					getString(R.string.guild_events_no_group_mission));
			epicwareventlist.setLoadingView(getLayoutInflater().inflate(R.layout.loading_view, null));

			// A new adapter with no starting list replaces the old one, so rows loaded before are
			// dropped and paging starts over.
			clanEpicWarEventAdapter = getGroupMissionAdapter(null);
			epicwareventlist.setAdapter(clanEpicWarEventAdapter);
			clanEpicWarEventAdapter.notifyMayHaveMorePages();
		}
		else if (currentTab == 1) {
			activewareventlist.setEmptyView(getLayoutInflater().inflate(R.layout.empty_view, null),
					getString(R.string.guild_events_no_active_war));
			activewareventlist.setLoadingView(getLayoutInflater().inflate(R.layout.loading_view, null));

			clanActiveWarEventAdapter = getActiveWarAdapter(null);
			activewareventlist.setAdapter(clanActiveWarEventAdapter);
			clanActiveWarEventAdapter.notifyMayHaveMorePages();
		}
		else if (currentTab == 2) {
			upcommingwareventlist.setEmptyView(getLayoutInflater().inflate(R.layout.empty_view, null),
					getString(R.string.guild_events_no_incoming_war));
			upcommingwareventlist.setLoadingView(getLayoutInflater().inflate(R.layout.loading_view, null));

			clanIncomingWarEventAdapter = getIncomingWarAdapter(null);
			upcommingwareventlist.setAdapter(clanIncomingWarEventAdapter);
			clanIncomingWarEventAdapter.notifyMayHaveMorePages();
		}
	}

	/**
	 * Adapter for tab 1; each row shows both guilds of a war, their net plunder and the time until
	 * the war ends.
	 */
	public class GuildActiveWarEventAdapter extends AmazingAdapter<ActiveWarViewHolder, GuildWar> {

		public GuildActiveWarEventAdapter(List<GuildWar> contentList) {
			super(GuildEventsCommonActivity.this, R.layout.guild_events_active_war_item, ActiveWarViewHolder.class, contentList);
		}

		@Override
		public void onNextPageRequested(int page) {
			// Asks the guild manager for up to LIMIT active wars starting at offset LIMIT * page;
			// the result arrives on the UI callback.
			core.guildManager.getActiveWars(LIMIT, LIMIT * page, new BaseActivity.UICallback<ImmutableList<GuildWar>>() {
				@Override
				public void onResult(ImmutableList<GuildWar> warList) {
					// Rows are appended, never replaced, so each page extends the list; nextPage
					// moves the adapter on before the redraw.
					contentList.addAll(warList);
					nextPage();
					notifyDataSetChanged();

					// A full block means more may follow: with LIMIT 15, 15 results keep paging on
					// and 9 end it; if exactly 15 remain, the next request returns 0 and then
					// stops.
					if (warList.size() >= LIMIT) {
						notifyMayHaveMorePages();
					}
					else {
						notifyNoMorePages();
					}
				}
			});
		}

		@Override
		public void bindView(final int position, final GuildWar war, View view, ViewGroup parent, ActiveWarViewHolder holder) {
			// Widget GuildName
			holder.activeGuildNameLeft.setText(war.requestingGuildName);
			// The requesting guild always goes on the left and the accepting guild on the right,
			// each name widget also getting its guild id.
			holder.activeGuildNameLeft.setGuildId(war.requestingGuildId);

			holder.activeGuildNameRight.setText(war.acceptingGuildName);
			holder.activeGuildNameRight.setGuildId(war.acceptingGuildId);

			// Guild Net Plunder
			holder.guildPlunderValueLeft.setText(ActivityUtils.tr(R.string.guild_event_value,
					TunaUtility.formatDecimal(war.requestingGuildPlunder)));

			holder.guildPlunderValueRight.setText(ActivityUtils.tr(R.string.guild_event_value,
					TunaUtility.formatDecimal(war.acceptingGuildPlunder)));

			// Net Plunder Labels
			holder.guildPlunderTextRight.setText(ActivityUtils.tr(R.string.guild_war_net_plunder));
			holder.guildPlunderTextLeft.setText(ActivityUtils.tr(R.string.guild_war_net_plunder));

			// User State
			holder.userActiveWarState.setText(war.lockRoster ? ActivityUtils.tr(R.string.guild_war_status_view_locked) : "");

			// War Button On Click Listener
			holder.guildViewWarButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the war-state screen with the accepting guild's id under the key
					// guild_id.
					Intent intent = ActivityUtils.appIntent(GuildWarStateCommonActivity.class);
					intent.putExtra("guild_id", war.acceptingGuildId);
					startActivity(intent);
				}
			});

			// Guild War Countdown if arrived otherwise start Counting down for the war to commence
			if (core.getLocalTimeFromServerTime(war.endDate) < 0) {
				holder.guildWarCountdown.setText(ActivityUtils.tr(R.string.guild_war_status_desc_war_finished));
			}
			else {
				holder.guildWarCountdown.setText(TunaUtility.getRelativeTimeString(core.getLocalTimeFromServerTime(war.endDate)));
			}
		}
	}

	/**
	 * Holder for incoming-war rows, passed with the guild_events_upcoming_war_item layout to
	 * AmazingAdapter.
	 */
	public static class IncommingWarViewHolder {
		@InjectView(R.id.war_guild_left)
		public GuildNameTextView guildNameLeft;

		@InjectView(R.id.war_guild_right)
		public GuildNameTextView guildNameRight;

		@InjectView(R.id.guild_war_countdown)
		public TextView guildWarCountdown;

		@InjectView(R.id.guild_war_duration)
		public TextView guildWarDuration;

		@InjectView(R.id.guild_war_duration_value)
		public TextView guildWarDurationValue;

		@InjectView(R.id.guild_war_state)
		public TextView userWarState;

		@InjectView(R.id.war_incomming_avatar)
		public ImageView warIncommingAvatar;
	}

	/**
	 * Adapter for tab 2; each row shows both guilds, the war's length and the time until it
	 * starts.
	 */
	public class GuildIncomingWarEventAdapter extends AmazingAdapter<IncommingWarViewHolder, GuildWar> {

		public GuildIncomingWarEventAdapter(List<GuildWar> contentList) {
			super(GuildEventsCommonActivity.this, R.layout.guild_events_upcoming_war_item, IncommingWarViewHolder.class, contentList);
		}

		@Override
		public void onNextPageRequested(int page) {
			// Same paging as the active-war adapter, but against incoming wars.
			core.guildManager.getIncomingWars(LIMIT, LIMIT * page, new BaseActivity.UICallback<ImmutableList<GuildWar>>() {
				@Override
				public void onResult(ImmutableList<GuildWar> warList) {
					contentList.addAll(warList);
					nextPage();
					notifyDataSetChanged();

					// Same block-size test as the other adapters: fewer than LIMIT results ends
					// paging.
					if (warList.size() >= LIMIT) {
						notifyMayHaveMorePages();
					}
					else {
						notifyNoMorePages();
					}
				}
			});
		}

		@Override
		public void bindView(int position, final GuildWar war, View view, ViewGroup parent, IncommingWarViewHolder holder) {

			// Widget GuildName
			holder.guildNameLeft.setText(war.requestingGuildName);
			holder.guildNameRight.setText(war.acceptingGuildName);

			// War length is end minus start, narrowed to int; a war starting at 1000 and ending at
			// 4600 passes 3600 to formatDuration, in whatever unit the dates use.
			holder.guildWarDurationValue.setText(Utility.formatDuration((int) (war.endDate - war.startDate)));
			holder.guildWarDuration.setText(ActivityUtils.tr(R.string.guild_war_duration));

			// Guild State
			holder.userWarState.setText(war.lockRoster ? ActivityUtils.tr(R.string.guild_war_status_view_locked) : "");

			// Both names get their guild ids, but only the right one is explicitly made clickable
			// here.
			holder.guildNameLeft.setGuildId(war.requestingGuildId);

			holder.guildNameRight.setClickable(true);
			holder.guildNameRight.setGuildId(war.acceptingGuildId);

			// Guild War Countdown if arrived otherwise start Counting down for
			// the war to commence
			if (core.getLocalTimeFromServerTime(war.startDate) < 0) {
				holder.guildWarCountdown.setText(ActivityUtils.tr(R.string.guild_war_status_desc_war_started));
			}
			else {
				holder.guildWarCountdown.setText(TunaUtility.getRelativeTimeString(core.getLocalTimeFromServerTime(war.startDate)));
			}

		}

	}

	/**
	 * Holder for group-mission rows, passed with the guild_events_groupmission_item layout to
	 * AmazingAdapter.
	 */
	public static class GroupMissionViewHolder {
		@InjectView(R.id.guild_groupmission_title)
		public TextView guildGroupMissionTitle;

		@InjectView(R.id.guild_groupmission_avatar)
		public ImageView guildGroupMissionAvatar;

		@InjectView(R.id.guild_groupmission_countdown)
		public TextView guildGroupMissionCountdown;

		@InjectView(R.id.guild_item_view_button)
		public View guildViewButton;
	}

	/**
	 * Adapter for tab 0; each row shows an active group mission's image, title and time remaining.
	 */
	public class GuildGroupMissionEventAdapter extends AmazingAdapter<GroupMissionViewHolder, GroupMissionInstance> {

		public GuildGroupMissionEventAdapter(List<GroupMissionInstance> contentList) {
			super(GuildEventsCommonActivity.this, R.layout.guild_events_groupmission_item, GroupMissionViewHolder.class, contentList);
		}

		@Override
		public void onNextPageRequested(int page) {
			// Pages through active group-mission instances with the same scheme, LIMIT items at
			// offset LIMIT * page.
			core.guildManager.getActiveInstances(LIMIT, LIMIT * page, new BaseActivity.UICallback<ImmutableList<GroupMissionInstance>>() {
				@Override
				public void onResult(ImmutableList<GroupMissionInstance> instances) {
					contentList.addAll(instances);
					nextPage();
					notifyDataSetChanged();

					if (instances.size() >= LIMIT) {
						notifyMayHaveMorePages();
					}
					else {
						notifyNoMorePages();
					}
				}
			});
		}

		@Override
		public void bindView(final int position, final GroupMissionInstance instance, View view, ViewGroup parent, GroupMissionViewHolder holder) {
			// Group Mission Avatar
			core.mediaStore.fetchGroupMissionImage(instance.groupMissionId, true, holder.guildGroupMissionAvatar);

			// Group Mission Title
			holder.guildGroupMissionTitle.setText(instance.groupMissionTitle);

			// Group Mission Countdown
			long duration = core.getLocalTimeFromServerTime(instance.endDate) - Utility.getLocalTime();
			// Remaining time is the local end time minus now: an end 90 units away gives 90 and
			// the countdown text, and an end already passed gives a negative value and the
			// finished text.
			if (duration < 0) {
				holder.guildGroupMissionCountdown.setText(ActivityUtils.tr(R.string.guild_instance_status_desc_finished));
			}
			else {
				// The duration is narrowed to int before formatting, and the " left" suffix is a
				// literal rather than a string resource.
				holder.guildGroupMissionCountdown.setText(Utility.formatDHHMMSS((int) duration) + " left");
			}
		}
	}

	/**
	 * Holder for active-war rows in guild_events_active_war_item; its war_guild_left and
	 * war_guild_right ids match those of IncommingWarViewHolder but resolve within a different row
	 * layout.
	 */
	public static class ActiveWarViewHolder {
		@InjectView(R.id.war_ongoing_avatar)
		public ImageView warOngoingAvatar;

		@InjectView(R.id.war_guild_left)
		public GuildNameTextView activeGuildNameLeft;

		@InjectView(R.id.war_guild_right)
		public GuildNameTextView activeGuildNameRight;

		@InjectView(R.id.war_requesting_guild_net_plunder_left)
		public TextView guildPlunderValueLeft;

		@InjectView(R.id.war_requesting_guild_net_plunder_right)
		public TextView guildPlunderValueRight;

		@InjectView(R.id.plunder_text_left)
		public TextView guildPlunderTextLeft;

		@InjectView(R.id.plunder_text_right)
		public TextView guildPlunderTextRight;

		@InjectView(R.id.guild_activewar_countdown)
		public TextView guildWarCountdown;

		@InjectView(R.id.guild_activewar_state)
		public TextView userActiveWarState;

		@InjectView(R.id.guild_war_view)
		public View guildViewWarButton;
	}
}
