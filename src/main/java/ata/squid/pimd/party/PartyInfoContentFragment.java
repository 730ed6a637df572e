/*
 * Shows the info panel for one group-mission party: title, description, series name, duration, a
 * live countdown to the instance end, an optional promotion banner, club and player difficulty
 * bars, and a forfeit button. One factory builds it from a guild profile, for the player's own
 * guild, where forfeiting depends on role. The other builds it from a bare instance, a global
 * mission with forfeit hidden. onCreateView fetches the GroupMission and runs layout once it
 * arrives. layout starts the timer whose onTick rewrites the countdown, and onDestroy clears it.
 * The series title, guild and role are filled later by remote callbacks.
 */
package ata.squid.pimd.party;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.timer.ObservableTickableTimer;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.groupmission.GroupMission;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.guild.Guild;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.tech_tree.GuildRole;
import ata.squid.pimd.R;

import com.google.common.collect.ImmutableList;
import com.qwerjk.better_text.MagicTextView;

public class PartyInfoContentFragment extends Fragment implements ObservableTickableTimer.TickableTimerObserver {
    /**
     * Neither factory sets this, so it stays null until the fetch in onCreateView succeeds. It is
     * package-visible because ForfeitClickListener reads its title.
     */
    GroupMission groupMission;
    private Guild guild;
    /**
     * Guild role id, where 0 is both the basic member role and the starting value before any
     * lookup.
     */
    private int role = 0;
    /**
     * A boxed Boolean that is unboxed in conditions, so it must never be null. The field
     * initializer and both factories set it.
     */
    private Boolean isGlobalMission = false;
    private MagicTextView categoryLabel;
    private String seriesTitle;
    /**
     * Read by onTick for endDate and by ForfeitClickListener and ForfeitCallback for its id.
     */
    GroupMissionInstance instance;
    private MagicTextView partyCountdownLabel;
    private ObservableTickableTimer targetTimer = new ObservableTickableTimer();
    private MagicTextView forfeitButton;

