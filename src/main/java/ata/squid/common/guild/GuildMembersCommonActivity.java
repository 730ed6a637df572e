/*
 * Lists a guild's members, with optional manage and attack actions on each row. onLogin reads the
 * allow_attack, active_only and show_state flags, and each updateProfileView reloads the list
 * through loadGuildMembers. That method fetches the members, may filter them, and installs the
 * adapter from getAdapter. Each row shows the member's avatar, numbered name, title and event
 * state, and links to their profile. Admins get a manage button that opens
 * GuildMemberManageCommonActivity, and permitted viewers get an attack button that runs through
 * fightDelegate, whose item picks come back through onActivityResult.
 */
package ata.squid.common.guild;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.core.activity.Injector;
import ata.core.activity.Injector.InjectView;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.squid.common.R;
import ata.squid.common.fight.FightDelegate;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.widget.SquidListView;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.guild.GuildMember.GuildMemberRole;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.pimd.content_settings.ContentSettingsUtil;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class GuildMembersCommonActivity extends BaseGuildActivity {
	@InjectView(R.id.guild_members_list_view)
	public SquidListView membersListView;

	/**
	 * Handles attacks started from rows and receives the item selections returned to
	 * onActivityResult.
	 */
	private final FightDelegate fightDelegate = new FightDelegate(this);

	protected boolean allowAttack = false;
	protected boolean activeOnly = false;
	protected boolean showState = false;
	/**
	 * Passed to each manage screen as "permanent_num".
	 */
	protected int permanentNum = 0;

	/**
	 * Returns an adapter tied to the base ViewHolder; the wildcard return type lets an override
	 * use a ViewHolder subclass.
	 */
	public GuildMembersAdapter<? extends ViewHolder> getAdapter(List<GuildMember> members) {
		return new GuildMembersAdapter<ViewHolder>(ViewHolder.class, members);
	}

	public void loadGuildMembers() {
		membersListView.showLoading();

		// The loading indicator stays up until the result arrives and the adapter is set.
		core.guildManager.getMembers(guildId, new UICallback<ImmutableList<GuildMember>>() {
			@Override
			public void onResult(ImmutableList<GuildMember> result) {
				// Init members list
				if (!activeOnly) {
					membersListView.setAdapter(getAdapter(result));
				}
				else {
					// Keeps only members whose warState equals 3, in server order; an empty result
					// gives an empty list.
					ArrayList<GuildMember> activeMembers = new ArrayList<GuildMember>();
					for (int i = 0; i < result.size(); ++i) {
						GuildMember member = result.get(i);
						if (member.warState == 3) {
							activeMembers.add(member);
						}
					}
					membersListView.setAdapter(getAdapter(activeMembers));
				}
				membersListView.hideLoading();
			}
		});
	}

	@Override
	public void renderContentView() {
		setContentViewWithChatShell(R.layout.guild_members);
		setTitle(R.string.guild_members_title);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code ITEM_SELECT is matched here, and the result's extras are passed to the fight
		// delegate. Only an OK result with data is passed on.
		if (requestCode == FightDelegate.ITEM_SELECT && resultCode == RESULT_OK && data != null) {
			fightDelegate.onItemSelected(
					data.getExtras().getInt("user_id"),
					data.getExtras().getInt("action_id"),
					data.getIntArrayExtra("item_ids"));
		}
	}

	@Override
	public void onLogin() throws FriendlyException {
		// Each flag defaults to false when its extra is missing; getExtras itself must be
		// non-null.
		allowAttack = getIntent().getExtras().getBoolean("allow_attack", false);
		activeOnly = getIntent().getExtras().getBoolean("active_only", false);
		showState = getIntent().getExtras().getBoolean("show_state", false);

		super.onLogin();
	}

	@Override
	public void updateProfileView(GuildProfile guildProfile) {
		// Init members list
		loadGuildMembers();
	}

	public class GuildMembersAdapter<H extends ViewHolder> extends Injector.InjectorAdapter<H, GuildMember> {
		public GuildMembersAdapter(Class<H> viewHolderClass, List<GuildMember> guildMembers) {
			super(GuildMembersCommonActivity.this, R.layout.guild_members_item, viewHolderClass, guildMembers);
		}

		@Override
		public void bindView(final int position, final GuildMember member, View v, ViewGroup parent, H viewHolder) {
			// Load avatar, name, and click event
			core.mediaStore.fetchAvatarImage(member.avatarType, member.avatarId, member.superpowerExpireDate, true, viewHolder.memberAvatar);
			// Rows are numbered from 1, so position 0 shows as member 1.
			viewHolder.memberUsername.setText(ActivityUtils.tr(R.string.guild_members_name_format, (position+1), member.username));

			if(member.title != null && !ContentSettingsUtil.getSocialFeaturesDisabled()) {
				viewHolder.memberTitle.setText(Emoji.convertImageEmojiIfNeeded(member.title));
			} else {
				viewHolder.memberTitle.setText("");
			}

			// The state label shows only when showState is on and eventState is 3; eventType 2
			// picks the instance text, and any other type picks the war text.
			if (showState && member.eventState == 3) {
				viewHolder.memberEventState.setVisibility(View.VISIBLE);
				if (member.eventType == 2) {
					viewHolder.memberEventState.setText(getString(R.string.guild_members_in_instance));
				}
				else {
					viewHolder.memberEventState.setText(getString(R.string.guild_members_in_war));
				}
			}
			else {
				viewHolder.memberEventState.setVisibility(View.GONE);
			}

			// The avatar and the name share one listener that opens the member's profile.
			View.OnClickListener profileClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewProfileCommonActivity.startProfileActivity(GuildMembersCommonActivity.this, member.userId);
				}
			};
			viewHolder.memberAvatar.setOnClickListener(profileClickListener);
			viewHolder.memberUsername.setOnClickListener(profileClickListener);

			// Show admin tools if the user is an admin
			if (GuildMemberRole.isGuildAdmin(guildProfile.role)) {
				viewHolder.manageButton.setVisibility(View.VISIBLE);
			} else {
				viewHolder.manageButton.setVisibility(View.GONE);
			}

			viewHolder.manageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent memberManageIntent = ActivityUtils.appIntent(GuildMemberManageCommonActivity.class);
					memberManageIntent.putExtra("guild_id", guildId);
					// The manage screen parses this string as JSON with Model.create, so the
					// member's toString must produce JSON it can read.
					memberManageIntent.putExtra("guild_member", member.toString());
					memberManageIntent.putExtra("permanent_num", permanentNum);

					startActivity(memberManageIntent);
				}
			});

			// Attack user if the privilege is set
			if (allowAttack && !GuildMemberRole.isGuildMember(guildProfile.role)) {
				viewHolder.attackButton.setVisibility(View.VISIBLE);
				viewHolder.attackButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						fightDelegate.fightUser(member.userId);
					}
				});
			}
			else {
				viewHolder.attackButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Holds the row views; the adapter is given R.layout.guild_members_item together with this
	 * class, and InjectView fills these fields from the row by id.
	 */
	public static class ViewHolder {
		@InjectView(R.id.guild_member_avatar)
		public ImageView memberAvatar;
		@InjectView(R.id.guild_member_username)
		public TextView memberUsername;
		@InjectView(R.id.guild_member_title)
		public TextView memberTitle;
		@InjectView(R.id.guild_member_role)
		public TextView memberRole;
		@InjectView(R.id.guild_member_event_state)
		public TextView memberEventState;
		@InjectView(R.id.guild_member_manage)
		public View manageButton;
		@InjectView(R.id.guild_member_attack)
		public View attackButton;
	}
}
