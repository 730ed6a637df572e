/*
 * Confirmation dialog for submitting a room design to a competition. It can show the design's
 * points cost next to the player's current points, and a message that depends on whether an entry
 * was already submitted. It also holds a preview of the room, built from the equipment map in a
 * child DormBattleFragment. All inputs arrive through newInstance as plain fields. Cancel only
 * dismisses; continue and leave run the caller's listener and then dismiss.
 */
package ata.squid.pimd.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActivityUtils;
import ata.squid.common.BaseDialogFragment;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.competition.CompetitionInstance;
import ata.squid.core.models.dorm_battle.DormBattleEntry;
import ata.squid.core.models.player.BankAccount;
import ata.squid.pimd.R;
import ata.squid.pimd.competition.DormBattleFragment;

import java.util.HashMap;

public class SubmitDesignFragment extends BaseDialogFragment {
    private CompetitionInstance competitionInstance;
    /**
     * Passed to DormBattleFragment to build the room preview.
     */
    private HashMap<Integer, Integer> equipmentItemMap;
    /**
     * Zero hides the cost section and suppresses the owe message.
     */
    private long totalPointsCost;
    private View.OnClickListener continueListener;
    private View.OnClickListener leaveListener;

    /**
     * Wires the three buttons; in each one the caller's listener runs before dismiss().
     */
    private void initializeListeners(View view) {
        TextView cancelView = view.findViewById(R.id.submit_design_cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView continueView = view.findViewById(R.id.submit_design_continue);
        continueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both listeners come only from newInstance; a fragment recreated by the system
                // has them null and these clicks then only dismiss the dialog.
                if (continueListener != null) continueListener.onClick(v);
                dismiss();
            }
        });

        TextView leaveView = view.findViewById(R.id.submit_design_leave);
        leaveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leaveListener != null) leaveListener.onClick(v);
                dismiss();
            }
        });
    }

    /**
     * Values are stored directly in fields rather than in an arguments Bundle, so they exist only
     * on the instance created here.
     */
    public static SubmitDesignFragment newInstance(CompetitionInstance competitionInstance,
                                                   HashMap<Integer, Integer> equipmentItemMap,
                                                   long totalPointsCost,
                                                   View.OnClickListener continueListener,
                                                   View.OnClickListener leaveListener) {
        SubmitDesignFragment submitFragment = new SubmitDesignFragment();
        submitFragment.competitionInstance = competitionInstance;
        submitFragment.equipmentItemMap = equipmentItemMap;
        submitFragment.totalPointsCost = totalPointsCost;
        submitFragment.continueListener = continueListener;
        submitFragment.leaveListener = leaveListener;

        return submitFragment;
    }

    /**
     * Reveals two hidden sections: the player's current points from the bank account and the total
     * cost, both formatted with TunaUtility.formatDecimal.
     */
    private void setPointsCostView(View view) {
        FrameLayout statPointsLayout = view.findViewById(R.id.submit_design_stat_points_layout);
        statPointsLayout.setVisibility(View.VISIBLE);

        BankAccount bankAccount = core.accountStore.getBankAccount();
        TextView statPoints = view.findViewById(R.id.submit_design_stat_points);
        statPoints.setText(TunaUtility.formatDecimal(bankAccount.getPoints()));

        LinearLayout pointsView = view.findViewById(R.id.submit_design_points_view);
        pointsView.setVisibility(View.VISIBLE);

        TextView points = view.findViewById(R.id.submit_design_points);
        points.setText(TunaUtility.formatDecimal(totalPointsCost));
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        // Returns no default extras, so view models created with the default factory get no
        // arguments or saved-state defaults from this fragment.
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Translucent theme without a title bar.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view.
        return inflater.inflate(R.layout.submit_design_content, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initializeListeners(view);

        // Any nonzero cost, negative included, shows the cost section.
        if (totalPointsCost != 0L) setPointsCostView(view);

        // The resubmit warning takes priority over the owe message; a missing entry counts as not
        // yet submitted, and if neither case holds the layout's own message text stays.
        if (this.competitionInstance != null) {
            DormBattleEntry entry = core.competitionStore.dormBattleEntryMap.get(competitionInstance.instanceId);
            TextView message = view.findViewById(R.id.submit_design_message);
            if (entry != null && entry.submitted) {
                message.setText(ActivityUtils.tr(R.string.competition_resubmitting_room_warning));
            } else if (totalPointsCost != 0L) {
                message.setText(ActivityUtils.tr(R.string.competition_submitting_room_owe_message));
            }
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // The room preview is rebuilt from the equipment map each time the view is created; a
        // fragment recreated by the system has no map and shows an empty room.
        transaction.replace(R.id.submit_design_dorm, DormBattleFragment.newInstance(equipmentItemMap != null ? equipmentItemMap : new HashMap<Integer, Integer>(), false, false), null);
        // Commits even after state has been saved instead of throwing; in that case the
        // replacement can be lost.
        transaction.commitAllowingStateLoss();

        super.onViewCreated(view, savedInstanceState);
    }
}