    private void layout(View view) {
        // Called again from the fetch callback once groupMission arrives.
        if (groupMission == null) { return; }

        MagicTextView partyDescription = view.findViewById(R.id.party_description);
        partyDescription.setText(groupMission.description);

        MagicTextView partyTitle = view.findViewById(R.id.party_name_label);
        partyTitle.setText(groupMission.title);

        categoryLabel = (MagicTextView) view.findViewById(R.id.category_label);
        updateSeriesName(groupMission.series, categoryLabel);

        MagicTextView partyDuration = view.findViewById(R.id.party_duration_label);
        // For example, duration 1 gives "1 HOUR" and duration 3 gives "3 HOURS".
        partyDuration.setText(Integer.toString(groupMission.duration) + (groupMission.duration == 1 ? " HOUR" : " HOURS"));

        partyCountdownLabel = (MagicTextView) view.findViewById(R.id.party_countdown_label);
        // The countdown label is assigned first because onTick returns early while it is null.
        startTargetTimer();

        // only members whose guild role has the parties power may forfeit
        forfeitButton = (MagicTextView) view.findViewById(R.id.forfeit_button);
        forfeitButton.setOnClickListener(new ForfeitClickListener(this));

        if (isGlobalMission) { // not opened from the player's own guild -> can't forfeit
            forfeitButton.setVisibility(View.INVISIBLE);
        } else if (role != 0) { // role 0 is the basic "member" role
            boolean forfeitShown = false;
            GuildRole myRole = SquidApplication.sharedApplication.techTree.getGuildRoles().get(role);

            if (myRole != null) {
                // The first matching power shows the button. With no match, or an unknown role,
                // the flag stays false and the button is hidden below.
                for (int i = 0; i < myRole.powers.size(); i++) {
                    int power = myRole.powers.get(i);
                    if (power == GuildMember.GuildMemberRolePower.PIMD_PARTIES) {
                        forfeitButton.setVisibility(View.VISIBLE);
                        forfeitShown = true;
                        break;
                    }
                }
            }
            if (!forfeitShown) {
                forfeitButton.setVisibility(View.INVISIBLE);
            }
        }

        String promoEnd = groupMission.promoEndDate;
        MagicTextView durationLabel = view.findViewById(R.id.party_details_promotion_duration);
        ImageView banner = view.findViewById(R.id.party_details_promotion_banner);

        // No end date means no promotion, so the label and banner are set to GONE and take no
        // space.
        if (promoEnd == null) {
            durationLabel.setVisibility(View.GONE);
            banner.setVisibility(View.GONE);

        } else {
            // For example, 200 gives "2x PAYOUTS END IN " plus the upper-cased time, while 150
            // gives "1.5x payouts end in " plus the same time text. Only whole multiples of 100
            // use upper-case words.
            int promoMultiplierVal = groupMission.promoMultiplierPercentage;
            String payouts = promoMultiplierVal % 100 == 0 ? "PAYOUTS" : "payouts";
            String multiplierPrefix = promoMultiplierVal % 100 == 0 ?
                    (promoMultiplierVal / 100) + "x " :
                    promoMultiplierVal / 100.0 + "x ";
            String duration = (promoMultiplierVal % 100 == 0 ? " END IN " : " end in ")
                    + TunaUtility.approxTimeUntilDateString(promoEnd).toUpperCase();
            durationLabel.setText(multiplierPrefix + payouts + duration);
            durationLabel.setVisibility(View.VISIBLE);
            banner.setVisibility(View.VISIBLE);
        }

        // club and individual difficulty
        final ImageView clubDifficultyAvatar = view.findViewById(R.id.party_club_difficulty_avatar);
        // Global missions get the placeholder. Otherwise the known guild's avatar is fetched, and
        // if no guild is known it is looked up first. The avatar is then fetched only if the
        // fragment is still attached.
        if (isGlobalMission) {
            clubDifficultyAvatar.setImageDrawable(getResources().getDrawable(ata.squid.common.R.drawable.placeholder_clubavatar));
        } else if (guild != null) {
            SquidApplication.sharedApplication.mediaStore.fetchGroupAvatarImage(guild.groupAvatarId, ata.squid.common.R.drawable.placeholder_clubavatar, clubDifficultyAvatar);
        } else {
            SquidApplication.sharedApplication.guildManager.getGuildForUser(SquidApplication.sharedApplication.accountStore.getPlayer().userId, new RemoteClient.Callback<GuildProfile>() {
                @Override
                public void onSuccess(GuildProfile profile) {
                    // Cached so the lookup is not repeated the next time layout runs.
                    guild = profile.guild;
                    if (isAdded()) {
                        SquidApplication.sharedApplication.mediaStore.fetchGroupAvatarImage(guild.groupAvatarId, ata.squid.common.R.drawable.placeholder_clubavatar, clubDifficultyAvatar);
                    }
                }

                @Override
                public void onFailure(RemoteClient.Failure failureReason) {
                }
            });
        }

        // This runs on every path after the branch above and sets a circular placeholder on the
        // club avatar view, replacing whatever that branch set synchronously.
        Bitmap playerDifficultyAvatarBitmap = BitmapFactory.decodeResource(getResources(), ata.squid.common.R.drawable.placeholder_clubavatar);
        RoundedBitmapDrawable playerDifficultyAvatarDrawable = RoundedBitmapDrawableFactory.create(getResources(), playerDifficultyAvatarBitmap);
        playerDifficultyAvatarDrawable.setCircular(true);
        clubDifficultyAvatar.setImageDrawable(playerDifficultyAvatarDrawable);

        ImageView playerDifficultyAvatar = view.findViewById(R.id.party_player_difficulty_avatar);
        SquidApplication.sharedApplication.mediaStore.fetchAvatarImage(SquidApplication.sharedApplication.accountStore.getPlayer().getPlayerAvatar(), true, playerDifficultyAvatar);

        // A missing club difficulty defaults to 0.9, which reads "Easy-Peasy". A value below 0.1
        // hides the whole difficulty block. Non-numeric text makes parseFloat throw
        // NumberFormatException.
        float clubDifficulty = groupMission.groupDifficulty != null ? Float.parseFloat(groupMission.groupDifficulty) : 0.9f;
        if (clubDifficulty >= 0.1) {
            TextView clubDifficultyText = (MagicTextView) view.findViewById(R.id.party_club_difficulty_text);
            // The thresholds are strict, so 3.0 reads "Moderate" and 3.01 reads "Tough".
            if (clubDifficulty > 4.0) {
                clubDifficultyText.setText("Extreme");
            } else if (clubDifficulty > 3.0) {
                clubDifficultyText.setText("Tough");
            } else if (clubDifficulty > 2.0) {
                clubDifficultyText.setText("Moderate");
            } else if (clubDifficulty > 1.0) {
                clubDifficultyText.setText("Good Fun");
            } else {
                clubDifficultyText.setText("Easy-Peasy");
            }

            ImageView clubDifficultyBar = view.findViewById(R.id.party_club_difficulty_bar);
            Bitmap clubDifficultyBitmap = BitmapFactory.decodeResource(getResources(), ata.squid.common.R.drawable.difficulty_bar_full);
            float barWidth = clubDifficultyBitmap.getWidth();
            // For example, a 200-pixel bar at difficulty 2.5 gives a newWidth of 100. That yields
            // a 100-pixel crop, scaleX 0.5, and a translationX of -(200-100)/1.75 ≈ -57.1.
            float newWidth = barWidth * clubDifficulty / 5.0f;
            clubDifficultyBar.setImageBitmap(Bitmap.createBitmap(clubDifficultyBitmap, 0, 0, (int) newWidth, clubDifficultyBitmap.getHeight()));
            clubDifficultyBar.setScaleX(clubDifficulty / 5.0f);
            clubDifficultyBar.setTranslationX(-(barWidth - newWidth) / 1.75f);

            // A missing player difficulty defaults to 2.6, which reads "Moderate". This value is
            // not checked against 0.1 the way the club value is.
            float playerDifficulty = groupMission.individualDifficulty != null ? Float.parseFloat(groupMission.individualDifficulty) : 2.6f;
            TextView playerDifficultyText = (MagicTextView) view.findViewById(R.id.party_player_difficulty_text);
            if (playerDifficulty > 4.0) {
                playerDifficultyText.setText("Extreme");
            } else if (playerDifficulty > 3.0) {
                playerDifficultyText.setText("Tough");
            } else if (playerDifficulty > 2.0) {
                playerDifficultyText.setText("Moderate");
            } else if (playerDifficulty > 1.0) {
                playerDifficultyText.setText("Good Fun");
            } else {
                playerDifficultyText.setText("Easy-Peasy");
            }

            ImageView playerDifficultyBar = view.findViewById(R.id.party_player_difficulty_bar);
            playerDifficultyBar.setScaleX(playerDifficulty / 5.0f);
            Bitmap playerDifficultyBitmap = BitmapFactory.decodeResource(getResources(), ata.squid.common.R.drawable.difficulty_bar_full);
            barWidth = playerDifficultyBitmap.getWidth();
            newWidth = playerDifficulty * barWidth / 5.0f;
            // Math.max keeps the crop width at least 1. Bitmap.createBitmap throws
            // IllegalArgumentException for a zero width, which a player difficulty near 0 would
            // produce.
            playerDifficultyBar.setImageBitmap(Bitmap.createBitmap(playerDifficultyBitmap, 0, 0, Math.max(1, (int) newWidth), playerDifficultyBitmap.getHeight()));
            playerDifficultyBar.setTranslationX(-(barWidth - newWidth) / 1.75f);
        } else {
            ((RelativeLayout) view.findViewById(R.id.party_difficulty)).setVisibility(View.GONE);
        }
    }

