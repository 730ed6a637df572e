/*
 * Shows another player's profile for the user id given in the fragment arguments, and offers the
 * actions a viewer can take on that player. onLogin loads the Profile model and, for viewers whose
 * club role passes the applications check, the club's invited-users map; observers then send each
 * model change to onProfileChange or setInviteButtonState, and updateUI redraws every section from
 * the current profile. onViewCreated wires most buttons to handlers that call the core managers
 * and usually reload the profile afterwards, so the observer redraws the screen. State shared
 * across these paths includes profile, invitedUsersMap, userPinnedItems, remoteUserPets, partnerId
 * and the one-shot clearedStatus flag. Several handlers dereference profile and fightDelegate, so
 * they depend on onLogin having run first.
 */
package ata.squid.pimd.profile.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.common.ExpandedGridView;
import ata.common.SparkleLayout;
import ata.core.ATAApplication;
import ata.core.activity.Injector;
import ata.core.activity.ObserverFragment;
import ata.core.clients.RemoteClient;
import ata.core.meta.ModelException;
import ata.squid.common.BaseFragment;
import ata.squid.common.BaseIABActivity;
import ata.squid.common.Config;
import ata.squid.common.ModeratorDialog;
import ata.squid.common.allies.CustomReasonDialog;
import ata.squid.common.fight.FightDelegate;
import ata.squid.common.guild.GuildProfileCommonActivity;
import ata.squid.common.moderator.ModeratorCommentCommonActivity;
import ata.squid.common.profile.BoxKeyDetailsCommonActivity;
import ata.squid.common.profile.ViewAchievementDetailsCommonActivity;
import ata.squid.common.profile.ViewAchievementsCommonActivity;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.social.PrivateChatCommonActivity;
import ata.squid.common.social.WallCommonActivity;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.ModeratorManager;
import ata.squid.core.models.companion.CompanionType;
import ata.squid.core.models.companion.UserCompanion;
import ata.squid.core.models.guild.GuildInvitedUser;
import ata.squid.core.models.guild.GuildInvitedUsersMap;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.player.PinnedItem;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.player.PlayerAchievement;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.social.FriendList;
import ata.squid.core.models.social.RecentGift;
import ata.squid.core.models.social.Relationship;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.user.BaseProfile;
import ata.squid.core.models.user.Profile;
import ata.squid.pimd.R;
import ata.squid.pimd.fight.FightDelegateFragment;
import ata.squid.pimd.profile.ScreenSlidePagerActivity;
import ata.squid.pimd.profile.ScreenSlidePagerSortedActivity;
import ata.squid.pimd.relationship.RelationshipGiftActivity;
import ata.squid.pimd.relationship.RelationshipHomeActivity;
import ata.squid.pimd.room.ViewRoomDetailActivity;
import ata.squid.pimd.social.SendGiftActivity;
import ata.squid.pimd.social.ViewGiftFragment;
import ata.squid.pimd.widget.StatImageView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Ordering;
import com.qwerjk.better_text.MagicTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Implements ModeratorDialog.ModeratorDialogListener so the report dialog opened from report can
 * call back into onSendModeratorAction and onCustomButton. Views are bound through
 * Injector.InjectView fields, and the bound views are used from updateUI and the listeners set in
 * onViewCreated.
 */
public class ExternalInfoFragment extends BaseFragment implements ModeratorDialog.ModeratorDialogListener {
    /**
     * Event names passed to core.firebaseAnalytics.logEvent, each with an empty Bundle, when the
     * matching profile action is tapped. The names are plain strings, so renaming one changes what
     * is recorded under that event.
     */
    private static final String FIREBASE_PROFILE_ACHIEVEMENTS_TAG = "PROFILE_ACHIEVEMENTS";
    private static final String FIREBASE_PROFILE_CHAT_TAG = "PROFILE_CHAT";
    private static final String FIREBASE_PROFILE_CLAN_TAG = "PROFILE_CLAN";
    private static final String FIREBASE_PROFILE_FIGHT_TAG = "PROFILE_FIGHT";
    private static final String FIREBASE_PROFILE_FOLLOW_TAG = "PROFILE_FOLLOW";
    private static final String FIREBASE_PROFILE_BLOCK_TAG = "PROFILE_BLOCK";
    private static final String FIREBASE_PROFILE_SEND_GIFT_TAG = "PROFILE_SEND_GIFT";
    private static final String FIREBASE_PROFILE_OWNER_TAG = "PROFILE_OWNER";
    private static final String FIREBASE_PROFILE_REPORT_TAG = "PROFILE_REPORT";
    private static final String FIREBASE_PROFILE_WALL_TAG = "PROFILE_WALL";
    private static final String FIREBASE_PROFILE_UNFOLLOW_TAG = "PROFILE_UNFOLLOW";
    private static final String FIREBASE_PROFILE_SHOWCASE_TAG = "PROFILE_SHOWCASE";
    private static final String FIREBASE_PROFILE_ROOM_TAG = "PROFILE_ROOM";
    private static final String FIREBASE_PROFILE_RELATIONSHIP_TAG = "PROFILE_RELATIONSHIP";
    private static final String FIREBASE_PROFILE_HIRE_TAG = "PROFILE_HIRE";

    /**
     * Id of the player being shown, read from the "user_id" argument in onLogin. It is used to
     * load the Profile, for the last-event rank lookup and in the moderator intents, while most
     * other handlers use profile.userId.
     */
    private int userId;

    @Injector.InjectView(R.id.view_profile_loading) private View loadingView;
    @Injector.InjectView(saveState = true, value=R.id.view_profile_main) private View mainContainer;
    @Injector.InjectView(R.id.view_profile_header) private View statHeaderContainer;
    @Injector.InjectView(R.id.bt_request_relationship) private Button relationshipButton;


    //Profile Details
    @Injector.InjectView(R.id.view_profile_avatar) private ImageView profileAvatar;
    @Injector.InjectView(saveState = true, value=R.id.tile_bg) private ImageView tileBg;
    @Injector.InjectView(R.id.avatar_image_frame) private SparkleLayout avatarImageFrame;
    @Injector.InjectView(R.id.label_rank) private ImageView labelRank;

    @Injector.InjectView(R.id.view_profile_username) private TextView profileUsername;
    @Injector.InjectView(R.id.view_profile_status_message) private TextView statusMessage;
    @Injector.InjectView(R.id.view_profile_quests_completed) private TextView profileQuestsCompleted;

    /**
     * The model being displayed. It is null until onLogin loads it and is replaced by each
     * non-null update in onProfileChange; updateUI and nearly every click handler read it.
     */
    Profile profile = null;

    //Moderator Panel
    @Injector.InjectView(R.id.view_profile_moderator_panel) private ViewGroup moderatorPanel;
    @Injector.InjectView(R.id.view_profile_clear_player_status_button) private Button clearStatusButton;
    @Injector.InjectView(R.id.view_profile_mute_player_button) private Button muteButton;

    @Injector.InjectView(R.id.view_profile_wall) private TextView wallButton;

    @Injector.InjectView(R.id.view_profile_hire) private Button hireButton;
    @Injector.InjectView(R.id.view_profile_hire_cost) private StatImageView hireCost;

    /**
     * Both listeners are built in onViewCreated. The isClanMember callback in updateUI then puts
     * one of them on hireButton, depending on whether the shown player is already in the viewer's
     * clan.
     */
    private View.OnClickListener hireListener;
    private View.OnClickListener unhireListener;

    /**
     * One-shot flag set in onActivityResult when a moderator cleared this player's status. The
     * next updateUI shows the no-status text instead of the profile's message and resets the flag
     * to false.
     */
    private boolean clearedStatus = false;

    /**
     * Request code for the moderator activities started by mutePlayer and clearPlayerStatus.
     * onActivityResult matches on it to choose which toast to show.
     */
    private static int MODERATOR_ACTION_REQUEST = 3;

    //Social
    @Injector.InjectView(R.id.view_profile_social_follow) private View socialFollowButton;
    @Injector.InjectView(R.id.view_profile_top_follow) private TextView topFollowButton;
    @Injector.InjectView(R.id.view_profile_social_block) private View blockButton;
    @Injector.InjectView(R.id.view_profile_social_report) private View reportButton;
    @Injector.InjectView(R.id.view_profile_social_follow_text) private TextView followHint;
    @Injector.InjectView(R.id.view_profile_social_block_text) private TextView blockHint;

    @Injector.InjectView(R.id.view_profile_send_gift) private TextView sendGift;

    //Club Tutor
    @Injector.InjectView(R.id.view_profile_clan_name) private TextView profileClanName;
    @Injector.InjectView(R.id.view_profile_clan_position) private TextView profileClanPosition;
    @Injector.InjectView(R.id.view_profile_club_icon) private ImageView clanAvatar;
    @Injector.InjectView(R.id.view_profile_partner_arrow) private View viewPartnerArrow;

    @Injector.InjectView(R.id.view_profile_view_clan) private View viewClanButton;

    @Injector.InjectView(R.id.view_profile_clan_arrow) private View viewClanArrow;

    //Club
    @Injector.InjectView(R.id.view_profile_invite) private TextView inviteButton;
    /**
     * Pets in display order from the last updateUI, or an empty list when the profile has none.
     * The viewPets click hands this list to ScreenSlidePagerActivity through a static field.
     */
    private List<UserCompanion> remoteUserPets = null;
    /**
     * Recomputed on each full updateUI. The invite button is shown only while this is true.
     */
    private Boolean canInvite = false;
    /**
     * Stays null until setInviteButtonState finds the map, then holds whether the shown player's
     * id is a key in it. Null and false both give the INVITE state.
     */
    private Boolean invited = null;
    /**
     * Loaded only when the viewer's club role passes the check in onLogin. cancelInvite can also
     * fetch it later on a tap.
     */
    private GuildInvitedUsersMap invitedUsersMap = null;

    //Owner
    @Injector.InjectView(R.id.view_profile_owner) private TextView profileOwner;
    @Injector.InjectView(R.id.view_profile_pupil_icon) private ImageView ownerAvatar;
    @Injector.InjectView(R.id.view_profile_owner_arrow) private View viewOwnerArrow;
    @Injector.InjectView(R.id.view_profile_view_owner) private View viewOwnerButton;

    //Enter Room
    @Injector.InjectView(R.id.view_profile_enter_room) private TextView enterRoomButton;

