/*
 * Builds the signed-in player's own profile screen as a fragment. It loads the OwnProfile for the
 * user id passed in its arguments, then fills the clan, stats, bonus breakdowns, allies, items,
 * spells, pet outfits, pets, showcase, gifts, relationship, event items and last-event rank from
 * that profile and the account store. onLogin loads the profile and calls updateUI once; after
 * that, the observers registered in onResume redraw the screen through onProfileChange and
 * onAccountStoreChange. Each grid is capped by maxItemsToDisplayForGrid and backed by one of the
 * inner adapters, which open detail screens or dialogs on tap. Two kinds of java.util.Timer run
 * while the screen is shown, one fragment-wide timer for a guild round countdown and one per pet
 * grid, and both post their work to the main looper and are cancelled in onPause.
 */
package ata.squid.pimd.profile.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.common.ExpandedGridView;
import ata.common.SparkleLayout;
import ata.core.activity.Injector;
import ata.core.activity.ObserverFragment;
import ata.core.clients.RemoteClient;
import ata.core.meta.ModelException;
import ata.core.util.Utility;
import ata.squid.common.BaseFragment;
import ata.squid.common.allies.HireAlliesCommonActivity;
import ata.squid.common.allies.MyAlliesCommonActivity;
import ata.squid.common.guild.GuildProfileCommonActivity;
import ata.squid.common.profile.BoxKeyDetailsCommonActivity;
import ata.squid.common.profile.SetStatusMessageCommonActivity;
import ata.squid.common.profile.ViewAchievementDetailsCommonActivity;
import ata.squid.common.profile.ViewAchievementsCommonActivity;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.MiniTutorialStateManager;
import ata.squid.core.managers.MiniTutorialStateManager.MiniTutorial;
import ata.squid.core.managers.MiniTutorialStateManager.SpinnerQuestline;
import ata.squid.core.models.companion.CompanionSkin;
import ata.squid.core.models.companion.CompanionType;
import ata.squid.core.models.companion.UserCompanion;
import ata.squid.core.models.companion.UserCompanionSkin;
import ata.squid.core.models.guild.GuildWarRound;
import ata.squid.core.models.guild.GuildWarRoundDetail;
import ata.squid.core.models.hunt_event.HuntEventInfo;
import ata.squid.core.models.hunt_event.UserEventProgress;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.player.PlayerAchievement;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.player.TimerBox;
import ata.squid.core.models.social.RecentGift;
import ata.squid.core.models.store.PointsStore;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.user.BaseProfile;
import ata.squid.core.models.user.OwnProfile;
import ata.squid.core.models.user.Profile;
import ata.squid.core.stores.AccountStore;
import ata.squid.pimd.R;
import ata.squid.pimd.pet.PetActivity;
import ata.squid.pimd.profile.ChangePhotoActivity;
import ata.squid.pimd.profile.IndividualRoundSignupActivity;
import ata.squid.pimd.profile.ScreenSlidePagerActivity;
import ata.squid.pimd.profile.ScreenSlidePagerSortedActivity;
import ata.squid.pimd.relationship.RelationshipHomeActivity;
import ata.squid.pimd.room.ViewRoomDetailActivity;
import ata.squid.pimd.social.ViewGiftFragment;
import ata.squid.pimd.store.ChangeUsernameActivity;
import ata.squid.pimd.tutorial.TutorialDialogueView;
import ata.squid.pimd.widget.StatImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.common.collect.ImmutableList;
import com.qwerjk.better_text.MagicTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class InternalInfoFragment extends BaseFragment {

    /**
     * Request code passed to startActivityForResult when the edit-username button opens
     * ChangeUsernameActivity.
     */
    private static final int CHANGE_USERNAME = 0;
    /**
     * 60 × 60 × 24 × 60 = 5,184,000 seconds, which is 60 days. ItemGridSpellAdapter shows a
     * spell's expiry line only when fewer seconds than this remain.
     */
    public static final int SPELL_SHOW_EXPIRY_WITHIN_SECONDS = 60 * 60 * 24 * 60;
    /**
     * Event names sent through core.firebaseAnalytics when the matching control is tapped. Every
     * logEvent call here passes an empty Bundle, so the name alone tells the events apart.
     */
    private static final String FIREBASE_OWN_PROFILE_CHANGE_USERNAME_TAG = "OWN_PROFILE_CHANGE_USERNAME";
    private static final String FIREBASE_OWN_PROFILE_CHANGE_PHOTO_TAG = "OWN_PROFILE_CHANGE_PHOTO";
    private static final String FIREBASE_OWN_PROFILE_RESET_TAG = "OWN_PROFILE_RESET";
    private static final String FIREBASE_OWN_PROFILE_CLAN_TAG = "OWN_PROFILE_CLAN";
    private static final String FIREBASE_OWN_PROFILE_OWNER_TAG = "OWN_PROFILE_OWNER";
    public static final String FIREBASE_OWN_PROFILE_ROOM_TAG = "OWN_PROFILE_ROOM";
    private static final String FIREBASE_OWN_PROFILE_PETS_TAG = "OWN_PROFILE_PETS";
    private static final String FIREBASE_OWN_PROFILE_PET_OUTFITS_TAG = "OWN_PROFILE_PET_OUTFITS";
    private static final String FIREBASE_OWN_PROFILE_ITEMS_TAG = "OWN_PROFILE_ITEMS";
    private static final String FIREBASE_OWN_PROFILE_SPELLS_TAG = "OWN_PROFILE_SPELLS";
    private static final String FIREBASE_OWN_PROFILE_SHOWCASE_TAG = "OWN_PROFILE_SHOWCASE";
    private static final String FIREBASE_OWN_PROFILE_RELATIONSHIP_TAG = "OWN_PROFILE_RELATIONSHIP";
    private static final String FIREBASE_OWN_PROFILE_VIEW_GIFTS_TAG = "OWN_PROFILE_VIEW_GIFTS";
    /**
     * Set by the points-store callback in onLogin and forwarded as extras to
     * ChangeUsernameActivity. A tap before that callback arrives forwards the defaults, 0 and
     * false.
     */
    private int nameCost;
    private boolean useNameToken;
    /**
     * Read from the "own_user_id" argument in onLogin. It is used to load the profile, to look up
     * the last-event rank, and as the "user_id" extra for the gifts, tutors and showcase screens.
     */
    private int ownUserId;

    @Injector.InjectView(R.id.scroll_view)
    private ScrollView scrollView;
    @Injector.InjectView(R.id.drag_down_view)
    private LottieAnimationView scrollTutorial;
    @Injector.InjectView(saveState = true, value = R.id.view_profile_main) private View mainContainer;
    @Injector.InjectView(saveState = true, value = R.id.tile_bg) private ImageView tileBg;
    @Injector.InjectView(R.id.view_profile_pupil_icon) private ImageView ownerAvatar;
    @Injector.InjectView(R.id.view_relationship_avatar) private ImageView partnerAvatar;
    /**
     * Sparkles only while the player holds a rank found in rankToImageLabelName; updateUI switches
     * it off for any other rank.
     */
    @Injector.InjectView(R.id.avatar_image_frame) private SparkleLayout avatarImageFrame;
    /**
     * Container and list for individual guild war rounds, both filled only by showGuildRounds.
     */
    @Injector.InjectView(R.id.guild_profile_guild_events_layout) ViewGroup guildEventLayout;
    @Injector.InjectView(R.id.guild_profile_guild_events_list) public LinearLayout guildEventList;
    @Injector.InjectView(R.id.view_profile_view_more_gifts) private TextView viewGifts;
    @Injector.InjectView(R.id.label_rank) private ImageView labelRank;

    @Injector.InjectView(R.id.view_profile_avatar) private ImageView profileAvatar;
    @Injector.InjectView(R.id.view_profile_club_icon) private ImageView clanAvatar;
    @Injector.InjectView(R.id.view_profile_dorm) private Button enterRoomButton;
    @Injector.InjectView(R.id.view_own_profile_change_photo) private TextView changePhoto;
    @Injector.InjectView(R.id.view_own_profile_change_username) private ImageView editUsername;
    @Injector.InjectView(R.id.view_profile_username) private TextView profileUsername;
    @Injector.InjectView(R.id.view_profile_clan_name) private TextView profileClanName;
    @Injector.InjectView(R.id.view_profile_clan_position) private TextView profileClanPosition;
    @Injector.InjectView(R.id.view_profile_view_clan) private View viewClanButton;
    @Injector.InjectView(R.id.view_own_profile_reset_account) private Button resetAccountButton;
    @Injector.InjectView(R.id.view_profile_gift_none) private View noGifts;
    @Injector.InjectView(R.id.view_profile_pet_outfits_none) private TextView noPetOutfits;
    @Injector.InjectView(R.id.view_profile_pets_none) private TextView noPets;
    @Injector.InjectView(R.id.view_profile_showcase_none) private TextView noShowcase;
    @Injector.InjectView(R.id.view_own_profile_item_none) private TextView noItems;
    @Injector.InjectView(R.id.view_profile_spells_none) private TextView noSpells;
    @Injector.InjectView(R.id.view_profile_achievements_none) private TextView profileNoAchievements;
    @Injector.InjectView(R.id.view_profile_achievements_grid) private ExpandedGridView achievementGrid;
    @Injector.InjectView(R.id.view_profile_showcase_grid) private ExpandedGridView showcaseGrid;
    @Injector.InjectView(R.id.view_profile_showcase_container) private ViewGroup showcaseContainer;
    @Injector.InjectView(R.id.view_profile_gift_grid) private ExpandedGridView giftGrid;
    @Injector.InjectView(R.id.view_profile_gift_container) private ViewGroup giftContainer;
    @Injector.InjectView(R.id.view_profile_allies_grid) private ExpandedGridView alliesGrid;
    @Injector.InjectView(R.id.view_profile_pets_container) private ViewGroup petsContainer;
    @Injector.InjectView(R.id.view_profile_pets_grid) private ExpandedGridView petsGrid;
    @Injector.InjectView(R.id.view_profile_pets_title_container) private LinearLayout petsTitleContainer;
    @Injector.InjectView(R.id.view_profile_pet_outfits_container) private ViewGroup petOutfitsContainer;
    @Injector.InjectView(R.id.view_profile_pet_outfits_grid) private ExpandedGridView petOutfitsGrid;
    @Injector.InjectView(R.id.view_profile_pet_outfits_title) private LinearLayout petOutfitsTitleContainer;
    @Injector.InjectView(R.id.view_profile_view_pet_outfits) private TextView viewPetOutfits;
    @Injector.InjectView(R.id.view_profile_view_pets) private TextView viewPets;
    @Injector.InjectView(R.id.view_profile_view_all_spells) private TextView viewAllSpells;
    @Injector.InjectView(R.id.view_profile_spells_grid) private ExpandedGridView spellGrid;
    @Injector.InjectView(R.id.view_profile_spells_container) private View spellContainer;
    @Injector.InjectView(R.id.view_profile_view_more_tutors) private TextView viewAllTutors;
    @Injector.InjectView(R.id.view_profile_view_more_achievements) private TextView viewAchievementButton;
    @Injector.InjectView(R.id.view_profile_followers_avatar_1) private ImageView followerAvatar1;
    @Injector.InjectView(R.id.view_profile_followers_avatar_2) private ImageView followerAvatar2;
    @Injector.InjectView(R.id.view_profile_followers_avatar_3) private ImageView followerAvatar3;
    @Injector.InjectView(R.id.view_profile_friends_avatar_1) private ImageView friendAvatar1;
    @Injector.InjectView(R.id.view_profile_friends_avatar_2) private ImageView friendAvatar2;
    @Injector.InjectView(R.id.view_profile_friends_avatar_3) private ImageView friendAvatar3;

    @Injector.InjectView(R.id.view_profile_view_showcase) private TextView viewShowcase;
    @Injector.InjectView(R.id.view_own_profile_event_item_container) private LinearLayout eventItemContainer;
    @Injector.InjectView(R.id.view_own_profile_event_item_grid) private ExpandedGridView eventItemGrid;
    @Injector.InjectView(R.id.view_own_profile_view_more_items) private TextView viewItems;
    @Injector.InjectView(R.id.view_own_profile_item_grid) private ExpandedGridView itemGrid;
    @Injector.InjectView(R.id.view_own_profile_item_container) private View itemContainer;
    /**
     * Its click handler disables it to block a second tap, and onResume enables it again.
     */
    @Injector.InjectView(R.id.pet_screen) private View petScreen;
    @Injector.InjectView(R.id.pet_screen_background) private ImageView petScreenBackground;
    @Injector.InjectView(R.id.pet_screen_item_image) private ImageView petScreenItemImage;
    @Injector.InjectView(R.id.equipped_pet_name) private TextView equippedPetName;
    @Injector.InjectView(R.id.view_own_profile_owner_arrow) private View viewOwnerArrow;
    @Injector.InjectView(R.id.view_own_profile_relationship_arrow) private View viewRelationshipArrow;
    /**
     * Shown and animated by onLogin when the spinner questline has reached
     * SPINNER_FIRST_AVATAR_HOME.
     */
    @Injector.InjectView(R.id.tutorial_arrow) private ImageView tutorialArrow;
    /**
     * Badge shown by updateUI whenever the inventory reports new equipment.
     */
    @Injector.InjectView(R.id.item_badge) private View furnitureBadge;
    @Injector.InjectView(R.id.tutorial_dialogue_view) private TutorialDialogueView tutorialDialogueView;

    /**
     * Shown only when core.resetAccountEnabled is true.
     */
    @Injector.InjectView(R.id.view_own_profile_reset) protected View resetView;

    @Injector.InjectView(R.id.intelligence_text) private StatImageView intelligenceStat;
    @Injector.InjectView(R.id.strength_text) private StatImageView strengthStat;
    @Injector.InjectView(R.id.view_profile_status_container) private View statusContainer;
    @Injector.InjectView(R.id.view_profile_status_message) private TextView statusMessage;
    @Injector.InjectView(R.id.view_profile_quests_completed) private TextView profileQuestsCompleted;
    @Injector.InjectView(R.id.view_profile_bonus_strength_tutors) StatImageView bonusTutorsStrength;
    @Injector.InjectView(R.id.view_profile_bonus_intelligence_tutors) StatImageView bonusTutorsIntelligence;
    @Injector.InjectView(R.id.view_profile_bonus_strength_pet_abs) StatImageView bonusPetStrengthAbsolute;
    @Injector.InjectView(R.id.view_profile_bonus_intelligence_pet_abs) StatImageView bonusPetIntelligenceAbsolute;
    @Injector.InjectView(R.id.view_profile_bonus_strength_pet_per) StatImageView bonusPetStrengthPercentage;
    @Injector.InjectView(R.id.view_profile_bonus_intelligence_pet_per) StatImageView bonusPetIntelligencePercentage;
    @Injector.InjectView(R.id.view_profile_bonus_strength_misc_abs) StatImageView bonusMiscStrengthAbsolute;
    @Injector.InjectView(R.id.view_profile_bonus_intelligence_misc_abs) StatImageView bonusMiscIntelligenceAbsolute;
    @Injector.InjectView(R.id.view_profile_bonus_strength_misc_per) StatImageView bonusMiscStrengthPercentage;
    @Injector.InjectView(R.id.view_profile_bonus_intelligence_misc_per) StatImageView bonusMiscIntelligencePercentage;
    @Injector.InjectView(R.id.view_profile_bonus_strength_furniture_abs) StatImageView bonusFurnitureStrengthAbsolute;
    @Injector.InjectView(R.id.view_profile_bonus_intelligence_furniture_abs) StatImageView bonusFurnitureIntelligenceAbsolute;
    @Injector.InjectView(R.id.view_profile_bonus_strength_furniture_per) StatImageView bonusFurnitureStrengthPercentage;
    @Injector.InjectView(R.id.view_profile_bonus_intelligence_furniture_per) StatImageView bonusFurnitureIntelligencePercentage;
    @Injector.InjectView(R.id.view_profile_bonus_strength_awards) StatImageView bonusAwardsStrengthAbsolute;
    @Injector.InjectView(R.id.view_profile_bonus_intelligence_awards) StatImageView bonusAwardsIntelligenceAbsolute;
    @Injector.InjectView(R.id.view_profile_bonus_strength_awards_per) StatImageView bonusAwardsStrengthPercentage;
    @Injector.InjectView(R.id.view_profile_bonus_intelligence_awards_per) StatImageView bonusAwardsIntelligencePercentage;
    @Injector.InjectView(R.id.view_profile_pet_stats_title) private MagicTextView bonusPetStatTitle;
    @Injector.InjectView(R.id.view_profile_bonus_strength_relationship) StatImageView bonusRelationshipStrength;
    @Injector.InjectView(R.id.view_profile_bonus_intelligence_relationship) StatImageView bonusRelationshipIntelligence;
    @Injector.InjectView(R.id.view_profile_full_strength) private StatImageView strengthFullStat;
    @Injector.InjectView(R.id.view_profile_full_intelligence) private StatImageView intelligenceFullStat;

    @Injector.InjectView(R.id.view_profile_assassinates_lost) private StatImageView profileAssassinatesLost;
    @Injector.InjectView(R.id.view_profile_assassinates_won) private StatImageView profileAssassinatesWon;
    @Injector.InjectView(R.id.view_profile_battles_lost) private StatImageView profileBattlesLost;
    @Injector.InjectView(R.id.view_profile_battles_won) private StatImageView profileBattlesWon;
    @Injector.InjectView(R.id.view_profile_scouts_lost) private StatImageView profileScoutsLost;
    @Injector.InjectView(R.id.view_profile_scouts_won) private StatImageView profileScoutsWon;
    @Injector.InjectView(R.id.view_profile_steals_lost) private StatImageView profileStealsLost;
    @Injector.InjectView(R.id.view_profile_steals_won) private StatImageView profileStealsWon;

    @Injector.InjectView(R.id.view_profile_follow) private TextView profileFollowers;
    @Injector.InjectView(R.id.view_profile_friends) private TextView profileFriends;

    @Injector.InjectView(R.id.view_profile_owner) private TextView profileOwner;
    @Injector.InjectView(R.id.view_profile_view_owner) private View viewOwnerButton;
    @Injector.InjectView(R.id.view_profile_partner_profile) private RelativeLayout partnerProfile;
    @Injector.InjectView(R.id.view_profile_partner_name) private TextView partnerName;
    @Injector.InjectView(R.id.view_profile_relationship) private Button relationshipButton;
    /**
     * Its visibility follows profile.progressBarVisibility() in updateUI, and onProfileChange
     * shows it when the profile update is null.
     */
    @Injector.InjectView(R.id.view_profile_loading) private View loadingView;
    @Injector.InjectView(R.id.view_profile_allies_none) private View noAlliesView;
    @Injector.InjectView(R.id.view_profile_tutor) private Button viewTutors;
    @Injector.InjectView(R.id.view_profile_allies_hire) private TextView hireButton;
    @Injector.InjectView(R.id.view_profile_hire_cost) private StatImageView hireCost;

    /**
     * Attached to the scroll view's ViewTreeObserver by the touch listener that onViewCreated
     * installs, and only while shouldShowScrollTutorial is true.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollviewlistener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            // The isAnimating check turns later scroll callbacks into no-ops once the arrow has
            // been cancelled and hidden.
            if (shouldShowScrollTutorial && scrollTutorial.isAnimating()) {
                // Hide the bouncing arrow
                scrollTutorial.cancelAnimation();
                scrollTutorial.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Stays null until onLogin loads it. onResume registers observers only when it is set, and
     * onProfileChange replaces it with each non-null update.
     */
    private OwnProfile profile = null;

    /**
     * The id goes into the arguments Bundle, which Android keeps when it re-creates the fragment.
     * onLogin reads it back under the same "own_user_id" key.
     */
    public static InternalInfoFragment newInstance(int userId) {
        Bundle args = new Bundle();
        InternalInfoFragment myInfoFragment = new InternalInfoFragment();
        args.putInt("own_user_id", userId);
        myInfoFragment.setArguments(args);
        return myInfoFragment;
    }

    /**
     * Static, so every instance shares one value and the value outlives this fragment. Only
     * onLogin writes it, always to true, and the shown code never resets it, so the touch listener
     * keeps watching scrolls afterwards.
     */
    private static boolean shouldShowScrollTutorial = false;

    /**
     * Builds the row for one individual war round. showGuildRounds always passes a null holder, so
     * each call inflates a fresh row and looks up its child views once. The holder keeps the round
     * so updateRound can recompute its phase on every tick.
     */
    private View getAndUpdateViewForRound(GuildWarRound round, InternalInfoFragment.GuildEventViewHolder view, ViewGroup parent) {
        if (view == null) {
            view = new InternalInfoFragment.GuildEventViewHolder();
            view.view = getLayoutInflater().inflate(R.layout.guild_profile_round_item, parent, false);
            view.guildEventAvatar = (ImageView) view.view.findViewById(R.id.guild_profile_round_avatar);
            view.guildEventName = (TextView) view.view.findViewById(R.id.guild_profile_event_name);
            view.guildEventRoundName = (TextView) view.view.findViewById(R.id.guild_profile_round_name);
            view.guildEventStatus = (TextView) view.view.findViewById(R.id.guild_profile_round_status);
            view.guildEventCountdown = (TextView) view.view.findViewById(R.id.guild_profile_round_countdown);
            view.guildEventCountdownLabel = (TextView) view.view.findViewById(R.id.guild_profile_round_countdown_label);
            view.guildEventButton = (Button) view.view.findViewById(R.id.guild_profile_round_view_button);
        }
        view.round = round;

        view.guildEventName.setText(round.seasonName);
        view.guildEventRoundName.setText(round.name);
        view.guildEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap fetches a GuildWarRoundDetail behind a progress message, and onResult
                // opens IndividualRoundSignupActivity with that result as the "round" extra, so
                // the signup screen gets the fetched detail rather than the list entry.
                core.guildManager.getIndividualRound(round.id, getBaseActivity().new ProgressCallback<GuildWarRoundDetail>(ActivityUtils.tr(R.string.guild_profile_loading_round), true) {
                    @Override
                    protected void onResult(GuildWarRoundDetail result) {
                        Intent intent = new Intent(getContext(), IndividualRoundSignupActivity.class);
                        intent.putExtra("round", result);
                        startActivity(intent);
                    }
                });
            }
        });
        // The fragment keeps a single countdown timer. The previous timer is cancelled, and a new
        // one runs this holder's task at once and then every 1000 ms. A cancelled java.util.Timer
        // cannot take new tasks, which is why a new Timer is created each time.
        UpdateRoundCountDownTask updateRoundCountDownTask = new UpdateRoundCountDownTask(view);
        if (ownProfileTimer != null) {
            ownProfileTimer.cancel();
        }
        ownProfileTimer = new Timer();
        ownProfileTimer.scheduleAtFixedRate(updateRoundCountDownTask, 0, 1000);
        // Called directly as well, so the countdown and status text are filled in before the row
        // is added, not only after the first tick reaches the main thread.
        view.updateRound();
        return view.view;
    }

    /**
     * Returns without touching guildEventLayout when there are no individual war rounds. Otherwise
     * it makes the layout visible and clears the list before adding rows, so a second call
     * rebuilds the list instead of adding duplicate rows.
     */
    private void showGuildRounds(OwnProfile profile) {
        if(profile.individualWarRounds == null || profile.individualWarRounds.size() <= 0){
            return;
        }
        guildEventLayout.setVisibility(View.VISIBLE);
        guildEventList.removeAllViews();
        for (GuildWarRound round : profile.individualWarRounds) {
            guildEventList.addView(getAndUpdateViewForRound(round, null, guildEventList));
        }
    }

    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing guild profile activity forward instead of
     * stacking a new one. When the player has no guild info, the intent is sent without a
     * "guild_id" extra.
     */
    public void viewClan(View v) {
        core.firebaseAnalytics.logEvent(FIREBASE_OWN_PROFILE_CLAN_TAG, new Bundle());
        Intent guildProfileActivity = ActivityUtils.appIntent(GuildProfileCommonActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (profile.guildUserInfo != null) {
            guildProfileActivity.putExtra("guild_id", profile.guildUserInfo.guildId);
        }
        startActivity(guildProfileActivity);
    }

    /**
     * The analytics event is logged on every tap, but a profile opens only when the player has an
     * owner.
     */
    public void viewOwner(View v) {
        core.firebaseAnalytics.logEvent(FIREBASE_OWN_PROFILE_OWNER_TAG, new Bundle());
        if(profile.owner != null){
            ViewProfileCommonActivity.startProfileActivity(getContext(), profile.owner.userId);
        }
    }

    /**
     * Copied from profile.partnerId near the end of updateUI, where 0 means no partner. The
     * partner-avatar block earlier in updateUI reads it before that copy, so it sees the value
     * stored by the previous updateUI call; the partner click handler in onViewCreated reads it
     * too.
     */
    private int partnerId = 0;

    /**
     * Falls back to "No Club" and an empty position when gi or its guildName is null. The avatar
     * is fetched whenever gi is non-null, even without a name, and placeholder_clubavatar is shown
     * until the image arrives.
     */
    protected void updateGuildInfo(final BaseProfile.GuildUserInfo gi) {
        String clanName = "No Club";
        String clanPosition = "";
        if (gi != null) {
            if (gi.guildName != null) {
                clanName = gi.guildName;
                clanPosition = gi.title;
            }
            core.mediaStore.fetchGroupAvatarImage(gi.guildAvatarId, R.drawable.placeholder_clubavatar, clanAvatar);
        }
        profileClanName.setText(clanName);
        profileClanPosition.setText(clanPosition);

        // gi.title can be null, which is why null is checked before equalsIgnoreCase.
        if(clanPosition == null || clanPosition.equalsIgnoreCase("")) {
            profileClanPosition.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the password flow when the account store reports channel 20 as authorized, and the
     * plain double confirmation otherwise.
     */
    public void resetAccountButtonClicked(View v) {
        core.firebaseAnalytics.logEvent(FIREBASE_OWN_PROFILE_RESET_TAG, new Bundle());
        if (core.accountStore.hasAuthorizedChannel(20)) {
            resetAccountWithATA();
        } else {
            resetAccountPlain();
        }
    }

    /**
     * Confirms twice. The first dialog's confirm button opens a second, more insistent dialog, and
     * only that dialog calls resetAccount. When the reset returns, the app's launch intent is
     * rebuilt, core is restarted and the launch activity is started again.
     */
    private void resetAccountPlain() {
        ActivityUtils.showConfirmationDialog(getActivity(), ActivityUtils.tr(R.string.view_own_profile_reset_confirm), R.string.view_own_profile_reset, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // We have to do this twice.
                ActivityUtils.showConfirmationDialog(getActivity(), ActivityUtils.tr(R.string.view_own_profile_reset_insist), R.string.view_own_profile_reset, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        core.loginManager.resetAccount(getBaseActivity().new ProgressCallback<Void>(ActivityUtils.tr(R.string.view_own_profile_resetting)) {
                            @Override
                            protected void onResult(Void nothing) throws RemoteClient.FriendlyException {
                                Intent i = getContext().getPackageManager()
                                        .getLaunchIntentForPackage(getContext().getPackageName());
                                // CLEAR_TOP removes any activities above the launch activity when
                                // it is already on the stack, so the user does not come back to
                                // this profile after the reset.
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                core.restart();
                                startActivity(i);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Builds a password prompt from the reset_account_query layout. The recovery view opens the
     * password_reset_url string with ACTION_VIEW. Reset reads the typed text, dismisses the dialog
     * and passes the password to resetAccount, then restarts the app the same way
     * resetAccountPlain does. Cancel only dismisses the dialog.
     */
    private void resetAccountWithATA() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Enter your Nimbus password");
        builder.setMessage("Your account is associated with a Nimbus account. Provide a password to reset account.");
        View view = View.inflate(getActivity(), R.layout.reset_account_query, null);
        builder.setView(view);

        final EditText passwordText = view.findViewById(R.id.reset_account_query_password);

        view.findViewById(R.id.reset_account_query_recovery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getResources().getString(R.string.password_reset_url);
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
        });

        builder.setPositiveButton("Reset", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String password = passwordText.getText().toString();
                dialog.dismiss();
                core.loginManager.resetAccount(password, getBaseActivity().new ProgressCallback<Void>(ActivityUtils.tr(R.string.view_own_profile_resetting)) {
                    @Override
                    protected void onResult(Void nothing) throws RemoteClient.FriendlyException {
                        Intent i = getContext().getPackageManager()
                                .getLaunchIntentForPackage(getContext().getPackageName());
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        core.restart();
                        startActivity(i);
                    }
                });
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * There are small timers associated with each pet which updates it every second
     * we hold a reference so we can kill each timer when we exit the view.
     */
    private ArrayList<Timer> petTimers = new ArrayList<>();

    /**
     * Cancels each pet timer, skipping null entries, and empties the list. updateUI calls it
     * before creating a new PetGridAdapter and onPause calls it, so no pet timer keeps posting to
     * the main thread for a grid that is no longer shown.
     */
    public void destroyTimers() {

        if (petTimers != null) {
            for (Timer t : petTimers) {
                if (t != null) {
                    t.cancel();
                }
            }
            petTimers.clear();
        }
    }


    /**
     * Observers are registered only after onLogin has loaded the profile. The profile and the
     * player both report through profileChanged, and the account store through
     * accountStoreChanged. petTimers gets a fresh list, and the pet screen is re-enabled after its
     * one-tap guard.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (profile != null) {
            observe(profile, profileChanged);
            observe(core.accountStore.getPlayer(), profileChanged);
            observe(core.accountStore, accountStoreChanged);
        }
        petTimers = new ArrayList<>();
        petScreen.setEnabled(true);
    }

    /**
     * Reads the own user id and loads the OwnProfile. A ModelException stops it early and leaves
     * profile null, so neither updateUI nor the observers in onResume run. Otherwise it sets the
     * gifts link, builds the guild round rows, requests the points store for the username change
     * price, draws the screen and picks a tutorial hint.
     */
    @Override
    public void onLogin() {
        super.onLogin();
        ownUserId = getArguments().getInt("own_user_id");
        try{
            profile = OwnProfile.get(OwnProfile.class, ownUserId);
        }catch(ModelException e){
            e.printStackTrace();
            return;
        }
        setGiftShowing();
        showGuildRounds(profile);

        enterRoomButton.setVisibility(View.VISIBLE);
        // The points store arrives asynchronously, and a null result leaves nameCost and
        // useNameToken unchanged.
        core.pointsManager.getPointsStore(getBaseActivity().new UICallback<PointsStore>() {
            @Override
            protected void onResult(PointsStore nothing) throws RemoteClient.FriendlyException {
                if(nothing != null) {
                    nameCost = nothing.nameCost;
                    useNameToken = nothing.useNameToken;
                }
            }
        });
        petTimers = new ArrayList<>();
        updateUI();
        // check for tutorials to enable
        MiniTutorialStateManager tutorialStateManager = MiniTutorialStateManager.getInstance();
        // Moving FIRST_WIN on to FIRST_AVATAR_HOME makes the next check true at once, so a player
        // who has just won the first spin sees the arrow on this visit.
        if (tutorialStateManager.getState(MiniTutorialStateManager.SPINNER) == SpinnerQuestline.SPINNER_FIRST_WIN) {
            tutorialStateManager.incStateUpTo(MiniTutorialStateManager.SPINNER, SpinnerQuestline.SPINNER_FIRST_AVATAR_HOME);
        }
        if (tutorialStateManager.getState(MiniTutorialStateManager.SPINNER) == SpinnerQuestline.SPINNER_FIRST_AVATAR_HOME) {
            tutorialArrow.setVisibility(View.VISIBLE);
            tutorialArrow.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.tutorial_button_up_down));
        } else if (tutorialStateManager.getState(MiniTutorialStateManager.PET_CARE) == MiniTutorial.ENTRY ||
                MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.BOX) == MiniTutorial.ENTRY) {
            shouldShowScrollTutorial = true;
            scrollTutorial.setVisibility(View.VISIBLE);
            scrollTutorial.playAnimation();
        }
    }

    /**
     * onResume passes this observer for both the profile and the player, and both forward to
     * onProfileChange.
     */
    ObserverFragment.Observes<OwnProfile> profileChanged = new BaseObserves<OwnProfile>() {
        @Override
        public void onUpdate(OwnProfile profile, Object key) {
            onProfileChange(profile, key);
        }
    };
    ObserverFragment.Observes<AccountStore> accountStoreChanged = new BaseObserves<AccountStore>() {
        @Override
        public void onUpdate(AccountStore accountStore, Object key) {
            onAccountStoreChange(accountStore, key);
        }
    };

    /**
     * A null update puts the screen into its loading state. A non-null one becomes the current
     * profile, but this method redraws only while the fragment is resumed; an update that arrives
     * otherwise is stored without being drawn.
     */
    private void onProfileChange(OwnProfile profile, Object key) {
        if (profile == null) {
            loadingView.setVisibility(View.VISIBLE);
            mainContainer.setVisibility(View.INVISIBLE);
        } else {
            this.profile = profile;

            if (resumed) {
                updateUI();
            }
        }
    }

    //just a way to redraw the profile avatar, if it updates somewhere
    private void onAccountStoreChange(AccountStore accountStore, Object key) {
        // Only the avatar is refreshed here, using the player's avatar type, id and superpower
        // expiry, not the rest of the screen.
        Player player = accountStore.getPlayer();
        core.mediaStore.fetchAvatarImage(player.avatarType, player.avatarId, player.superpowerExpireDate, false, profileAvatar);
    }

    /**
     * Serves both as the row cap for the outfit, pet and showcase grids and as the divisor that
     * turns the showcase item count into a row count.
     */
    private int MAX_ROWS_SHOWCASE = 3;

    /**
     * Map the last-event rank 0, 1 or 2 to drawable names that getIdentifier resolves at run time.
     * Any other rank gets no label and no sparkle.
     */
    private Map<Integer, String> rankToImageTileBgName = new HashMap<>();
    private Map<Integer, String> rankToImageLabelName = new HashMap<>();

    private HashSet<Integer> itemsRemoved = new HashSet<>();

    /**
     * updateUI calls this on every redraw. put replaces the same three keys each time, so repeated
     * calls leave both maps unchanged.
     */
    protected void setupRankDrawableMap() {
        rankToImageTileBgName.put(0, "bg_tile_gold_repeat");
        rankToImageTileBgName.put(1, "bg_tile_silver_repeat");
        rankToImageTileBgName.put(2, "bg_tile_bronze_repeat");

        rankToImageLabelName.put(0, "label_profile_gold");
        rankToImageLabelName.put(1, "label_profile_silver");
        rankToImageLabelName.put(2, "label_profile_bronze");
    }

    /**
     * Redraws the whole screen from profile and the account store. While the profile is not
     * presentable, only the loading state is set. Otherwise each section is filled in turn, and
     * each grid with an empty source swaps to its "none" label. profile must be non-null, which
     * onLogin and onProfileChange both ensure before calling.
     */
    @SuppressWarnings("ResourceType")
    private void updateUI() {
        //this a visibility setting method.  Depends on profile still being loaded or not
        loadingView.setVisibility(profile.progressBarVisibility());

        // Before the profile is presentable, the main container stays hidden and no section below
        // is touched.
        if (!profile.isPresentable()) {
            mainContainer.setVisibility(View.INVISIBLE);
        } else {
            mainContainer.setVisibility(View.VISIBLE);
            final Player player = core.accountStore.getPlayer();

            // clan
            updateGuildInfo(profile.guildUserInfo);

            profileUsername.setText(player.username);
            // Newlines become spaces so the status stays on one line. A null status shows the
            // no-status string instead.
            statusMessage.setText(profile.statusMessage != null ? Emoji.convertImageEmojiIfNeeded(profile.statusMessage.replace('\n', ' ')) : ActivityUtils.tr(R.string.view_profile_status_no_status_msg));
            profileQuestsCompleted.setText(TunaUtility.formatDecimal(profile.missionsCompleted));

            hireCost.setText(TunaUtility.formatDecimal(profile.value));

            // Only achievements 1, 2, 3 and 4 are requested from the accolades.
            ImmutableList<Integer> achievementIds = ImmutableList.of(1, 2, 3, 4);
            ImmutableList<PlayerAchievement> awards = core.accountStore.getAccolades().getAchievements(achievementIds);

            float density = getResources().getDisplayMetrics().density;


            if (awards.size() <= 0) {
                profileNoAchievements.setVisibility(View.VISIBLE);
                achievementGrid.setVisibility(View.GONE);
                viewAchievementButton.setVisibility(View.GONE);
            } else {
                // Awards use two rows of grid cells. For example, at density 2 with a laid-out
                // grid 1080 px wide, the cap is 13, so all four requested awards fit.
                int maxItems = maxItemsToDisplayForGrid(achievementGrid.getWidth(), 2);
                List<PlayerAchievement> displayedAwards = new ArrayList<>();
                for (int i = 0, len = awards.size(); i < maxItems && i < len; i++) {
                    displayedAwards.add(awards.get(i));
                }

                achievementGrid.setAdapter(new AwardGridAdapter(displayedAwards));

                profileNoAchievements.setVisibility(View.GONE);
                achievementGrid.setVisibility(View.VISIBLE);
                viewAchievementButton.setVisibility(View.VISIBLE);
            }

            // The listener is attached even when the button is hidden because there are no awards.
            viewAchievementButton.setOnClickListener((v) -> {
                final Intent in = ActivityUtils.appIntent(ViewAchievementsCommonActivity.class);
                in.putExtra("user_id", player.userId);
                in.putExtra("username", player.username);
                startActivity(in);
            });

            statusMessage.setSelected(true);


            // With no owner, the owner row shows the profile_no_owner string and hides its arrow.
            String ownerName = profile.owner != null ? profile.owner.username : getString(R.string.profile_no_owner);
            profileOwner.setText(ownerName);
            if (profile.owner != null) {
                core.mediaStore.fetchAvatarImage(profile.owner.avatarType, profile.owner.avatarId, profile.owner.superpowerExpireDate, true, ownerAvatar);
                viewOwnerArrow.setVisibility(View.VISIBLE);
            } else {
                viewOwnerArrow.setVisibility(View.GONE);
            }

            // The partner avatar is handled only while visible. It first shows the relationship
            // icon and then swaps in the partner's avatar when Profile.get returns a profile with
            // a username for partnerId. A ModelException is printed and leaves the icon in place.
            if (partnerAvatar != null && partnerAvatar.getVisibility() == View.VISIBLE) {
                partnerAvatar.setImageResource(R.drawable.icon_relationship);
                Profile partnerProfile = null;
                try {
                    partnerProfile = Profile.get(Profile.class, partnerId);
                } catch (ModelException e) {
                    e.printStackTrace();
                }
                //string of nothing is null, not blank
                if (partnerProfile != null && partnerProfile.username != null) {
                    core.mediaStore.fetchAvatarImage(partnerProfile.getPlayerAvatar(), true, partnerAvatar);
                }
                viewRelationshipArrow.setVisibility(View.VISIBLE);
            } else {
                viewRelationshipArrow.setVisibility(View.GONE);
            }

            viewShowcase.setEnabled(true);
            viewPets.setEnabled(true);
            core.mediaStore.fetchAvatarImage(player.avatarType, player.avatarId, player.superpowerExpireDate, false, profileAvatar);
            // The two small stats show the profile's clanBonus attack and spy attack.
            strengthStat.setText(TunaUtility.formatDecimal(profile.clanBonus.attack));
            intelligenceStat.setText(TunaUtility.formatDecimal(profile.clanBonus.spyAttack));

            // Example: 30 wins and 10 losses give 30 × 100 / 40 = 75, so the rows read "30 (75%)"
            // and "10 (25%)". The lost percentage is 100 minus the won one, so the two always add
            // up to 100 even after truncation. With no fights at all, percentageOfTotal returns 0
            // and the lost row shows 100%.
            int battlePer = (int) percentageOfTotal(
                    profile.fightsWonOffensive + profile.fightsWonDefensive,
                    profile.fightsWonOffensive + profile.fightsWonDefensive +
                            profile.fightsLostOffensive + profile.fightsLostDefensive);
            int stealsPer = (int) percentageOfTotal(
                    profile.stealsWonOffensive + profile.stealsWonDefensive,
                    profile.stealsWonOffensive + profile.stealsWonDefensive +
                            profile.stealsLostDefensive + profile.stealsLostOffensive);
            int assassinatePer = (int) percentageOfTotal(
                    profile.assassinatesWonOffensive + profile.assassinatesWonDefensive,
                    profile.assassinatesWonOffensive + profile.assassinatesWonDefensive +
                            profile.assassinatesLostDefensive + profile.assassinatesLostOffensive);
            int scoutsPer = (int) percentageOfTotal(
                    profile.scoutsWonOffensive + profile.scoutsWonDefensive,
                    profile.scoutsWonOffensive + profile.scoutsWonDefensive +
                            profile.scoutsLostDefensive + profile.scoutsLostOffensive);

            profileBattlesWon.setText(TunaUtility.formatDecimal(
                    profile.fightsWonOffensive + profile.fightsWonDefensive) +
                    " (" + TunaUtility.formatDecimal(battlePer) + "%)");
            profileBattlesLost.setText(TunaUtility.formatDecimal(
                    profile.fightsLostOffensive + profile.fightsLostDefensive) +
                    " (" + TunaUtility.formatDecimal(100 - battlePer) + "%)");

            profileStealsWon.setText(TunaUtility.formatDecimal(
                    profile.stealsWonOffensive + profile.stealsWonDefensive) +
                    " (" + TunaUtility.formatDecimal(stealsPer) + "%)");
            profileStealsLost.setText(TunaUtility.formatDecimal(
                    profile.stealsLostDefensive + profile.stealsLostOffensive) +
                    " (" + TunaUtility.formatDecimal(100 - stealsPer) + "%)");

            profileAssassinatesWon.setText(TunaUtility.formatDecimal(
                    profile.assassinatesWonOffensive + profile.assassinatesWonDefensive) +
                    " (" + TunaUtility.formatDecimal(assassinatePer) + "%)");
            profileAssassinatesLost.setText(TunaUtility.formatDecimal(
                    profile.assassinatesLostDefensive + profile.assassinatesLostOffensive) +
                    " (" + TunaUtility.formatDecimal(100 - assassinatePer) + "%)");

            profileScoutsWon.setText(TunaUtility.formatDecimal(
                    profile.scoutsWonOffensive + profile.scoutsWonDefensive) +
                    " (" + TunaUtility.formatDecimal(scoutsPer) + "%)");
            profileScoutsLost.setText(TunaUtility.formatDecimal(
                    profile.scoutsLostDefensive + profile.scoutsLostOffensive) +
                    " (" + TunaUtility.formatDecimal(100 - scoutsPer) + "%)");

            // Update weapon, armour and misc stats
            List<PlayerItem> items = new ArrayList<>(core.accountStore.getInventory().getItems((Item.Type) null).values().asList());
            ImmutableList.Builder<PlayerItem> miscItems = ImmutableList.builder();
            for (PlayerItem i : items) {
                if (core.techTree.getItem(i.id).getSortType() != Item.SortType.ACHIEVEMENT_BONUS
                        && core.techTree.getItem(i.id).getType() != Item.Type.ATTACK
                        && core.techTree.getItem(i.id).getType() != Item.Type.DEFENSE
                        && core.techTree.getItem(i.id).getType() != Item.Type.SPY_ATTACK
                        && core.techTree.getItem(i.id).getType() != Item.Type.SPY_DEFENSE
                        // Avatars count only when equipped.
                        && !(core.techTree.getItem(i.id).getType() == Item.Type.AVATAR && i.getEquippedCount() <= 0)) {
                    miscItems.add(i);
                }
            }

            // Full attack & spy attack
            strengthFullStat.setText(TunaUtility.formatDecimal(core.accountStore.getMaxAttack()));
            intelligenceFullStat.setText(TunaUtility.formatDecimal(core.accountStore.getMaxSpyAttack()));

            // Attack & spy attack bonus provided by tutors.
            bonusTutorsStrength.setText("+" + TunaUtility.formatDecimal(core.accountStore.getClanStats().getAttackBonus()));
            bonusTutorsIntelligence.setText("+" + TunaUtility.formatDecimal(core.accountStore.getClanStats().getSpyAttackBonus()));

            // Misc max bonus: twice the max attack/spy attack plus four times the tutor and relationship bonuses
            long maxBonusStrength = (core.accountStore.getMaxAttack() << 1) +
                    // Factor in effects provided by tutors
                    (core.accountStore.getClanStats().getAttackBonus() << 2) + (core.coupleManager.getCoupleProfile().attackBonus << 2);
            long maxBonusIntelligence = (core.accountStore.getMaxSpyAttack() << 1) +
                    // Factor in effects provided by tutors
                    (core.accountStore.getClanStats().getSpyAttackBonus() << 2) + (core.coupleManager.getCoupleProfile().spyattackBonus << 2);

            // Misc percentage bonus from misc items and avatars for strength and intelligence.
            double miscPercentageStrengthBonus = core.accountStore.getInventory().getAttackPercentageBonusFromMisc(miscItems.build()) +
                    core.accountStore.getInventory().getAttackPercentageBonusFromAvatar(miscItems.build());
            double miscPercentageIntelligenceBonus = core.accountStore.getInventory().getSpyAttackPercentageBonusFromMisc(miscItems.build()) +
                    core.accountStore.getInventory().getSpyAttackPercentageBonusFromAvatar(miscItems.build());

            // Equipped pets feed both the pet bonus rows here and the equipped-pet panel further
            // down.
            ImmutableList<UserCompanion> equippedPets = core.accountStore.getInventory().getEquippedPets();

            // When hidePets is set, the title and the four pet bonus rows are hidden and not
            // filled in.
            if (core.accountStore.hidePets) {
                bonusPetStatTitle.setVisibility(View.GONE);
                bonusPetIntelligenceAbsolute.setVisibility(View.GONE);
                bonusPetStrengthAbsolute.setVisibility(View.GONE);
                bonusPetStrengthPercentage.setVisibility(View.GONE);
                bonusPetIntelligencePercentage.setVisibility(View.GONE);
            } else {
                bonusPetIntelligenceAbsolute.setText("+" + TunaUtility.formatFloatDecimal((core.accountStore.getInventory().getSpyAttackBonusFromPets(equippedPets))));
                bonusPetStrengthAbsolute.setText("+" + TunaUtility.formatFloatDecimal((core.accountStore.getInventory().getAttackBonusFromPets(equippedPets))));
                // The percentage bonuses are cast to long before formatting, which truncates them:
                // a bonus of 12.7 is shown as "+12%".
                bonusPetStrengthPercentage.setText("+" + TunaUtility.formatFloatDecimal((long) core.accountStore.getInventory().getAttackPercentageBonusFromPets(equippedPets)) + "%");
                bonusPetIntelligencePercentage.setText("+" + TunaUtility.formatFloatDecimal((long) core.accountStore.getInventory().getSpyAttackPercentageBonusFromPets(equippedPets)) + "%");
            }

            // The misc absolute rows carry a second line with the max computed above.
            bonusMiscIntelligenceAbsolute.setText("+" + TunaUtility.formatFloatDecimal(core.accountStore.getInventory().getSpyAttackBonusFromMisc(miscItems.build()))
                    + "\nMax: " + TunaUtility.formatFloatDecimal(maxBonusIntelligence));
            bonusMiscStrengthAbsolute.setText("+" + TunaUtility.formatFloatDecimal(core.accountStore.getInventory().getAttackBonusFromMisc(miscItems.build()))
                    + "\nMax: " + TunaUtility.formatFloatDecimal(maxBonusStrength));
            bonusMiscStrengthPercentage.setText("+" + TunaUtility.formatFloatDecimal((long) miscPercentageStrengthBonus) + "%");
            bonusMiscIntelligencePercentage.setText("+" + TunaUtility.formatFloatDecimal((long) miscPercentageIntelligenceBonus) + "%");

            bonusFurnitureIntelligenceAbsolute.setText("+" + TunaUtility.formatFloatDecimal((core.accountStore.getInventory().getSpyAttackBonusFromFurniture(miscItems.build()))));
            bonusFurnitureStrengthAbsolute.setText("+" + TunaUtility.formatFloatDecimal((core.accountStore.getInventory().getAttackBonusFromFurniture(miscItems.build()))));
            bonusFurnitureStrengthPercentage.setText("+" + TunaUtility.formatFloatDecimal((long) core.accountStore.getInventory().getAttackPercentageBonusFromFurniture(miscItems.build())) + "%");
            bonusFurnitureIntelligencePercentage.setText("+" + TunaUtility.formatFloatDecimal((long) core.accountStore.getInventory().getSpyAttackPercentageBonusFromFurniture(miscItems.build())) + "%");

            // The relationship bonus comes from the couple profile, the same values that feed the
            // max computation above.
            bonusRelationshipStrength.setText("+" + TunaUtility.formatDecimal(core.coupleManager.getCoupleProfile().attackBonus));
            bonusRelationshipIntelligence.setText("+" + TunaUtility.formatDecimal(core.coupleManager.getCoupleProfile().spyattackBonus));

            bonusAwardsStrengthAbsolute.setText("+"+TunaUtility.formatDecimal(core.accountStore.getAccolades().getAchievementAttackBonus()));
            bonusAwardsIntelligenceAbsolute.setText("+"+TunaUtility.formatDecimal(core.accountStore.getAccolades().getAchievementSpyAttackBonus()));

            bonusAwardsIntelligencePercentage.setText("+"+TunaUtility.formatDecimal(core.accountStore.getAccolades().getAchievementSpyAttackPercentageBonus())+"%");
            bonusAwardsStrengthPercentage.setText("+"+TunaUtility.formatDecimal(core.accountStore.getAccolades().getAchievementAttackPercentageBonus())+"%");


            // Friends and followers
            ImageView[] friendsViewHolder = new ImageView[] { friendAvatar1, friendAvatar2, friendAvatar3 };
            ImageView[] followersViewHolder = new ImageView[] { followerAvatar1, followerAvatar2, followerAvatar3 };

            int friendCount = profile.friendCount;
            int followerCount = profile.followerCount;
            profileFriends.setText(TunaUtility.formatDecimal(friendCount));
            profileFollowers.setText(TunaUtility.formatDecimal(followerCount));

            setAvatarCircles(friendCount,friendsViewHolder,profile.friends);
            setAvatarCircles(followerCount,followersViewHolder,profile.followers);

            // Row heights for the grid containers.
            int allyHeight = (int) (100 * density + 0.5f);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, allyHeight + 10);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, allyHeight);

            // Allies
            if (profile.clanMembers.size() > 0) {
                int maxItems = maxItemsToDisplayForGrid(alliesGrid.getWidth(), 2);
                List<Player> allies = new ArrayList<>();
                for (int i = 0, len = profile.clanMembers.size(); i < maxItems && i < len; i++) {
                    allies.add(profile.clanMembers.get(i));
                }
                alliesGrid.setAdapter(new AlliesGridAdapter(allies));
                alliesGrid.setVisibility(View.VISIBLE);
                noAlliesView.setVisibility(View.GONE);
                viewAllTutors.setVisibility(View.VISIBLE);
            } else {
                alliesGrid.setVisibility(View.GONE);
                noAlliesView.setVisibility(View.VISIBLE);
                viewAllTutors.setVisibility(View.GONE);
                hireButton.setOnClickListener((v) -> {
                    startActivity(ActivityUtils.appIntent(HireAlliesCommonActivity.class));
                });
            }
            relationshipButton.setOnClickListener((v) -> {
                startActivity(ActivityUtils.appIntent(RelationshipHomeActivity.class));

            });
            viewTutors.setOnClickListener((v) -> {
                startActivity(ActivityUtils.appIntent(MyAlliesCommonActivity.class));

            });

            // 1. Add equipment to item list
            List<PlayerItem> abiItems = new ArrayList<>();
            abiItems.addAll(core.accountStore.getInventory().getItems(Item.Type.ATTACK).values());
            abiItems.addAll(core.accountStore.getInventory().getItems(Item.Type.DEFENSE).values());
            abiItems.addAll(core.accountStore.getInventory().getItems(Item.Type.SPY_ATTACK).values());
            abiItems.addAll(core.accountStore.getInventory().getItems(Item.Type.SPY_DEFENSE).values());

            // 2. Add public, avatar, sticker and speaker items to item list
            abiItems.addAll(core.accountStore.getInventory().getItems(Item.Type.PERMANENT_PUBLIC).values());
            abiItems.addAll(core.accountStore.getInventory().getItems(Item.Type.AVATAR).values());
            abiItems.addAll(core.accountStore.getInventory().getItems(Item.Type.STICKER).values());
            abiItems.addAll(core.accountStore.getInventory().getItems(Item.Type.SPEAKER).values());

            // 3. remove achievement bonus and regen items.
            Iterator<PlayerItem> itAbi = abiItems.iterator();
            while (itAbi.hasNext()) {
                PlayerItem i = itAbi.next();
                Item it = core.techTree.getItem(i.id);
                if (it.getSortType() == Item.SortType.ACHIEVEMENT_BONUS || it.getSortType() == Item.SortType.REGEN) {
                    // Removing through the iterator lets the list shrink while it is being walked
                    // without a ConcurrentModificationException.
                    itAbi.remove();
                }
            }

            // If we have some items, limit to rows to fit in grid.
            if (abiItems.size() > 0) {
                List<PlayerItem> iItems = new ArrayList<>();
                List<PlayerItem> tempList = new ArrayList<>();
                tempList.addAll(abiItems);
                Collections.sort(tempList, new Comparator<PlayerItem>() {
                            @Override
                            public int compare(PlayerItem o1, PlayerItem o2) {
                                Item item1 = core.techTree.getItem(o1.id);
                                Item item2 = core.techTree.getItem(o2.id);
                                return item1.compareTo(item2);
                            }
                        }
                );
                // Sorting by Item.compareTo and then reversing puts the highest-ordered items
                // first, so the grid shows the top maxItems of them.
                Collections.reverse(tempList);
                Iterator<PlayerItem> iterator = tempList.iterator();
                PlayerItem pII = iterator.next();

                int maxItems = maxItemsToDisplayForGrid(itemGrid.getWidth(), 2);
                // Each pass adds the current item and then advances. The loop stops after maxItems
                // items or when the iterator runs out: with a cap of 13, 5 items give 5 and 20
                // items give 13.
                for (int i = 0; i < maxItems; i++) {
                    iItems.add(pII);
                    if (iterator.hasNext()) {
                        pII = iterator.next();
                    } else {
                        break;
                    }
                }
                ItemGridPIMDAdapter itemGridAdapter = new ItemGridPIMDAdapter(iItems);
                itemGrid.setAdapter(itemGridAdapter);

                // Replaced by params a few lines down, so the fixed height is what the container
                // ends up with.
                itemContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                // Shows the "view more" link when all items at 78 dp each need more than two grid
                // widths. Example at density 2: 10 items need 156 × 10 = 1,560 px against 2 ×
                // 1,080 = 2,160, so the link is hidden. Before layout the grid width is 0, so any
                // item makes the link visible.
                int totalSize = (int) (density * 78 + 0.5f) * abiItems.size();
                int containerSize = itemGrid.getWidth() * 2;
                if (totalSize <= containerSize) {
                    viewItems.setVisibility(View.GONE);
                } else {
                    viewItems.setVisibility(View.VISIBLE);
                }
                itemContainer.setLayoutParams(params);
                noItems.setVisibility(View.GONE);
                itemGrid.setVisibility(View.VISIBLE);
            } else {
                itemGrid.setVisibility(View.GONE);
                noItems.setVisibility(View.VISIBLE);
            }

            // Spells
            List<PlayerItem> spells = new ArrayList<>();
            spells.addAll(core.accountStore.getInventory().getItems(Item.Type.ACTIVE_TRANSIENT).values());
            if (spells.size() > 0) {
                // Spells use a single row, and the cap is taken from itemGrid's width even though
                // the spells go into spellGrid.
                int maxItems = maxItemsToDisplayForGrid(itemGrid.getWidth(), 1);
                List<PlayerItem> files = new ArrayList<>();
                for (int i = 0, len = spells.size(); i < maxItems && i < len; i++) {
                    files.add(spells.get(i));
                }

                ItemGridSpellAdapter spellGridAdapter = new ItemGridSpellAdapter(files);
                spellGrid.setAdapter(spellGridAdapter);

                // if there are more spells than shown
                if (files.size() < spells.size()) {
                    viewAllSpells.setVisibility(View.VISIBLE);
                } else {
                    viewAllSpells.setVisibility(View.GONE);
                }

                spellContainer.setLayoutParams(params);
                noSpells.setVisibility(View.GONE);
                spellGrid.setVisibility(View.VISIBLE);
            } else {
                noSpells.setVisibility(View.VISIBLE);
                spellGrid.setVisibility(View.GONE);
                viewAllSpells.setVisibility(View.GONE);
            }

            // Pet outfits
            ImmutableList.Builder<UserCompanionSkin> allPetSkins = ImmutableList.builder();
            allPetSkins.addAll(core.accountStore.getInventory().getAllUserPetSkins());
            ImmutableList<UserCompanionSkin> outfits = allPetSkins.build();

            if (outfits.size() > 0) {
                // The immutable list is copied into an ArrayList first because Collections.sort
                // needs a mutable list; sorting an ImmutableList throws
                // UnsupportedOperationException.
                List<UserCompanionSkin> tempOutfits = new ArrayList<>();
                tempOutfits.addAll(outfits);

                // Ascending by each skin's sortRank from the tech tree.
                Collections.sort(tempOutfits, new Comparator<UserCompanionSkin>() {
                    @Override
                    public int compare(UserCompanionSkin o1, UserCompanionSkin o2) {
                        CompanionSkin companionSkin = core.techTree.getCompanionSkin(o1.skinId);
                        CompanionSkin otherSkin = core.techTree.getCompanionSkin(o2.skinId);
                        return Integer.compare(companionSkin.sortRank, otherSkin.sortRank);
                    }
                });

                List<UserCompanionSkin> outfitsToShow = new ArrayList<>();
                Iterator<UserCompanionSkin> iterator = tempOutfits.iterator();
                // If we have some items, limit to rows to fit in grid.
                UserCompanionSkin outfit = iterator.next();
                // Outfits, pets and the showcase all take their cap from showcaseGrid's width with
                // three rows.
                int maxItems = maxItemsToDisplayForGrid(showcaseGrid.getWidth(), MAX_ROWS_SHOWCASE);
                for (int i = 0; i < maxItems; i++) {
                    outfitsToShow.add(outfit);
                    if (iterator.hasNext()) {
                        outfit = iterator.next();
                    } else {
                        break;
                    }
                }
                PetOutfitAdapter petOutfitGridAdapter = new PetOutfitAdapter(outfitsToShow);
                petOutfitsGrid.setAdapter(petOutfitGridAdapter);
                petOutfitsContainer.setLayoutParams(params);

                noPetOutfits.setVisibility(View.GONE);
                petOutfitsGrid.setVisibility(View.VISIBLE);
            } else {
                noPetOutfits.setVisibility(View.VISIBLE);
                viewPetOutfits.setVisibility(View.GONE);
                petOutfitsGrid.setVisibility(View.GONE);
            }

            // Pet stables
            ImmutableList.Builder<UserCompanion> allPets = ImmutableList.builder();
            allPets.addAll(core.accountStore.getInventory().getPets());
            ImmutableList<UserCompanion> pets = allPets.build();

            if (pets.size() > 0) {
                List<UserCompanion> tempPets = new ArrayList<>();
                tempPets.addAll(pets);
                // The order comes from UserCompanion.compareInProfileTo with false as its second
                // argument.
                Collections.sort(tempPets, new Comparator<UserCompanion>() {
                    @Override
                    public int compare(UserCompanion o1, UserCompanion o2) {
                        return o1.compareInProfileTo(o2, false);
                    }
                });
                List<UserCompanion> petsToShow = new ArrayList<>();
                Iterator<UserCompanion> iterator = tempPets.iterator();
                // If we have some items, limit to rows to fit in grid.
                UserCompanion outfit = iterator.next();
                int maxItems = maxItemsToDisplayForGrid(showcaseGrid.getWidth(), MAX_ROWS_SHOWCASE);
                for (int i = 0; i < maxItems; i++) {
                    petsToShow.add(outfit);
                    if (iterator.hasNext()) {
                        outfit = iterator.next();
                    } else {
                        break;
                    }
                }

                //destroy any past timers
                destroyTimers();
                PetGridAdapter petGridAdapter = new PetGridAdapter(petsToShow);
                petsGrid.setAdapter(petGridAdapter);
                petsContainer.setLayoutParams(params);

                noPets.setVisibility(View.GONE);
                petsGrid.setVisibility(View.VISIBLE);
            } else {
                noPets.setVisibility(View.VISIBLE);
                viewPets.setVisibility(View.GONE);
                petsGrid.setVisibility(View.GONE);
            }

            // Placed after the pet and outfit sections so it overrides the visibility those
            // sections just set.
            if (core.accountStore.hidePets) {
                petsTitleContainer.setVisibility(View.GONE);
                petOutfitsTitleContainer.setVisibility(View.GONE);
                noPets.setVisibility(View.GONE);
                viewPets.setVisibility(View.GONE);
                noPetOutfits.setVisibility(View.GONE);
                petsContainer.setVisibility(View.GONE);
                petOutfitsContainer.setVisibility(View.GONE);
            }

            // Equipped pet
            //need a check for empty list
            if (equippedPets.size() > 0) {
                final UserCompanion pet = equippedPets.get(0);
                String name = pet.nickname == null ? core.techTree.getCompanion(pet.companion_id).name : pet.nickname;
                equippedPetName.setText(name);

                core.mediaStore.fetchPetSkinImage(pet.skinId, false, petScreenItemImage);

                //if the equipped pet is a birthday pet, it has a special bg
                if (pet.hasBirthdayToday()) {
                    // On the pet's birthday a bundled background replaces the companion's own
                    // background asset.
                    petScreenBackground.setImageResource(R.drawable.bg_pet_birthday);
                } else {
                    core.mediaStore.fetchPetBackgroundImage(core.techTree.getCompanion(pet.companion_id).backgroundAssetName, petScreenBackground);
                }

                // The intent carries the companion id, which PetActivity uses to choose the pet.
                petScreen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent petScreenIntent = new Intent(getContext(), PetActivity.class);
                        petScreenIntent.putExtra("companionId", pet.companion_id);
                        // The pet screen is disabled after one tap to stop it from opening twice,
                        // and it is enabled again when the fragment resumes.
                        v.setEnabled(false);
                        startActivity(petScreenIntent);
                    }
                });

                petScreen.setVisibility(View.VISIBLE);
            } else {
                petScreen.setVisibility(View.GONE);
            }

            // Showcase
            ImmutableList.Builder<PlayerItem> allShowcaseItems = ImmutableList.builder();
            allShowcaseItems.addAll(core.accountStore.getInventory().getInventoryitems(Item.SortType.SORT_SHOWCASE_ITEM).values());
            allShowcaseItems.addAll(core.accountStore.getInventory().getItems(Item.Type.STICKER).values());
            allShowcaseItems.addAll(core.accountStore.getInventory().getItems(Item.Type.EQUIPMENT).values());
            ImmutableList<PlayerItem> files2 = allShowcaseItems.build();

            if (files2.size() > 0) {
                List<PlayerItem> tempFiles = new ArrayList<>();
                tempFiles.addAll(files2);
                Collections.sort(tempFiles, (o1, o2) -> {
                    Item item1 = core.techTree.getItem(o1.id);
                    Item item2 = core.techTree.getItem(o2.id);
                    return item2.compareByDate(item1);
                });

                List<PlayerItem> filesToShow = new ArrayList<>();
                Iterator<PlayerItem> iterator = tempFiles.iterator();
                // If we have some items, limit to rows to fit in grid.
                PlayerItem newFilePlayerItem = iterator.next();
                int maxItems = maxItemsToDisplayForGrid(showcaseGrid.getWidth(), MAX_ROWS_SHOWCASE);
                // Items with no inventory and no equipped copies are skipped, but each pass still
                // uses up one sorted entry. maxItems therefore limits the entries looked at, so
                // filesToShow can hold fewer than maxItems even when more items exist.
                for (int i = 0; i < maxItems; i++) {
                    if ((newFilePlayerItem.getInventoryCount() > 0) || (newFilePlayerItem.getEquippedCount() > 0)) {
                        filesToShow.add(newFilePlayerItem);
                    }
                    if (iterator.hasNext()) {
                        newFilePlayerItem = iterator.next();
                    } else {
                        break;
                    }
                }

                // Divides the shown count by three and rounds, with a cap of three. For example, 4
                // items give round(1.33) = 1 row, 5 give 2, 8 give 3, and 12 give round(4), capped
                // to 3.
                int maxRows = (int) Math.min(Math.round((double) filesToShow.size() / MAX_ROWS_SHOWCASE), MAX_ROWS_SHOWCASE);

                // Grow the showcase container for each extra row.
                if (maxRows > 1) {
                    params2.height = params2.height * maxRows + 10 * maxRows;
                    if (maxRows == 3) {
                        params2.height += 5;
                    }
                }
                ItemGridAdapter itemGridAdapter = new ItemGridAdapter(filesToShow);
                showcaseGrid.setAdapter(itemGridAdapter);
                // Replaced by params2 two lines down, so params2 decides the final height.
                showcaseContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                viewShowcase.setVisibility(View.VISIBLE);
                showcaseContainer.setLayoutParams(params2);
                noShowcase.setVisibility(View.GONE);
                showcaseGrid.setVisibility(View.VISIBLE);
            } else {
                noShowcase.setVisibility(View.VISIBLE);
                viewShowcase.setVisibility(View.GONE);
                showcaseGrid.setVisibility(View.GONE);
            }

            if (profile.recentGifts.size() > 0) {
                noGifts.setVisibility(View.GONE);
                giftGrid.setVisibility(View.VISIBLE);
                viewGifts.setVisibility(View.VISIBLE);
                // Gifts use two rows. setGiftShowing runs right after this block and can change
                // the link visibility set here, based on the container width.
                int maxItems = maxItemsToDisplayForGrid(giftGrid.getWidth(), 2);
                List<RecentGift> gifts = new ArrayList<>();
                for (int i = 0, len = profile.recentGifts.size(); i < maxItems && i < len; i++) {
                    gifts.add(profile.recentGifts.get(i));
                }
                giftGrid.setAdapter(new GiftGridAdapter(gifts));
            } else {
                noGifts.setVisibility(View.VISIBLE);
                giftGrid.setVisibility(View.GONE);
                viewGifts.setVisibility(View.GONE);
            }
            setGiftShowing();

            // Relationship
            partnerId = profile.partnerId;
            if (partnerId == 0) {
                partnerName.setText("Single");
            } else {
                partnerName.setText(profile.partnerUsername);
                core.mediaStore.fetchAvatarImage(profile.partnerAvatarType, profile.partnerAvatarId, 0L, true, partnerAvatar);
            }

            // Show the reset section only when account reset is enabled
            if(core.resetAccountEnabled) {
                resetView.setVisibility(View.VISIBLE);
            } else {
                resetView.setVisibility(View.GONE);
            }

            //check for valid events with items to show
            List<HuntEventInfo> huntEvents = core.accountStore.getEvents().getActiveEventsIgnoreRequirements();
            if (huntEvents.size() == 0) {
                eventItemContainer.setVisibility(View.GONE);
            } else {
                eventItemContainer.setVisibility(View.VISIBLE);
                EventItemGridAdapter itemGridAdapter = new EventItemGridAdapter(huntEvents);
                eventItemGrid.setAdapter(itemGridAdapter);
            }

            //furniture badge
            if (core.accountStore.getInventory().hasNewEquipment()) {
                furnitureBadge.setVisibility(View.VISIBLE);
            } else {
                furnitureBadge.setVisibility(View.GONE);
            }

            setupRankDrawableMap();
            // The rank is read through SquidApplication.sharedApplication's account store rather
            // than through core.
            int rank = SquidApplication.sharedApplication.accountStore.getEvents().playerRankInLastEvent(ownUserId);

            //Draw tileBg and label based on the rank in the last event
            if (rankToImageLabelName.containsKey(rank)) {
                core.accountStore.getEvents().playerRankInLastEvent(ownUserId);

                // getIdentifier looks up the drawable by name at run time and returns 0 when no
                // drawable has that name.
                int labelResourceId = getContext().getResources().getIdentifier(rankToImageLabelName.get(rank), "drawable", getContext().getPackageName());
                //Returns a drawable id, which is set in the rankToImageTileBgName map.
                int tileResourceId = getContext().getResources().getIdentifier(rankToImageTileBgName.get(rank), "drawable", getContext().getPackageName());

                labelRank.setVisibility(View.VISIBLE);
                labelRank.setImageResource(labelResourceId);
                tileBg.setImageResource(tileResourceId);
                // Sparkle and label appear together only for a rank found in the map; the else
                // branch turns both off.
                avatarImageFrame.setSparkling(true);

            } else {
                //This hides the rank label and stops the sparkle
                labelRank.setVisibility(View.GONE);
                avatarImageFrame.setSparkling(false);
            }
        }
    }

    /**
     * Outsourcing of getting a full bar for the friend/follower circle
     * @param count
     * @param ivs
     * @param playerList
     */
    private void setAvatarCircles(int count, ImageView ivs[], List<Player> playerList) {
        // count decides how the three slots are used. 0 hides the first two. 1 hides the first two
        // and shows the single player in the third. 2 hides the third and fills the first two in
        // list order. More fills slots in list order. Each loop writes ivs[iter++] once per
        // player, so playerList must hold no more players than the three slots.
        if(count == 0) {
            ivs[0].setVisibility(View.INVISIBLE);
            ivs[1].setVisibility(View.INVISIBLE);
        }else if(count == 1) {
            ivs[0].setVisibility(View.INVISIBLE);
            ivs[1].setVisibility(View.INVISIBLE);
            Player friend = playerList.get(0);
            core.mediaStore.fetchAvatarImage(friend.avatarType, friend.avatarId, friend.superpowerExpireDate, true, ivs[2]);
        }else if(count == 2){
            ivs[2].setVisibility(View.INVISIBLE);
            int iter = 0;
            for (Player friend: playerList){
                core.mediaStore.fetchAvatarImage(friend.avatarType, friend.avatarId, friend.superpowerExpireDate, true, ivs[iter++]);
            }
        } else {
            int iter = 0;
            for (Player friend: playerList){
                core.mediaStore.fetchAvatarImage(friend.avatarType, friend.avatarId, friend.superpowerExpireDate, true, ivs[iter++]);
            }
        }
    }

    /**
     * Returns how many 78 dp cells fit in maxRows rows of displayWidth. When the grid is not laid
     * out yet (width 0), the window width minus one cell is used instead, and without an activity
     * the result is 0. Example at density 2 with 2 rows: a width of 1080 gives (int)(2160 / 156.5)
     * = 13, and a width of 0 on a 1080 px screen gives 1080 − 156 = 924 and then 11.
     */
    private int maxItemsToDisplayForGrid(int displayWidth, int maxRows) {
        float density = getResources().getDisplayMetrics().density;
        if (displayWidth == 0) {
            DisplayMetrics displaymetrics = new DisplayMetrics();

            if (getActivity()!=null) {
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                displayWidth = displaymetrics.widthPixels - (int) (78 * density + 0.5f);
            }
        }

        // maxRows * displayWidth is an int product that is then divided by the float cell size and
        // truncated.
        int maxColumns = (int) (maxRows * displayWidth / (78 * density + 0.5f));
        return maxColumns;
    }

    /**
     * Whole-number percentage, truncated; a zero total returns 0 instead of dividing by zero.
     */
    private long percentageOfTotal(long numerator, long denominator) {
        return denominator == 0 ? 0 : (numerator * 100) / denominator;
    }

    /**
     * Returns early until both views exist. Hides the link when the profile has no gift list or
     * when all gifts at 78 dp each fit in the container width, and shows it when profile is null.
     * Example at density 2: 6 gifts need 6 × 156 = 936 px, so the link is hidden in a 1,000 px
     * container. Before layout the width is 0, so any gift shows the link.
     */
    private void setGiftShowing() {
        if (giftContainer == null || viewGifts == null) {
            return;

        }
        float density = getResources().getDisplayMetrics().density;

        if(profile != null && (profile.recentGifts == null || profile.recentGifts.size() * (int) (78 * density + 0.5f) <= giftContainer.getWidth()))
            viewGifts.setVisibility(View.GONE);
        else
            viewGifts.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.view_own_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The main view starts invisible, and updateUI makes it visible once the profile is
        // presentable. The local viewGifts looks up the same id as the injected field of that
        // name.
        final View mainView = view.findViewById(R.id.view_profile_main);
        final TextView viewGifts = view.findViewById(R.id.view_profile_view_more_gifts);

        mainView.setVisibility(View.INVISIBLE);

        // With no partner, the tap opens the relationship home screen instead of a profile.
        partnerProfile.setOnClickListener(v -> {
            core.firebaseAnalytics.logEvent(FIREBASE_OWN_PROFILE_RELATIONSHIP_TAG, new Bundle());
            if(partnerId == 0) {
                startActivity(ActivityUtils.appIntent(RelationshipHomeActivity.class));
                return;
            }
            ViewProfileCommonActivity.startProfileActivity(getContext(), partnerId);
        });

        viewOwnerButton.setOnClickListener(this::viewOwner);

        viewGifts.setOnClickListener((v) -> {
            core.firebaseAnalytics.logEvent(FIREBASE_OWN_PROFILE_VIEW_GIFTS_TAG, new Bundle());
            Bundle argument = new Bundle();
            argument.putInt("user_id", ownUserId);
            argument.putBoolean("is_own_profile", true);
            argument.putString("title", "ACCEPTED GIFTS");
            // The gifts and tutors dialogs are taken from SquidApplication.injector and shown
            // under their class name as the fragment tag.
            DialogFragment newFragment = SquidApplication.injector.getInstance(ProfileGiftsListDialogFragment.class);
            newFragment.setArguments(argument);
            newFragment.show(getActivity().getSupportFragmentManager(), ProfileGiftsListDialogFragment.class.getName());
        });

        viewAllTutors.setOnClickListener((v) -> {
            Bundle argument = new Bundle();
            argument.putInt("user_id", ownUserId);
            argument.putString("title", "TUTORS");
            DialogFragment newFragment = SquidApplication.injector.getInstance(ProfileTutorsListDialogFragment.class);
            newFragment.setArguments(argument);
            newFragment.show(getActivity().getSupportFragmentManager(), ProfileTutorsListDialogFragment.class.getName());
        });

        viewShowcase.setOnClickListener((v) -> {
            core.firebaseAnalytics.logEvent(FIREBASE_OWN_PROFILE_SHOWCASE_TAG, new Bundle());
            Intent in = new Intent(getActivity(), ScreenSlidePagerSortedActivity.class);
            in.putExtra("isOwnShowcase", true);
            in.putExtra("user_id", ownUserId);
            startActivity(in);
        });

        viewPets.setOnClickListener((v) -> {
            core.firebaseAnalytics.logEvent(FIREBASE_OWN_PROFILE_PETS_TAG, new Bundle());
            Intent in = new Intent(getActivity(), ScreenSlidePagerActivity.class);
            in.putExtra("pets", CompanionType.PET.ordinal());
            startActivity(in);
        });

        viewPetOutfits.setOnClickListener((v) -> {
            core.firebaseAnalytics.logEvent(FIREBASE_OWN_PROFILE_PET_OUTFITS_TAG, new Bundle());
            Intent in = new Intent(getActivity(), ScreenSlidePagerActivity.class);
            in.putExtra("petOutfits", true);
            startActivity(in);
        });

        viewItems.setOnClickListener((v) -> {
            core.firebaseAnalytics.logEvent(FIREBASE_OWN_PROFILE_ITEMS_TAG, new Bundle());
            Intent in = new Intent(getActivity(), ScreenSlidePagerActivity.class);
            in.putExtra("allItems", true);
            startActivity(in);
        });
        viewAllSpells.setOnClickListener((v) -> {
            core.firebaseAnalytics.logEvent(FIREBASE_OWN_PROFILE_SPELLS_TAG, new Bundle());
            Intent in = new Intent(getActivity(), ScreenSlidePagerActivity.class);
            in.putExtra("itemType", Item.Type.ACTIVE_TRANSIENT.ordinal() + 1);
            startActivity(in);
        });

        editUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                core.firebaseAnalytics.logEvent(FIREBASE_OWN_PROFILE_CHANGE_USERNAME_TAG, new Bundle());
                Intent intent = new Intent(getActivity(), ChangeUsernameActivity.class);
                intent.putExtra("nameCost", nameCost);
                intent.putExtra("useNameToken", useNameToken);
                // nameCost and useNameToken carry whatever the points-store callback in onLogin
                // has stored by the time of the tap.
                startActivityForResult(intent, CHANGE_USERNAME);
            }
        });

        statusContainer.setOnClickListener((v) -> {
            startActivity(ActivityUtils.appIntent(SetStatusMessageCommonActivity.class));
        });

        enterRoomButton.setOnClickListener((v) -> {
            core.firebaseAnalytics.logEvent(FIREBASE_OWN_PROFILE_ROOM_TAG, new Bundle());
            Intent intent = new Intent(getActivity(), ViewRoomDetailActivity.class);
            intent.putExtra("new_session", true);
            intent.putExtra("is_remote", false);
            startActivity(intent);
        });

        changePhoto.setOnClickListener((v) -> {
            core.firebaseAnalytics.logEvent(FIREBASE_OWN_PROFILE_CHANGE_PHOTO_TAG, new Bundle());
            startActivity(new Intent(getActivity(), ChangePhotoActivity.class));
        });

        // Opens the same photo screen as the change-photo link, but logs no analytics event.
        profileAvatar.setOnClickListener((v) -> startActivity(new Intent(getActivity(), ChangePhotoActivity.class)));

        viewClanButton.setOnClickListener(this::viewClan);

        resetAccountButton.setOnClickListener(this::resetAccountButtonClicked);

        // While the tutorial flag is set, the first touch attaches scrollviewlistener to the
        // scroll view's ViewTreeObserver. A ViewTreeObserver can stop being alive; when that
        // happens, a fresh one is fetched and the listener is moved to it. Returning false leaves
        // the touch to the scroll view, so scrolling works as usual.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            private ViewTreeObserver viewTreeObserver;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!shouldShowScrollTutorial) return false;
                if (viewTreeObserver == null) {
                    viewTreeObserver = scrollView.getViewTreeObserver();
                    viewTreeObserver.addOnScrollChangedListener(scrollviewlistener);
                } else if (!viewTreeObserver.isAlive()) {
                    viewTreeObserver.removeOnScrollChangedListener(scrollviewlistener);
                    viewTreeObserver = scrollView.getViewTreeObserver();
                    viewTreeObserver.addOnScrollChangedListener(scrollviewlistener);
                }
                return false;
            }

        });

    }

    /**
     * Marks inventory items as read, then stops the round countdown timer and the pet timers so
     * none of them keep posting to the main thread while the screen is not in front.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (core.userManager != null) {
            core.userManager.setAllItemsAsRead(null);
        }
        if (ownProfileTimer != null) {
            ownProfileTimer.cancel();
        }
        destroyTimers();
    }

    /**
     * The fragment-wide countdown timer. getAndUpdateViewForRound replaces it and onPause cancels
     * it.
     */
    private Timer ownProfileTimer = null;

    /**
     * Runs on the Timer's own background thread, where views must not be touched, so each tick
     * posts updateRound to the main looper.
     */
    class UpdateRoundCountDownTask extends TimerTask {
        final GuildEventViewHolder holder;

        UpdateRoundCountDownTask(GuildEventViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void run() {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    holder.updateRound();
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    /**
     * Holds one round row's views, the round data it shows and the phase it last drew.
     */
    public class GuildEventViewHolder{

        protected View view;

        public TextView guildEventRoundName;
        public TextView guildEventName;
        public TextView guildEventCountdown;
        public TextView guildEventCountdownLabel;
        public TextView guildEventStatus;

        public Button guildEventButton;
        public ImageView guildEventAvatar;

        /**
         * Null until the first updateRound, so the first call always applies the styling for the
         * current phase.
         */
        public GuildWarRound.State oldState;

        public GuildWarRound round;

        /**
         * Counts ticks down from 60. With one tick per second, the round is fetched again about
         * once a minute.
         */
        public int refreshCounter = 60;

        /**
         * Picks the phase by comparing server time with the signup end, start and end dates in
         * that order. Example: signup ends at 1,000, start is 2,000, end is 5,000 and the server
         * time is 1,500, so the phase is REST with 500 left. Status text and colour change only
         * when the phase differs from oldState, while the countdown and avatar update on every
         * tick.
         */
        public void updateRound() {
            long countUntil;
            GuildWarRound.State newState;

            if (core.getCurrentServerTime() < round.signupEndDate) {
                countUntil = round.signupEndDate - core.getCurrentServerTime();
                newState = GuildWarRound.State.SIGNUP;
            }
            else if (core.getCurrentServerTime() < round.startDate) {
                countUntil = round.startDate - core.getCurrentServerTime();
                newState = GuildWarRound.State.REST;
            }
            else if (core.getCurrentServerTime() < round.endDate) {
                countUntil = round.endDate - core.getCurrentServerTime();
                newState = GuildWarRound.State.ONGOING;
            }
            else {
                countUntil = 0;
                newState = GuildWarRound.State.OVER;
            }

            // Clamped so the formatter never receives a negative span.
            if(countUntil < 0) {
                countUntil = 0;
            }

            refreshCounter--;
            if (refreshCounter <= 0) {
                getRound();
                refreshCounter = 60;
            }

            guildEventCountdown.setText(Utility.formatHHMMSS(countUntil));
            guildEventAvatar.setImageResource(IndividualRoundSignupActivity.getWarRoundImageResource(round));

            if(newState != oldState) {
                // Reset to 12 first so that leaving SIGNUP, which sets 18, shrinks the status text
                // again.
                guildEventStatus.setTextSize(12);
                switch (newState) {
                    case SIGNUP:
                        guildEventStatus.setTextSize(18);
                        if (round.signedUp) {
                            guildEventStatus.setText(R.string.guild_event_participating);
                            guildEventStatus.setTextColor(getResources().getColor(R.color.green_text));
                            guildEventCountdownLabel.setText(R.string.guild_event_signup_ends);
                        } else {
                            // When not signed up during signup, the status and both countdown
                            // views are made visible before the red not-signed-up text is set.
                            guildEventStatus.setVisibility(View.VISIBLE);
                            guildEventCountdown.setVisibility(View.VISIBLE);
                            guildEventCountdownLabel.setVisibility(View.VISIBLE);
                            guildEventStatus.setText(R.string.guild_event_not_signed_up);
                            guildEventStatus.setTextColor(Color.RED);
                            guildEventCountdownLabel.setText(R.string.guild_event_signup_ends);
                        }
                        break;
                    case REST:
                        // Entering REST or ONGOING also fetches the round again. signedUp is still
                        // read from the current object right after, because getRound replaces
                        // round only when its callback arrives.
                        getRound();
                        if (round.signedUp) {
                            guildEventStatus.setText(R.string.guild_event_waiting_for_match);
                            guildEventStatus.setTextColor(getResources().getColor(R.color.green_text));
                        } else {
                            guildEventStatus.setText(R.string.guild_event_signup_closed);
                            guildEventStatus.setTextColor(Color.RED);
                        }
                        guildEventCountdownLabel.setText(R.string.guild_event_starts_in);
                        break;
                    case ONGOING:
                        getRound();
                        if (round.signedUp) {
                            guildEventStatus.setText(R.string.guild_event_war_started);
                            guildEventStatus.setTextColor(getResources().getColor(R.color.green_text));
                        } else {
                            guildEventStatus.setText(R.string.guild_event_started_not_participating);
                            guildEventStatus.setTextColor(Color.RED);
                        }
                        guildEventCountdownLabel.setText(R.string.guild_event_ends_in);
                        break;
                    case OVER:
                        guildEventStatus.setText(R.string.guild_event_over);
                        guildEventCountdownLabel.setText(R.string.guild_event_over);
                        guildEventStatus.setTextColor(Color.RED);
                        break;
                }
            }
            oldState = newState;
        }

        /**
         * Replaces round with the fetched detail when the request succeeds. onFailure is empty, so
         * a failed request keeps the existing round.
         */
        public void getRound() {
            core.guildManager.getIndividualRound(round.id, new RemoteClient.Callback<GuildWarRoundDetail>() {
                @Override
                public void onSuccess(GuildWarRoundDetail result) throws RemoteClient.FriendlyException {
                    GuildEventViewHolder.this.round = result;
                }

                @Override
                public void onFailure(RemoteClient.Failure failure) {

                }
            });
        }
    }

    /**
     * One cell per active hunt event. The event's itemId is the cell id, the item is looked up in
     * the tech tree, and the count shows the user's progress for that event.
     */
    private class EventItemGridAdapter extends BaseAdapter{
        List<HuntEventInfo> huntEventInfo;

        EventItemGridAdapter(List<HuntEventInfo> huntEventInfo) {
            this.huntEventInfo = huntEventInfo;
        }

        @Override
        public int getCount() {
            return huntEventInfo.size();
        }

        @Override
        public Item getItem(int position) {
            // The long id from getItemId is narrowed back to int for the tech tree lookup.
            return core.techTree.getItem((int) getItemId(position));
        }

        @Override
        public long getItemId(int position) {
            return huntEventInfo.get(position).itemId;
        }
        UserEventProgress getUserEventProgress(int position) {
            return huntEventInfo.get(position).progress;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_select_item, parent, false);
            }
            final Item item = getItem(position);
            Item itemByID = core.techTree.getItem(item.id);
            core.mediaStore.fetchItemImage(itemByID.id, true, (ImageView)convertView.findViewById(R.id.item_select_item_img));
            // Kept final so the click listener can pass the same count to the item details dialog.
            final int itemProgressAmount = getUserEventProgress(position).userItemCount;
            convertView.findViewById(R.id.item_select_item_count).setVisibility(View.VISIBLE);
            ((TextView)convertView.findViewById(R.id.item_select_item_count)).setText("x" + TunaUtility.formatDecimal(itemProgressAmount));
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemDetailsCommonDialog.showItemDetails(item.id,  itemProgressAmount, true, false, getFragmentManager());
                }
            });
            return convertView;
        }
    }

    /**
     * Shared grid adapter for player items. Every constructor copies its source into a private
     * ArrayList and sorts it in descending Item order, so later filters and additions change only
     * this adapter's copy. addItems appends without sorting again.
     */
    class ItemGridAdapter extends BaseAdapter {

        private final List<PlayerItem> items;

        /**
         * Keeps only items whose sort type is one of the given ones. The labelled continue skips
         * the removal as soon as one type matches, and with no types given every item is removed.
         */
        public void filterToSortTypes(Item.SortType... sortTypes) {
            Iterator<PlayerItem> iterator = items.iterator();
            outer: while (iterator.hasNext()) {
                PlayerItem i = iterator.next();
                Item item = core.techTree.getItem(i.id);
                for (int j = 0; j < sortTypes.length; j++) {
                    if (item.getSortType() == sortTypes[j]) {
                        continue outer;
                    }
                }
                iterator.remove();
            }
        }

        /**
         * Removes items whose sort type matches any given type. The break stops after the first
         * match, so iterator.remove runs at most once per item.
         */
        public void filterExcludeSortTypes(Item.SortType... sortTypes) {
            Iterator<PlayerItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                PlayerItem i = iterator.next();
                Item item = core.techTree.getItem(i.id);
                for (int j = 0; j < sortTypes.length; j++) {
                    if (item.getSortType() == sortTypes[j]) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }

        /**
         * Appends the inventory items of type whose sort type equals sortType, in the order the
         * inventory returns them.
         */
        public void addItems(Item.Type type, Item.SortType sortType) {
            List<PlayerItem> toAdd = core.accountStore.getInventory().getItems(type).values().asList();
            for (PlayerItem i : toAdd) {
                if (core.techTree.getItem(i.id).getSortType() == sortType) {
                    items.add(i);
                }
            }
        }

        public ItemGridAdapter(List<PlayerItem> items) {
            this.items = new ArrayList<>(items);
            sortItems();
        }

        public ItemGridAdapter(Item.Type itemType) {
            this.items = new ArrayList<>(core.accountStore.getInventory().getItems(itemType).values().asList());
            sortItems();
        }

        public ItemGridAdapter(Item.SortType sortType) {
            this.items = new ArrayList<>(core.accountStore.getInventory().getItems(sortType).values().asList());
            sortItems();
        }

        private void sortItems() {
            // The comparator compares rhs to lhs, which reverses Item's natural order.
            Collections.sort(this.items, new Comparator<PlayerItem>() {
                @Override
                public int compare(PlayerItem lhs, PlayerItem rhs) {
                    Item lhsItem = core.techTree.getItem(lhs.id);
                    return core.techTree.getItem(rhs.id).compareTo(lhsItem);
                }
            });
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
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_select_item, parent, false);
            }
            final PlayerItem item = getItem(position);
            Item itemByID = core.techTree.getItem(item.id);
            // Spells fall back to the spell_default drawable while their image loads.
            if (itemByID.getType() == Item.Type.ACTIVE_TRANSIENT) {
                core.mediaStore.fetchItemImage(itemByID.id, true, (ImageView) convertView.findViewById(R.id.item_select_item_img), R.drawable.spell_default);
            } else {
                core.mediaStore.fetchItemImage(itemByID.id, true, (ImageView)convertView.findViewById(R.id.item_select_item_img));
            }

            // Show the count except for permanent, spell and avatar items
            if ((itemByID.getType() != Item.Type.PERMANENT) && (itemByID.getType() != Item.Type.ACTIVE_TRANSIENT) && (itemByID.getType() != Item.Type.AVATAR)) {
                convertView.findViewById(R.id.item_select_item_count).setVisibility(View.VISIBLE);
                ((TextView)convertView.findViewById(R.id.item_select_item_count)).setText("x" + TunaUtility.formatDecimal(item.getInventoryCount() + item.getEquippedCount()));
            } else {
                convertView.findViewById(R.id.item_select_item_count).setVisibility(View.GONE);
            }

            final ImageView icon = convertView.findViewById(R.id.item_select_item_icon);
            if (itemByID.getType() == Item.Type.STICKER) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(R.drawable.icon_sticker);
            } else {
                icon.setVisibility(View.GONE);
            }
            // The unread badge and the pinned background both come from inventory sets keyed by
            // item id.
            if (core.accountStore.getInventory().getUnreadItems().contains(item.id)) {
                convertView.findViewById(R.id.item_badge).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.item_badge).setVisibility(View.GONE);
            }
            final ImageView itemBackground = convertView.findViewById(R.id.item_select_item_container);
            if (core.accountStore.getInventory().getPinnedItems().contains(item.id)) {
                itemBackground.setBackgroundResource(R.drawable.bt_item_highlighted);
            } else {
                itemBackground.setBackgroundResource(R.drawable.bt_item);
            }

            // A long press pins or unpins the item through userManager with a null callback and
            // updates the background at once. Returning false leaves the long press unconsumed.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (core.accountStore.getInventory().getPinnedItems().contains(item.id)) {
                        core.userManager.unpinItem(item.id, null);
                        itemBackground.setBackgroundResource(R.drawable.bt_item);
                    } else {
                        core.userManager.pinItem(item.id, null);
                        itemBackground.setBackgroundResource(R.drawable.bt_item_highlight);
                    }
                    return false;
                }
            });

            itemsRemoved.add(item.id);
            Intent viewItem_intent;
            // Boxes and keys open BoxKeyDetailsCommonActivity; other items open the item details
            // dialog on tap.
            if (itemByID.isBox() || itemByID.isKey()) {
                viewItem_intent = ActivityUtils.appIntent(BoxKeyDetailsCommonActivity.class);
            } else {
                viewItem_intent = null;
            }

            // The tutorial arrow marks the beginner furniture box while the box mini tutorial is
            // at its entry step.
            if (MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.BOX) == MiniTutorial.ENTRY &&
                    item.id == getResources().getInteger(R.integer.tutorial_beginner_furniture_box_id)) {
                convertView.findViewById(R.id.tutorial_arrow).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.tutorial_arrow).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.tutorial_button_up_down));
            }
            // Copied to a final local so the click listener can capture it.
            final Intent viewItem = viewItem_intent;
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the badge in this cell is hidden on tap.
                    v.findViewById(R.id.item_badge).setVisibility(View.GONE);
                    if (viewItem != null) {
                        viewItem.putExtra("item_id", item.id);
                        startActivity(viewItem);
                    } else {
                        ItemDetailsCommonDialog itemDetailsCommonDialog = ItemDetailsCommonDialog.showItemDetails(item.id, false, false, getFragmentManager());
                        // The dialog's pin listener keeps this cell's background in step when the
                        // item is pinned or unpinned from inside the dialog.
                        itemDetailsCommonDialog.addListener( new ItemDetailsCommonDialog.ItemPinnedListener() {
                            @Override
                            public void itemRemoved(PlayerItem item) {
                                itemBackground.setBackgroundResource(R.drawable.bt_item);
                            }

                            @Override
                            public void itemAdded(PlayerItem item) {
                                itemBackground.setBackgroundResource(R.drawable.bt_item_highlight);
                            }
                        });
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * When showCount is false, the whole count container in each cell is hidden after the base
     * class has bound it; showCount starts as true.
     */
    private class ItemGridPIMDAdapter extends ItemGridAdapter {
        boolean showCount = true;

        public ItemGridPIMDAdapter(Item.SortType sortType) {
            super(sortType);
        }

        public ItemGridPIMDAdapter(Item.Type itemType) {
            super(itemType);
        }

        ItemGridPIMDAdapter(List<PlayerItem> items) {
            super(items);
        }

        public void showCount(boolean show) {
            showCount = show;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            if (!showCount) {
                view.findViewById(R.id.item_select_count_container).setVisibility(View.GONE);
            }
            return view;
        }
    }

    /**
     * Reuses the timer cell layout but keeps the count, timer image and timer text out of sight
     * and forces the icon visible. Tapping the cell container opens the companion skin details.
     */
    class PetOutfitAdapter extends BaseAdapter {

        private final ArrayList<UserCompanionSkin> petOutfits;

        public PetOutfitAdapter(List<UserCompanionSkin> petOutfits) {
            this.petOutfits = new ArrayList<>(petOutfits);
        }

        @Override
        public int getCount() {
            return petOutfits.size();
        }

        @Override
        public Object getItem(int position) {
            return petOutfits.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.timer_item_select, parent, false);
            }
            final UserCompanionSkin userCompanionSkin = (UserCompanionSkin) getItem(position);

            ImageView icon = convertView.findViewById(R.id.item_select_item_icon);

            icon.setVisibility(View.VISIBLE);
            (convertView.findViewById(R.id.item_select_item_count)).setVisibility(View.INVISIBLE);
            ImageView timerImage = convertView.findViewById(R.id.timer_item_timer_image);
            (convertView.findViewById(R.id.timer_item_timer_text)).setVisibility(View.INVISIBLE);

            timerImage.setVisibility(View.INVISIBLE);

            ImageView petImage = convertView.findViewById(R.id.item_select_item_img);
            core.mediaStore.fetchPetSkinImage(userCompanionSkin.skinId, false, petImage);

            convertView.findViewById(R.id.item_select_item_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemDetailsCommonDialog.showCompanionSkinDetails(userCompanionSkin.skinId, false, getFragmentManager());
                }
            });

            return convertView;
        }
    }

    // PetGridAdapter
    class PetGridAdapter extends BaseAdapter {

        /**
         * pets is a private copy of the constructor's list. views maps each position to the last
         * view getView returned for it, which lets the timer update cells it did not create.
         */
        private final ArrayList<UserCompanion> pets;
        public HashMap<Integer, View> views;


        /**
         * Starts a timer that fires at once and then every second. Its task posts to the main
         * looper, walks views, and for each pet with a TimerBox either writes the remaining time
         * or shows the level-up badge. The timer is added to petTimers so destroyTimers can cancel
         * it.
         */
        public PetGridAdapter(List<UserCompanion> pets) {
            this.pets = new ArrayList<>(pets);
            views = new HashMap<>();

            Timer timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    Handler mainHandler = new Handler(Looper.getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            //get the list of pet views
                            for (Map.Entry<Integer, View> entry : views.entrySet()) {

                                //Update each view with the most up to date info
                                UserCompanion updatedPet = getItem(entry.getKey());

                                if (updatedPet != null) {
                                    TimerBox timerBox = core.accountStore.getInventory().getTimerPet(updatedPet.companion_id);
                                    FrameLayout petPositiveBadge = entry.getValue().findViewById(R.id.timer_item_badge);
                                    ImageView timerImage = entry.getValue().findViewById(R.id.timer_item_timer_image);
                                    MagicTextView timerText = entry.getValue().findViewById(R.id.timer_item_timer_text);

                                    // Views are updated only when all three timer views are found
                                    // in the cell.
                                    if (timerText != null && timerImage != null && petPositiveBadge != null) {

                                        if (timerBox != null) {
                                            if (timerBox.isReadyToOpen()) {
                                                petPositiveBadge.setVisibility(View.VISIBLE);
                                                timerImage.setVisibility(View.INVISIBLE);
                                                timerText.setText("Level Up!");
                                                // timer.cancel() stops this grid's ticks for every
                                                // pet, not just this one; the current pass over
                                                // views still runs to the end.
                                                timer.cancel();

                                            } else {
                                                timerText.setText(timerBox.getFormattedRemainingTime());
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    };
                    mainHandler.post(myRunnable);
                }
            }, 0, 1000);

            petTimers.add(timer);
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
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.timer_item_select, parent, false);
            }

            //add the current view of the instance to the views map
            //access this list so we can update the time
            views.put(position, convertView);

            final UserCompanion pet = getItem(position);
            core.techTree.getCompanion(pet.companion_id);
            MagicTextView level = convertView.findViewById(R.id.item_select_item_count);

            // The level label is filled from the pet_feeding_level string with the pet's level.
            level.setText(ActivityUtils.tr(R.string.pet_feeding_level, pet.level));

            final ImageView itemContainer = convertView.findViewById(R.id.item_select_item_container);
            final ImageView petBirthdayImage = convertView.findViewById(R.id.item_birthday_badge);

            // managing styles for current pet and birthday pet
            if(pet.isEquipped()) {

                itemContainer.setBackground(getResources().getDrawable(R.drawable.bt_item_highlighted));
                level.setTextColor(Color.WHITE);
            }
            else {

                if(pet.hasBirthdayToday()) {

                    itemContainer.setBackground(getResources().getDrawable(R.drawable.bt_item_gold));
                }
                level.setTextColor(Color.BLACK);
            }
            if(pet.hasBirthdayToday()) {

                petBirthdayImage.setVisibility(View.VISIBLE);
            }
            else {
                petBirthdayImage.setVisibility(View.GONE);
            }


            // While the pet-care mini tutorial is at its entry step, every pet cell shows the
            // bouncing arrow.
            if (MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.PET_CARE) == MiniTutorial.ENTRY) {
                ImageView tutorialArrow = convertView.findViewById(R.id.tutorial_arrow);
                tutorialArrow.setVisibility(View.VISIBLE);
                tutorialArrow.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.tutorial_button_up_down));
            }

            level.setStroke(0, Color.TRANSPARENT);

            final ImageView image = convertView.findViewById(R.id.item_select_item_img);
            core.mediaStore.fetchPetSkinImage(pet.skinId, false, image);
            ImageView timerImage = convertView.findViewById(R.id.timer_item_timer_image);
            MagicTextView timerText = convertView.findViewById(R.id.timer_item_timer_text);
            final TimerBox timerBox = core.accountStore.getInventory().getTimerPet(pet.companion_id);
            final FrameLayout petPositiveBadge = convertView.findViewById(R.id.timer_item_badge);


            // When a TimerBox exists but is not ready yet, the timer views keep their current
            // state and the constructor's tick fills in the text.
            if (timerBox != null) {
                if (timerBox.isReadyToOpen()) {
                    petPositiveBadge.setVisibility(View.VISIBLE);
                    timerText.setText("Level Up!");
                    timerImage.setVisibility(View.VISIBLE);
                }
            } else {
                timerText.setVisibility(View.INVISIBLE);
                timerImage.setVisibility(View.INVISIBLE);
            }

            // The badge also appears when the pet can be fed, whatever its timer says.
            if (pet.canFeed()) {
                petPositiveBadge.setVisibility(View.VISIBLE);
            }

            itemContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent petScreenIntent = new Intent(getContext(), PetActivity.class);
                    petScreenIntent.putExtra("companionId", pet.companion_id);
                    startActivity(petScreenIntent);
                }
            });

            return convertView;
        }
    }

    /**
     * Binds each ally's avatar. Both the avatar and the whole row open the ally's profile, using
     * the enclosing fragment's context.
     */
    public class AlliesGridAdapter extends Injector.InjectorAdapter<AlliesViewHolder, Player> {
        AlliesGridAdapter(List<Player> list) {
            super(getActivity(), R.layout.view_profile_allies, AlliesViewHolder.class, list);
        }

        @Override
        protected void bindView(int position, final Player player, View view, ViewGroup parent, AlliesViewHolder holder) {
            core.mediaStore.fetchAvatarImage(player.avatarType, player.avatarId, player.superpowerExpireDate, true, (ImageView)view.findViewById(R.id.view_profile_allies_avatar));
            View.OnClickListener onClickListener = (v) -> {
                InternalInfoFragment self = getFragment();
                ViewProfileCommonActivity.startProfileActivity(self.getContext(), player.userId);
            };
            holder.allyAvatar.setOnClickListener(onClickListener);
            view.setOnClickListener(onClickListener);
        }

        private InternalInfoFragment getFragment() {
            return InternalInfoFragment.this;
        }

    }

    static class AlliesViewHolder {
        @Injector.InjectView(R.id.view_profile_allies_avatar)
        ImageView allyAvatar;
    }


    static class GiftViewHolder {
        @Injector.InjectView(R.id.view_profile_gift_image) ImageView giftImage;
        @Injector.InjectView(R.id.view_profile_gift_avatar) ImageView avatarImage;
    }

    /**
     * Each cell shows the gift item and the sender's avatar, fetched with 0 as its expiry. A tap
     * opens ViewGiftFragment with the sender's name, the player's own username, the message, the
     * item id and the sender's id.
     */
    public class GiftGridAdapter extends Injector.InjectorAdapter<GiftViewHolder, RecentGift> {

        GiftGridAdapter(List<RecentGift> gifts) {
            super(getActivity(), R.layout.view_profile_gift, GiftViewHolder.class, gifts);
        }

        @Override
        protected void bindView(int position, final RecentGift gift, View view, ViewGroup parent, final GiftViewHolder holder) {
            core.mediaStore.fetchItemImage(gift.itemId, true, holder.giftImage);
            core.mediaStore.fetchAvatarImage(gift.avatarType, gift.avatarId, 0, true, holder.avatarImage);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewGiftFragment.newInstance(
                            gift.username, core.accountStore.getPlayer().username,
                            gift.message, gift.itemId, gift.userId).show(getActivity().getSupportFragmentManager(), ViewGiftFragment.class.getName());
                }
            });
        }
    }

    static class AwardsViewHolder {
        @Injector.InjectView(R.id.achievement_image)
        ImageView achievementImage;

        @Injector.InjectView(R.id.level_text)
        TextView levelText;
    }


    /**
     * Each cell shows the achievement image for the player's level and a "Level N" label. A tap
     * opens the achievement details with the id and level as extras.
     */
    public class AwardGridAdapter extends Injector.InjectorAdapter<AwardsViewHolder, PlayerAchievement> {

        AwardGridAdapter(List<PlayerAchievement> awards) {
            super(getActivity(), R.layout.view_profile_achievement, AwardsViewHolder.class, awards);
        }

        @Override
        protected void bindView(int position, PlayerAchievement nextAward, View view, ViewGroup parent, AwardsViewHolder holder) {
            core.mediaStore.fetchAchievementImage(core.techTree.getAchievement(nextAward.id), nextAward.level, true,holder.achievementImage);
            holder.levelText.setText("Level " + TunaUtility.formatDecimal(nextAward.level));

            view.setOnClickListener((v) -> {
                final Intent in = ActivityUtils.appIntent(ViewAchievementDetailsCommonActivity.class);
                in.putExtra("achievement_id", nextAward.id);
                in.putExtra("level", nextAward.level);
                getFragment().startActivity(in);
            });
        }

        private InternalInfoFragment getFragment() {
            return InternalInfoFragment.this;
        }
    }

    /**
     * Adds an expiry line to the base item cell for spells that have an expiry date.
     */
    private class ItemGridSpellAdapter extends ItemGridAdapter {

        ItemGridSpellAdapter(List<PlayerItem> items) {
            super(items);
        }

        public ItemGridSpellAdapter(Item.Type itemType) {
            super(itemType);
        }

        public ItemGridSpellAdapter(Item.SortType sortType) {
            super(sortType);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            PlayerItem item = getItem(position);

            if (item.expireDate != null) {
                // Example: 3,600 seconds left is under 5,184,000, so the container shows the
                // approximate time; a spell with 90 days left shows no expiry line.
                long secondsUntilExpiry = item.expireDate - core.getCurrentServerTime();
                if (secondsUntilExpiry < SPELL_SHOW_EXPIRY_WITHIN_SECONDS) {
                    view.findViewById(R.id.item_select_item_expiry_container).setVisibility(View.VISIBLE);
                    ((MagicTextView)view.findViewById(R.id.item_select_item_expiry_text)).setText(TunaUtility.formatApproxTime(secondsUntilExpiry));
                } else {
                    view.findViewById(R.id.item_select_item_expiry_container).setVisibility(View.GONE);
                }
            } else {
                view.findViewById(R.id.item_select_item_expiry_container).setVisibility(View.GONE);
            }

            return view;
        }

    }

}