    /**
     * Takes guild, instance and role from the profile, so profile.guild must be non-null.
     * isGlobalMission is false, so the forfeit button depends on role.
     */
    public static PartyInfoContentFragment newInstance(GuildProfile profile) {
        PartyInfoContentFragment fragment = new PartyInfoContentFragment();
        fragment.guild = profile.guild;
        fragment.instance = profile.guild.instance;
        fragment.role = profile.role;
        fragment.seriesTitle = "";
        fragment.isGlobalMission = false;
        return fragment;
    }

    /**
     * Sets no guild or role, and isGlobalMission is true, so the forfeit button is hidden and the
     * club avatar shows the placeholder.
     */
    public static PartyInfoContentFragment newInstance(GroupMissionInstance instance) {
        PartyInfoContentFragment fragment = new PartyInfoContentFragment();
        fragment.instance = instance;
        fragment.seriesTitle = "";
        fragment.isGlobalMission = true;
        return fragment;
    }

    private void updateSeriesName(int seriesId, final MagicTextView categoryLabel) {
        // Scans the returned series for the mission's series id. If none matches, the label is
        // left as it is, and a failure clears it. The callback writes the label without checking
        // that the fragment is still attached.
        SquidApplication.sharedApplication.groupMissionManager.getNewSeries(1, new RemoteClient.Callback<ImmutableList<GroupMission.GroupMissionSeries>>() {
            @Override
            public void onSuccess(ImmutableList<GroupMission.GroupMissionSeries> groupMissionSeries) {
                for (GroupMission.GroupMissionSeries series : groupMissionSeries) {
                    if (series.series == seriesId) {
                        categoryLabel.setText(series.title);
                        break;
                    }
                }
            }
            @Override
            public void onFailure(RemoteClient.Failure failureReason) {
                categoryLabel.setText("");
            }
        });
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        // View-model factories receive empty extras rather than the defaults a Fragment would
        // supply.
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.party_info_content_fragment, container, false);

