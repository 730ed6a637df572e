/*
 * Shows a guild's past group missions (tab 0) and past wars (tab 1) as paged lists in a tabbed
 * screen. renderContentView sets the layout and lets the subclass configure the tabs. Each profile
 * update rebuilds the adapter of the selected tab through the abstract create methods. The two
 * abstract adapters fetch history for guildId in blocks of LIMIT, append each block, and stop
 * paging on a short block or a failed request; subclasses choose the concrete view holder types.
 * Each row's details button opens a details screen and passes the item's string form as an extra.
 */
package ata.squid.common.guild;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.AmazingAdapter;
import ata.common.AmazingListView;
import ata.core.activity.Injector.InjectView;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.guild.GuildWar;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

/**
 * Subclasses supply setupTab and the two adapter factories; the generic holder bounds let their
 * adapters bind through extended holders.
 */
public abstract class GuildHistoryCommonActivity extends BaseGuildActivity {

	@InjectView(R.id.guild_groupmission_list)
	public AmazingListView groupMissionHistory;

	@InjectView(R.id.guild_war_list)
	public AmazingListView warHistory;

	@InjectView(android.R.id.tabhost)
	public TabHost tabHost;

	/**
	 * Tab index last read in updateTabs; 0 is group missions and 1 is wars.
	 */
	protected int currentTab = 0;

	WarHistoryAdapter<? extends WarHistoryViewHolder> warHistoryAdapter = null;
	GroupMissionAdapter<? extends GroupMissionHistoryViewHolder> groupMissionHistoryAdapter = null;

	/**
	 * Page size; page p requests offset LIMIT * p.
	 */
	private final int LIMIT = 15;

	/**
	 * The layout is set first, so the tab host from guild_history exists when setupTab configures
	 * it.
	 */
	@Override
	public void renderContentView() {
		setContentViewWithChatShell(R.layout.guild_history);
		setTitle(R.string.guild_history_title);

		setupTab();
	}

	public abstract void setupTab();

	/**
	 * updateTabs passes null here; the subclass picks the holder class handed to
	 * WarHistoryAdapter.
	 */
	public abstract WarHistoryAdapter<? extends WarHistoryViewHolder> createWarHistoryAdapter(List<GuildWar> wars);

	public abstract GroupMissionAdapter<? extends GroupMissionHistoryViewHolder> createGroupMissionAdapter(List<GroupMissionInstance> missions);

	@Override
	public void updateProfileView(GuildProfile guildProfile) {
		updateTabs(true);
	}

	public void updateTabs(boolean reload) {
		currentTab = tabHost.getCurrentTab();
		// These are separate ifs rather than else-if, but only one can match because the index is
		// read once above.
		if (currentTab == 0) {
			groupMissionHistory.setEmptyView(getLayoutInflater().inflate(R.layout.empty_view, null),
					getString(R.string.guild_history_no_group_missions));
			groupMissionHistory.setLoadingView(getLayoutInflater().inflate(R.layout.loading_view, null));
			// A new adapter with no starting list replaces any earlier one, so prior pages are
			// discarded on each reload.
			groupMissionHistoryAdapter = createGroupMissionAdapter(null);
			groupMissionHistory.setAdapter(groupMissionHistoryAdapter);
			groupMissionHistoryAdapter.notifyMayHaveMorePages();
		}
		if (currentTab == 1) {
			warHistory.setEmptyView(getLayoutInflater().inflate(R.layout.empty_view, null),
					getString(R.string.guild_history_no_wars));
			warHistory.setLoadingView(getLayoutInflater().inflate(R.layout.loading_view, null));
			warHistoryAdapter = createWarHistoryAdapter(null);
			warHistory.setAdapter(warHistoryAdapter);
			warHistoryAdapter.notifyMayHaveMorePages();
		}
	}

	public abstract class WarHistoryAdapter<V extends WarHistoryViewHolder> extends AmazingAdapter<V, GuildWar> {

		public WarHistoryAdapter(List<GuildWar> contentList, Class<V> holderClass) {
			super(GuildHistoryCommonActivity.this, R.layout.guild_history_war_item, holderClass, contentList);
		}

