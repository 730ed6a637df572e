/*
 * Shows the management screen for one club member and wires only the actions the viewer's role
 * allows. updateGuildMember fills the header, title, role, stats, activity state and pass info
 * from the shared guildMember, guildProfile and guild state. It then shows or hides each action
 * view in a fixed order of checks, where later checks override earlier ones. Each action (pass
 * toggle, slot purchase, mute, kick, demote) goes through a confirmation dialog and then a
 * guildManager call, whose callback redraws the screen or closes it. Role changes are made in
 * GuildMemberNewRoleActivity, and the role it returns is applied at once or held in
 * delayedMemberRoleChange until onLogin.
 */
package ata.squid.pimd.guild;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.guild.GuildMemberManageCommonActivity;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.managers.GuildManager;
import ata.squid.core.models.guild.Guild;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.guild.GuildMember.GuildMemberRole;
import ata.squid.core.models.tech_tree.GuildRole;
import ata.squid.core.models.user.GroupMember;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.content_settings.ContentSettingsUtil;

import com.qwerjk.better_text.MagicTextView;
import com.safedk.android.utils.Logger;

/**
 * The view fields below are bound by the Injector from the layout ids named in each annotation,
 * and updateGuildMember sets their text, handlers and visibility.
 */
public class GuildMemberManageActivity extends GuildMemberManageCommonActivity implements ActivityNavigator {
    @Injector.InjectView(R.id.guild_member_manage_title)
    private TextView manageTitleText;

    @Injector.InjectView(R.id.guild_member_manage_role)
    private TextView manageRoleText;

    @Injector.InjectView(R.id.guild_member_manage_role_icon_in_cell)
    private ImageView roleIconInCell;

    @Injector.InjectView(R.id.guild_member_manage_role_icon)
    private ImageView roleIcon;

    @Injector.InjectView(R.id.player_avatar)
    private ImageView playerAvatar;

    @Injector.InjectView(R.id.change_role_view)
    private View changeRoleView;

    @Injector.InjectView(R.id.change_title_view)
    private View changeTitleView;

    @Injector.InjectView(R.id.guile_member_manage_header_view)
    private ViewGroup headerView;

    @Injector.InjectView(R.id.guild_member_combined_stats)
    private MagicTextView combinedStats;

    @Injector.InjectView(R.id.guild_member_manage_demote_button)
    private View demoteButton;

    @Injector.InjectView(R.id.guild_member_manage_demote_view)
    private ViewGroup demoteView;

    @Injector.InjectView(R.id.guild_member_manage_active_state)
    private MagicTextView activeState;

    @Injector.InjectView(R.id.guild_member_manage_last_seen)
    private MagicTextView lastSeenText;

    @Injector.InjectView(R.id.guild_members_title_manage)
    private View titleManage;

    @Injector.InjectView(R.id.guild_members_title_moderate)
    private View titleModerate;

    @Injector.InjectView(R.id.mute_view)
    private View muteView;

    @Injector.InjectView(R.id.kick_view)
    private View kickView;

    @Injector.InjectView(R.id.guild_member_manage_change_permanent_button)
    private MagicTextView changePermanentButton;

    @Injector.InjectView(R.id.guild_member_manage_change_permanent_view)
    private ViewGroup changePermanentView;

    @Injector.InjectView(R.id.guild_member_manage_permanent_info)
    private MagicTextView permanentInfo;

    @Injector.InjectView(R.id.guild_member_manage_buy_permanent_button)
    private View buyPermanentButton;

    @Injector.InjectView(R.id.guild_member_manage_mute)
    private MagicTextView muteButton;

    @Injector.InjectView(R.id.guild_member_manage_mute_text)
    private TextView muteText;

    /**
     * Request code that links the result in onActivityResult back to the role screen opened by
     * onChangeMemberRole.
     */
    static final int CHANGE_ROLE_REQUEST = 1;