        // instance must be non-null here, and both factories set it. layout runs only while the
        // fragment is attached, since it needs getResources().
        if (groupMission == null) {
            final PartyInfoContentFragment partyInfoContentFragment = this;
            SquidApplication.sharedApplication.groupMissionManager.getGroupMission(instance.groupId, new RemoteClient.Callback<GroupMission>() {
                @Override
                public void onSuccess(GroupMission mission) {
                    groupMission = mission;
                    if (partyInfoContentFragment.isAdded()) {
                        layout(view);
                    }
                }

                @Override
                public void onFailure(RemoteClient.Failure failureReason) { }
            });
        } else {
            layout(view);
        }

        // Only fills in role and does not rerun layout. A global mission skips the lookup because
        // forfeiting is hidden there anyway.
        if (role == 0 && !isGlobalMission) {
            // look up the player's role in their guild
            SquidApplication.sharedApplication.guildManager.getGuildForUser(SquidApplication.sharedApplication.accountStore.getPlayer().userId, new RemoteClient.Callback<GuildProfile>() {
                @Override
                public void onSuccess(GuildProfile result) {
                    if (result != null) {
                        role = result.role;
                    }
                }

                @Override
                public void onFailure(RemoteClient.Failure failureReason) { }
            });
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The counterpart of startTargetTimer, run when the fragment is destroyed.
        if (targetTimer != null) {
            targetTimer.clear();
        }
    }

    @Override
    public void onTick() {
        // A tick can arrive before layout has assigned the label, and then nothing is drawn.
        if (partyCountdownLabel == null || instance == null) { return; }

        long endDate = instance.endDate;
        long currentTime = SquidApplication.sharedApplication.getCurrentServerTime();

        // The difference is not clamped, so once endDate has passed a negative value is passed to
        // formatHHMMSS unchanged.
        String timeRemaining = Utility.formatHHMMSS(endDate - currentTime);
        partyCountdownLabel.setText("ENDS IN " + timeRemaining);
    }

    public void startTargetTimer() {
        // Each call clears the timer, then registers this fragment as observer and starts it.
        // layout calls this every time it runs.
        if (this.targetTimer != null) {
            this.targetTimer.clear();
        }
        this.targetTimer.addObserver(this);
        this.targetTimer.start(true);
    }
}