    //Faeries
    @Injector.InjectView(R.id.equipped_pet_name) private TextView equippedPetName;
    @Injector.InjectView(R.id.pet_screen) private View petScreen;
    @Injector.InjectView(R.id.pet_screen_item_image) private ImageView petScreenItemImage;
    @Injector.InjectView(R.id.pet_screen_background) private ImageView petScreenBackground;

    //Clan Stat Bonus
    @Injector.InjectView(R.id.strength_text) private StatImageView strengthStat;
    @Injector.InjectView(R.id.intelligence_text) private StatImageView intelligenceStat;

    //Wins Loss Scores
    @Injector.InjectView(R.id.view_profile_battles_won) private StatImageView profileBattlesWon;
    @Injector.InjectView(R.id.view_profile_battles_lost) private StatImageView profileBattlesLost;
    @Injector.InjectView(R.id.view_profile_steals_won) private StatImageView profileStealsWon;
    @Injector.InjectView(R.id.view_profile_steals_lost) private StatImageView profileStealsLost;
    @Injector.InjectView(R.id.view_profile_assassinates_won) private StatImageView profileAssassinatesWon;
    @Injector.InjectView(R.id.view_profile_assassinates_lost) private StatImageView profileAssassinatesLost;
    @Injector.InjectView(R.id.view_profile_scouts_won) private StatImageView profileScoutsWon;
    @Injector.InjectView(R.id.view_profile_scouts_lost) private StatImageView profileScoutsLost;

    //Followers Friends Avatars
    @Injector.InjectView(R.id.view_profile_friends) private TextView profileFriends;
    @Injector.InjectView(R.id.view_profile_friends_avatar_1) private ImageView friendAvatar1;
    @Injector.InjectView(R.id.view_profile_friends_avatar_2) private ImageView friendAvatar2;
    @Injector.InjectView(R.id.view_profile_friends_avatar_3) private ImageView friendAvatar3;

    @Injector.InjectView(R.id.view_profile_follow) private TextView profileFollowers;
    @Injector.InjectView(R.id.view_profile_followers_avatar_1) private ImageView followerAvatar1;
    @Injector.InjectView(R.id.view_profile_followers_avatar_2) private ImageView followerAvatar2;
    @Injector.InjectView(R.id.view_profile_followers_avatar_3) private ImageView followerAvatar3;

    //Allies Info Box
    @Injector.InjectView(R.id.view_profile_allies_none) private TextView noAllies;
    @Injector.InjectView(R.id.view_profile_allies_grid) private ExpandedGridView alliesGrid;
    @Injector.InjectView(R.id.view_profile_view_more_tutors) private TextView viewAllTutors;

    //Awards Info Box
    @Injector.InjectView(R.id.view_profile_achievements_none) private TextView profileNoAchievements;
    @Injector.InjectView(R.id.view_profile_achievements_grid) private ExpandedGridView achievementGrid;
    @Injector.InjectView(R.id.view_profile_view_more_achievements) private TextView viewAchievementButton;

    //Showcase Info Box
    @Injector.InjectView(R.id.view_profile_showcase_none) private TextView noShowcase;
    @Injector.InjectView(R.id.view_profile_showcase_container) private ViewGroup showcaseContainer;
    @Injector.InjectView(R.id.view_profile_showcase_grid) private ExpandedGridView showcaseGrid;
    @Injector.InjectView(R.id.view_profile_view_showcase) private TextView viewShowcase;
    /**
     * Counter unit ids of the shown player's pinned items. The set is created empty in onLogin and
     * filled in updateUI; ItemGridAdapter highlights any item whose id is in it, and a copy goes
     * to the showcase pager.
     */
    private Set<Integer> userPinnedItems;

    //Pets Info Box
    @Injector.InjectView(R.id.view_profile_pets_none) private TextView noPets;
    @Injector.InjectView(R.id.view_profile_pets_grid) private ExpandedGridView petsGrid;
    @Injector.InjectView(R.id.view_profile_pets_container) private ViewGroup petsContainer;
    @Injector.InjectView(R.id.view_profile_pets_title_container) private LinearLayout petsTitleContainer;
    @Injector.InjectView(R.id.view_profile_view_pets) private TextView viewPets;

    //Gift Info Box
    @Injector.InjectView(R.id.view_profile_gift_none) private View noGifts;
    @Injector.InjectView(R.id.view_profile_gift_grid) private ExpandedGridView giftGrid;
    @Injector.InjectView(R.id.view_profile_view_more_gifts) private TextView viewGifts;
    @Injector.InjectView(R.id.view_profile_gift_container) private ViewGroup giftContainer;

    /**
     * Partner user id from the last updateUI, with 0 meaning single. The footer click in
     * onViewCreated opens the partner's profile only when this is non-zero.
     */
    private int partnerId =0;
    @Injector.InjectView(R.id.view_profile_partner_name) private TextView partnerName;
    @Injector.InjectView(R.id.view_relationship_avatar) private ImageView  partnerAvatar;

    /**
     * Drawable resource names keyed by the player's rank in the last event. updateUI resolves them
     * with getIdentifier; a rank with no key hides the rank label.
     */
    private Map<Integer, String> rankToImageTileBgName = new HashMap<>();
    private Map<Integer, String> rankToImageLabelName = new HashMap<>();

    /**
     * Row count passed to maxItemsToDisplayForGrid for the showcase grid, one more row than the
     * award, tutor and gift grids get.
     */
    private int    MAX_ROWS_SHOWCASE=3;
    private int    MAX_COLS_SHOWCASE=4;

    /**
     * Puts ranks 0, 1 and 2 into both maps. It is called on every full updateUI, and put replaces
     * the existing values, so each map keeps exactly three entries.
     */
    protected void setupRankDrawableMap(){
        //rank:0 gold
        //rank:1 silver
        //rank:2 bronze
        rankToImageTileBgName.put(0, "bg_tile_gold_repeat");
        rankToImageTileBgName.put(1, "bg_tile_silver_repeat");
        rankToImageTileBgName.put(2, "bg_tile_bronze_repeat");
        rankToImageLabelName.put(0,  "label_profile_gold");
        rankToImageLabelName.put(1,  "label_profile_silver");
        rankToImageLabelName.put(2,  "label_profile_bronze");
    }

