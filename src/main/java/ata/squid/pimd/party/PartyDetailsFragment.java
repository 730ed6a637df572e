/*
 * Fills the party details layout from argument values. It shows titles, duration, an optional
 * promotion line, a horizontal list of potential rewards, club and player difficulty labels with
 * cropped bars, a party background image and an optional required item. onCreateView reads
 * everything once from the arguments and turns each missing optional value into a hidden view, so
 * the dialog that wrote the arguments decides what shows. The start button passes the club id,
 * party id and title to PartySelectionActivity.startParty, then closes the host dialog through its
 * drag-exit callback.
 */
package ata.squid.pimd.party;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.squid.common.BaseFragment;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.groupmission.GroupMission;
import ata.squid.pimd.R;

import com.qwerjk.better_text.MagicTextView;

/**
 * Party details view. It reads its values from the arguments PartyDetailsDialog writes, and its
 * activity and dialog from its host, so it shows again when the system recreates it.
 */
public class PartyDetailsFragment extends BaseFragment {
    /**
     * Bundle keys shared with PartyDetailsDialog, which writes each of them except
     * ARGS_BACKGROUND_RES_ID. A key it leaves out reads here as null for strings and lists and as
     * 0 for numbers.
     */
    public static final String ARGS_PARTY_TITLE = "party_title";
    public static final String ARGS_SERIES_TITLE = "series_title";
    public static final String ARGS_CLUB_AVATAR_ID = "club_avatar_id";
    public static final String ARGS_CLUB_ID = "club_id";
    public static final String ARGS_PARTY_ID = "party_id";
    public static final String ARGS_DURATION = "duration";
    public static final String ARGS_REQUIRED_ITEM_ID = "item_id";
    public static final String ARGS_REQUIRED_ITEM_COUNT = "count";
    public static final String ARGS_PROMO_END_DATE = "promo_end_date";
    public static final String ARGS_PROMO_MULTIPLIER_PERCENTAGE = "promo_multiplier_percent";
    public static final String ARGS_POTENTIAL_REWARD_IDS = "potential_rewards";
    public static final String ARGS_POTENTIAL_REWARD_RARITY = "potential_reward_rarity";
    public static final String ARGS_CLUB_DIFFICULTY = "club_difficulty";
    public static final String ARGS_PLAYER_DIFFICULTY = "player_difficulty";
    /**
     * Not written by PartyDetailsDialog; the background changes only when a caller puts this key
     * in.
     */
    public static final String ARGS_BACKGROUND_RES_ID = "ARGS_BACKGROUND_RES_ID";

    private PartyDetailsDialog dialog;
    public GroupMission party;

    private PartySelectionActivity activity;
    private RecyclerView rewardItems;


