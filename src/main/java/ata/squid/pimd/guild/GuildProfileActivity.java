/*
 * Shows a club profile screen and handles what the player can do there: join or apply, cancel an
 * application, switch clubs, enter or forfeit a group mission, and toggle whether applications are
 * allowed. After login, updateProfileView rebuilds buttons, item grids, role text and management
 * panels from a GuildProfile. Each remote action's callback passes the returned profile back into
 * it, so the screen follows the server's answer. The guildProfile, guildId, ownGuildId and
 * loadingOwnGuild state is inherited from the superclass. isPermanentMember is recomputed from
 * each non-null profile and gates both the stat check and the join button. updateWarStateButton
 * drives the group mission panel from instanceState, and the club mini-tutorial is shown or
 * advanced while its state is ENTRY.
 */
package ata.squid.pimd.guild;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.common.ExpandedGridView;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.groupmission.GroupMissionStatusCommonActivity;
import ata.squid.common.guild.GuildApplicantsCommonActivity;
import ata.squid.common.guild.GuildManageCommonActivity;
import ata.squid.common.guild.GuildProfileCommonActivity;
import ata.squid.common.kingdom.KingdomCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.managers.MiniTutorialStateManager;
import ata.squid.core.managers.MiniTutorialStateManager.ClubQuestline;
import ata.squid.core.managers.MiniTutorialStateManager.MiniTutorial;
import ata.squid.core.models.groupmission.GroupMission;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.guild.Guild;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.guild.GuildMember.GuildMemberRole;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.tech_tree.GuildRole;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.content_settings.ContentSettingsUtil;
import ata.squid.pimd.party.PartyActivity;
import ata.squid.pimd.tutorial.TutorialDialogueView;

import com.google.common.collect.ImmutableList;
import com.qwerjk.better_text.MagicTextView;
import com.safedk.android.utils.Logger;

import java.util.List;

public class GuildProfileActivity extends GuildProfileCommonActivity implements ActivityNavigator {
    /**
     * Analytics event names logged with a "guild_id" bundle after a successful join request or a
     * successful cancellation.
     */
    private static final String FIREBASE_REQUEST_JOIN_CLUB_TAG = "ANDROID_REQUEST_JOIN_CLUB";
    private static final String FIREBASE_CANCEL_REQUEST_JOIN_CLUB_TAG = "ANDROID_CANCEL_REQUEST_JOIN_CLUB";

    @Injector.InjectView(R.id.guild_profile_group_mission_join)
    private View groupMissionJoin;
    @Injector.InjectView(R.id.guild_profile_group_mission_forfeit)
    private View groupMissionForfeit;
    @Injector.InjectView(R.id.guild_mincs_info_display)
    private TextView mincsText;
    @Injector.InjectView(R.id.guild_policy_info_display)
    private TextView joinPolicyText;
    @Injector.InjectView(R.id.guild_settings_button)
    private Button settingsButton;
    @Injector.InjectView(R.id.guild_profile_cancel_join)
    private Button cancelJoinButton;
    @Injector.InjectView(R.id.guild_profile_join)
    private Button joinButton;
    @Injector.InjectView(R.id.guild_settings_frame)
    private View settingsFrame;
    @Injector.InjectView(R.id.guild_profile_manage_applicants_badge)
    private MagicTextView applicantsBadge;
    @Injector.InjectView(R.id.guild_profile_manage_applicants_frame)
    private View manageApplicantsView;
    @Injector.InjectView(R.id.guild_profile_footer_space2)
    private View firstMargin;
    @Injector.InjectView(R.id.guild_profile_footer_space3)
    private View secondMargin;
    @Injector.InjectView(R.id.guild_profile_items)
    private ExpandedGridView guildItems;
    @Injector.InjectView(R.id.guild_profile_items_none)
    private TextView noItems;
    @Injector.InjectView(R.id.guild_profile_items_container)
    private LinearLayout itemContainer;
    @Injector.InjectView(R.id.guild_profile_view_more_items)
    private TextView viewItems;
    @Injector.InjectView(R.id.guild_profile_event_items)
    private ExpandedGridView guildEventItems;
    @Injector.InjectView(R.id.view_guild_profile_event_items)
    private LinearLayout eventItemsView;
    @Injector.InjectView(R.id.guild_profile_newest_guilds)
    private Button newestGuildsButton;
    @Injector.InjectView(R.id.guild_profile_vip_icon)
    private ImageView VIPIcon;
    @Injector.InjectView(R.id.guild_profile_desc_edit)
    private Button editDescButton;
    @Injector.InjectView(R.id.guild_profile_manage_invites_frame)
    private View manageInvitesFrame;
    @Injector.InjectView(R.id.background)
    private View background;
    /**
     * saveState is set so the scroll position can be restored with the view state; no other
     * injected view here sets it.
     */
    @Injector.InjectView(saveState = true, value = R.id.guild_profile_scrollview)
    private ScrollView scrollView;

