/*
 * Dialog offering four fight actions plus Cancel for the player whose id is in the "user_id"
 * argument. Each action button gets its own click listener from onAction, which carries a
 * FightDelegate constant. A click reads the id, dismisses the dialog and reports the action to the
 * listener that the host set with setListener.
 */
package ata.squid.common.fight;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.squid.common.BaseDialogFragment;
import ata.squid.common.R;

/**
 * Dialog for choosing how to fight the player given by the "user_id" argument: scout, steal,
 * assassinate or attack. The choice goes to the listener and the dialog closes.
 */
public class ActionSelectCommonFragment extends BaseDialogFragment {

    /**
     * Told the chosen action, and later (the host forwards the item picker's result) the items
     * chosen for it.
     */
    public interface ActionSelectListener {
        void onActionSelected(int userId, int action);

        void onItemSelected(int userId, int action, int[] itemIds);
    }

    /**
     * Set by the host after creation and not kept in the arguments, so it is null in a fragment
     * rebuilt by the system.
     */
    private ActionSelectListener listener;

    public void setListener(ActionSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.action_select_dialog, container, false);
        ((TextView) view.findViewById(R.id.action_select_title)).setText(R.string.select_action_title);
        // Each button's listener captures its own action constant, so one factory serves all four
        // buttons.
        view.findViewById(R.id.action_select_scout).setOnClickListener(onAction(FightDelegate.SCOUT));
        view.findViewById(R.id.action_select_steal).setOnClickListener(onAction(FightDelegate.STEAL));
        view.findViewById(R.id.action_select_assassinate).setOnClickListener(onAction(FightDelegate.ASSASSINATE));
        view.findViewById(R.id.action_select_attack).setOnClickListener(onAction(FightDelegate.ATTACK));
        view.findViewById(R.id.action_select_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Allowing state loss keeps a tap that lands after the state is saved from
                // throwing IllegalStateException.
                dismissAllowingStateLoss();
            }
        });
        return view;
    }

    private View.OnClickListener onAction(final int action) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read when the button is tapped; with no arguments set this throws, and a missing
                // key gives 0.
                int userId = getArguments().getInt("user_id");
                // Dismissed before the listener is notified, so the dialog closes even when no
                // listener is set.
                dismissAllowingStateLoss();
                // A fragment rebuilt by the system has lost its listener; the choice then goes nowhere.
                if (listener != null) {
                    listener.onActionSelected(userId, action);
                }
            }
        };
    }
}