    /**
     * These bounds are compared with lastLoginTime in updateGuildMember only when the club's auto
     * kick time is 0. Below the lower bound the demote option is hidden, and above the upper bound
     * an active member is labelled INACTIVE.
     */
    private static final int INACTIVE_THRESHOLD_LOWER_BOUND = 259200;
    private static final int INACTIVE_THRESHOLD_UPPER_BOUND = 2592000;

    /**
     * -1 means no pending change; any other value is a role returned by the role screen while
     * guildMember was null, and onLogin applies it.
     */
    private int delayedMemberRoleChange = -1;

    /**
     * Set as the avatar's click handler in updateGuildMember; it opens the profile of the member
     * being managed, not the viewer's.
     */
    private void openMemberProfile(View v) {
        ViewProfileCommonActivity.startProfileActivity(this, guildMember.userId);
    }

    /**
     * Asks the server to invert the member's pass flag. The returned member replaces guildMember,
     * and permanentNum moves by one so the shown count matches: for example, 3 passes plus a
     * member gaining one gives 4. The message is shown during the request, and finishMessage is
     * toasted on success.
     */
    private void togglePermanent(CharSequence message, CharSequence finishMessage, View v) {
        core.guildManager.setPermanentMember(guildId, guildMember.userId, !guildMember.permanent,
                new BaseActivity.ProgressCallback<GuildMember>(message) {
                    @Override
                    public void onResult(GuildMember result) throws RemoteClient.FriendlyException {
                        guildMember = result;
                        if (!guildMember.active && !guildMember.permanent) {
                            // Member is neither in the club nor holding a pass any more
                            finish();
                        }
                        if (guildMember.permanent) {
                            permanentNum++;
                        } else {
                            permanentNum--;
                        }
                        updateGuildMember();
                        ActivityUtils.makeToast(GuildMemberManageActivity.this, finishMessage, Toast.LENGTH_LONG).show();
                    }
                }
        );
    }