    @Injector.InjectView(R.id.tutorial_dialogue_view)
    private TutorialDialogueView tutorialDialogueView;
    @Injector.InjectView(R.id.tutorial_arrow)
    private ImageView tutorialArrow;

    /**
     * Toggled by viewMoreItems and read by setItemsShowing. While false and the club owns items,
     * the item container is capped to a single row's height.
     */
    private boolean showingAllItems = false;

    // Group mission views updated with the instance state
    @Injector.InjectView(R.id.guild_profile_group_mission_view)
    private View groupMissionView;
    @Injector.InjectView(R.id.guild_profile_group_mission_image)
    private ImageView groupMissionImage;
    @Injector.InjectView(R.id.guild_profile_group_mission_title)
    private TextView groupMissionTitle;
    @Injector.InjectView(R.id.guild_profile_group_mission_description)
    private TextView groupMissionDescription;
    @Injector.InjectView(R.id.guild_profile_group_mission_buttons)
    private View groupMissionButtons;
    @Injector.InjectView(R.id.guild_profile_top_spacing)
    private View topSpacing;

    /**
     * Whether the shown club's id is in the account's permanentMemberGuildsSet. It is recomputed
     * on each non-null profile; while true, onJoinGuild skips the stats check and the join button
     * is forced enabled.
     */
    private boolean isPermanentMember = false;

    /**
     * Static bridge that the confirmation dialog lambda in onCancelJoinGuild calls, so the private
     * cancelJoinRequest runs on the given activity instance.
     */
    public static void cancelJoinRequestClick(GuildProfileActivity target, final CharSequence progressDialogText, final CharSequence confirmationAlertText, View v) {
        target.cancelJoinRequest(progressDialogText, confirmationAlertText, v);
    }

    /**
     * Public static wrapper over the no-op handler that onSwitchGuild passes as the dialog's
     * cancel action.
     */
    public static void switchGuildClickIgnored(final View v) {
        ignoreSwitchGuildClick(v);
    }

    /**
     * Sends the cancel request with a progress dialog. On success it redraws from the returned
     * profile, then shows confirmationAlertText as a short toast and logs the cancel event.
     * onCancelJoinGuild passes its toast text through that parameter, not the dialog text.
     */
    private void cancelJoinRequest(final CharSequence progressDialogText, final CharSequence confirmationAlertText, View v) {
        core.guildManager.cancelRequestJoin(guildProfile.guild.id, new ProgressCallback<GuildProfile>(progressDialogText) {
            @Override
            public void onResult(GuildProfile result) throws RemoteClient.FriendlyException {
                updateProfileView(result);
                ActivityUtils.makeToast(GuildProfileActivity.this, confirmationAlertText, Toast.LENGTH_SHORT).show();

                Bundle bundle = new Bundle();
                bundle.putInt("guild_id", guildProfile.guild.id);
                core.firebaseAnalytics.logEvent(FIREBASE_CANCEL_REQUEST_JOIN_CLUB_TAG, bundle);
            }
        });
    }