    public static PartyDetailsFragment instance(Bundle args) {
        PartyDetailsFragment fragment = new PartyDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Delegates to the shared media store with the same false flag the required item image uses
     * below.
     */
    public void fetchItemImage(int itemId, ImageView imageView) {
        core.mediaStore.fetchItemImage(itemId, false, imageView);
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.party_details_fragment, container, false);
        Bundle args = getArguments();
        // Both casts tie the fragment to its host: the activity has to be a PartySelectionActivity
        // and the parent a PartyDetailsDialog, or a ClassCastException is thrown. Reading them
        // here overwrites whatever the setters stored.
        activity = (PartySelectionActivity) getActivity();
        dialog = (PartyDetailsDialog) getParentFragment();

        final String partyName = args.getString(ARGS_PARTY_TITLE);
        final MagicTextView partyNameText = v.findViewById(R.id.party_details_title);
        partyNameText.setText(partyName);

        final String seriesName = args.getString(ARGS_SERIES_TITLE);
        final MagicTextView seriesNameText = v.findViewById(R.id.party_details_series_title);
        seriesNameText.setText(seriesName);

        String promoEndDate = args.getString(ARGS_PROMO_END_DATE);
        final MagicTextView promoDurationText = v.findViewById(R.id.party_details_promotion_duration);
        final ImageView promoBanner = v.findViewById(R.id.party_details_promotion_banner);

        final MagicTextView durationText = v.findViewById(R.id.party_details_duration);
        // Shows the hour count as written; for example, 6 gives "6 HOURS".
        durationText.setText(args.getInt(ARGS_DURATION) + " HOURS");

        // No end date means no promotion, so both the text and the banner are hidden.
        if (promoEndDate == null) {
            promoDurationText.setVisibility(View.GONE);
            promoBanner.setVisibility(View.GONE);
        } else {
            int promoMultiplierPercent = args.getInt(ARGS_PROMO_MULTIPLIER_PERCENTAGE);
            // Whole multiples use integer division and upper case, so 200 gives "2x PAYOUTS END IN
            // " followed by the time text; any other value takes the next branch.
            if (promoMultiplierPercent % 100 == 0) {
                promoDurationText.setText(promoMultiplierPercent / 100 + "x" + " PAYOUTS END IN " + TunaUtility.approxTimeUntilDateString(promoEndDate).toUpperCase());
            } else {
                // The double cast keeps the fraction, so 150 gives "1.5x payouts end in " and 125
                // gives "1.25x"; only the time part is upper-cased here.
                promoDurationText.setText((double) promoMultiplierPercent / 100 + "x" + " payouts end in " + TunaUtility.approxTimeUntilDateString(promoEndDate).toUpperCase());
            }
            promoDurationText.setVisibility(View.VISIBLE);
            promoBanner.setVisibility(View.VISIBLE);
        }

        rewardItems = v.findViewById(R.id.party_potential_rewards);
        rewardItems.setLayoutManager(new LinearLayoutManager(v.getContext(), LinearLayoutManager.HORIZONTAL, false));
        PartyDetailsRewardsAdapter adapter = new PartyDetailsRewardsAdapter(v.getContext(), this);
        // Both lists are null when the party had no potential rewards, and they are handed to the
        // adapter as they are.
        adapter.updatePotentialRewards(args.getIntegerArrayList(ARGS_POTENTIAL_REWARD_IDS), args.getIntegerArrayList(ARGS_POTENTIAL_REWARD_RARITY));
        rewardItems.setAdapter(adapter);

        ImageView clubDifficultyAvatarImage = v.findViewById(R.id.party_club_difficulty_avatar);
        // The fetch gets the placeholder drawable id; the same placeholder is then decoded and set
        // on the view, drawn as a circle.
        core.mediaStore.fetchGroupAvatarImage(args.getInt(ARGS_CLUB_AVATAR_ID), ata.squid.common.R.drawable.placeholder_clubavatar, clubDifficultyAvatarImage);
        Bitmap clubDifficultyDefaultAvatarBitmap = BitmapFactory.decodeResource(getResources(), ata.squid.common.R.drawable.placeholder_clubavatar);
        RoundedBitmapDrawable placeHolderDrawable = RoundedBitmapDrawableFactory.create(getResources(), clubDifficultyDefaultAvatarBitmap);
        placeHolderDrawable.setCircular(true);
        clubDifficultyAvatarImage.setImageDrawable(placeHolderDrawable);

        ImageView playerDifficultyAvatarImage = v.findViewById(R.id.party_player_difficulty_avatar);
        // The player side shows the current player's avatar from the account store.
        core.mediaStore.fetchAvatarImage(core.accountStore.getPlayer().getPlayerAvatar(), true, playerDifficultyAvatarImage);

        float clubDifficulty = args.getFloat(ARGS_CLUB_DIFFICULTY);
        // A missing club difficulty reads as 0f and fails this check, which hides the whole
        // difficulty section. Labels step on strict greater-than: 4.5 is Extreme, exactly 4 is
        // Tough, 1.5 is Good Fun, and 1 or below is Easy-Peasy.
        if (clubDifficulty >= 0.1) {
            TextView clubDifficultyDescription = (MagicTextView) v.findViewById(R.id.party_club_difficulty_text);
            if (clubDifficulty > 4) {
                clubDifficultyDescription.setText("Extreme");
            } else if (clubDifficulty > 3) {
                clubDifficultyDescription.setText("Tough");
            } else if (clubDifficulty > 2) {
                clubDifficultyDescription.setText("Moderate");
            } else if (clubDifficulty > 1) {
                clubDifficultyDescription.setText("Good Fun");
            } else {
                clubDifficultyDescription.setText("Easy-Peasy");
            }

            ImageView ddBar = v.findViewById(R.id.party_club_difficulty_bar);
            // The full bar is cropped to difficulty/5 of its width. The value must therefore be at
            // most 5, or createBitmap gets a width past the bitmap edge and throws.
            Bitmap src = BitmapFactory.decodeResource(getResources(), ata.squid.common.R.drawable.difficulty_bar_full);
            float totalWidth = src.getWidth();
            // Example with a 500 px bitmap and difficulty 3: dstWidth is 300, the crop keeps 300
            // px, scaleX is 0.6, and the shift is -(500 - 300) / 1.75, about -114 px.
            float dstWidth = totalWidth * clubDifficulty/5;

            ddBar.setImageBitmap(Bitmap.createBitmap(src, 0, 0, (int)dstWidth, src.getHeight()));
            ddBar.setScaleX(clubDifficulty / 5f);
            ddBar.setTranslationX(-(totalWidth - dstWidth)/1.75f);

            // Uses the same thresholds as the club label, and is read only when the club
            // difficulty passed the 0.1 check.
            float playerDifficulty = args.getFloat(ARGS_PLAYER_DIFFICULTY);
            TextView playerDifficultyDescription = (MagicTextView) v.findViewById(R.id.party_player_difficulty_text);
            if (playerDifficulty > 4) {
                playerDifficultyDescription.setText("Extreme");
            } else if (playerDifficulty > 3) {
                playerDifficultyDescription.setText("Tough");
            } else if (playerDifficulty > 2) {
                playerDifficultyDescription.setText("Moderate");
            } else if (playerDifficulty > 1) {
                playerDifficultyDescription.setText("Good Fun");
            } else {
                playerDifficultyDescription.setText("Easy-Peasy");
            }

            ImageView pdBar = v.findViewById(R.id.party_player_difficulty_bar);
            // The player bar uses the same crop, scale and shift as the club bar. Only the club
            // value is range-checked above, so the player crop is kept at least 1 px wide, and the
            // player value has to stay at most 5.
            pdBar.setScaleX(playerDifficulty / 5f);
            src = BitmapFactory.decodeResource(getResources(), ata.squid.common.R.drawable.difficulty_bar_full);
            totalWidth = src.getWidth();
            // Example on a 500 px bitmap: difficulty 0 gives 0 here, which is raised to 1, and
            // difficulty 2.5 gives 250.
            dstWidth = Math.max(1f, totalWidth * playerDifficulty/5);
            pdBar.setImageBitmap(Bitmap.createBitmap(src, 0, 0, (int)dstWidth, src.getHeight()));
            pdBar.setTranslationX(-(totalWidth - dstWidth)/1.75f);
        } else {
            // Hides the whole difficulty block, player side included.
            v.findViewById(R.id.party_difficulty).setVisibility(View.GONE);
        }

        // The party id both picks the header background and goes to startParty.
        final int partyId = args.getInt(ARGS_PARTY_ID);
        ImageView background = v.findViewById(R.id.party_header_image);
        core.mediaStore.fetchGroupMissionBackgroundImage(partyId, background);

        final int requiredItemCount = args.getInt(ARGS_REQUIRED_ITEM_COUNT);
        // A count of 0, which the dialog writes when the party has none, hides the whole required
        // item row.
        if (requiredItemCount != 0) {
            final int requiredItemId = args.getInt(ARGS_REQUIRED_ITEM_ID);
            ImageView requiredItem = v.findViewById(R.id.party_required_item);
            core.mediaStore.fetchItemImage(requiredItemId, false, requiredItem);
            MagicTextView requiredItemText = v.findViewById(R.id.party_required_item_count);
            requiredItemText.setText("x " + requiredItemCount);
            Button requiredItemButton = v.findViewById(R.id.party_required_item_button);
            requiredItemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opened on the activity's fragment manager, not this fragment's, so the item
                    // details dialog is not a child of this one.
                    ItemDetailsCommonDialog.showItemDetails(requiredItemId, false, false,
                            true, activity.getSupportFragmentManager());
                }
            });
        } else {
            LinearLayout requiredItemLayout = v.findViewById(R.id.party_required_item_layout);
            requiredItemLayout.setVisibility(View.GONE);
        }

        // Checked with containsKey because getInt would return 0 for a missing key, and
        // setBackgroundResource(0) removes the background.
        if (args.containsKey(ARGS_BACKGROUND_RES_ID)) {
            v.setBackgroundResource(args.getInt(ARGS_BACKGROUND_RES_ID));
        }

        Button startButton = v.findViewById(R.id.party_details_start_button);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // startParty gets the club id from the arguments, read at click time;
                // draggableViewShouldExit then dismisses the host dialog.
                activity.startParty(args.getInt(ARGS_CLUB_ID), partyId, partyName);
                dialog.draggableViewShouldExit();
            }
        });
        return v;
    }

    /**
     * Whatever is set here is replaced in onCreateView by the host activity.
     */
    public void setActivity(PartySelectionActivity activity) {
        this.activity = activity;
    }

    /**
     * Likewise replaced in onCreateView by the parent fragment.
     */
    public void setDialog(PartyDetailsDialog dialog) {
        this.dialog = dialog;
    }
}
