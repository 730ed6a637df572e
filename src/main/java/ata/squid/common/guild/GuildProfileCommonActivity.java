/*
 * Shows a guild's profile screen with its name, description, avatar, a war or group-mission status
 * button, and either a member or a non-member panel. onLogin reads the launching intent to decide
 * how to find the guild: the user's own guild, a lookup by name that then loads by id, or an id
 * handed to the superclass login. updateProfileView fills the panels and starts guildProfileTimer
 * while the guild is not at peace or has a nonzero instance state. Each tick calls
 * updateWarStateButton, which relabels the countdown and asks guildProfile to reload from the
 * server once the countdown reaches zero. onButtonClick sends taps to other screens and adds
 * guild_id to each launched intent.
 */
package ata.squid.common.guild;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.common.timer.ObservableTickableTimer;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.groupmission.GroupMissionStatusCommonActivity;
import ata.squid.common.party.PartyCommonActivity;
import ata.squid.common.party.PartySelectionCommonActivity;
import ata.squid.common.profile.ViewAchievementsCommonActivity;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.groupmission.GroupMission;
import ata.squid.core.models.guild.Guild;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.pimd.content_settings.ContentSettingsUtil;

import java.util.ArrayList;
import java.util.List;

public class GuildProfileCommonActivity extends BaseGuildActivity implements ObservableTickableTimer.TickableTimerObserver {
	@Injector.InjectView(R.id.guild_profile_name)
	public TextView guildName;
	@Injector.InjectView(R.id.guild_profile_description)
	public TextView guildDescription;
	@Injector.InjectView(R.id.guild_profile_create_guild)
	public View createGuildButton;

	@Injector.InjectView(R.id.guild_profile_member_panel)
	public ViewGroup memberPanel;
	@Injector.InjectView(R.id.guild_profile_non_member_panel)
	public ViewGroup nonMemberPanel;

	@Injector.InjectView(R.id.guild_profile_members)
	public View membersButton;
	@Injector.InjectView(R.id.guild_profile_manage)
	public View manageButton;
	@Injector.InjectView(R.id.guild_profile_history)
	public View historyButton;
	@Injector.InjectView(R.id.guild_profile_groupmission)
	public View groupMissionButton;
	@Injector.InjectView(R.id.guild_profile_active_events)
	public View activeEventsButton;
	@Injector.InjectView(R.id.guild_profile_role)
	public TextView guildMemberRole;

	@Injector.InjectView(R.id.guild_profile_join)
	public View joinButton;
	@Injector.InjectView(R.id.guild_profile_newest_guilds)
	public View newestGuildsButton;

	@Injector.InjectView(R.id.guild_profile_warstate)
	public Button warStateButton;
	@Injector.InjectView(R.id.guild_profile_avatar)
	public ImageView guildAvatar;

	/**
	 * Drives onTick for the live countdown. It is cleared in onStop and before each decision in
	 * updateProfileView about whether to run it again.
	 */
	protected ObservableTickableTimer guildProfileTimer = new ObservableTickableTimer();
	/**
	 * Set only when the intent has no extras. With it set, a null profile shows the non-member
	 * panel instead of the "guild not found" alert.
	 */
	protected boolean loadingOwnGuild = false;
	/**
	 * Filled by getOwnGuild or getOwnGuildData from the user's own guild, and stays 0 until one of
	 * them succeeds.
	 */
	protected int ownGuildId = 0;
	/**
	 * Starts at PEACE and is replaced from the current guild in updateProfileView and on every
	 * updateWarStateButton call.
	 */
	private GuildProfile.GuildWarState warState = new GuildProfile.GuildWarState(
			GuildProfile.GuildWarState.WarState.PEACE, 1);
	/**
	 * A value of 0 means no group-mission countdown. Values 1 and 2 pick separate branches in
	 * updateWarStateButton, and any nonzero value keeps the timer running.
	 */
	protected int instanceState = 0;
	protected String usersOwnGuildName = "";
	
