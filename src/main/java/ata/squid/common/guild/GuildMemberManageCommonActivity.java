/*
 * Shows one guild member's avatar, name and title, and lets the viewer change that member's title
 * or role or remove them from the guild. onLogin parses the member from the JSON intent extra
 * "guild_member" and reads "permanent_num" before the base login runs, and updateProfileView
 * stores the guild and redraws the member. Role and owner changes, and kicks, each wait for a
 * confirmation dialog before calling guildManager. Role and owner results go through
 * GuildMemberChangeCallBack, which replaces the cached member with the server's copy and redraws.
 * A title edit runs in GuildMemberTitleCommonActivity, whose returned "title" extra is copied onto
 * guildMember here.
 */
package ata.squid.common.guild;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.activity.Injector.InjectView;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.meta.Model;
import ata.core.util.DebugLog;
import ata.squid.common.R;
import ata.squid.core.models.guild.Guild;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.guild.GuildMember.GuildMemberRole;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.user.GroupMember;
import ata.squid.pimd.content_settings.ContentSettingsUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GuildMemberManageCommonActivity extends BaseGuildActivity {
	private final String TAG = getClass().getCanonicalName();

	@InjectView(R.id.player_avatar)
	public ImageView playerAvatar;
	@InjectView(R.id.player_name)
	public TextView playerName;
	@InjectView(R.id.player_guild_title)
	public TextView playerGuildTitle;
	@InjectView(R.id.player_guild_role)
	public TextView playerGuildRole;
	@InjectView(R.id.guild_member_manage_change_title)
	public View changeTitleButton;
	@InjectView(R.id.guild_member_manage_change_role)
	public View changeRoleButton;
	@InjectView(R.id.guild_member_manage_kick)
	public View kickButton;

	/**
	 * Request code that links the launch in onChangeMemberTitle to the check in onActivityResult.
	 */
	private final int TITLE_REQUEST = 0;
	/**
	 * Cached member being managed; onLogin parses it only while it is still null, and each
	 * successful role or owner change replaces it.
	 */
	protected GuildMember guildMember = null;
	protected Guild guild;
	protected int permanentNum = 0;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only an OK reply from the title screen that carries a "title" extra is used; this only
		// sets the cached title and does not redraw any view.
		if(requestCode == TITLE_REQUEST && resultCode == Activity.RESULT_OK && data.hasExtra("title")) {
			if(guildMember != null) {
				guildMember.title = data.getStringExtra("title");
			}
		}
	}

	/**
	 * Picks the action by comparing v against the injected button references; any other view is
	 * only logged.
	 */
	public void onButtonClick(View v) {
		if (v == changeTitleButton) {
			onChangeMemberTitle();
		}
		else if (v == changeRoleButton) {
			onChangeMemberRole();
		}
		else if (v == kickButton) {
			onKickMember();
		}
		else {
			DebugLog.d(TAG, "Getting click for unknown button!!");
		}
	}

	public void onChangeMemberRole() {
		CharSequence title = ActivityUtils.tr(R.string.guild_member_manage_change_role_dialog_title);
		ArrayList<CharSequence> items = new ArrayList<CharSequence>();

		// The list index is the role minus the viewer's role; for example, a viewer with role 1
		// gets the names for roles 1, 2 and 3 at indexes 0, 1 and 2.
		for (int i = guildProfile.role; i <= 3; ++i) { // Only roles from the current user's own role onward
			items.add(getResources().obtainTypedArray(R.array.guild_role_names).getString(i));
		}
		final CharSequence[] itemsArray = items.toArray(new CharSequence[items.size()]);
		// Index of the member's present role in that list, used to preselect it; a member with
		// role 2 seen by a viewer with role 1 gives index 1.
		final int currentRole = guildMember.role - guildProfile.role;

		final DialogInterface.OnClickListener rolePickerListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Picking the role the member already holds changes nothing and shows no
				// confirmation.
				if (which == currentRole) { return; }
				// Adds the offset back, so index 0 for a viewer with role 1 becomes role 1.
				int newRole = which + guildProfile.role;

				// A pick that makes the member owner goes through the separate transfer flow with
				// its own warning.
				if (GuildMemberRole.isGuildOwner(newRole)) {
					onChangeMemberRoleToOwner();
				}
				else {
					onChangeMemberRoleToNonOwner(newRole);
				}
			}
		};

		ActivityUtils.showListPickerDialog(this, title, itemsArray, currentRole, rolePickerListener);
	}

	/**
	 * Shows an admin or member warning, chosen by the new role, and only on confirmation sends
	 * setMemberRole; the callback then refreshes the member.
	 */
	public void onChangeMemberRoleToNonOwner(final int newRole) {
		CharSequence alertMessage;
		if (GuildMemberRole.isGuildAdmin(newRole)) {
			alertMessage = ActivityUtils.tr(R.string.guild_member_manage_change_admin_alert);
		}
		else {
			alertMessage = ActivityUtils.tr(R.string.guild_member_manage_change_member_alert);
		}

		View.OnClickListener passAlongClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CharSequence progressMessage = ActivityUtils.tr(R.string.guild_member_manage_changing_role);
				CharSequence successMessage = ActivityUtils.tr(R.string.guild_member_manage_changed_role);

				core.guildManager.setMemberRole(guildId, guildMember.userId, newRole,
						new GuildMemberChangeCallBack(progressMessage, successMessage));
			}
		};

		ActivityUtils.showConfirmationDialog(this, alertMessage, passAlongClickListener);
	}

	public void onChangeMemberRoleToOwner() {
		CharSequence alertMessage = ActivityUtils.tr(R.string.guild_member_manage_change_owner_alert);
		View.OnClickListener passAlongClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CharSequence progressMessage = ActivityUtils.tr(R.string.guild_member_manage_changing_owner);
				CharSequence successMessage = ActivityUtils.tr(R.string.guild_member_manage_changed_owner);

				core.guildManager.changeGuildOwner(guildId, guildMember.userId, new GuildMemberChangeCallBack(progressMessage, successMessage) {
					@Override
					public void onResult(GuildMember result) throws FriendlyException {
						// The viewer has given up ownership, so their cached role is set to 3, the
						// last role the picker lists, before the base callback redraws and the
						// screen closes.
						guildProfile.role = 3;
						super.onResult(result);
						finish();
					}
				});
			}
		};

		ActivityUtils.showConfirmationDialog(this, alertMessage, passAlongClickListener);
	}

	public void onChangeMemberTitle() {
		Intent chooseGuildIntent = ActivityUtils.appIntent(GuildMemberTitleCommonActivity.class);
		chooseGuildIntent.putExtra("guild_id", guildId);
		chooseGuildIntent.putExtra("guild_member_id", guildMember.userId);
		chooseGuildIntent.putExtra("guild_member_name", guildMember.username);
		// allow_empty is true, and the title screen reports a null returned title as cleared
		// rather than as an error.
		chooseGuildIntent.putExtra("allow_empty", true);
		chooseGuildIntent.putExtra("text", guildMember.title);

		startActivityForResult(chooseGuildIntent, TITLE_REQUEST);
	}

	/**
	 * Once the viewer confirms, dropMember runs; on success the screen toasts the member's name
	 * and closes instead of refreshing, since the member is gone.
	 */
	public void onKickMember() {
		View.OnClickListener passAlongClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CharSequence progressMessage = ActivityUtils.tr(R.string.guild_member_manage_kicking);

				core.guildManager.dropMember(guildId, guildMember.userId, new ProgressCallback<GroupMember>(progressMessage) {
					@Override
					public void onResult(GroupMember result) throws FriendlyException {
						ActivityUtils.makeToast(GuildMemberManageCommonActivity.this,
								ActivityUtils.tr(R.string.guild_member_manage_kicked, guildMember.username), Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			}
		};

		ActivityUtils.showConfirmationDialog(this, ActivityUtils.tr(R.string.guild_member_manage_kick_alert), passAlongClickListener);
	}

	@Override
	public void onLogin() throws FriendlyException {
		// A member that is already set, such as one left from an earlier login, is not parsed
		// again.
		if (guildMember == null) {
			String guildMemberStr = getIntent().getExtras().getString("guild_member");
			try {
				guildMember = Model.create(GuildMember.class, new JSONObject(guildMemberStr));
			}
			catch (JSONException e) {
				// Malformed JSON becomes a FriendlyException carrying the localized load-failure
				// text.
				throw new FriendlyException(getString(R.string.guild_member_load_fail), e);
			}
		}

		// Bundle.getInt returns 0 when the extra is missing.
		permanentNum = getIntent().getExtras().getInt("permanent_num");

		// guildMember and permanentNum are both set before the base login runs.
		super.onLogin();
	}

	public void updateGuildMember() {
		playerName.setText(guildMember.username);
		core.mediaStore.fetchAvatarImage(guildMember.avatarType, guildMember.avatarId, guildMember.superpowerExpireDate, true, playerAvatar);

		// The title is blank when it is null or when social features are disabled.
		if(guildMember.title != null && !ContentSettingsUtil.getSocialFeaturesDisabled()) {
			playerGuildTitle.setText(guildMember.title);
		} else {
			playerGuildTitle.setText("");
		}
	}

	@Override
	public void updateProfileView(GuildProfile guildProfile) {
		this.guild = guildProfile.guild;
		updateGuildMember();
	}

	/**
	 * Progress callback for role and owner changes; it swaps in the member the server returns,
	 * redraws, and shows a toast only when a success message was given.
	 */
	public class GuildMemberChangeCallBack extends ProgressCallback<GuildMember> {
		final CharSequence successMessage;
		public GuildMemberChangeCallBack(CharSequence progressMessage, CharSequence successMessage) {
			super(progressMessage);
			this.successMessage = successMessage;
		}
		@Override
		public void onResult(GuildMember result) throws FriendlyException {
			guildMember = result;
			updateGuildMember();

			if(successMessage != null) {
				ActivityUtils.makeToast(GuildMemberManageCommonActivity.this, successMessage, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