    /**
     * Besides the superclass behaviour, moves the club tutorial forward to CLUB_FIRST_FIND_CLUB,
     * but only while it is still at ENTRY, so later tutorial states are left alone.
     */
    @Override
    public void clickNewestButton() {
        super.clickNewestButton();

        // Tutorial
        if (MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.CLUB) == MiniTutorial.ENTRY) {
            // Change tutorial state
            MiniTutorialStateManager.getInstance().incStateUpTo(MiniTutorialStateManager.CLUB, ClubQuestline.CLUB_FIRST_FIND_CLUB);
        }
    }

    /**
     * Opens the description editor for the club being shown. updateProfileView only shows this
     * button when social features are enabled and the role holds PIMD_NOTICE_INFO.
     */
    public void editDesc(View view) {
        final Intent i = new Intent(GuildProfileActivity.this, GuildInfoActivity.class);
        i.putExtra("guild_id", guildProfile.guild.id);
        startActivityLogged(this, i);
    }

    /**
     * Three texts are used: the dialog asks for confirmation, the progress text shows while the
     * request runs, and the third becomes the toast shown on success.
     */
    public void onCancelJoinGuild() {
        final CharSequence confirmationAlertText = ActivityUtils.tr(R.string.guild_profile_cancel_join_alert);
        final CharSequence progressDialogText = ActivityUtils.tr(R.string.guild_profile_cancel_join_prompt);
        final CharSequence confirmationToast = ActivityUtils.tr(R.string.guild_profile_cancelled_allert);
        ActivityUtils.showConfirmationDialog(this, confirmationAlertText, (v) -> cancelJoinRequestClick(this, progressDialogText, confirmationToast, v));
    }

    /**
     * Asks for confirmation, then forfeits the current group mission instance under a progress
     * dialog. The button only appears when the viewer's role has PIMD_PARTIES.
     */
    public void onForfeitGroupMissionClick(View v) {
        ActivityUtils.showConfirmationDialog(GuildProfileActivity.this, getString(R.string.group_mission_forfeit_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                core.groupMissionManager.instanceForfeit(guildProfile.guild.instance.id,
                        new ProgressCallback<Void>(ActivityUtils.tr(R.string.guild_profile_forfeit)) {
                    @Override
                    public void onResult(Void result) throws RemoteClient.FriendlyException {
                        // The account store is updated with the instance id before the instance
                        // reference is cleared, because that id is read from the same field that
                        // the next line sets to null.
                        core.accountStore.updateOnForfeitedGroupMissionInstance(guildProfile.guild.instance.id);
                        guildProfile.guild.instance = null;
                        // Mirrors the instanceState == 0 branch of updateWarStateButton: the top
                        // spacer comes back and the mission panel is hidden.
                        topSpacing.setVisibility(View.VISIBLE);
                        groupMissionView.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Party missions open the party screen; every other type opens the generic status screen. The
     * type comes from guildInfo, not from the instance.
     */
    public void onJoinGroupMissionClick(View v) {
        Intent intent = null;
        if (guildProfile.guildInfo.instanceGroupMissionType == GroupMission.GroupMissionType.PARTY_TYPE) {
            intent = ActivityUtils.appIntent(PartyActivity.class);
        } else {
            intent = ActivityUtils.appIntent(GroupMissionStatusCommonActivity.class);
        }
        GroupMissionInstance instance = guildProfile.guild.instance;
        // When the club has no running instance, nothing is started and the prepared intent is
        // dropped.
        if (instance != null) {
            intent.putExtra("instance_id", instance.id);
            intent.putExtra("guild_id", guildId);
            startActivityLogged(this, intent);
        }
    }

    /**
     * The join flow has three stages. A player already in another club is sent to the switch flow;
     * a non-permanent member below the club's combined-stat minimum is blocked; everyone else
     * confirms and sends a join request.
     */
    @Override
    public void onJoinGuild() {
        // ownGuildId of 0 means the player has no club, so only a nonzero id that differs from the
        // shown club routes to a switch instead of a join.
        if (ownGuildId != 0 && guildProfile.guild.id != ownGuildId) {
            onSwitchGuild();
            return;
        }

        // Permanent members skip the requirement. For example, combined stats of 5,000 against a
        // minimum of 8,000 show the dialog with the formatted minimum and stop, and the dialog's
        // button opens the tower screen.
        if (!isPermanentMember) {
            final long mincs = core.accountStore.getCombinedStats();
            final long guildMinCS = guildProfile.guild.minCombinedStats;
            if (mincs < guildMinCS) {
                final String msg = "You don't meet the stats requirements to join this club ("
                        + TunaUtility.formatDecimal(guildMinCS) + " CS) \n\n Upgrade your Tower or find a club matching your current power!";
                ActivityUtils.showConfirmationDialog(GuildProfileActivity.this, msg, R.string.go_to_tower, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivityLogged(GuildProfileActivity.this, ActivityUtils.appIntent(KingdomCommonActivity.class));
                    }
                });
                return;
            }
        }
        // The wording promises an instant join when the club auto-joins or the viewer is a
        // permanent member; otherwise it announces an application.
        final CharSequence confirmationAlertText = (isPermanentMember || guildProfile.guild.joinPolicy == Guild.JOIN_POLICY_AUTO_JOIN)
                ? ActivityUtils.tr(R.string.guild_profile_apply_auto_joined_alert) : ActivityUtils.tr(R.string.guild_profile_apply_alert);
        final CharSequence progressDialogText = ActivityUtils.tr(R.string.guild_profile_applying);
        final CharSequence alertText = ActivityUtils.tr(R.string.guild_profile_applied_alert);
        final CharSequence autoJoinedAlertText = ActivityUtils.tr(R.string.guild_profile_auto_joined_alert);
        ActivityUtils.showConfirmationDialog(GuildProfileActivity.this, confirmationAlertText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                core.guildManager.requestJoin(guildProfile.guild.id, new ProgressCallback<GuildProfile>(progressDialogText) {
                    @Override
                    public void onResult(GuildProfile result) {
                        updateProfileView(result);

                        // The toast is chosen from the role the server returns: an applicant gets
                        // the "applied" text, a full member gets the "auto-joined" text, and any
                        // other role gets no toast. The analytics event is logged in every case.
                        if (GuildMember.GuildMemberRole.isGuildApplicant(result.role)) {
                            ActivityUtils.makeToast(GuildProfileActivity.this, alertText, Toast.LENGTH_LONG).show();
                        } else if (GuildMember.GuildMemberRole.isGuildMember(result.role)) {
                            ActivityUtils.makeToast(GuildProfileActivity.this, autoJoinedAlertText, Toast.LENGTH_LONG).show();
                        }

                        Bundle bundle = new Bundle();
                        bundle.putInt("guild_id", guildProfile.guild.id);
                        core.firebaseAnalytics.logEvent(FIREBASE_REQUEST_JOIN_CLUB_TAG, bundle);
                    }
                });
            }
        });
    }

    /**
     * Executed as soon as we authenticated with core login() call
     */
    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        // getInt returns 0 when the key is missing, so a null guildId only comes from an intent
        // without extras.
        Integer guildId = (getIntent().getExtras() != null ? getIntent().getExtras().getInt("guild_id") : null);
        String ownGuildName = (getIntent().getExtras() != null ? getIntent().getExtras().getString("guild_name") : null);
        // An id of 0 with no guild name is the request to show the player's own club.
        // loadingOwnGuild is set and the own club fetched before super.onLogin runs. The flag
        // later decides whether the tutorial arrow and the group mission buttons appear.
        if (guildId != null && guildId == 0 && ownGuildName == null) {  // use user's own guild
            loadingOwnGuild = true;
            getOwnGuild();
        }
        super.onLogin();

        // The mission banner image is sized to half the display height, for example 960 pixels on
        // a 1920-pixel-high screen.
        Display display = getWindowManager().getDefaultDisplay();
        ViewGroup.LayoutParams lparm = groupMissionImage.getLayoutParams();
        lparm.height = display.getHeight() / 2;
        groupMissionImage.setLayoutParams(lparm);

        // Marks the club entry of the side menu as the active page and removes its click listener,
        // so tapping it does not reopen this screen.
        ImageView menuIcon = findViewById(R.id.menu_club_icon);
        menuIcon.setImageResource(ata.squid.common.R.drawable.hamburger_ico_club_active);
        TextView menuText = findViewById(R.id.menu_club_text);
        menuText.setTextColor(getResources().getColor(R.color.ui_light_purple));
        findViewById(R.id.btn_menu_clan).setOnClickListener(null);
    }

    public void onPetsButtonClicked(View v) {
        hamburgerMenuButtonClickEffect(v);
        showOwnPets(this);
    }

    public void onRoomButtonClicked(View v) {
        hamburgerMenuButtonClickEffect(v);
        showRoom(this);
    }

    /**
     * Confirms a move from the player's current club to the shown one, with the target club's
     * avatar loaded into the dialog's top image. The cancel action does nothing.
     */
    public void onSwitchGuild() {
        final CharSequence confirmationAlertText = ActivityUtils.tr(R.string.guild_profile_switch_alert, usersOwnGuildName, guildProfile.guild.name);
        final CharSequence progressDialogText = ActivityUtils.tr(R.string.guild_profile_switching);
        final CharSequence alertText = ActivityUtils.tr(R.string.guild_profile_switched_alert);
        final CharSequence applicationAlertText = ActivityUtils.tr(R.string.guild_profile_switched_alert_applied);

        ActivityUtils.showConfirmationDialogRemoteUrlTopImage(this, confirmationAlertText,
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        core.guildManager.switchGuilds(guildProfile.guild.id, new ProgressCallback<GuildProfile>(progressDialogText) {
                            @Override
                            public void onResult(GuildProfile result) {
                                // The server may place the player as an applicant rather than a
                                // member, and the toast reflects which. In both cases the join
                                // button is disabled afterwards so the switch cannot be sent
                                // twice.
                                updateProfileView(result);
                                if (GuildMember.GuildMemberRole.isGuildApplicant(result.role)) {
                                    ActivityUtils.makeToast(GuildProfileActivity.this, applicationAlertText, Toast.LENGTH_LONG).show();
                                } else {
                                    ActivityUtils.makeToast(GuildProfileActivity.this, alertText, Toast.LENGTH_LONG).show();
                                }
                                joinButton.setEnabled(false);
                            }
                        });
                    }
                }, GuildProfileActivity::ignoreSwitchGuildClick, core.mediaStore.getGroupAvatarImageUrl(guildProfile.guild.groupAvatarId),
                ata.squid.common.R.drawable.placeholder_clubavatar, guildAvatar);
    }

    /**
     * Decides whether the owned-items grid is capped to one row and whether the toggle link is
     * shown. The cap follows the showingAllItems field.
     */
    public void setItemsShowing(boolean show) {
        // guilditems (use sizing of layout to determine whether or not we need to set button)
        final float scale = getResources().getDisplayMetrics().density;
        Display display = getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();

        List<?> ownedItems = null;
        if (guildProfile != null && guildProfile.guild != null) {
            ownedItems = guildProfile.guild.guildItems;
        }

        // Each item is treated as 100 dp wide, rounded to pixels. At a density of 2.0 that is
        // (int)(200.5) = 200 px, so 6 items need 1200 px and show the link on a 1080 px screen,
        // while 5 items (1000 px) hide it.
        if (ownedItems != null && ownedItems.size()*(int)(100*scale + 0.5f) > screenWidth) {
            viewItems.setVisibility(View.VISIBLE);
        } else {
            viewItems.setVisibility(View.GONE);
        }

        // The collapsed height uses the same rounded 100 dp as the width check, so one row of
        // items fits. With no items, or when expanded, the container wraps its content, and the
        // link text becomes "View Less".
        if (ownedItems != null && ownedItems.size() > 0 && !showingAllItems) {
            LinearLayout.LayoutParams lparms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(100*scale + 0.5f));
            itemContainer.setLayoutParams(lparms);
            viewItems.setText("View All");
        } else {
            LinearLayout.LayoutParams lparms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            itemContainer.setLayoutParams(lparms);
            viewItems.setText("View Less");
        }
    }

    /**
     * Updates the available actions / looks of guild profile depending on if we're: not in a guild, are a guild member, or an owner
     */
    @Override
    public void updateProfileView(final GuildProfile profile) {
        // The superclass runs first, so everything below overrides whatever it set on shared views
        // such as the manage and group mission buttons.
        super.updateProfileView(profile);

        // A null profile means the player is not in any club. Only the create-club and
        // newest-clubs options are emphasised, and the tutorial guide and arrow are shown while
        // the club tutorial is at ENTRY.
        if (profile == null) {
            // not in an guild
            if (MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.CLUB) == MiniTutorial.ENTRY) {
                tutorialDialogueView.setAvatar(ata.squid.common.R.drawable.npc_alexa_tuto_stroke);
                tutorialDialogueView.setSpeechTitle("Alexa");
                tutorialDialogueView.clearSpeechContent();
                tutorialDialogueView.addSpeechContent(getResources().getString(R.string.tutorial_club_alexa_1));
                tutorialDialogueView.start();
            }

            // The pulsing arrow is only shown when this screen was opened for the player's own
            // club, which here has no club yet.
            if (loadingOwnGuild && MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.CLUB) == MiniTutorial.ENTRY) {
                // Make arrow visible
                tutorialArrow.setVisibility(View.VISIBLE);
                // Start animation for arrow
                tutorialArrow.startAnimation(AnimationUtils.loadAnimation(this, R.anim.tutorial_button_up_down));
            }

            createGuildButton.setVisibility(View.VISIBLE);
            newestGuildsButton.setBackgroundResource(R.drawable.bt_green);

            if (MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.CLUB) == MiniTutorial.ENTRY) {
                tutorialDialogueView.setAvatar(ata.squid.common.R.drawable.npc_alexa_tuto_stroke);
                tutorialDialogueView.setSpeechTitle("Alexa");
                tutorialDialogueView.clearSpeechContent();
                tutorialDialogueView.addSpeechContent(getResources().getString(R.string.tutorial_club_alexa_1));
                tutorialDialogueView.start();
            }

            return;
        }

        // Past this point the profile is non-null. The newest button is greyed and the create
        // button hidden, because the player is looking at a real club.
        final Guild guild = profile.guild;

        newestGuildsButton.setBackgroundResource(R.drawable.bt_grey);
        createGuildButton.setVisibility(View.GONE);

        // Computed before anything else that depends on it: the VIP icon, the settings frame, the
        // join button override and the role text fallback.
        isPermanentMember = core.accountStore.getGuildInfo().permanentMemberGuildsSet.contains(profile.guild.id);

        if (isPermanentMember) {
            VIPIcon.setVisibility(View.VISIBLE);
        } else {
            VIPIcon.setVisibility(View.GONE);
        }

        core.mediaStore.fetchGroupAvatarImage(profile.guild.groupAvatarId,
                ata.squid.common.R.drawable.placeholder_clubavatar, guildAvatar);

        // A fresh adapter is built on each update, so the grid always shows the list from the
        // current profile; an empty or null list shows the "no items" text instead.
        if (guild.guildItems != null && guild.guildItems.size() > 0) {
            guildItems.setVisibility(View.VISIBLE);
            ItemGridAdapter itemgrid = new ItemGridAdapter(guild.guildItems);
            guildItems.setAdapter(itemgrid);
            noItems.setVisibility(View.GONE);
        } else {
            guildItems.setVisibility(View.GONE);
            noItems.setVisibility(View.VISIBLE);
        }

        // Resets the item container layout for the new list. The layout follows the current
        // showingAllItems value, which this call does not change.
        setItemsShowing(false);

        // Event items use the adapter's extra-flag constructor, and the whole event section is
        // hidden when there are none.
        if (guild.guildEventItems != null && guild.guildEventItems.size() > 0) {
            guildEventItems.setVisibility(View.VISIBLE);
            ItemGridAdapter eventItemGrid = new ItemGridAdapter(guild.guildEventItems, true);
            guildEventItems.setAdapter(eventItemGrid);
            eventItemsView.setVisibility(View.VISIBLE);
        } else {
            guildEventItems.setVisibility(View.GONE);
            eventItemsView.setVisibility(View.GONE);
        }

        // The superclass's manage button is always hidden on this screen. Management goes through
        // the settings frame, applicants and invites panels below instead.
        manageButton.setVisibility(View.GONE);

        // Editing the description needs both social features enabled and the PIMD_NOTICE_INFO
        // power.
        if (!ContentSettingsUtil.getSocialFeaturesDisabled() && pimdRoleHasPower(profile.role, GuildMember.GuildMemberRolePower.PIMD_NOTICE_INFO)) {
            editDescButton.setVisibility(View.VISIBLE);
        } else {
            editDescButton.setVisibility(View.GONE);
        }

        // Viewers with PIMD_APPLICATIONS see the applicants and invites panels. The pending
        // request count loads asynchronously into the badge, which is hidden when it is zero.
        if (pimdRoleHasPower(profile.role, GuildMember.GuildMemberRolePower.PIMD_APPLICATIONS)) {
            manageApplicantsView.setVisibility(View.VISIBLE);
            manageInvitesFrame.setVisibility(View.VISIBLE);

            // load and display number of requests to join pending
            core.guildManager.getJoinRequests(guildId, new UICallback<ImmutableList<Player>>() {
                @Override
                public void onResult(ImmutableList<Player> result) throws RemoteClient.FriendlyException {
                    if (result.size() > 0) {
                        applicantsBadge.setVisibility(View.VISIBLE);
                        applicantsBadge.setText(String.valueOf(result.size()));
                    } else {
                        applicantsBadge.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            manageApplicantsView.setVisibility(View.GONE);
            manageInvitesFrame.setVisibility(View.GONE);
        }

        // Settings open for members and also for permanent members who are not currently members.
        // The click listener captures this profile's club id.
        if (GuildMember.GuildMemberRole.isGuildMember(profile.role) || isPermanentMember) {
            // members and permanent members get access to the club settings
            settingsFrame.setVisibility(View.VISIBLE);
            settingsButton.setOnClickListener(v -> {
                Intent i = ActivityUtils.appIntent(GuildManageCommonActivity.class);
                i.putExtra("guild_id", profile.guild.id);
                startActivityLogged(GuildProfileActivity.this, i);
            });
        } else {
            settingsFrame.setVisibility(View.GONE);
        }

        // The cancel listener is set again on every update; it only opens the confirmation flow in
        // onCancelJoinGuild.
        cancelJoinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelJoinGuild();
            }
        });

        // Closed and invite-only clubs disable the join button and show the policy as its label.
        // The on-request and auto-join branches set a label but do not enable the button, so an
        // earlier disable, such as after a switch, stays in effect.
        if (guild.joinPolicy == Guild.JOIN_POLICY_CLOSED) {
            joinPolicyText.setText(R.string.guild_closed_label);
            joinButton.setText(R.string.guild_closed_label);
            joinButton.setEnabled(false);
        } else if (guild.joinPolicy == Guild.JOIN_POLICY_ON_REQUEST) {
            joinPolicyText.setText(R.string.guild_on_request_label);
            joinButton.setText(R.string.join_label);
        } else if (guild.joinPolicy == Guild.JOIN_POLICY_INVITE_ONLY) {
            joinPolicyText.setText(R.string.guild_invite_only_label);
            joinButton.setText(R.string.guild_invite_only_label);
            joinButton.setEnabled(false);
        } else if (guild.joinPolicy == Guild.JOIN_POLICY_AUTO_JOIN) {
            joinPolicyText.setText(R.string.guild_auto_join_label);
            joinButton.setText(R.string.join_label);
        }

        // A permanent member can always rejoin, so this overrides whatever the join policy chose
        // above.
        if (isPermanentMember) {
            joinButton.setText(R.string.join_label);
            joinButton.setEnabled(true);
        }

        // A minimum of 0 shows the "no minimum" text; otherwise the formatted value with a " CS"
        // suffix.
        if (guild.minCombinedStats == 0) {
            mincsText.setText(R.string.mincs_no_minimum);
        } else {
            mincsText.setText(Utility.formatDecimal(guild.minCombinedStats, true) + " CS");
        }

        // Exactly one of three states is shown: members get the group mission button, applicants
        // get the cancel button, and everyone else gets the join button.
        if (GuildMember.GuildMemberRole.isGuildMember(profile.role)) {
            groupMissionButton.setVisibility(View.VISIBLE);
            joinButton.setVisibility(View.GONE);
            cancelJoinButton.setVisibility(View.GONE);
        } else {
            groupMissionButton.setVisibility(View.GONE);

            if (GuildMember.GuildMemberRole.isGuildApplicant(profile.role)) {
                joinButton.setVisibility(View.GONE);
                cancelJoinButton.setVisibility(View.VISIBLE);
            } else {
                joinButton.setVisibility(View.VISIBLE);
                cancelJoinButton.setVisibility(View.GONE);
            }
        }

        firstMargin.setVisibility(View.VISIBLE);
        secondMargin.setVisibility(View.VISIBLE);

        // Builds a sentence such as "an Elder" or "a Member" from the tech-tree role name, with
        // "the" for the owner. Any exception while looking up or reading the role, such as no role
        // matching a non-member, falls back to applicant, non-member or permanent text.
        CharSequence roleString;
        try {
            GuildRole role = core.techTree.getGuildRoles().get(mapPIMDRoleToClient(profile.role));
            String name = role.name;
            String firstLetter = name.charAt(0) + "";
            // The article depends on the role name's first letter: "Officer" gives "an", "Member"
            // gives "a".
            String article = "aeiouAEIOU".contains(firstLetter) ? "an" : "a";
            if (profile.role == GuildMemberRole.OWNER) {
                article = "the";
            }
            roleString = ActivityUtils.tr(R.string.guild_profile_member, article, name);
        } catch (Exception e) {
            // The fallback for a permanent member is set last, so it replaces the applicant or
            // non-member text.
            if(GuildMember.GuildMemberRole.isGuildApplicant(mapPIMDRoleToClient(profile.role))) {
                roleString = ActivityUtils.tr(R.string.guild_profile_applied);
            } else {
                roleString = ActivityUtils.tr(R.string.guild_profile_nonmember);
            }

            if (isPermanentMember) {
                roleString = ActivityUtils.tr(R.string.guild_profile_role_permanent);
            }
        }
        guildMemberRole.setText(roleString);
    }

    @Override
    public void updateWarStateButton() {
        // instanceState drives the mission panel: 0 hides it and restores the top spacer. Any
        // other value shows the current instance's title, description and background, and reads
        // guildProfile.guild.instance without a null check.
        super.updateWarStateButton();

        // if there is no instance status we wouldn't be in a group mission at all
        if (instanceState == 0) {
            topSpacing.setVisibility(View.VISIBLE);
            groupMissionView.setVisibility(View.GONE);
        } else {
            topSpacing.setVisibility(View.GONE);
            groupMissionView.setVisibility(View.VISIBLE);
            groupMissionTitle.setText(guildProfile.guild.instance.groupMissionTitle);
            groupMissionDescription.setText(guildProfile.guild.instance.briefDescription);

            core.mediaStore.fetchGroupMissionBackgroundImage(guildProfile.guild.instance.groupMissionId, groupMissionImage);

            // State 1 disables the join button and state 2 enables it. Other nonzero values keep
            // the previous enabled state.
            if (instanceState == 1) {
                groupMissionJoin.setEnabled(false);
            } else if (instanceState == 2) {
                groupMissionJoin.setEnabled(true);
            }

            // the mission buttons are only shown for the own guild
            if (!loadingOwnGuild) {
                // Mission buttons are hidden when viewing another club, but this branch never
                // shows them again; their visibility for the own club comes from the layout or the
                // superclass.
                groupMissionButtons.setVisibility(View.GONE);
            }

            // The forfeit button uses the same PIMD_PARTIES power check as the rest of the mission
            // actions, on the currently held profile's role.
            if (pimdRoleHasPower(guildProfile.role, GuildMember.GuildMemberRolePower.PIMD_PARTIES)) {
                groupMissionForfeit.setVisibility(View.VISIBLE);
            } else {
                groupMissionForfeit.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Passes the id from the loaded profile, while viewInvites passes the guildId field. For the
     * own club, guildId may differ from the profile's id until the profile loads.
     */
    public void viewApplicants(View v) {
        final Intent i = ActivityUtils.appIntent(GuildApplicantsCommonActivity.class);
        i.putExtra("guild_id", guildProfile.guild.id);
        startActivityLogged(this, i);

    }

    public void viewInvites(View v) {
        final Intent i = ActivityUtils.appIntent(GuildInvitesActivity.class);
        i.putExtra("guild_id", guildId);
        startActivityLogged(this, i);
    }

    /**
     * Flips the expanded state and re-applies the container layout; the link text changes with it.
     */
    public void viewMoreItems(View v) {
        showingAllItems = !showingAllItems;
        setItemsShowing(showingAllItems);
    }

    /**
     * Does nothing, so cancelling the switch dialog only closes it.
     */
    private static void ignoreSwitchGuildClick(View v) {
        // NO ACTION - this is a dummy handler
    }

    /**
     * The dialog and progress text follow the current allowJoin value, and the request asks for
     * the opposite value.
     */
    public void toggleAllowApplications(View v) {
        final CharSequence confirmationAlertText;
        final CharSequence progressDialogText;

        // confirmation popup text depends on if we are enabling or disabling
        if (guildProfile.guild.allowJoin) {
            // confirm disabling
            confirmationAlertText = ActivityUtils.tr(R.string.guild_manage_join_requests_disable_alert);
            progressDialogText = ActivityUtils.tr(R.string.guild_manage_join_requests_disabling);
        } else {
            // confirm enabling
            confirmationAlertText = ActivityUtils.tr(R.string.guild_manage_join_requests_enable_alert);
            progressDialogText = ActivityUtils.tr(R.string.guild_manage_join_requests_enabling);
        }

        ActivityUtils.showConfirmationDialog(GuildProfileActivity.this, confirmationAlertText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                core.guildManager.setAllowJoin(guildProfile.guild.id, !guildProfile.guild.allowJoin, new ProgressCallback<Guild>(progressDialogText) {
                    @Override
                    public void onResult(Guild result) {
                        // Redraws from the profile already held rather than from the returned
                        // Guild, so any change the server made only appears once this profile is
                        // updated elsewhere.
                        updateProfileView(guildProfile);  // invalidate
                    }
                });
            }
        });
    }

    /**
     * Every navigation in this screen goes through here. It writes a fixed debug log line, returns
     * without doing anything on a null intent, and otherwise starts the activity from the given
     * context.
     */
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