	/**
	 * REORDER_TO_FRONT brings a running instance of this screen forward, so the new intent arrives
	 * through onNewIntent.
	 */
	public static Intent viewProfile(Context context, int id) {
		Intent intent = ActivityUtils.appIntent(GuildProfileCommonActivity.class).addFlags(
				Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("guild_id", id);
		return intent;
	}

	public void getGuildByName(String name) {
		// Cancelling the progress dialog finishes the screen, because nothing can be shown without
		// a profile.
		final SkinnedProgressDialog dialog = ActivityUtils.showProgressDialog(this, getString(R.string.guild_event_loading_clan), true,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
		GuildProfile.getGuildByName(name, new RemoteClient.Callback<GuildProfile>() {
			@Override
			public void onFailure(RemoteClient.Failure failure) {
				ActivityUtils.hideProgressDialog(dialog);
				loadGuildProfileFailed(failure);
			}
			@Override
			public void onSuccess(GuildProfile profile) throws RemoteClient.FriendlyException {
				ActivityUtils.hideProgressDialog(dialog);
				// The name lookup is used only to learn the guild id; the profile is then loaded
				// again by that id.
				loadGuildById(profile.guild.id);
			}
		});
	}
	
	public void getOwnGuild() {
		final SkinnedProgressDialog dialog = ActivityUtils.showProgressDialog(this, getString(R.string.guild_event_loading_clan), true,
				new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		GuildProfile.getGuildForUser(new RemoteClient.Callback<GuildProfile>() {
			@Override
			public void onFailure(RemoteClient.Failure failure) {
				ActivityUtils.hideProgressDialog(dialog);
				loadGuildProfileFailed(failure);
			}
			
			@Override
			public void onSuccess(GuildProfile profile) throws RemoteClient.FriendlyException {
				ActivityUtils.hideProgressDialog(dialog);
				// A null profile means the user has no guild, and updateProfileView(null) decides
				// between the non-member panel and the not-found alert.
				if(profile != null) {
					ownGuildId = profile.guild.id;
					usersOwnGuildName = profile.guild.name;
					loadGuildById(ownGuildId);
				}
				else {
					updateProfileView(null);
				}
			}
		});
	}

	/**
	 * Runs in the background with no dialog and ignores failures. It only records ownGuildId and
	 * usersOwnGuildName and never changes the view.
	 */
	public void getOwnGuildData() {
		GuildProfile.getGuildForUser(new RemoteClient.Callback<GuildProfile>() {
			@Override
			public void onFailure(RemoteClient.Failure failure) {
			}
			
			@Override
			public void onSuccess(GuildProfile profile) throws RemoteClient.FriendlyException {
				if(profile != null) {
					ownGuildId = profile.guild.id;
					usersOwnGuildName = profile.guild.name;
				}
			}
		});
	}

	/**
	 * Each branch either builds an intent or acts directly. The guild_id extra is added once at
	 * the end to whatever intent was built, which overwrites the groupMission branch's value with
	 * the same id.
	 */
	public void onButtonClick(View v) {
		Intent intent = null;
		if (v == membersButton) {
			intent = ActivityUtils.appIntent(GuildMembersCommonActivity.class);
			intent.putExtra("show_state", true);
		}
		else if (v == manageButton) {
			intent = ActivityUtils.appIntent(GuildManageCommonActivity.class);
		}
		else if (v == historyButton) {
			intent = ActivityUtils.appIntent(GuildHistoryCommonActivity.class);
		}
		else if (v == groupMissionButton) {
			intent = ActivityUtils.appIntent(PartySelectionCommonActivity.class);
			intent.putExtra("guild_id", guildId);
		}
		else if (v == activeEventsButton) {
			intent = ActivityUtils.appIntent(GuildEventsCommonActivity.class);
		}
		else if (v == warStateButton) {
			// The target depends on whether an instance exists and has started by server time. A
			// started instance with guildInfo opens the party or group-mission status screen,
			// chosen by instanceGroupMissionType. No instance opens the war-state screen. An
			// instance that has not started yet leaves intent null, so the tap does nothing.
			final GuildProfile profile = guildProfile;

			if(profile.guild.instance != null && profile.guildInfo != null
				&& profile.guild.instance.startDate < core.getCurrentServerTime()) {

				Class<?> actClass = null;

				if(profile.guildInfo.instanceGroupMissionType == GroupMission.GroupMissionType.PARTY_TYPE) {
					actClass = PartyCommonActivity.class;
				}
				else {
					actClass = GroupMissionStatusCommonActivity.class;
				}

				intent = ActivityUtils.appIntent(actClass);
				intent.putExtra("instance_id", guildProfile.guild.instance.id);

				// Non-members still get the screen opened; they only see an extra toast first.
				if(!GuildMember.GuildMemberRole.isGuildMember(guildProfile.role)) {
					ActivityUtils.makeToast(this, getString(R.string.group_mission_other_guild_click), Toast.LENGTH_LONG).show();
				}
			}
			else if(profile.guild.instance == null) {
				intent = ActivityUtils.appIntent(GuildWarStateCommonActivity.class);
			}
		}
		else if (v == joinButton) {
			onJoinGuild();
		}
		else if (v == createGuildButton) {
			intent = ActivityUtils.appIntent(GuildCreateCommonActivity.class);
		}
		else if (v == newestGuildsButton) {
			// clickNewestButton is an empty hook that runs before the newest-guilds screen starts.
			clickNewestButton();
			intent = ActivityUtils.appIntent(GuildNewestCommonActivity.class);
		}
		if(intent != null) {
			intent.putExtra("guild_id", guildId);
			startActivity(intent);
		}
	}

	public void onJoinGuild() {
		final CharSequence applyingPrompt = ActivityUtils.tr(R.string.guild_profile_applying);
		final CharSequence applyingAlert = ActivityUtils.tr(R.string.guild_profile_apply_alert);
		final CharSequence appliedAlert = ActivityUtils.tr(R.string.guild_profile_applied_alert);

		ActivityUtils.showConfirmationDialog(this, applyingAlert, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// ProgressCallback shows applyingPrompt while the request runs. On success, the
				// view refreshes first and the join button is disabled afterwards, so the disable
				// wins over whatever updateProfileView set.
				core.guildManager.requestJoin(guildProfile.guild.id, new BaseActivity.ProgressCallback<GuildProfile>(applyingPrompt) {
					@Override
					public void onResult(GuildProfile result) {
						updateProfileView(result);
						ActivityUtils.makeToast(GuildProfileCommonActivity.this, appliedAlert, Toast.LENGTH_LONG).show();
						joinButton.setEnabled(false);
					}
				});
			}
		});
	}

	@Override
	public void onLogin() throws RemoteClient.FriendlyException {
		// With no extras at all, the screen loads the user's own guild, and a missing guild shows
		// the non-member panel.
		if(getIntent().getExtras() == null) {
			renderContentView();
			loadingOwnGuild = true;
			getOwnGuild();
			return;
		}
		// getInt returns 0 when guild_id is absent, so intents that carry only guild_name also
		// land here. Here loadingOwnGuild stays false, so a missing own guild shows the not-found
		// alert.
		if(getIntent().getExtras().getInt("guild_id") == 0) {
			renderContentView();
			String gname = getIntent().getExtras().getString("guild_name");
			if(gname != null) {
				getGuildByName(gname);
			}
			else {
				getOwnGuild();
			}
		}
		else {
			// With a real id, forceReload is set and the superclass login takes over. The user's
			// own guild data is fetched alongside it.
			forceReload = true;
			getOwnGuildData();
			super.onLogin();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		finish();
		startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	@Override
	public void onStop() {
		super.onStop();

		// Clearing the timer on stop keeps ticks from updating the button or triggering server
		// reloads while the screen is not visible.
		guildProfileTimer.clear();
	}

	@Override
	public void onTick() {
		updateWarStateButton();
	}

	@Override
	public void renderContentView() {
		setContentViewWithChatShell(R.layout.guild_profile);
		setTitle(R.string.guild_profile_title);
		guildDescription.setMovementMethod(new ScrollingMovementMethod());
		// Both panels stay hidden until updateProfileView knows whether the user is a member.
		memberPanel.setVisibility(View.GONE);
		nonMemberPanel.setVisibility(View.GONE);

		if (ContentSettingsUtil.getSocialFeaturesDisabled()) {
			createGuildButton.setVisibility(View.GONE);
		} else {
			createGuildButton.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void updateProfileView(GuildProfile profile) {
		// A null profile returns early after setting up either the no-guild layout or an alert
		// whose button finishes the screen.
		if (profile == null) {
			if(loadingOwnGuild) {
				nonMemberPanel.setVisibility(View.VISIBLE);
				joinButton.setVisibility(View.GONE);
				groupMissionButton.setVisibility(View.GONE);
				memberPanel.setVisibility(View.GONE);
			}
			else {
				ActivityUtils.showAlertDialog(this,
					getString(R.string.guild_error_guild_not_found),
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
								finish();
							}
					}
				);
			}
			return;
		}

		warState = GuildProfile.GuildWarState.getWarStateOf(profile.guild);
		instanceState = GuildProfile.GroupMissionState.getGroupMissionStateOf(profile.guild);
		updateWarStateButton();

		// Any earlier timer run is cleared before the code decides whether to start it again for
		// this profile.
		guildProfileTimer.clear();

		// The timer only matters when there is a countdown to show: a war state other than PEACE,
		// or a nonzero instance state.
		if(warState.warState != GuildProfile.GuildWarState.WarState.PEACE || instanceState != 0) {
			guildProfileTimer.addObserver(this);
			guildProfileTimer.start();
		}

		nonMemberPanel.setVisibility(View.GONE);
		memberPanel.setVisibility(View.VISIBLE);
		groupMissionButton.setVisibility(View.VISIBLE);

		Guild guild = profile.guild;
		guildId = guild.id;

		guildName.setText(guild.name);
		
		if(!ContentSettingsUtil.getSocialFeaturesDisabled()) {
			// Carriage returns become newlines before display, so "a\r\nb" renders as "a\n\nb".
			guildDescription.setText(Emoji.convertImageEmojiIfNeeded(guild.description.replace("\r", "\n")));
		} else {
			guildDescription.setText("");
		}

		// An instance avatar takes priority over the war-state avatar.
		if(instanceState != 0) {
			guildAvatar.setImageResource(R.drawable.guild_avatar_instance);
		}
		else {
			guildAvatar.setImageDrawable(warState.getWarAvatar());
		}

		// Applicants see the join button disabled, so they cannot apply twice.
		joinButton.setEnabled(!GuildMember.GuildMemberRole.isGuildApplicant(profile.role));

		if(!GuildMember.GuildMemberRole.isGuildMember(profile.role)) {
			manageButton.setVisibility(View.GONE);
			joinButton.setVisibility(View.VISIBLE);
		}
		else {
			manageButton.setVisibility(View.VISIBLE);
			joinButton.setVisibility(View.GONE);
		}
	}

	/**
	 * This works from the guildProfile field rather than a passed profile, and it is called both
	 * directly and on each tick. The checks run in order: CHALLENGE, INCOMING, WAR, then instance
	 * states 1 and 2, and finally the peace label. Each countdown is clamped at 0. For example, an
	 * endDate of 1000 with now at 1300 gives -300, which becomes 0.
	 */
	public void updateWarStateButton() {
		if(guildProfile.guild == null) { return; }
		long remainTime = 0;
		CharSequence buttonLabel = "";

		final long now = core.getCurrentServerTime();
		warState = GuildProfile.GuildWarState.getWarStateOf(guildProfile.guild);
		instanceState = GuildProfile.GroupMissionState.getGroupMissionStateOf(guildProfile.guild);

		if(warState.warState == GuildProfile.GuildWarState.WarState.CHALLENGE) {
			if(guildProfile.guild.warRequest != null) {
				remainTime = guildProfile.guild.warRequest.expireDate - now;

				if(remainTime < 0) {
					remainTime = 0;
				}

				// The challenge label shows no time, though remainTime is still computed to drive
				// the reload check below.
				buttonLabel = ActivityUtils.tr(R.string.guild_war_status_desc_challenge);
			}
		}
		else if(warState.warState == GuildProfile.GuildWarState.WarState.INCOMING) {
			if(guildProfile.guild.war != null) {
				remainTime = guildProfile.guild.war.startDate - now;

				if(remainTime < 0) {
					remainTime = 0;
				}

				buttonLabel = ActivityUtils.tr(R.string.guild_war_status_desc_incoming, Utility.formatHHMMSS(remainTime));
			}
		}
		else if(warState.warState == GuildProfile.GuildWarState.WarState.WAR) {
			if(guildProfile.guild.war != null) {
				remainTime = guildProfile.guild.war.endDate - now;

				if(remainTime < 0) {
					remainTime = 0;
				}

				buttonLabel = ActivityUtils.tr(R.string.guild_war_status_desc_war, Utility.formatHHMMSS(remainTime));
			}
		}
		else if(instanceState == 1) {
			if(guildProfile.guild.instance != null) {
				remainTime = guildProfile.guild.instance.startDate - now;

				if(remainTime < 0) {
					remainTime = 0;
				}

				buttonLabel = ActivityUtils.tr(R.string.guild_instance_status_desc_incoming, Utility.formatHHMMSS(remainTime));
			}
		}
		else if(instanceState == 2) {
			if(guildProfile.guild.instance != null) {
				// For state 2, the label counts down to the start, then to the end. After the end,
				// the label stays empty and remainTime stays 0.
				if(now < guildProfile.guild.instance.startDate) {
					remainTime = guildProfile.guild.instance.startDate - now;
					buttonLabel = ActivityUtils.tr(R.string.guild_instance_status_desc_incoming, Utility.formatHHMMSS(remainTime));
				}
				else if(now < guildProfile.guild.instance.endDate) {
					remainTime = guildProfile.guild.instance.endDate - now;
					buttonLabel = ActivityUtils.tr(R.string.guild_instance_status_desc_active, Utility.formatHHMMSS(remainTime));
				}
			}
		}
		else {
			if(GuildMember.GuildMemberRole.isGuildMember(guildProfile.role)) {
				buttonLabel = ActivityUtils.tr(R.string.guild_war_status_desc_peace_own);
			}
			else {
				buttonLabel = ActivityUtils.tr(R.string.guild_war_status_desc_peace_other);
			}
		}

		warStateButton.setText(buttonLabel);

		// A reload is requested whenever a non-peace or instance countdown sits at 0. This
		// includes cases where the matching war, request or instance object is null, since
		// remainTime keeps its initial 0.
		if(remainTime == 0) {
			if(warState.warState != GuildProfile.GuildWarState.WarState.PEACE || instanceState != 0) {
				guildProfile.loadFromServer();
			}
		}
	}

	public void viewMoreAchievements(View view) {
		Intent intent = ActivityUtils.appIntent(ViewAchievementsCommonActivity.class);
		intent.putExtra("guildname", guildProfile.guild.name);
		intent.putExtra("guild_id", guildId);
		startActivity(intent);
	}

	public void clickNewestButton() {

	}
	/**
	 * Renders items as grid cells with image, count and name. The constructors copy the list, so
	 * later changes to the caller's list do not reach the grid.
	 */
	public class ItemGridAdapter extends BaseAdapter {
		private final List<PlayerItem> items;
		private final boolean showItemCount;

		public ItemGridAdapter(List<PlayerItem> items) {
			this.items = new ArrayList<PlayerItem>(items);
			showItemCount = false;
		}

		public ItemGridAdapter(List<PlayerItem> items, boolean showItemCount) {
			this.items = new ArrayList<PlayerItem>(items);
			this.showItemCount = showItemCount;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public PlayerItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so callers cannot tell rows apart by id.
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Recycled views are reused as-is, and every field below is set again so no stale data
			// remains.
			if (view == null)
				view = getLayoutInflater().inflate(R.layout.item_select_item,
						parent, false);

			final PlayerItem item = getItem(position);

			core.mediaStore.fetchItemImage(item.id, true, (ImageView) view.findViewById(R.id.item_select_item_img));
			view.findViewById(R.id.item_select_item_count).setVisibility(
					View.VISIBLE);
			((TextView) view.findViewById(R.id.item_select_item_count))
					.setText("x"
							+ TunaUtility.formatDecimal(item.getCount()));

			((TextView) view.findViewById(R.id.item_select_item_name)).setText(core.techTree.getItem(item.id).name);
			// The count text is always made visible, but its container is shown only when
			// showItemCount is true.
			view.findViewById(R.id.item_select_count_container).setVisibility(
					showItemCount ? View.VISIBLE : View.GONE);


			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap opens the item details dialog with this guild's id and the item's
					// current count.
					ItemDetailsCommonDialog.showItemDetails(item.id, 0, guildProfile.guild.id, item.getCount(), false, getSupportFragmentManager());
				}
			});
			return view;
		}
	}
}
