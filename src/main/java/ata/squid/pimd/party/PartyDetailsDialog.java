/*
 * Builds and shows the party details pop-up for one party of one club. showPartyDetails flattens
 * the Guild and GroupMission into a Bundle under PartyDetailsFragment's keys, leaving out each
 * optional group whose source field is null. It also sets the party and the activity directly on
 * the new instance. onViewCreated creates a PartyDetailsFragment from those arguments, hands it
 * the activity, this dialog and the party, and adds it only on first creation. Touch handling
 * matches the guild pop-up: a background tap dismisses, and the container either swallows touches
 * or supports drag to dismiss.
 */
package ata.squid.pimd.party;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.squid.common.BaseDialogFragment;
import ata.squid.common.widget.DraggableViewTouchListener;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.groupmission.GroupMission;
import ata.squid.core.models.guild.Guild;
import ata.squid.pimd.PimdFragmentFactory;
import ata.squid.pimd.R;

import java.util.ArrayList;

public class PartyDetailsDialog extends BaseDialogFragment implements DraggableViewTouchListener.DraggableViewExitListener {

    PartyDetailsFragment partyDetailsFragment;
    /**
     * Held only in memory and not in the arguments, so in a dialog the system recreates, this
     * field and activity are null.
     */
    private GroupMission party;
    PartySelectionActivity activity;

    private static PartyDetailsDialog instance(Bundle args) {
        PartyDetailsDialog dialog = new PartyDetailsDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public static PartyDetailsDialog showPartyDetails(FragmentManager fm, PartySelectionActivity activity, Guild guild, String seriesTitle, GroupMission party) {
        Bundle args = new Bundle();
        args.putString(PartyDetailsFragment.ARGS_PARTY_TITLE, party.title);
        args.putString(PartyDetailsFragment.ARGS_SERIES_TITLE, seriesTitle);
        args.putInt(PartyDetailsFragment.ARGS_CLUB_AVATAR_ID, guild.groupAvatarId);
        args.putInt(PartyDetailsFragment.ARGS_CLUB_ID, guild.id);
        args.putInt(PartyDetailsFragment.ARGS_PARTY_ID, party.id);
        args.putInt(PartyDetailsFragment.ARGS_DURATION, party.duration);

        // When the party has no required count, 0 is written and no item id, so the fragment hides
        // the required item row; a non-null count is unboxed as it is.
        int requiredItemCount = 0;
        if (party.requiredItemCount != null) {
            args.putInt(PartyDetailsFragment.ARGS_REQUIRED_ITEM_ID, party.requiredItemId);
            args.putInt(PartyDetailsFragment.ARGS_REQUIRED_ITEM_COUNT, party.requiredItemCount);
        } else {
            args.putInt(PartyDetailsFragment.ARGS_REQUIRED_ITEM_COUNT, requiredItemCount);
        }

        // The multiplier is written only together with an end date, and the end date is what the
        // fragment checks before reading the multiplier.
        String promoEndDate = party.promoEndDate;
        if (promoEndDate != null) {
            args.putString(PartyDetailsFragment.ARGS_PROMO_END_DATE, promoEndDate);
            args.putInt(PartyDetailsFragment.ARGS_PROMO_MULTIPLIER_PERCENTAGE, party.promoMultiplierPercentage);
        }

        // Rarities are built as a list parallel to the ids, so index i of one list belongs to
        // index i of the other. Both keys are left out when potentialRewards is null.
        if (party.potentialRewards != null) {
            args.putIntegerArrayList(PartyDetailsFragment.ARGS_POTENTIAL_REWARD_IDS, new ArrayList<>(party.potentialRewards));
            ArrayList<Integer> potentialRewardRarities = new ArrayList<>();
            for (Integer potentialRewardId : party.potentialRewards) {
                potentialRewardRarities.add(party.potentialRewardRarity.get(potentialRewardId));
            }
            args.putIntegerArrayList(PartyDetailsFragment.ARGS_POTENTIAL_REWARD_RARITY, potentialRewardRarities);
        }

        // Both strings are parsed only when groupDifficulty is set, so individualDifficulty must
        // then be non-null and numeric too. With no difficulty written, the fragment reads 0f,
        // which is under its 0.1 cut-off, and hides the difficulty section.
        if (party.groupDifficulty != null) {
            args.putFloat(PartyDetailsFragment.ARGS_CLUB_DIFFICULTY, Float.parseFloat(party.groupDifficulty));
            args.putFloat(PartyDetailsFragment.ARGS_PLAYER_DIFFICULTY, Float.parseFloat(party.individualDifficulty));
        }

        PartyDetailsDialog dialog = PartyDetailsDialog.instance(args);
        dialog.party = party;
        dialog.setActivity(activity);
        dialog.show(fm, String.valueOf(1000));
        return dialog;
    }

    @Override
    public void draggableViewShouldExit() {
        dismiss();
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.PartyDialog);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.party_details_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        if (core.techTree == null) {
            // No game data loaded, so close without setting anything up.
            setShowsDialog(false);
            dismiss();
            return;
        }

        Bundle args = getArguments();
        // A new child is built every time, but after recreation it is not added. The restored
        // child shows instead and takes its activity and dialog from its host in onCreateView.
        partyDetailsFragment = PimdFragmentFactory.createPartyDetailsFragment(args);

        partyDetailsFragment.setActivity(activity);
        partyDetailsFragment.setDialog(this);
        partyDetailsFragment.party = party;

        // A recreated dialog gets its child fragment back from the saved state.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.party_details_fragment_container, partyDetailsFragment,null);
            // commitAllowingStateLoss does not throw if state has already been saved, but in that
            // case the add may be lost.
            transaction.commitAllowingStateLoss();
        }

        // Don't dismiss when clicking inside the container.
        view.findViewById(R.id.party_details_container).setOnTouchListener((v, motionEvent) -> true);

        // Exit on click
        view.setOnClickListener(this::dismissFromBackground);
        if (SquidApplication.sharedApplication.getResources().getBoolean(R.bool.enable_drag_to_dismiss_pop_up)) {
            // Replaces the touch-swallowing listener, since a view holds only one touch listener.
            view.findViewById(R.id.party_details_container).setOnTouchListener(new DraggableViewTouchListener(this));
        }
    }

    private void dismissFromBackground(View backgroundContainer) {
        dismiss();
    }

    public void setActivity(PartySelectionActivity activity) {
        this.activity = activity;
    }
}