		@Override
		public void onNextPageRequested(int page) {
			// Requests up to LIMIT past wars for this guild, starting at offset LIMIT * page.
			core.guildManager.getWarHistory(guildId, LIMIT, LIMIT * page, new BaseActivity.UICallback<ImmutableList<GuildWar>>() {
				@Override
				public void onFailure(RemoteClient.Failure e) {
					super.onFailure(e);
					notifyNoMorePages(); // manually end loading
				}

				@Override
				public void onResult(ImmutableList<GuildWar> warList) {
					// filter out future guild events
					Collection<GuildWar> filtered = Collections2.filter(warList, new Predicate<GuildWar>() {
						@Override
						public boolean apply(GuildWar war) {
							// Keeps only non-null wars whose end time is at or before the current
							// server time, so running or scheduled wars stay out of history.
							return war != null && core.getCurrentServerTime() >= war.endDate;
						}
					});
					// addAll copies the matching wars out of the lazily filtered view.
					contentList.addAll(filtered);
					nextPage();
					notifyDataSetChanged();

					// Paging goes by the unfiltered size: if 15 wars arrive and 3 are still
					// running, 12 rows are added yet another page is still requested.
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
		public void bindView(int position, final GuildWar war, View view, ViewGroup parent, V holder) {
			// Shows the other side: when this guild accepted, the opponent is the requester, and
			// in any other case the accepting guild's name is shown.
			if (war.acceptingGuildId == guildId) {
				holder.guildWarOpponent.setText(war.requestingGuildName);
			}
			else {
				holder.guildWarOpponent.setText(war.acceptingGuildName);
			}

			// Relative time of the war's end, converted from server to local time.
			holder.guildWarTime.setText(TunaUtility.getRelativeTimeString(core.getLocalTimeFromServerTime(war.endDate)));

			holder.guildWarDetailsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = ActivityUtils.appIntent(GuildHistoryWarDetailsCommonActivity.class);
					// The war travels as its string form under guild_war for the details screen.
					intent.putExtra("guild_war", war.toString());
					startActivity(intent);
				}
			});
		}

	}

	public abstract class GroupMissionAdapter<V extends GroupMissionHistoryViewHolder> extends
			AmazingAdapter<V, GroupMissionInstance> {

		public GroupMissionAdapter(List<GroupMissionInstance> contentList, Class<V> viewHolderClass) {
			super(GuildHistoryCommonActivity.this, R.layout.guild_history_groupmission_item, viewHolderClass, contentList);
		}

		@Override
		public void onNextPageRequested(int page) {
			// Fetches this guild's group-mission history through the group mission manager, LIMIT
			// per page at offset LIMIT * page.
			core.groupMissionManager
					.getHistory(guildId, LIMIT, LIMIT * page, new BaseActivity.UICallback<ImmutableList<GroupMissionInstance>>() {
						@Override
						public void onFailure(RemoteClient.Failure e) {
							super.onFailure(e);
							notifyNoMorePages(); // manually end loading
						}

						@Override
						public void onResult(ImmutableList<GroupMissionInstance> instances) {
							contentList.addAll(instances);
							nextPage();
							notifyDataSetChanged();

							// Only an exactly full block keeps paging; 15 results continue, while
							// 14 or 0 end it.
							if (instances.size() == LIMIT) {
								notifyMayHaveMorePages();
							}
							else {
								notifyNoMorePages();
							}
						}
					});
		}

		@Override
		public void bindView(int position, final GroupMissionInstance instance, View view, ViewGroup parent,
				V holder) {

			// Relative time of the mission's end, converted to local time.
			holder.guildGroupMissionTime.setText(TunaUtility.getRelativeTimeString(core
					.getLocalTimeFromServerTime(instance.endDate)));
			holder.guildGroupMissionTitle.setText(instance.groupMissionTitle);

			holder.guildGroupMissionDetailsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = ActivityUtils.appIntent(GuildHistoryGroupMissionDetailsCommonActivity.class);
					// The instance travels as its string form under the key instance.
					intent.putExtra("instance", instance.toString());
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Base holder for group-mission history rows; subclass adapters may bind through an extended
	 * version via the type parameter.
	 */
	public static class GroupMissionHistoryViewHolder {
		@InjectView(R.id.guild_groupmission_details)
		public View guildGroupMissionDetailsButton;

		@InjectView(R.id.guild_groupmission_title)
		public TextView guildGroupMissionTitle;

		@InjectView(R.id.guild_groupmission_time)
		public TextView guildGroupMissionTime;

	}

	/**
	 * Base holder for war history rows; subclass adapters may bind through an extended version via
	 * the type parameter.
	 */
	public static class WarHistoryViewHolder {
		@InjectView(R.id.guild_war_details)
		public View guildWarDetailsButton;

		@InjectView(R.id.guild_war_opponent)
		public TextView guildWarOpponent;

		@InjectView(R.id.guild_war_time)
		public TextView guildWarTime;
	}

}