    /**
     * The dialog shows message; only confirming it leads to togglePermanent with the progress and
     * success texts.
     */
    private void confirmPermanentChange(CharSequence message, CharSequence progressStart, CharSequence progressEnd, View v) {
        ActivityUtils.showConfirmationDialog(
                this,
                message,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        togglePermanent(progressStart, progressEnd, v);
                    }
                }
        );
    }

    /**
     * Raises the club's pass slot limit on the server. The callback does not use the returned
     * Guild; it redraws through updateGuildMember and toasts.
     */
    private void increasePermanentCap(View v) {
        core.guildManager.increasePermanentCap(guildId, new BaseActivity.ProgressCallback<Guild>() {
            @Override
            public void onResult(Guild result) throws RemoteClient.FriendlyException {
                updateGuildMember();
                ActivityUtils.makeToast(GuildMemberManageActivity.this, "Gold Pass slot increased!", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void confirmBuyPermanentSlot(View v) {
        ActivityUtils.showConfirmationDialog(
                this,
                "Buy a Gold Pass slot?",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        increasePermanentCap(v);
                    }
                }
        );
    }

    /**
     * Called from the auto kick dialog with the club's auto kick time as kickDuration. On success
     * it toasts the kicked member's name and closes this screen.
     */
    private void kickMember(int kickDuration, View v) {
        CharSequence message = ActivityUtils.tr(R.string.guild_member_manage_kicking);
        BaseActivity.ProgressCallback<GroupMember> kickMemberCallback = new BaseActivity.ProgressCallback<GroupMember>(message) {
            @Override
            public void onResult(GroupMember result) throws RemoteClient.FriendlyException {
                ActivityUtils.makeToast(GuildMemberManageActivity.this, ActivityUtils.tr(R.string.guild_member_manage_kicked, guildMember.username), Toast.LENGTH_SHORT).show();
                finish();
            }
        };

        GuildManager guildManager = core.guildManager;
        guildManager.autoKickMember(guildId, guildMember.userId, kickDuration, kickMemberCallback);
    }

    /**
     * Used as the cancel handler of the auto kick dialog, so cancelling takes no further action.
     */
    private static void doNothing(View v) {
        // does nothing
    }

    /**
     * Reached only from the plain demote dialog. It sets the member to the fixed role value given
     * below, and the callback gets the progress and success texts.
     */
    private void demoteToGuest(View v) {
        core.guildManager.setMemberRole(
                guildId, /* What club? */
                guildMember.userId, /* Which player? */
                170, /* Set their role */
                new GuildMemberChangeCallBack("Changing role to guest...", "Player role changed to guest!"));
    }

    /**
     * All three texts follow the current silence flag: message is shown while the request runs,
     * progressStart after it succeeds, and progressEnd is the question in the confirmation dialog.
     */
    public void changeSilence() {
        CharSequence progressStart;
        CharSequence progressEnd;
        CharSequence message;

        if (guildMember.silence) {
            message = ActivityUtils.tr(R.string.guild_member_manage_unmuting);
            progressStart = ActivityUtils.tr(R.string.guild_member_manage_unmuted);
            progressEnd = ActivityUtils.tr(R.string.guild_member_manage_unmute_alert);
        } else {
            message = ActivityUtils.tr(R.string.guild_member_manage_muting);
            progressStart = ActivityUtils.tr(R.string.guild_member_manage_muted);
            progressEnd = ActivityUtils.tr(R.string.guild_member_manage_mute_alert);
        }

        ActivityUtils.showConfirmationDialog(
                this,
                progressEnd,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is read again when the dialog is confirmed, so block or unblock
                        // matches the member's state at that moment rather than when the dialog
                        // was built.
                        if (guildMember.silence) {
                            core.guildManager.unblockGuildMember(guildId, guildMember.userId, new GuildMemberChangeCallBack(message, progressStart));
                        } else {
                            core.guildManager.blockGuildMember(guildId, guildMember.userId, new GuildMemberChangeCallBack(message, progressStart));
                        }
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from the role screen is used. A missing extra gives -1, the same value
        // that means no pending change in delayedMemberRoleChange.
        if (requestCode == CHANGE_ROLE_REQUEST && resultCode == Activity.RESULT_OK) {

            int newRole = data.getIntExtra("guild_member_role", -1);
            // guildMember can still be null when the result arrives, so the role is parked here
            // and applied in onLogin after super.onLogin().
            if (guildMember == null) {
                delayedMemberRoleChange = newRole;
            } else {
                delayedMemberRoleChange = -1;
                guildMember.role = newRole;
            }
        }
    }

    @Override
    public void onChangeMemberRole() {
        // Sends the member's id, name, current role and last login to the role screen; its answer
        // returns through onActivityResult under CHANGE_ROLE_REQUEST.
        Intent intent = new Intent(GuildMemberManageActivity.this, GuildMemberNewRoleActivity.class);
        intent.putExtra("guild_id", guildId);
        intent.putExtra("guild_member_id", guildMember.userId);
        intent.putExtra("guild_member_name", guildMember.username);
        intent.putExtra("guild_member_role", guildMember.role);
        intent.putExtra("guild_member_last_login_time", guildMember.lastLogin);
        startActivityForResultLogged(this, intent, CHANGE_ROLE_REQUEST);
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();
        // Applies a role parked by onActivityResult, then resets the field to -1 so it is applied
        // only once, and redraws.
        if (delayedMemberRoleChange != -1) {
            guildMember.role = delayedMemberRoleChange;
            delayedMemberRoleChange = -1;
            updateGuildMember();
        }
    }

    /**
     * Plays the menu button effect before navigating; onRoomButtonClicked follows the same
     * pattern.
     */
    public void onPetsButtonClicked(View v) {
        hamburgerMenuButtonClickEffect(v);
        showOwnPets(this);
    }

    public void onRoomButtonClicked(View v) {
        hamburgerMenuButtonClickEffect(v);
        showRoom(this);
    }

    @Override
    public void renderContentView() {
        setContentViewWithChatShell(R.layout.guild_member_manage);
        setTitle("Manage");
    }

    @Override
    public void updateGuildMember() {
        // The parent update runs first. Everything below runs only when the member's mapped role
        // is found in the tech tree's role table; if it is not found, the views keep their earlier
        // state.
        super.updateGuildMember();

        // When social features are off, the title reads "No title" and the change-title view stays
        // hidden in every branch below.
        boolean hideRoles = ContentSettingsUtil.getSocialFeaturesDisabled();

        GuildRole guildRoleInfo = core.techTree.getGuildRoles().get(mapPIMDRoleToClient(guildMember.role));
        if (guildRoleInfo != null) {

            playerGuildRole.setText(guildRoleInfo.name);
            String roleStr;

            String title = guildMember.title;
            // Show no title if social features are disabled
            if (hideRoles || title == null)
                manageTitleText.setText("No title");
            else
                manageTitleText.setText(title);

            roleStr = guildRoleInfo.name;
            manageRoleText.setText(roleStr);

            String imageName = guildRoleInfo.image;
            // The tech tree gives a drawable name, which is resolved to a resource id at runtime.
            // The same name is reused for the header icon when the member has no pass.
            roleIconInCell.setImageResource(getResources().getIdentifier(imageName, "drawable", core.getPackageName()));

            combinedStats.setText(TunaUtility.formatDecimal(guildMember.combinedStats));

            playerAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMemberProfile(v);
                }
            });

            // This sets a baseline from the viewer's powers. The same-role, leader, demote and
            // away checks below override it, so moving these blocks changes what is shown.
            if (pimdRoleHasPower(guildProfile.role, GuildMember.GuildMemberRolePower.PIMD_ROLES_AND_TITLES)) {
                if (hideRoles) {
                    changeTitleView.setVisibility(View.GONE);
                } else {
                    changeTitleView.setVisibility(View.VISIBLE);
                }
                changeRoleView.setVisibility(View.VISIBLE);
                demoteView.setVisibility(View.VISIBLE);
            } else {
                changeTitleView.setVisibility(View.GONE);
                changeRoleView.setVisibility(View.GONE);
                demoteView.setVisibility(View.GONE);
            }

            // Only club admins get the pass toggle. For a pass holder who is not active, the
            // dialog question is a different string that includes the member's name.
            if (GuildMember.GuildMemberRole.isPIMDAdmin(guildProfile.role)) {
                changePermanentButton.setVisibility(View.VISIBLE);

                CharSequence message;
                CharSequence progressStart;
                CharSequence progressEnd;
                if (guildMember.permanent) {
                    changePermanentButton.setText(R.string.remove_vip_pass);
                    message = ActivityUtils.tr(R.string.remove_vip_pass_progress);
                    progressStart = ActivityUtils.tr(R.string.remove_vip_pass_success);
                    if (guildMember.active) {
                        progressEnd = getResources().getString(R.string.remove_vip_pass_alert);
                    } else {
                        String targetName = guildMember.username;
                        progressEnd = getResources().getString(R.string.remove_inactive_vip_pass_alert, targetName);
                    }
                } else { // not permanent player
                    changePermanentButton.setText(R.string.give_vip_pass);
                    message = ActivityUtils.tr(R.string.give_vip_pass_progress);
                    progressStart = ActivityUtils.tr(R.string.give_vip_pass_success);
                    progressEnd = ActivityUtils.tr(R.string.give_vip_pass_alert);
                }

                changePermanentButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmPermanentChange(
                                        /* Confirmation dialog text */
                                        progressEnd,
                                        /* Progress and success messages */
                                        message,
                                        progressStart,
                                        v);
                            }
                        }
                );
            } else {
                changePermanentButton.setVisibility(View.GONE);
            }

            // Shows the passes in use against the current and maximum limits; the buy button is
            // wired whatever the viewer's role.
            permanentInfo.setText(getString(R.string.permanent_info, permanentNum, guildProfile.guild.permanentLimit, guildProfile.guild.maxPermanentLimit));
            buyPermanentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmBuyPermanentSlot(v);
                }
            });

            // Without muting power, the moderation title is hidden along with the mute view.
            if (pimdRoleHasPower(guildProfile.role, GuildMember.GuildMemberRolePower.PIMD_MUTING)) {
                titleModerate.setVisibility(View.VISIBLE);
                muteButton.setEnabled(true);
                muteButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                changeSilence();
                            }
                        }
                );
                if (guildMember.silence) {
                    muteButton.setText(ActivityUtils.tr(R.string.guild_member_manage_ummute));
                    muteText.setText(ActivityUtils.tr(R.string.guild_member_manage_ummute_desc));
                } else {
                    muteButton.setText(ActivityUtils.tr(R.string.guild_member_manage_mute));
                    muteText.setText(ActivityUtils.tr(R.string.guild_member_manage_mute_desc));
                }
                muteView.setVisibility(View.VISIBLE);
            } else {
                muteView.setVisibility(View.GONE);
                titleModerate.setVisibility(View.GONE);
            }

            // Kick visibility here can still be overridden below by the same-role, leader and away
            // checks.
            if (pimdRoleHasPower(guildProfile.role, GuildMember.GuildMemberRolePower.PIMD_KICK_MEMBER)) {
                kickButton.setEnabled(true);
                kickView.setVisibility(View.VISIBLE);
            } else {
                kickView.setVisibility(View.GONE);
            }

            // Member has the same role as the viewer: only role and pass info are offered
            if (pimdRoleHasPower(guildProfile.role, GuildMember.GuildMemberRolePower.PIMD_ROLES_AND_TITLES) && (mapPIMDRoleToClient(guildMember.role) == mapPIMDRoleToClient(guildProfile.role))) {
                // For example, a viewer who can change roles, managing a member whose mapped role
                // equals their own, keeps the change-role and pass views but loses title, mute,
                // kick, demote and the pass toggle button.
                changeTitleView.setVisibility(View.GONE);
                changeRoleView.setVisibility(View.VISIBLE);
                muteView.setVisibility(View.GONE);
                kickView.setVisibility(View.GONE);
                demoteView.setVisibility(View.GONE);
                changePermanentView.setVisibility(View.VISIBLE);
                changePermanentButton.setVisibility(View.GONE);
                titleModerate.setVisibility(View.GONE);
            }
            // The leader cannot be muted, kicked or demoted
            if ((mapPIMDRoleToClient(guildMember.role) == 1)) {
                // Runs after the same-role block, so for a leader it brings the pass toggle back
                // and recomputes the title and role views from the viewer's power.
                boolean canChangeRoles = pimdRoleHasPower(guildProfile.role, GuildMember.GuildMemberRolePower.PIMD_ROLES_AND_TITLES);
                changeTitleView.setVisibility(canChangeRoles && !hideRoles ? View.VISIBLE : View.GONE);
                changeRoleView.setVisibility(canChangeRoles ? View.VISIBLE : View.GONE);

                titleModerate.setVisibility(View.GONE);
                muteView.setVisibility(View.GONE);
                kickView.setVisibility(View.GONE);
                demoteView.setVisibility(View.GONE);
                changePermanentView.setVisibility(View.VISIBLE);
                changePermanentButton.setVisibility(View.VISIBLE);
            }

            // Time since the member last logged in
            int guildAutoKickTime = guild.autoKickTime;
            // The time elapsed since the member's last login, in server time units. Together with
            // guildAutoKickTime it drives the demote dialog, the demote visibility and the
            // activity label.
            long lastLoginTime = core.getCurrentServerTime() - guildMember.lastLogin;
            String lastLoginFormatted = Utility.formatFuzzyDays(core.getCurrentServerTime() - guildMember.lastLogin);

            // The listener keeps guildAutoKickTime and lastLoginTime from this update. For
            // example, with an auto kick time of 100 and 150 elapsed, the warning dialog appears
            // and its confirm kicks with duration 100; with 50 elapsed, the plain demotion to
            // guest is offered.
            demoteButton.setOnClickListener(v -> {
                if (guildAutoKickTime > 0 && lastLoginTime > guildAutoKickTime) {
                    // Demoting now gets the member kicked for inactivity
                    ActivityUtils.showConfirmationDialog(
                            GuildMemberManageActivity.this,
                            "This user has been inactive " + lastLoginFormatted + ". If you demote them to guest now, they will be kicked out for inactivity.",
                            view -> kickMember(guildAutoKickTime, view),
                            GuildMemberManageActivity::doNothing,
                            "AUTO KICK IS ON!");
                } else {
                    ActivityUtils.showConfirmationDialog(
                            GuildMemberManageActivity.this,
                            "Demote the player to guest?",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    demoteToGuest(v);
                                }
                            });
                }
            });

            // No demotion for guests, or for recently seen members when auto kick is off
            if ((guildAutoKickTime == 0 && lastLoginTime < INACTIVE_THRESHOLD_LOWER_BOUND) || guildMember.role == GuildMemberRole.PIMD_GUEST) {
                // Hidden when the member is already a guest, or when auto kick is off and the
                // elapsed time is below the lower bound. With auto kick on, this check never hides
                // the demote view.
                demoteView.setVisibility(View.GONE);
            }

            if (guildMember.active) {
                // Inactive past the auto kick time, or past the upper threshold when auto kick is off
                if ((guildAutoKickTime > 0 && lastLoginTime > guildAutoKickTime) || (guildAutoKickTime == 0 && lastLoginTime > INACTIVE_THRESHOLD_UPPER_BOUND)) {
                    // For example, with auto kick at 100 and 150 elapsed, the member is shown as
                    // INACTIVE in red; with auto kick at 0, the upper bound is used instead.
                    activeState.setText("INACTIVE");
                    activeState.setTextColor(getResources().getColor(R.color.red));
                    lastSeenText.setTextColor(getResources().getColor(R.color.red));
                } else {
                    activeState.setText("ACTIVE");
                }
            } else {
                // A member away from the club cannot be muted or kicked here, and this overrides
                // every earlier visibility choice.
                muteView.setVisibility(View.GONE);
                kickView.setVisibility(View.GONE);

                activeState.setText("AWAY FROM CLUB");
                activeState.setTextColor(getResources().getColor(R.color.red));
                lastSeenText.setTextColor(getResources().getColor(R.color.red));
            }
            lastSeenText.setText("(last seen " + lastLoginFormatted + " ago)");


			/* Guild Member Permanent Graphic Change
				Update top banner if permanent
			*/

            if (guildMember.permanent) {
                // Pass holders get the gold header background and the pass icon; other members get
                // the plain header and their role icon.
                headerView.setBackgroundResource(R.drawable.bg_rounded_frame_top_vip);
                roleIcon.setImageResource(getResources().getIdentifier("gold_pass_club_big", "drawable", core.getPackageName()));
            } else {
                headerView.setBackgroundResource(R.drawable.bg_rounded_frame_top);
                roleIcon.setImageResource(getResources().getIdentifier(imageName, "drawable", core.getPackageName()));
            }
        }
    }

    /**
     * Logs the call, then starts the activity for a result. A null intent returns without starting
     * anything, so no result will come back.
     */
    public static void startActivityForResultLogged(ComponentActivity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/activity/ComponentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