    /**
     * Stores the id under "user_id", the key onLogin reads back. A fragment made any other way
     * must be given that argument, or onLogin reads the default.
     */
    public static ExternalInfoFragment newInstance(int userId) {
        Bundle args = new Bundle();
        ExternalInfoFragment fragment = new ExternalInfoFragment();
        args.putInt("user_id", userId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Forwards every update of the observed Profile, including a null one, to onProfileChange. It
     * is registered from onResume or from onLogin.
     */
    ObserverFragment.Observes<Profile> profileChanged = new BaseFragment.BaseObserves<Profile>(){
        @Override
        public void onUpdate(Profile profile, Object extra){
            onProfileChange(profile, extra);
        }
    };

    /**
     * Refreshes the invite button whenever the club's invited-users map changes, such as after the
     * reloads that sendInvite and cancelInvite start. The map argument is not used;
     * setInviteButtonState reads the field.
     */
    private ObserverFragment.Observes<GuildInvitedUsersMap> guildInvitedUsersObserver = new BaseFragment.BaseObserves<GuildInvitedUsersMap>(){
        @Override
        public void onUpdate(GuildInvitedUsersMap map, Object extra){
            setInviteButtonState();
        }
    };

    /**
     * Created in onLogin from the enclosing BaseIABActivity. attack and the item-select result in
     * onActivityResult both call it, so they rely on onLogin having run.
     */
    private FightDelegateFragment fightDelegate;

    @Override
    public void onResume() {
        super.onResume();
        // Observers are registered in onResume once the models exist. A profile first loaded in
        // onLogin while already resumed is observed from onLogin.
        if (profile != null) {
            observe(profile, profileChanged);
        }
        if (invitedUsersMap != null) {
            observe(invitedUsersMap, guildInvitedUsersObserver);
        }
    }

    @Override
    public void onLogin() {
        super.onLogin();
        // The order of steps matters: the id must be read before Profile.get, and userPinnedItems
        // must exist before updateUI adds pinned ids to it.
        userId = getArguments().getInt("user_id");
        FragmentActivity act = getActivity();
        // Any other host activity stops login with IllegalArgumentException, so the fragment never
        // continues without a fight delegate.
        if (act instanceof BaseIABActivity) {
            fightDelegate = new FightDelegateFragment((BaseIABActivity)act);
        } else {
            throw new IllegalArgumentException("The enclosing activity must be a BaseIABActivity");
        }

        try {
            profile = Profile.get(Profile.class, userId);
            // The invited-users map is fetched only when the viewer has club info and a role that
            // passes the PIMD_APPLICATIONS check. Otherwise it stays null and the invite button
            // treats the player as not invited.
            if (core.accountStore.getGuildInfo()!=null && pimdRoleHasPower(core.accountStore.getGuildInfo().role, GuildMember.GuildMemberRolePower.PIMD_APPLICATIONS)) {
                invitedUsersMap = GuildInvitedUsersMap.get(GuildInvitedUsersMap.class, core.accountStore.getGuildInfo().guildId);
            }
        } catch (ModelException e) {
            e.printStackTrace();
        }

        // If Profile.get threw, profile is still null and nothing more is loaded. The exception is
        // only printed above.
        if (profile == null) {
            return;
        }

        // If the fragment is not yet resumed, registration is left to onResume, which also
        // observes the profile once it is non-null.
        if (isResumed()) {
            observe(profile, profileChanged);
        }

        // Only a stale model is refreshed. The reload's result reaches the screen through
        // profileChanged, not through this method.
        if (profile.isStale()) {
            profile.loadFromServer();
        }

        if (invitedUsersMap!=null && invitedUsersMap.isStale()) {
            invitedUsersMap.loadFromServer();
        }

        userPinnedItems = new HashSet<Integer>();

        // Draws with whatever the model holds now. If it is not presentable yet, updateUI only
        // sets the loading view and hides the main container.
        updateUI();
    }

    private void onProfileChange(Profile updatedProfile, Object extra) {

        // A null update puts the screen back into its loading state, and the last non-null profile
        // is kept.
        if (updatedProfile == null) {
            loadingView.setVisibility(View.VISIBLE);
            mainContainer.setVisibility(View.INVISIBLE);
            return;
        }

        profile = updatedProfile;

        // While the fragment is not resumed, the new profile is stored but the views are not
        // redrawn here.
        if (isResumed()) {
            updateUI();
        }
    }

    /**
     * Fills the club name, position and avatar. With no info it shows "No Club" and hides the
     * arrow. Info with a null guildName still shows "No Club", but it fetches the club avatar and
     * shows the arrow.
     */
    private void updateGuildInfo(BaseProfile.GuildUserInfo guildUserInfo) {
        String clanName = "No Club";
        String clanPosition = "";
        if (guildUserInfo != null) {
            if (guildUserInfo.guildName != null) {
                clanName = guildUserInfo.guildName;
                clanPosition = guildUserInfo.title;
            }
            core.mediaStore.fetchGroupAvatarImage(guildUserInfo.guildAvatarId, R.drawable.placeholder_clubavatar, clanAvatar);
            viewClanArrow.setVisibility(View.VISIBLE);
        } else {
            viewClanArrow.setVisibility(View.GONE);
        }
        // The position is hidden when it is null or empty, and this method never makes it visible
        // again.
        if (clanPosition == null || clanPosition.equalsIgnoreCase("")) {
            profileClanPosition.setVisibility(View.GONE);
        }
        profileClanName.setText(clanName);
        profileClanPosition.setText(clanPosition);
    }

    private void updateUI() {
        // progressBarVisibility comes from the model, so the loading view follows the model's own
        // state. A model that is not presentable leaves the rest of the screen hidden and
        // untouched.
        loadingView.setVisibility(profile.progressBarVisibility());
        if (!profile.isPresentable()) {
            mainContainer.setVisibility(View.INVISIBLE);
            return;
        } else {
            mainContainer.setVisibility(View.VISIBLE);
        }

        updateGuildInfo(profile.guildUserInfo);
        profileUsername.setText(profile.username);
        // The selected state is what lets a TextView's marquee ellipsize scroll, so a long
        // single-line status can move if the layout enables marquee.
        statusMessage.setSelected(true);
        // The flag wins over profile.statusMessage for exactly one redraw and is cleared right
        // after.
        if (clearedStatus) {
            statusMessage.setText(ActivityUtils.tr(R.string.view_profile_status_no_status_msg));
            clearedStatus = false;
        } else {
            // Newlines are replaced with spaces so a multi-line status fits the single line, and
            // emoji are converted before the text is set. A null status shows the no-status
            // string.
            statusMessage.setText(profile.statusMessage != null ? Emoji.convertImageEmojiIfNeeded(profile.statusMessage.replace('\n', ' ')) : ActivityUtils.tr(R.string.view_profile_status_no_status_msg));
        }
        // Ids are only added here and never removed, and a null pinnedItems list leaves the set as
        // it was.
        if (profile.pinnedItems!=null) {
            for (PinnedItem pinnedItem : profile.pinnedItems) {
                userPinnedItems.add(pinnedItem.counterUnitId);
            }
        }

        profileQuestsCompleted.setText(TunaUtility.formatDecimal(profile.missionsCompleted));

        hireCost.setText(TunaUtility.formatDecimal(profile.value));

        // Screen density in pixels per dp, for example 2.0 on an xhdpi screen, used below to turn
        // 100 dp into pixels.
        float scale = getResources().getDisplayMetrics().density;

        //AWARDS
        if (profile.achievements.size() <= 0){
            profileNoAchievements.setVisibility(View.VISIBLE);
            achievementGrid.setVisibility(View.GONE);
            viewAchievementButton.setVisibility(View.GONE);
        } else {
            int maxAwardsToDisplay = maxItemsToDisplayForGrid(achievementGrid.getWidth(), 2);
            List<PlayerAchievement> achievements = new ArrayList<>();
            int achievementsSize = profile.achievements.size();
            for(int i = 0; i < maxAwardsToDisplay && i < achievementsSize; ++i) {
                achievements.add(profile.achievements.get(i));
            }

            achievementGrid.setAdapter(new AwardGridAdapter(achievements));
            profileNoAchievements.setVisibility(View.GONE);
            achievementGrid.setVisibility(View.VISIBLE);
            viewAchievementButton.setVisibility(View.VISIBLE);
        }
        // The listener is set in both branches. On an empty list the button is GONE, so the
        // listener cannot fire there.
        viewAchievementButton.setOnClickListener(v -> ExternalInfoFragment.this.viewMoreAchievements(v));

        //OWNER
        String owner = profile.owner != null ? profile.owner.username : profile.ownerVisible ? getString(R.string.profile_no_owner): getString(R.string.allies_hidden);
        profileOwner.setText(owner);

        if (profile.owner != null) {
            core.mediaStore.fetchAvatarImage(profile.owner.avatarType, profile.owner.avatarId, profile.owner.superpowerExpireDate, true, ownerAvatar);
        }

        blockHint.setText(ActivityUtils.tr(profile.commentsBlocked ? R.string.view_profile_unblock_hint : R.string.view_profile_block_hint));

        //MODERATOR PANEL
        if (core.accountStore.getAccolades().getAchievementLevel(Config.MODERATOR_ACHIEVEMENT_ID) > 0) {
            moderatorPanel.setVisibility(View.VISIBLE);
        } else {
            moderatorPanel.setVisibility(View.GONE);
        }

        strengthStat.setText(TunaUtility.formatDecimal(profile.clanBonus.attack));
        intelligenceStat.setText(TunaUtility.formatDecimal(profile.clanBonus.spyAttack));

        //If layout hasn't been set up yet, we're done
        if (topFollowButton == null) {
            return;
        }

        // These buttons are enabled only once the profile is presentable and the layout is bound,
        // so they stay in their layout state until the first full redraw.
        topFollowButton.setEnabled(true);
        wallButton.setEnabled(true);
        sendGift.setEnabled(true);
        viewShowcase.setEnabled(true);
        viewPets.setEnabled(true);

        // Invite is offered only when the viewer has club info, a role that passes the
        // applications check, and the shown player is in no club or in a different club from the
        // viewer's.
        canInvite = core.accountStore.getGuildInfo()!=null
                && pimdRoleHasPower(core.accountStore.getGuildInfo().role, GuildMember.GuildMemberRolePower.PIMD_APPLICATIONS)
                && ((profile.guildUserInfo == null) || (core.accountStore.getGuildInfo().guildId !=profile.guildUserInfo.guildId ));
        if (canInvite) {
            inviteButton.setVisibility(View.VISIBLE);
            setInviteButtonState();
        } else {
            inviteButton.setVisibility(View.GONE);
        }

        core.mediaStore.fetchAvatarImage(profile.avatarType, profile.avatarId, profile.superpowerExpireDate, false, profileAvatar);

        // Three states drive both follow buttons. A friend gives CHAT on the top button and
        // unfriend below. A player followed but not a friend gives unfollow with the grey
        // background. A player not followed gives follow with the star icon and the orange
        // background.
        if (profile.isFollowedByMe()) {
            ((TextView)socialFollowButton).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            topFollowButton.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            if (profile.isFriend()) {
                topFollowButton.setText("CHAT");
                ((TextView)socialFollowButton).setText(getString(R.string.view_profile_unfriend));
                followHint.setText(ActivityUtils.tr(R.string.view_profile_unfriend_hint));
            } else {
                topFollowButton.setText(getString(R.string.view_profile_unfollow));
                topFollowButton.setBackgroundResource(R.drawable.bt_grey_selector);
                ((TextView)socialFollowButton).setText(getString(R.string.view_profile_unfollow));
                followHint.setText(ActivityUtils.tr(R.string.view_profile_unfollow_hint));
            }
        } else {
            ((TextView)socialFollowButton).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_star,0,0,0);
            topFollowButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_star,0,0,0);
            topFollowButton.setBackgroundResource(R.drawable.bt_orange_selector);
            // A left padding of 40 px keeps the label clear of the star drawable in the
            // not-followed state.
            topFollowButton.setPadding(40,0,0,0);
            topFollowButton.setText(getString(R.string.view_profile_follow));

            ((TextView)socialFollowButton).setText(getString(R.string.view_profile_follow));
            followHint.setText(R.string.view_profile_follow_hint);
        }
        ((TextView)blockButton).setText(profile.commentsBlocked ? "UNBLOCK" : "BLOCK");

        // Each share is won times 100 divided by won plus lost, truncated. For example, 3 won and
        // 1 lost gives 75, so the lost label shows 100 minus 75, which is 25. With no fights, won
        // shows 0% and lost shows 100%.
        int winPercentage = (int)percentageOfTotal(profile.fightsWon, profile.fightsWon+profile.fightsLost);
        int stealPercentage = (int)percentageOfTotal(profile.stealsWon, profile.stealsWon+profile.stealsLost);
        int assassinatePercentage = (int)percentageOfTotal(profile.assassinatesWon, profile.assassinatesWon+profile.assassinatesLost);
        int scoutPercentage = (int)percentageOfTotal(profile.scoutsWon, profile.scoutsWon+profile.scoutsLost);

        profileBattlesWon.setText(TunaUtility.formatDecimal(profile.fightsWon)+" ("+ TunaUtility.formatDecimal(winPercentage)+"%)");
        profileBattlesLost.setText(TunaUtility.formatDecimal(profile.fightsLost)+" ("+TunaUtility.formatDecimal(100-winPercentage)+"%)");

        profileStealsWon.setText(TunaUtility.formatDecimal(profile.stealsWon)+" ("+TunaUtility.formatDecimal(stealPercentage)+"%)");
        profileStealsLost.setText(TunaUtility.formatDecimal(profile.stealsLost)+" ("+TunaUtility.formatDecimal(100-stealPercentage)+"%)");

        profileAssassinatesWon.setText(TunaUtility.formatDecimal(profile.assassinatesWon)+ " (" +TunaUtility.formatDecimal(assassinatePercentage)+"%)");
        profileAssassinatesLost.setText(TunaUtility.formatDecimal(profile.assassinatesLost)+ " (" +TunaUtility.formatDecimal(100-assassinatePercentage)+"%)");

        profileScoutsWon.setText(TunaUtility.formatDecimal(profile.scoutsWon)+" ("+TunaUtility.formatDecimal(scoutPercentage)+"%)");
        profileScoutsLost.setText(TunaUtility.formatDecimal(profile.scoutsLost)+" ("+TunaUtility.formatDecimal(100-scoutPercentage)+"%)");

        //To handle the friends and followers avatars
        ImageView[] friendCircles = new ImageView[3];
        friendCircles[0] = friendAvatar1;
        friendCircles[1] = friendAvatar2;
        friendCircles[2] = friendAvatar3;

        ImageView[] followerCircles = new ImageView[3];
        followerCircles[0] = followerAvatar1;
        followerCircles[1] = followerAvatar2;
        followerCircles[2] = followerAvatar3;

        //Setup avatar and text format for friends and followers
        int friends = profile.friendCount;
        int followers = profile.followerCount;
        profileFriends.setText(TunaUtility.formatDecimal(friends));
        profileFollowers.setText(TunaUtility.formatDecimal(followers));
        setAvatarCircles(friends, friendCircles, profile.friends);
        setAvatarCircles(followers, followerCircles, profile.followers);


        // Pixel height for 100 dp, rounded. At density 2.0 this is (int)(200 + 0.5), which is 200
        // px.
        int space = 10;
        int height =(int) (scale * 100 + 0.5f);
        LinearLayout.LayoutParams paramsTutors = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height+space);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);

        LinearLayout.LayoutParams paramsShowcase = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);


        //TUTORS
        if (profile.clanMembers.size() > 0) {
            int maxTutorsToDisplay = maxItemsToDisplayForGrid(alliesGrid.getWidth(), 2);
            List<Player> tutors = new ArrayList<>();
            int clanSize = profile.clanMembers.size();
            int actualSize = 0;
            for(int i = 0; i < maxTutorsToDisplay && i < clanSize; i++) {
                tutors.add(profile.clanMembers.get(i));
                actualSize++;
            }

            alliesGrid.setAdapter(new AlliesGridAdapter(tutors));
            alliesGrid.setVisibility(View.VISIBLE);
            noAllies.setVisibility(View.GONE);
            // The view-all link is made visible only when more than half the capacity is filled.
            // For example, with a capacity of 11, the integer half is 5, so 6 or more tutors show
            // it. Otherwise its visibility is left as it was.
            if(actualSize > maxTutorsToDisplay/2) {
                viewAllTutors.setVisibility(View.VISIBLE);
            }
        } else {
            alliesGrid.setVisibility(View.GONE);
            noAllies.setVisibility(View.VISIBLE);
            viewAllTutors.setVisibility(View.GONE);
        }

        //Switch the hire button between hire and unhire
        core.userManager.isClanMember(profile.userId, Objects.requireNonNull(getBaseActivity()).new UICallback<Boolean>() {

            @Override
            protected void onResult(Boolean isClanMember) throws RemoteClient.FriendlyException {
                if(isClanMember) {
                    hireButton.setBackgroundResource(R.drawable.bt_unhire_selector);
                    hireButton.setOnClickListener(unhireListener);
                } else {
                    hireButton.setBackgroundResource(R.drawable.bt_hire_selector);
                    hireButton.setOnClickListener(hireListener);
                }
            }
        });

        // The partner case compares the shown user id with the viewer's couple profile. In that
        // case the button opens the relationship home instead of asking out.
        if (core.coupleManager.getCoupleProfile().partnerPlayer != null && core.coupleManager.getCoupleProfile().partnerPlayer.userId == profile.userId){
            //Profile is my partner's
            relationshipButton.setBackgroundResource(R.drawable.bt_relationship);
            relationshipButton.setOnClickListener(v -> {
                core.firebaseAnalytics.logEvent(FIREBASE_PROFILE_RELATIONSHIP_TAG, new Bundle());
                Intent intent = ActivityUtils.appIntent(RelationshipHomeActivity.class);
                ExternalInfoFragment.this.startActivity(intent);
            });
        }else {
            // With a pending request, a tap withdraws it and reloads the profile on success, so
            // the observer redraws this button in its next state.
            if (profile.isPendingRequest){
                //be able to Cancel the request to the user
                relationshipButton.setBackgroundResource(R.drawable.bt_cancel_request_selector);
                relationshipButton.setOnClickListener(v -> {
                    core.firebaseAnalytics.logEvent(FIREBASE_PROFILE_RELATIONSHIP_TAG, new Bundle());
                    core.coupleManager.withdrawRelationshipRequest(profile.userId, Objects.requireNonNull(ExternalInfoFragment.this.getBaseActivity()).new ProgressCallback<Void>("Canceling pending request"){
                        @Override
                        protected void onResult(Void ret) {
                            profile.loadFromServer();
                            ActivityUtils.makePrettyToast(ExternalInfoFragment.this.getActivity(), ActivityUtils.tr(R.string.relationship_cancel_pending_request), Toast.LENGTH_LONG).show();

                        }
                    });
                });
            }else{
                //Profile is not my partner's so ask the user to be be partner
                relationshipButton.setBackgroundResource(R.drawable.bt_askout_normal_selector);
                relationshipButton.setOnClickListener(v -> {
                    core.firebaseAnalytics.logEvent(FIREBASE_PROFILE_RELATIONSHIP_TAG, new Bundle());
                    Bundle args = new Bundle();
                    args.putInt("userId", profile.userId );
                    DialogFragment askOutConfirmationFragment = SquidApplication.injector.getInstance(AskOutConfirmationFragment.class);
                    askOutConfirmationFragment.setArguments(args);
                    askOutConfirmationFragment.show(getActivity().getSupportFragmentManager(), AskOutConfirmationFragment.class.getName());
                });
            }
        }


        //SHOWCASE
        if (profile.showcase.size() > 0) {
            ImmutableList.Builder<Integer> itemIdsBuilder = ImmutableList.builder();
            ImmutableMap.Builder<Integer,Integer> itemCountsBuilder = ImmutableMap.builder();

            List<PlayerItem> playerItems = new ArrayList<>();
            playerItems.addAll(profile.showcase);

            // Looks up both items in the tech tree. A showcase entry whose id is missing from the
            // tech tree sorts last.
            Collections.sort(playerItems, (playerItem1, playerItem2) -> {
                Item techItem1 = core.techTree.getItem(playerItem1.id);
                Item techItem2 = core.techTree.getItem(playerItem2.id);
                if (techItem1 == null || techItem2 == null) {
                    return Boolean.compare(techItem1 == null, techItem2 == null);
                }
                return techItem2.compareByDate(techItem1);
            });

            Iterator<PlayerItem> it = playerItems.iterator();
            // Calling next() once before the loop is only possible because this branch runs with a
            // non-empty showcase.
            PlayerItem itemToAdd = it.next();

            // Three rows are requested here, so for a given width the showcase holds one and a
            // half times as many items as a two-row grid.
            int maxItems = maxItemsToDisplayForGrid(showcaseGrid.getWidth(), MAX_ROWS_SHOWCASE);
            for(int i =0; i < maxItems ; i++){
                itemIdsBuilder.add(itemToAdd.id);
                // ImmutableMap.Builder.build rejects duplicate keys, so the ids taken here must be
                // distinct or building the adapter fails.
                itemCountsBuilder.put(itemToAdd.id, itemToAdd.getCount());

                if(!it.hasNext()){
                    break;
                }else{
                    itemToAdd = it.next();
                }
            }

            // The adapter re-sorts its items by natural order, reversed, so the date sort above
            // only decides which items get in, not the order they are shown in.
            ItemGridAdapter showcaseGridAdapter = new ItemGridAdapter(itemIdsBuilder.build(), itemCountsBuilder.build());
            showcaseGridAdapter.setClickable(true);
            showcaseGridAdapter.showCount(true);
            showcaseGrid.setAdapter(showcaseGridAdapter);
            // Of the two setLayoutParams calls, the later one, with the fixed 100 dp height, is
            // the one in effect when layout runs.
            showcaseContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            viewShowcase.setVisibility(View.VISIBLE);
            showcaseContainer.setLayoutParams(params);
            noShowcase.setVisibility(View.GONE);
            showcaseGrid.setVisibility(View.VISIBLE);
        } else {
            noShowcase.setVisibility(View.VISIBLE);
            viewShowcase.setVisibility(View.GONE);
            showcaseGrid.setVisibility(View.GONE);
        }

        //PETS
        if (profile.pets.size() > 0) {
            remoteUserPets = new ArrayList<>(profile.pets.values());
            Collections.sort(remoteUserPets, new Comparator<UserCompanion>() {
                public int compare(UserCompanion a, UserCompanion b) {
                    return a.compareInProfileTo(b, true);
                }
            });

            PetGridAdapter petGridAdapter = new PetGridAdapter(remoteUserPets);
            petsGrid.setAdapter(petGridAdapter);
            petsContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            viewPets.setVisibility(View.VISIBLE);
            petsContainer.setLayoutParams(paramsShowcase);
            noPets.setVisibility(View.GONE);
            petsGrid.setVisibility(View.VISIBLE);


            // The pet screen is shown only for an equipped pet, and it opens that companion's
            // details for the shown user.
            if(profile.getEquippedPet() != null) {
                final UserCompanion equippedPet = profile.getEquippedPet();
                // A null nickname falls back to the companion's name from the tech tree.
                String petName = equippedPet.nickname == null ? core.techTree.getCompanion(equippedPet.companion_id).name
                        : equippedPet.nickname;

                equippedPetName.setText(petName);

                core.mediaStore.fetchPetSkinImage(equippedPet.skinId, false, petScreenItemImage);

                // A birthday takes precedence over the companion's usual background asset.
                if(equippedPet.hasBirthdayToday()) {
                    petScreenBackground.setImageResource(R.drawable.bg_pet_birthday);
                } else {
                    core.mediaStore.fetchPetBackgroundImage(
                            core.techTree.getCompanion(equippedPet.companion_id).backgroundAssetName, petScreenBackground);
                }

                petScreen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ItemDetailsCommonDialog.showCompanionDetails(equippedPet.companion_id, profile.userId, getFragmentManager());
                    }
                });
                petScreen.setVisibility(View.VISIBLE);
            } else {
                petScreen.setVisibility(View.GONE);
            }
        } else {
            remoteUserPets = Collections.emptyList();
            noPets.setVisibility(View.VISIBLE);
            viewPets.setVisibility(View.GONE);
            petsGrid.setVisibility(View.GONE);
            petScreen.setVisibility(View.GONE);
        }

        // When the account's hidePets flag is set, the whole pets section is hidden after being
        // filled, whatever the branch above did.
        if(core.accountStore.hidePets) {
            petsTitleContainer.setVisibility(View.GONE);
            petsContainer.setVisibility(View.GONE);
        }
        //GIFTS
        if (profile.recentGifts.size() > 0) {
            noGifts.setVisibility(View.GONE);
            giftGrid.setVisibility(View.VISIBLE);
            int maxGiftsToDisplay = maxItemsToDisplayForGrid(giftGrid.getWidth(), 2);
            List<RecentGift> gifts = new ArrayList<>();
            int giftListSize = profile.recentGifts.size();
            int actualSize = 0;
            for(int i = 0; i < maxGiftsToDisplay && i < giftListSize; ++i) {
                gifts.add(profile.recentGifts.get(i));
                actualSize++;
            }

            giftGrid.setAdapter(new GiftGridAdapter(gifts, profile.username));
            if(actualSize > maxGiftsToDisplay/2) {
                viewGifts.setVisibility(View.VISIBLE);
            }
        } else {
            noGifts.setVisibility(View.VISIBLE);
            giftGrid.setVisibility(View.GONE);
            viewGifts.setVisibility(View.GONE);
        }

        // The recipient is checked at tap time against the current couple profile. The partner
        // gets RelationshipGiftActivity with relationship gifts enabled, and anyone else gets
        // SendGiftActivity.
        sendGift.setOnClickListener(v -> {
            if (ExternalInfoFragment.this.core.coupleManager.getCoupleProfile().partnerPlayer != null && ExternalInfoFragment.this.core.coupleManager.getCoupleProfile().partnerPlayer.userId == profile.userId){
                //sending a gift to the spouse
                Intent intent = new Intent(ExternalInfoFragment.this.getActivity(), RelationshipGiftActivity.class);
                intent.putExtra("to_user_id", profile.userId);
                intent.putExtra("relationship_gifts_enabled", true);
                ExternalInfoFragment.this.startActivity(intent);
            }else{
                //sending a gift to other players
                Intent intent = new Intent(ExternalInfoFragment.this.getActivity(), SendGiftActivity.class);
                intent.putExtra("to_user_id", profile.userId);
                ExternalInfoFragment.this.startActivity(intent);
            }

        });

        // This runs after the gift block, so its width-based rule decides the final visibility of
        // the view-more gifts link.
        setGiftShowing();

        // The id is copied into the field that the footer click reads. A partner id of 0 shows
        // "Single" and hides the arrow.
        partnerId = profile.partnerId;
        if (partnerId == 0) {
            partnerName.setText("Single");
            viewPartnerArrow.setVisibility(View.GONE);
        } else {
            partnerName.setText(profile.partnerUsername);
            core.mediaStore.fetchAvatarImage(profile.partnerAvatarType, profile.partnerAvatarId, 0, true, partnerAvatar);
            viewPartnerArrow.setVisibility(View.VISIBLE);
        }

        enterRoomButton.setOnClickListener(this::viewRoomDetail);

        // The owner arrow is hidden when there is no owner, and this method never shows it again.
        if(profile.owner == null) {
            viewOwnerArrow.setVisibility(View.GONE);
        }

        // Requests a new layout after the visibility and adapter changes, so the expanded grids
        // are measured again.
        getView().requestLayout();

        // The maps are refilled before the lookup, so they are populated even on the first redraw.
        setupRankDrawableMap();
        int rank = core.accountStore.getEvents().playerRankInLastEvent(userId);
        if (rankToImageLabelName.containsKey(rank)){
            int place = core.accountStore.getEvents().playerRankInLastEvent(userId);
            // getIdentifier returns 0 when no drawable has that name, and setImageResource with 0
            // sets no image.
            int imageLabelId   = getContext().getResources().getIdentifier(rankToImageLabelName.get(rank),"drawable",getContext().getPackageName());
            int imageTileBgId   = getContext().getResources().getIdentifier(rankToImageTileBgName.get(rank),"drawable",getContext().getPackageName());

            labelRank.setVisibility(View.VISIBLE);
            labelRank.setImageResource(imageLabelId);
            tileBg.setImageResource(imageTileBgId);
            avatarImageFrame.setSparkling(true);
        }else{
            labelRank.setVisibility(View.GONE);
            avatarImageFrame.setSparkling(false);
        }
    }

    /**
     * invited starts as null and is set only when the map exists. Until then the user is
     * treated as not invited.
     */
    private void setInviteButtonState() {
        if (invitedUsersMap!=null) {
            // Membership is by the shown player's user id as a key in the map. With a null map,
            // invited keeps its earlier value.
            invited = invitedUsersMap.guildInvitedUsersMap.containsKey(profile.userId);
        }
        // Boolean.TRUE.equals treats null like false, so a missing map still yields the INVITE
        // state and its listener.
        if (!Boolean.TRUE.equals(invited)) {
            inviteButton.setText("INVITE");
            inviteButton.setOnClickListener(v -> ExternalInfoFragment.this.sendInvite(v));
        } else {
            inviteButton.setText("UNINVITE");
            inviteButton.setOnClickListener(v -> ExternalInfoFragment.this.cancelInvite(v));
        }

    }

    /**
     * Asks for confirmation, then sends the invite to the viewer's club. The reload in onComplete
     * updates the map, and the map's observer then switches the button to UNINVITE.
     */
    private void sendInvite(View v) {
        ActivityUtils.showConfirmationDialog(getBaseActivity(), String.format("Invite %s to join your club?",profile.username), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        core.guildManager.sendInvite(core.accountStore.getGuildInfo().guildId, profile.userId, new UICallback<Void>(getBaseActivity()) {
                            @Override
                            protected void onResult(Void ret) throws RemoteClient.FriendlyException {
                            }
                            @Override
                            protected void onComplete() {
                                // The null check covers viewers for whom the map was never loaded.
                                // In that case the button is not refreshed after the invite.
                                if (invitedUsersMap!=null) {
                                    invitedUsersMap.loadFromServer();
                                }

                            }
                        });
                    }
                }
        );
    }

    /**
     * Asks for confirmation, then cancels using the invite id stored in the invited-users map. The
     * map is required for that id, so without it nothing is cancelled on this tap.
     */
    private void cancelInvite(View v) {
        ActivityUtils.showConfirmationDialog(getBaseActivity(), String.format("Cancel invitation for %s?",profile.username), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (invitedUsersMap!=null) {
                            // The user may no longer be in the map, for example after a reload
                            // removed them. The button state is then refreshed instead.
                            if (!invitedUsersMap.guildInvitedUsersMap.containsKey(profile.userId)) {
                                setInviteButtonState();
                                return;
                            }
                            int inviteId = invitedUsersMap.guildInvitedUsersMap.get(profile.userId).inviteId;
                            core.guildManager.cancelInvite(core.accountStore.getGuildInfo().guildId, profile.userId, inviteId, new UICallback<Void>(getBaseActivity()) {
                                @Override
                                protected void onResult(Void ret) throws RemoteClient.FriendlyException {

                                }

                                @Override
                                protected void onComplete() {
                                    // Reloading the map fires guildInvitedUsersObserver, which
                                    // switches the button back to INVITE once the player is gone
                                    // from the map.
                                    invitedUsersMap.loadFromServer();
                                }
                            });
                        } else {
                            //Try to fetch the invited users map at this point
                            try {
                                invitedUsersMap = GuildInvitedUsersMap.get(GuildInvitedUsersMap.class, core.accountStore.getGuildInfo().guildId);
                            } catch (ModelException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
        );
    }

    /**
     * Fetches the club's invited users and, on success, only refreshes the button from the current
     * field. The returned list is not stored, and a failure is ignored.
     */
    private void getGuildInvitesUsers() {
        core.guildManager.getInvitedUsers(core.accountStore.getGuildInfo().guildId, new RemoteClient.Callback<ImmutableList<GuildInvitedUser>>() {
            @Override
            public void onSuccess(ImmutableList<GuildInvitedUser> guildInvitedUsersList) throws RemoteClient.FriendlyException {
                //Set the invite button's state
                setInviteButtonState();

            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {

            }
        });
    }

    /**
     * Opens the shown player's room in a new session, with "is_remote" set to true and the
     * player's id under "remote_user_id".
     */
    public void viewRoomDetail(View view) {
        core.firebaseAnalytics.logEvent(FIREBASE_PROFILE_ROOM_TAG, new Bundle());

        Intent i = new Intent(getActivity(), ViewRoomDetailActivity.class);
        i.putExtra("new_session", true);
        i.putExtra("is_remote", true);
        i.putExtra("remote_user_id", profile.userId);
        startActivity(i);
    }

    /**
     * Fills up to three avatar circles by index. A count of 0 hides circles 0 and 1. A count of 1
     * hides circles 0 and 1 and draws the first player into circle 2. Higher counts draw each
     * listed player in order from circle 0, and a count of exactly 2 hides circle 2. The list must
     * hold no more players than there are circles.
     */
    private void setAvatarCircles(int count, ImageView[] viewCircles, List<Player> list) {
        if (count == 0 ) {
            //Friends has no players to display
            viewCircles[0].setVisibility(View.INVISIBLE);
            viewCircles[1].setVisibility(View.INVISIBLE);

        } else if (count == 1) {
            //Set Visibility
            viewCircles[0].setVisibility(View.INVISIBLE);
            viewCircles[1].setVisibility(View.INVISIBLE);

            if (list.size() > 0) {
                Player p = list.get(0);
                core.mediaStore.fetchAvatarImage(p.avatarType, p.avatarId, p.superpowerExpireDate, true, viewCircles[2]);
            }
        } else {
            if (count == 2) {
                viewCircles[2].setVisibility(View.INVISIBLE);
            }

            int i = 0;
            for (Player p : list) {
                core.mediaStore.fetchAvatarImage(p.avatarType, p.avatarId, p.superpowerExpireDate, true, viewCircles[i]);
                i++;
            }
        }
    }

    /**
     * Returns how many 78 dp cells fit into the given number of rows. A width of 0 falls back to
     * the screen width minus 78 dp. For example, at density 2.0 and a 1080 px screen, the width is
     * 1080 minus 156, which is 924, and the cell is 156.5. Two rows then give (int)(1848 / 156.5),
     * which is 11. With no activity and a width of 0 the result is 0.
     */
    private int maxItemsToDisplayForGrid(int gridWidth, int rows) {
        float scale = getResources().getDisplayMetrics().density;
        if ( gridWidth == 0) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            if (getActivity()!= null) {
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int width = displayMetrics.widthPixels - (int) (78 * scale + 0.5f);
                gridWidth = width;
            }
        }
        float rowSize = 78 * scale + 0.5f;
        return (int) (rows * gridWidth / rowSize);

    }

    /**
     * The first argument is the part and the second the whole; the result is part times 100
     * divided by the whole, truncated. A whole of 0 returns 0 instead of dividing.
     */
    private long percentageOfTotal(long total, long subtotal) {
        if (subtotal == 0) {
            return 0;
        } else {
            return total*100/subtotal;
        }
    }

    /**
     * Hides the view-more gifts link when all gifts fit in one row of 78 dp cells across the
     * container. For example, at density 2.0 the height is 156, so in a 900 px container 5 gifts
     * give 780 and the link is hidden, while 6 give 936 and it is shown. A container width of 0
     * shows it for any non-empty list.
     */
    private void setGiftShowing() {
        if (giftContainer == null || viewGifts == null){
            return;
        }

        float scale = getResources().getDisplayMetrics().density;
        int height =(int) (78 * scale + 0.5f);

        if((profile != null) && (profile.recentGifts == null || profile.recentGifts.size() * height <= giftContainer.getWidth() ) ) {
            viewGifts.setVisibility(View.GONE);
        } else {
            viewGifts.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the shown player's pets as tiles with their level. Tapping a tile opens that
     * companion's details for the shown user.
     */
    class PetGridAdapter extends BaseAdapter {
        private final ArrayList<UserCompanion> pets;

        public PetGridAdapter(List<UserCompanion> pets) {

            // Takes its own copy, so later changes to the caller's list do not affect the grid.
            this.pets = new ArrayList<>(pets);

        }

        @Override
        public int getCount() {
            return pets.size();
        }

        @Override
        public UserCompanion getItem(int position) {
            return pets.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so nothing in this adapter relies on stable ids.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Rows are reused, so every visible part below is set on each call. The container
            // background is the exception: it is changed only for equipped or birthday pets.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.timer_item_select, parent, false);
            }

            final UserCompanion userCompanion = getItem(position);
            ImageView itemContainer = convertView.findViewById(R.id.item_select_item_container);
            ImageView badge = convertView.findViewById(R.id.item_birthday_badge);

            MagicTextView itemCountText = convertView.findViewById(R.id.item_select_item_count);
            itemCountText.setText(ActivityUtils.tr(R.string.pet_feeding_level, userCompanion.level));
            itemCountText.setStroke(0, 0);
            itemCountText.setTextColor(getResources().getColor(R.color.text_color_primary));


            // An equipped pet gets the highlighted background and white text; otherwise a birthday
            // pet gets the gold background and black text. Equipped takes precedence, but the
            // birthday badge is still shown below.
            if (userCompanion.isEquipped()) {
                itemContainer.setBackground(getResources().getDrawable(R.drawable.bt_item_highlighted));
                itemCountText.setTextColor(getResources().getColor(R.color.white));
            } else if (userCompanion.hasBirthdayToday()) {
                itemContainer.setBackground(getResources().getDrawable(R.drawable.bt_item_gold));
                itemCountText.setTextColor(getResources().getColor(R.color.black));
            }

            if (userCompanion.hasBirthdayToday()) {
                badge.setVisibility(View.VISIBLE);
            } else {
                badge.setVisibility(View.GONE);
            }

            ImageView itemImage = convertView.findViewById(R.id.item_select_item_img);
            core.mediaStore.fetchPetSkinImage(userCompanion.skinId, false, itemImage);

            ImageView timerImage = convertView.findViewById(R.id.timer_item_timer_image);
            MagicTextView timerCount = convertView.findViewById(R.id.timer_item_timer_text);

            // The row layout is shared with timer items, so the timer image and text are hidden
            // here.
            timerCount.setVisibility(View.INVISIBLE);
            timerImage.setVisibility(View.INVISIBLE);

            // The click looks up the pet again by the captured position, so it opens whatever the
            // adapter holds at that index.
            itemContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final UserCompanion userCompanion = getItem(position);
                    ItemDetailsCommonDialog.showCompanionDetails(userCompanion.companion_id, profile.userId, getFragmentManager());
                }
            });

            return convertView;
        }
    }

    /**
     * Shows items by tech-tree id, optionally with counts, highlighted when pinned and optionally
     * clickable. counts is null when the single-argument constructor is used, and then no count
     * text is shown.
     */
    class ItemGridAdapter extends BaseAdapter {

        boolean showCount = true;
        boolean clickable = false;
        private final ImmutableList<Item> items;
        private final ImmutableMap<Integer,Integer> counts;

        public ItemGridAdapter(ImmutableList<Integer> itemIds) {
            ImmutableList.Builder<Item> itemsBuilder = processItems(itemIds);

            // Orders items by Item's natural ordering, reversed. The order of the ids passed in
            // therefore does not affect the grid order.
            items = Ordering.natural().immutableSortedCopy(itemsBuilder.build()).reverse();
            this.counts = null;
        }

        public ItemGridAdapter(ImmutableList<Integer> itemIds, ImmutableMap<Integer, Integer> counts) {
            ImmutableList.Builder<Item> itemsBuilder = processItems(itemIds);

            items = Ordering.natural().immutableSortedCopy(itemsBuilder.build()).reverse();
            this.counts = counts;
        }

        /**
         * Ids with no tech-tree item are dropped, so getCount can be smaller than the number of
         * ids passed in.
         */
        private ImmutableList.Builder<Item> processItems(ImmutableList<Integer> itemIds) {
            ImmutableList.Builder<Item> itemsBuilder = ImmutableList.builder();

            for (Integer itemId : itemIds) {
                Item item = core.techTree.getItem(itemId);
                if (item != null) {
                    itemsBuilder.add(item);
                }
            }
            return itemsBuilder;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Item getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public void showCount(boolean showCount) {
            this.showCount = showCount;
        }

        public void setClickable(boolean clickable) {
            this.clickable = clickable;
        }



        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_select_item, parent, false);
            }

            final Item item = getItem(position);

            // A count is shown only when one exists for the id and the item is not an avatar. For
            // example, a count of 3 shows as "x3".
            boolean hasItem = counts != null && counts.containsKey(item.id)  && item.getType() != Item.Type.AVATAR;

            if (hasItem) {
                TextView itemCountText = convertView.findViewById(R.id.item_select_item_count);
                itemCountText.setText("x" + String.valueOf(counts.get(item.id)));
            } else {
                TextView itemCountText = convertView.findViewById(R.id.item_select_item_count);
                itemCountText.setText("");
            }

            if (showCount == false) {
                convertView.findViewById(R.id.item_select_count_container).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.item_select_count_container).setVisibility(View.VISIBLE);
            }

            // show the sticker icon only for stickers
            ImageView stickerIcon = convertView.findViewById(R.id.item_select_item_icon);
            if (item.getType() == Item.Type.STICKER) {
                stickerIcon.setVisibility(View.VISIBLE);
                stickerIcon.setImageResource(R.drawable.icon_sticker);
            } else {
                stickerIcon.setVisibility(View.GONE);
            }

            // highlight pinned items
            ImageView container = convertView.findViewById(R.id.item_select_item_container);
            MagicTextView text = convertView.findViewById(R.id.item_select_item_count);
            // Reads the fragment's userPinnedItems, so the adapter needs onLogin to have created
            // that set.
            if (userPinnedItems.contains(item.id)) {
                container.setBackgroundResource(R.drawable.bt_item_highlighted);
                text.setTextColor(getResources().getColor(R.color.white));
            } else  {
                container.setBackgroundResource(R.drawable.bt_item);
                text.setTextColor(getResources().getColor(R.color.dark_text_color));
            }

            // Key and box items open BoxKeyDetailsCommonActivity with the argument Bundle as
            // extras. Other items open the item-details dialog, passing the count only when
            // hasItem holds. The intent is built once per bound row and used by its click.
            if (clickable) {
                final Intent intent;
                if (item.isKey() || item.isBox()) {
                    intent = ActivityUtils.appIntent(BoxKeyDetailsCommonActivity.class);
                } else {
                    intent = null;
                }

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle args = new Bundle();
                        args.putInt("item_id", item.id);
                        args.putInt("user_id", profile.userId);
                        args.putString("owner_username",  profile.username);
                        boolean hasItem = counts != null && counts.containsKey(item.id)  && item.getType() != Item.Type.AVATAR;

                        if (hasItem) {

                            args.putInt("item_count",  counts.get(item.id));
                        }

                        if (item.isKey() || item.isBox()) {
                            intent.putExtras(args);
                            startActivity(intent);

                        } else {
                            if (hasItem) {
                                ItemDetailsCommonDialog.showItemDetails(item.id, profile.userId, counts.get(item.id), false, getFragmentManager());
                            } else {
                                ItemDetailsCommonDialog.showItemDetails(item.id, profile.userId, false, getFragmentManager());
                            }
                        }

                    }
                });
            }

            final ImageView img = convertView.findViewById(R.id.item_select_item_img);
            core.mediaStore.fetchItemImage(item.id, true, img);
            return convertView;
        }

    }

    /**
     * Shows recent gifts with the gift's item image and the giver's avatar. Tapping one opens
     * ViewGiftFragment with the gift's username, the profile owner's username passed in here, the
     * item id and the gift's user id.
     */
    public class GiftGridAdapter extends Injector.InjectorAdapter<GiftViewHolder, RecentGift> {

        private String username;
        GiftGridAdapter(List<RecentGift> gifts, String username) {

            super(ExternalInfoFragment.this.getActivity(), R.layout.view_profile_gift, GiftViewHolder.class, gifts);
            this.username = username;
        }

        @Override
         protected void bindView(int position, final RecentGift tmpGift, View rowView, ViewGroup parent, GiftViewHolder holder) {
            core.mediaStore.fetchItemImage(tmpGift.itemId, true, holder.giftImage);
            core.mediaStore.fetchAvatarImage(tmpGift.avatarType, tmpGift.avatarId, 0, true, holder.avatarImage);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewGiftFragment viewGiftFragment = ViewGiftFragment.newInstance(tmpGift.username, username, null, tmpGift.itemId, tmpGift.userId);
                    viewGiftFragment.show(ExternalInfoFragment.this.getActivity().getSupportFragmentManager(), ViewGiftFragment.class.getName());

                }
            });

        }
    }

    static class GiftViewHolder {
        @Injector.InjectView(R.id.view_profile_gift_image) ImageView giftImage;
        @Injector.InjectView(R.id.view_profile_gift_avatar) ImageView avatarImage;
    }

    /**
     * Shows achievements with their image and level. Tapping one opens the achievement details
     * activity for that achievement id and level.
     */
    public class AwardGridAdapter extends Injector.InjectorAdapter<AwardsViewHolder, PlayerAchievement> {

        AwardGridAdapter(List<PlayerAchievement> playerAchievements) {
            super(ExternalInfoFragment.this.getActivity(), R.layout.view_profile_achievement, AwardsViewHolder.class, playerAchievements);
        }

        @Override
        protected void bindView(int position, PlayerAchievement playerAchievement, View rowView, ViewGroup parent, AwardsViewHolder holder) {
            // The image is looked up from the tech-tree achievement together with the player's
            // level, so each level can show a different image.
            core.mediaStore.fetchAchievementImage(core.techTree.getAchievement(playerAchievement.id), playerAchievement.level, true, holder.achievementImage);
            holder.levelText.setText("Level " + TunaUtility.formatDecimal(playerAchievement.level));

            rowView.setOnClickListener(v -> {
                Intent i = ActivityUtils.appIntent(ViewAchievementDetailsCommonActivity.class);
                i.putExtra("achievement_id", playerAchievement.id);
                i.putExtra("level", playerAchievement.level);

                ExternalInfoFragment.this.startActivity(i);
            });
        }
    }

    private static class AwardsViewHolder  {
        @Injector.InjectView(R.id.achievement_image) ImageView achievementImage;
        @Injector.InjectView(R.id.level_text) TextView levelText;
    }

    /**
     * Shows clan members' avatars. Tapping either the avatar or the rest of the row opens that
     * member's profile.
     */
    public class AlliesGridAdapter extends Injector.InjectorAdapter<AlliesViewHolder, Player> {

        AlliesGridAdapter(List<Player> companions) {
            super(ExternalInfoFragment.this.getActivity(), R.layout.view_profile_allies, AlliesViewHolder.class, companions);
        }

        @Override
        protected void bindView(int position, Player companion, View rowView, ViewGroup parent, AlliesViewHolder holder) {
            core.mediaStore.fetchAvatarImage(companion.avatarType, companion.avatarId, companion.superpowerExpireDate, true, (ImageView) rowView.findViewById(R.id.view_profile_allies_avatar));
            View.OnClickListener startViewProfile = v -> {
                ViewProfileCommonActivity.startProfileActivity(ExternalInfoFragment.this.getContext(),companion.userId);
            };

            holder.allyAvatar.setOnClickListener(startViewProfile);
            rowView.setOnClickListener(startViewProfile);
        }
    }

    static class AlliesViewHolder  {
        @Injector.InjectView(R.id.view_profile_allies_avatar) ImageView allyAvatar;
    }

    /**
     * Starts a fight against the shown player through the delegate made in onLogin. The
     * ITEM_SELECT result comes back through onActivityResult.
     */
    private void attack(View view) {

        core.firebaseAnalytics.logEvent(FIREBASE_PROFILE_FIGHT_TAG, new Bundle());
        fightDelegate.fightUser(profile.userId);
    }

    /**
     * Opens the club only when the player has club info. FLAG_ACTIVITY_REORDER_TO_FRONT brings an
     * existing club activity to the front instead of stacking a new one.
     */
    private void viewClan(View view) {
        core.firebaseAnalytics.logEvent(FIREBASE_PROFILE_CLAN_TAG, new Bundle());

        if (profile.guildUserInfo != null) {
            Intent intent = ActivityUtils.appIntent(GuildProfileCommonActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("guild_id", profile.guildUserInfo.guildId);
            startActivity(intent);
        }

    }


    /**
     * Opens the owner's profile only when there is an owner. The analytics event is logged either
     * way.
     */
    private void viewOwner(View view) {
        core.firebaseAnalytics.logEvent(FIREBASE_PROFILE_OWNER_TAG, new Bundle());

        if (profile.owner != null) {
            ViewProfileCommonActivity.startProfileActivity(getContext(), profile.owner.userId);
        }
    }


    /**
     * When incrementActivityCount returns true, the count is reset, the home activity is started
     * and this wall post is counted again, before the wall is opened as usual.
     */
    private void viewWall(View view) {

        core.firebaseAnalytics.logEvent(FIREBASE_PROFILE_WALL_TAG, new Bundle());

        SquidApplication imp = (SquidApplication) this.getActivity().getApplication();
        if (imp.incrementActivityCount("WallPost")) {
            imp.resetActivityCount();
            getBaseActivity().startHomeActivity();
            imp.incrementActivityCount("WallPost");
        }

        startActivity(WallCommonActivity.viewWall(profile.userId, profile.username, false));
    }

    private void viewMoreAchievements(View view) {
        core.firebaseAnalytics.logEvent(FIREBASE_PROFILE_ACHIEVEMENTS_TAG, new Bundle());

        Intent intent = ActivityUtils.appIntent(ViewAchievementsCommonActivity.class);
        intent.putExtra("user_id", profile.userId);
        intent.putExtra("username", profile.username);

        startActivity(intent);
    }

    /**
     * Starts the moderator comment screen with the disable-messaging action for this user.
     * onActivityResult shows the matching toast using MODERATOR_ACTION_REQUEST.
     */
    private void mutePlayer(View view) {
        Intent mutePI = ActivityUtils.appIntent(ModeratorCommentCommonActivity.class);
        mutePI.putExtra("action", ModeratorManager.ACTION_DISABLE_MESSAGING);
        mutePI.putExtra("target_user_id", userId);
        mutePI.putExtra("offender_username", profile.username);
        mutePI.putExtra("original_location_type", "profile");
        startActivityForResult(mutePI, MODERATOR_ACTION_REQUEST);
    }

    /**
     * Same flow as mutePlayer but with the clear-status action and no location type. The profile
     * reload is started right after launching the screen, not on its result.
     */
    private void clearPlayerStatus(View view) {
        Intent clearStatusI = ActivityUtils.appIntent(ModeratorCommentCommonActivity.class);
        clearStatusI.putExtra("action", ModeratorManager.ACTION_CLEAR_STATUS);
        clearStatusI.putExtra("target_user_id", userId);
        clearStatusI.putExtra("offender_username", profile.username);
        startActivityForResult(clearStatusI, MODERATOR_ACTION_REQUEST);
        profile.loadFromServer();
    }

    /**
     * Buys the shown player as a clan member. On success it reloads the profile, so the hire
     * button state is redrawn, and shows a toast.
     */
    private void hire(View view) {
        core.purchaseManager.buyClanMember(profile.userId, Objects.requireNonNull(getBaseActivity()).new ProgressCallbackPointsStoreFailure<Void>(ActivityUtils.tr(R.string.allies_hiring)) {
            @Override
            protected void onResult(Void result) throws RemoteClient.FriendlyException {
                profile.loadFromServer();
                ActivityUtils.makePrettyToast(getActivity(), ActivityUtils.tr(R.string.allies_hired_success), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The top button's handler. Friends get chat, and everyone else goes to follow or unfollow. On
     * the non-friend path the follow tag is logged here and followOrUnfollow then logs its own
     * tag.
     */
    private void followOrChat ( View view) {
        if (profile.isFriend()) {
            core.firebaseAnalytics.logEvent(FIREBASE_PROFILE_CHAT_TAG, new Bundle());
            chat();
        } else {
            core.firebaseAnalytics.logEvent(FIREBASE_PROFILE_FOLLOW_TAG, new Bundle());
            followOrUnfollow(view);
        }
    }

    /**
     * Chooses by isFollowedByMe and logs the matching event before calling follow or unfollow.
     */
    private void followOrUnfollow(View view) {
        if (profile.isFollowedByMe()) {
            core.firebaseAnalytics.logEvent(FIREBASE_PROFILE_UNFOLLOW_TAG, new Bundle());
            unfollow();
        } else {
            core.firebaseAnalytics.logEvent(FIREBASE_PROFILE_FOLLOW_TAG, new Bundle());
            follow();
        }
    }

    /**
     * Opens a private chat with the shown player's id, username and avatar.
     */
    private void chat() {
        startActivity(PrivateChatCommonActivity.chat(profile.userId, profile.username, profile.getPlayerAvatar(), null));
    }

    /**
     * On success it sets bit 0 of the local relationship value, marks every friend list for a
     * forced update and passes the changed profile to update, then shows a confirmation toast.
     */
    private void follow() {
        core.relationshipManager.addRelationship(profile.userId, getBaseActivity().new ProgressCallback<Relationship>(ActivityUtils.tr(R.string.view_profile_following)) {
            @Override
            protected void onResult(Relationship relationship)  {
                profile.relationship |= 1;
                FriendList.setForceUpdateAll();
                update(profile, null);
                ActivityUtils.makeFragmentToast(ExternalInfoFragment.this.getActivity(), ATAApplication.sharedApplication.getApplicationContext(), ActivityUtils.tr(R.string.view_profile_follow_confirmation, profile.username), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The dialog, progress and toast strings are all picked once from whether the player is a
     * friend when the method starts, so they match the relationship being broken.
     */
    private void unfollow() {

        boolean isFriend = profile.isFriend();
        int alertTextId = isFriend ? R.string.view_profile_unfriend_confirm : R.string.view_profile_unfollow_confirm;
        int titleId = isFriend ? R.string.view_profile_unfriend : R.string.view_profile_unfollow;
        int progressId = isFriend ? R.string.view_profile_unfriending : R.string.view_profile_unfollowing;
        int confirmationId = isFriend ? R.string.view_profile_unfriend_confirmation : R.string.view_profile_unfollow_confirmation;

        ActivityUtils.showConfirmationDialog(getActivity(), ActivityUtils.tr(alertTextId), titleId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whether the break is two-way comes from a boolean resource, so it can differ by
                // build configuration without code changes.
                core.relationshipManager.breakRelationship(profile.userId, getResources().getBoolean(R.bool.social_break_relationship_bidirectional), getBaseActivity().new ProgressCallback<Relationship>(ActivityUtils.tr(progressId)) {
                    @Override
                    protected void onResult(Relationship relationship) {
                        // If some relationship remains and it is one-way, only bit 0 is cleared;
                        // otherwise the value is set to 0. For example, a value of 3 becomes 2 in
                        // the first case.
                        if (relationship.strength > 0 && relationship.bidirectional == false) {
                            profile.relationship &= ~1;
                        } else {
                            profile.relationship = 0;
                        }

                        FriendList.setForceUpdateAll();
                        update(profile, null);
                        ActivityUtils.makePrettyToast(getActivity(), ActivityUtils.tr(confirmationId, profile.username), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Toggles blocking of the shown player's comments after confirmation. The new state is
     * computed before the dialog opens and applied to the profile only when the request succeeds.
     */
    public void block(View v) {
        core.firebaseAnalytics.logEvent(FIREBASE_PROFILE_BLOCK_TAG, new Bundle());

        final boolean block = !profile.commentsBlocked;

        int alertTextId = block ? R.string.view_profile_block_confirmation : R.string.view_profile_unblock_confirmation;
        int titleId = block ? R.string.view_profile_block : R.string.view_profile_unblock;

        ActivityUtils.showConfirmationDialog(getActivity(), ActivityUtils.tr(alertTextId), titleId, view -> {
            int resId = block ? R.string.view_profile_blocking : R.string.view_profile_unblocking;
            core.privacyManager.commentsSetBlockedUser(profile.userId, block, getBaseActivity().new ProgressCallback<Void>(ActivityUtils.tr(resId)) {
                @Override
                protected void onResult(Void empty) throws RemoteClient.FriendlyException {
                    profile.setCommentsBlocked(block);
                }
            });
        });
    }

    /**
     * After confirmation, opens a ModeratorDialog with four reasons, each used as both key and
     * value, for the report-user action. This fragment is passed as its listener.
     */
    public void report(final View v) {

        core.firebaseAnalytics.logEvent(FIREBASE_PROFILE_REPORT_TAG, new Bundle());

        ActivityUtils.showConfirmationDialog(getActivity(), ActivityUtils.tr(R.string.view_profile_report_confirmation), R.string.view_profile_report, v1 -> {
            HashMap<String, String> reportMap = new HashMap<>();
            reportMap.put("Harassing Users", "Harassing Users");
            reportMap.put("Indecent Conduct", "Indecent Conduct");
            reportMap.put("Posting of Personal Info", "Posting of Personal Info");
            reportMap.put("Spam", "Spam");
            new ModeratorDialog(ImmutableMap.copyOf(reportMap), ModeratorManager.ACTION_REPORT_USER, profile.userId, ExternalInfoFragment.this)
                    .show(ExternalInfoFragment.this.getBaseActivity().getSupportFragmentManager(), "ModeratorDialog");
        });
    }

    /**
     * Only the report-user action is handled. It sends the report with the request id and reason
     * from the dialog and shows a toast on success.
     */
    @Override
    public void onSendModeratorAction(int requestId, String reason, String action) {
        if (action == ModeratorManager.ACTION_REPORT_USER) {
            core.moderatorManager.reportUser(requestId, reason, Objects.requireNonNull(getBaseActivity()).new ProgressCallback<Void>(ActivityUtils.tr(R.string.view_profile_reporting)) {
                @Override
                protected void onResult(Void empty) throws RemoteClient.FriendlyException {
                    ActivityUtils.makePrettyToast(getActivity(), ActivityUtils.tr(R.string.view_profile_user_reported_success), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Opens a free-text reason dialog for the same action and request code, again with this
     * fragment as its listener.
     */
    @Override
    public void onCustomButton(int requestCode, String action) {
        DialogFragment dialog = new CustomReasonDialog(action, requestCode, this);
        dialog.show(getBaseActivity().getSupportFragmentManager(), "CustomReasonDialog");
    }

    /**
     * Moderator results each show their own toast. A cleared status also sets clearedStatus, which
     * the next redraw uses. An OK item-select result with data is passed to the fight delegate,
     * and 0 is the default for missing ids.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == MODERATOR_ACTION_REQUEST) {
            if (resultCode == ModeratorCommentCommonActivity.RESULT_CLEAR_STATUS) {
                clearedStatus = true;
                ActivityUtils.makeToast(getActivity(), ActivityUtils.trPlain(R.string.moderator_status_cleared), Toast.LENGTH_LONG).show();
            } else if (resultCode == ModeratorCommentCommonActivity.RESULT_DISABLE_MESSAGING) {
                ActivityUtils.makeToast(getActivity(), ActivityUtils.trPlain(R.string.moderator_messaging_disabled), Toast.LENGTH_LONG).show();
            } else if (resultCode == ModeratorCommentCommonActivity.RESULT_SENT_WARNING) {
                ActivityUtils.makeToast(getActivity(), ActivityUtils.trPlain(R.string.moderator_messaging_warned), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == FightDelegate.ITEM_SELECT && resultCode == Activity.RESULT_OK && data != null) {
            fightDelegate.onItemSelected(data.getIntExtra("user_id", 0), data.getIntExtra("action_id", 0), data.getIntArrayExtra("item_ids"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This local mainContainer is a separate variable from the injected field. It hides the
        // main view until updateUI has a presentable profile.
        View mainContainer = view.findViewById(R.id.view_profile_main);
        RelativeLayout footerContainer = view.findViewById(R.id.view_profile_partner_profile);
        Button rootMainContainer = view.findViewById(R.id.bt_attack);
        TextView socialFollow = view.findViewById(R.id.view_profile_social_follow);
        TextView socialBlock = view.findViewById(R.id.view_profile_social_block);
        TextView topFollow = view.findViewById(R.id.view_profile_top_follow);
        TextView giftViewMore = view.findViewById(R.id.view_profile_view_more_gifts);
        mainContainer.setVisibility(View.INVISIBLE);

        // Reads partnerId when tapped, so the footer follows the latest redraw and does nothing
        // while the player is single.
        footerContainer.setOnClickListener(v -> {
            if (partnerId != 0) {
                // Open the partner's profile

                ViewProfileCommonActivity.startProfileActivity(getContext(), partnerId);
            }
        });

        viewOwnerButton.setOnClickListener(v -> ExternalInfoFragment.this.viewOwner(v));

        rootMainContainer.setOnClickListener(v -> ExternalInfoFragment.this.attack(v));

        // Opens the hire confirmation dialog with the target id under "userId" instead of buying
        // directly.
        hireListener = v -> {
            core.firebaseAnalytics.logEvent(FIREBASE_PROFILE_HIRE_TAG, new Bundle());
            Bundle args = new Bundle();
            args.putInt("userId", profile.userId );
            DialogFragment hireConfirmationFragment = SquidApplication.injector.getInstance(HireConfirmationFragment.class);
            hireConfirmationFragment.setArguments(args);
            hireConfirmationFragment.show(getActivity().getSupportFragmentManager(), HireConfirmationFragment.class.getName());
        };

        // Asks for the refund for dropping this clan member first, and only opens the unhire
        // confirmation dialog when that call returns a result.
        unhireListener = v -> {
            core.firebaseAnalytics.logEvent(FIREBASE_PROFILE_HIRE_TAG, new Bundle());
            core.purchaseManager.refundForDropClanMember(profile.userId, Objects.requireNonNull(getBaseActivity()).new UICallback<Long>() {

                @Override
                protected void onResult(Long aLong) throws RemoteClient.FriendlyException {
                    Bundle args = new Bundle();
                    args.putInt("userId", profile.userId );
                    DialogFragment unhireConfirmationFragment = SquidApplication.injector.getInstance(UnhireConfirmationFragment.class);
                    unhireConfirmationFragment.setArguments(args);
                    unhireConfirmationFragment.show(getActivity().getSupportFragmentManager(), UnhireConfirmationFragment.class.getName());
                }
            });


        };

        // The default until the isClanMember callback in updateUI picks the right listener.
        hireButton.setOnClickListener(hireListener);

        socialFollow.setOnClickListener(v -> ExternalInfoFragment.this.followOrUnfollow(v));

        socialBlock.setOnClickListener(this::block);

        reportButton.setOnClickListener(this::report);

        topFollow.setOnClickListener(v -> ExternalInfoFragment.this.followOrChat(v));

        // Opens the full accepted-gifts list for this user as a dialog, marked as not the viewer's
        // own profile.
        giftViewMore.setOnClickListener(v -> {
            Bundle args = new Bundle();
            args.putInt("user_id", profile.userId );
            args.putBoolean("is_own_profile", false );
            args.putString("title", "ACCEPTED GIFTS");
            DialogFragment profileGiftsListDialogFragment = SquidApplication.injector.getInstance(ProfileGiftsListDialogFragment.class);
            profileGiftsListDialogFragment.setArguments(args);
            profileGiftsListDialogFragment.show(getActivity().getSupportFragmentManager(), ProfileGiftsListDialogFragment.class.getName());
        });

        viewAllTutors.setOnClickListener(v -> {
            Bundle args = new Bundle();
            args.putInt("user_id", profile.userId );
            args.putString("title", "TUTORS" );

            DialogFragment profileTutorsListDialogFragment = SquidApplication.injector.getInstance(ProfileTutorsListDialogFragment.class);
            profileTutorsListDialogFragment.setArguments(args);
            profileTutorsListDialogFragment.show(getActivity().getSupportFragmentManager(), ProfileTutorsListDialogFragment.class.getName());
        });

        // The showcase items and pinned ids go through static fields on
        // ScreenSlidePagerSortedActivity, and the "getFromTemporaryStorage" extra tells it to read
        // them, so they must be set before startActivity.
        viewShowcase.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), ScreenSlidePagerSortedActivity.class);
                ScreenSlidePagerSortedActivity.large_items= new ArrayList<>(profile.showcase);
                ScreenSlidePagerSortedActivity.profile_pinned_items = new HashSet<>(userPinnedItems);
                intent.putExtra("getFromTemporaryStorage", true);
                intent.putExtra("user_id", profile.userId);
                intent.putExtra("username", profile.username);
                startActivity(intent);
        });

        // The pets list goes through a static field on ScreenSlidePagerActivity. remoteUserPets is
        // null until the first full redraw, so a tap before that passes null.
        viewPets.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), ScreenSlidePagerActivity.class);
                ScreenSlidePagerActivity.externalUserPets = remoteUserPets;
                intent.putExtra("remote_pets", CompanionType.PET.ordinal());
                intent.putExtra("user_id", profile.userId );
                intent.putExtra("username", profile.username);
                startActivity(intent);
        });

        wallButton.setOnClickListener(v -> ExternalInfoFragment.this.viewWall(v));

        muteButton.setOnClickListener(v -> ExternalInfoFragment.this.mutePlayer(v));
        clearStatusButton.setOnClickListener(v -> ExternalInfoFragment.this.clearPlayerStatus(v));
        viewClanButton.setOnClickListener(v -> ExternalInfoFragment.this.viewClan(v));


    }
}
