/*
 * A guild settings screen that shows or hides each settings row according to the viewer's role
 * powers and membership. updateProfileView recomputes Gold Pass status from the account store,
 * fills in the rows and reattaches the dialog listeners. It runs again after a dialog finishes or
 * a Gold Pass cancellation succeeds. Leaving and cancelling both confirm with the user before
 * calling the guild manager, and their callbacks update local account state before reloading or
 * closing.
 */
package ata.squid.pimd.guild;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.guild.GuildManageCommonActivity;
import ata.squid.core.models.guild.Guild;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.player.GuildInfo;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.widget.GenericContainerFragmentWithListener;

import com.safedk.android.utils.Logger;

public class GuildManageActivity extends GuildManageCommonActivity
        implements GenericContainerFragmentWithListener.DialogFragmentListener, ActivityNavigator {

    @Injector.InjectView(R.id.guild_manage_cancel_perm_button)
    private TextView cancelPermButton;
    @Injector.InjectView(R.id.guild_manage_cancel_perm_frame)
    private ViewGroup cancelPermFrame;
    @Injector.InjectView(R.id.guild_avatar_button)
    private TextView changeGuildAvatarButton;
    @Injector.InjectView(R.id.guild_avatar_icon)
    private ImageView changeGuildAvatarIcon;
    @Injector.InjectView(R.id.guild_avatar_frame)
    private View changeGuildAvatarFrame;
    @Injector.InjectView(R.id.guild_change_mincs_button)
    private TextView minCSButton;
    @Injector.InjectView(R.id.guild_change_mincs_display_text)
    private TextView minCSText;
    @Injector.InjectView(R.id.guild_change_mincs_frame)
    private View minCSFrame;
    @Injector.InjectView(R.id.guild_join_policy_button)
    private TextView joinPolicyButton;
    @Injector.InjectView(R.id.guild_join_policy_display_text)
    private TextView joinPolicyText;
    @Injector.InjectView(R.id.guild_join_policy_frame)
    private View joinPolicyFrame;
    @Injector.InjectView(R.id.guild_auto_kick_button)
    private TextView autoKickButton;
    @Injector.InjectView(R.id.guild_auto_kick_display_text)
    private TextView autoKickText;
    @Injector.InjectView(R.id.guild_auto_kick_frame)
    private View autoKickFrame;
    @Injector.InjectView(R.id.guild_profile_change_name)
    private TextView changeNameButton;
    @Injector.InjectView(R.id.guild_profile_change_name_frame)
    private View changeNameFrame;
    @Injector.InjectView(R.id.guild_profile_leave)
    private TextView leaveButton;
    @Injector.InjectView(R.id.guild_profile_leave_label)
    private TextView leaveLabel;
    @Injector.InjectView(R.id.guild_profile_leave_frame)
    private View leaveView;
    @Injector.InjectView(R.id.guild_profile_title_customize)
    private ViewGroup titleCustomize;
    /**
     * Recomputed on each updateProfileView and read by leaveGuild to choose the Gold Pass warning
     * text.
     */
    private boolean isPermanentMember = false;

    // Confirmation entry point called from the shared synthetic click listener
    public static void runConfirmCancelPermanentMember(GuildManageActivity activity, View view) {
        activity.confirmCancelPermanentMember();
    }

    /**
     * No confirmation happens here; callers ask the user first. The callback runs only on a
     * successful server result.
     */
    private void confirmCancelPermanentMember() {
        core.guildManager.setPermanentMember(guildProfile.guild.id,
                core.accountStore.getPlayer().userId, false,
                new BaseActivity.ProgressCallback<GuildMember>("Cancelling Gold Pass...") {
            @Override
            public void onResult(GuildMember result)
                    throws RemoteClient.FriendlyException {
                // The local account store is updated before the re-render, so updateProfileView
                // recomputes isPermanentMember as false and hides the cancel row.
                core.accountStore.cancelPermanentMember(guildProfile.guild.id);
                updateProfileView(guildProfile);
            }
        });
    }

    public void cancelOwnPermanentMember(View view) {
        ActivityUtils.showConfirmationDialog(this,
                "Give up your Gold Pass?", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCancelPermanentMember();
            }
        });
    }

    public void leaveGuild(View view) {
        final CharSequence alertText;
        final CharSequence progressText;
        // Owners disband the guild rather than leave it. Non-owners who hold a Gold Pass get a
        // stronger warning that mentions it.
        if (GuildMember.GuildMemberRole.isGuildOwner(guildProfile.role)) {
            alertText = ActivityUtils.tr(R.string.guild_manage_disband_alert);
            progressText = ActivityUtils.tr(R.string.guild_manage_disbanding);
        } else {
            alertText = isPermanentMember ? ActivityUtils.tr(R.string.guild_manage_vip_leave_alert) :
                ActivityUtils.tr(R.string.guild_manage_leave_alert);
            progressText = ActivityUtils.tr(R.string.guild_manage_leaving);
        }
        ActivityUtils.showConfirmationDialog(this, alertText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One callback serves both the delete and the leave request, so both end the same
                // way.
                BaseActivity.ProgressCallback<GuildInfo> callback = new BaseActivity.ProgressCallback<GuildInfo>(
                        progressText) {
                    @Override
                    public void onResult(GuildInfo result) throws RemoteClient.FriendlyException {
                        // make sure core information is updated
                        core.playerLeaveGuild();
                        guildProfile.loadFromServer();
                        core.groupMissionManager.reloadGroupMissionInstances();
                        finish();
                    }
                };
                // The role is read again when the user confirms, choosing deleteGuild for owners
                // and leaveGuild otherwise.
                if (GuildMember.GuildMemberRole.isGuildOwner(guildProfile.role)) {
                    core.guildManager.deleteGuild(guildProfile.guild.id, callback);
                } else {
                    core.guildManager.leaveGuild(guildProfile.guild.id, callback);
                }
            }
        });
    }

    public void onButtonClick(View view) {
        // The clicked view is matched by identity against the injected buttons. Any other view
        // does nothing.
        if (view == changeNameButton) {
            Intent changeNameIntent = new Intent(this,
                    GuildNewClubNameActivity.class);
            changeNameIntent.putExtra("guild_id", guildProfile.guild.id);
            startActivityChecked(this, changeNameIntent);
        } else if (view == changeGuildAvatarButton) {
            Intent changeGuildAvatarIntent = new Intent(this,
                    GuildChangeAvatarActivity.class);
            changeGuildAvatarIntent.putExtra("guild_id", guildProfile.guild.id);
            startActivityChecked(this, changeGuildAvatarIntent);
        }
    }

    /**
     * Re-renders from the current guildProfile whenever a dialog fragment reports that it has
     * finished.
     */
    @Override
    public void onFinishDialogFragment() {
        updateProfileView(guildProfile);
    }

    public void onPetsButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showOwnPets(this);
    }

    public void onRoomButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showRoom(this);
    }

    @Override
    public void renderContentView() {
        setContentViewWithChatShell(R.layout.guild_manage);
        setTitle(ActivityUtils.tr(R.string.guild_settings_page_title));
    }

    @Override
    public void updateProfileView(final GuildProfile guildProfile) {

        final Guild guild = guildProfile.guild;
        // Gold Pass status counts as true only when this guild's id is in the account's set of
        // permanent-member guilds.
        isPermanentMember = core.accountStore.getGuildInfo().permanentMemberGuildsSet.contains(guild.id);
        if (pimdRoleHasPower(
                guildProfile.role, GuildMember.GuildMemberRolePower.PIMD_EDIT_CLUB_NAME)) {
            changeNameFrame.setVisibility(View.VISIBLE);
        } else {
            changeNameFrame.setVisibility(View.GONE);
        }

        // The avatar row needs both the role power and the feature flag on core. Otherwise it
        // stays hidden and no image is fetched.
        if (pimdRoleHasPower(guildProfile.role, GuildMember.GuildMemberRolePower.PIMD_CHANGE_CLUB_AVATAR) &&
                core.guildAvatarEnabled) {
            changeGuildAvatarFrame.setVisibility(View.VISIBLE);
            core.mediaStore.fetchGroupAvatarImage(guildProfile.guild.groupAvatarId,
                    ata.squid.common.R.drawable.placeholder_clubavatar, changeGuildAvatarIcon);
        } else {
            changeGuildAvatarFrame.setVisibility(View.GONE);
        }

        if (pimdRoleHasPower(guildProfile.role,
                GuildMember.GuildMemberRolePower.PIMD_JOIN_REQUESTS)) {
            minCSFrame.setVisibility(View.VISIBLE);
            joinPolicyFrame.setVisibility(View.VISIBLE);
            long minCs = guild.minCombinedStats;
            // Zero means no minimum. Any other value is shown as a formatted number followed by "
            // CS".
            if (minCs == 0) {
                minCSText.setText(R.string.mincs_no_minimum);
            } else {
                minCSText.setText(Utility.formatDecimal(minCs, true) + " CS");
            }
            joinPolicyText.setText(guild.joinPolicyText());
            // Listeners are replaced on every call. guildProfile.guild is read when the button is
            // clicked, not when the listener is set.
            minCSButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GuildChangeMinCombinedStatsDialog changeMinCs =
                            GuildChangeMinCombinedStatsDialog.newInstance(guildProfile.guild);
                    changeMinCs.show(getSupportFragmentManager(),
                            "guild change min combined status dialog");
                }
            });
            joinPolicyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GuildChangePolicyDialog changePolicy = GuildChangePolicyDialog
                            .newInstance(guildProfile.guild);
                    changePolicy.show(getSupportFragmentManager(),
                            "guild change policy dialog");
                }
            });
        } else {
            minCSFrame.setVisibility(View.GONE);
            joinPolicyFrame.setVisibility(View.GONE);
        }

        if (pimdRoleHasPower(guildProfile.role, GuildMember.GuildMemberRolePower.PIMD_AUTO_KICK)) {
            autoKickFrame.setVisibility(View.VISIBLE);
            autoKickText.setText(guild.autoKickText());
            autoKickButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GuildChangeAutoKickDialog autoKick = GuildChangeAutoKickDialog
                            .newInstance(guildProfile.guild);
                    autoKick.show(getSupportFragmentManager(),
                            "guild auto kick dialog");
                }
            });
        } else {
            autoKickFrame.setVisibility(View.GONE);
        }

        // Owners see disband wording and members see leave wording. Anyone who is neither has both
        // the leave row and title customization hidden.
        if (GuildMember.GuildMemberRole.isGuildOwner(guildProfile.role)) {
            leaveView.setVisibility(View.VISIBLE);
            leaveLabel.setText(ActivityUtils.tr(R.string.guild_manage_disband));
            leaveButton.setText(ActivityUtils.tr(R.string.guild_manage_disband_short));
            titleCustomize.setVisibility(View.VISIBLE);
        } else if (GuildMember.GuildMemberRole.isGuildMember(guildProfile.role)) {
            leaveView.setVisibility(View.VISIBLE);
            leaveLabel.setText(ActivityUtils.tr(R.string.guild_manage_leave));
            leaveButton.setText(ActivityUtils.tr(R.string.guild_manage_leave_short));
            titleCustomize.setVisibility(View.VISIBLE);
        } else {
            leaveView.setVisibility(View.GONE);
            titleCustomize.setVisibility(View.GONE);
        }
        // The cancel row shows only for Gold Pass holders.
        if (isPermanentMember) {
            cancelPermFrame.setVisibility(View.VISIBLE);
        } else {
            cancelPermFrame.setVisibility(View.GONE);
        }

    }

    public static void startActivityChecked(Context context, Intent intent) {
        // The log line is written before the null check, so it is written even when no activity
        // starts.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        // A null intent is ignored instead of being passed to startActivity.
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

}
