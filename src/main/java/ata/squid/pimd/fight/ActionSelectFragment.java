/*
 * Shows the frameless, dimmed-background dialog in which the player picks a fight action, with a
 * player stats widget inside it. The widget is looked up once the base class has built the view.
 * It starts observing on each updateView call and stops when the fragment pauses.
 */
package ata.squid.pimd.fight;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.squid.common.fight.ActionSelectCommonFragment;
import ata.squid.common.widget.AbstractPlayerStats;
import ata.squid.pimd.R;

public class ActionSelectFragment extends ActionSelectCommonFragment {

    protected AbstractPlayerStats playerStats;


    /**
     * Returns empty extras, so view model factories used by this fragment get no default arguments
     * or application from it.
     */
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_Panel_BackgroundDim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The cast assumes the layout built by the base class contains an AbstractPlayerStats with
        // id player_stats.
        playerStats = (AbstractPlayerStats) view.findViewById(R.id.player_stats);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only stop observing while the core and its account store are still available
        if (isLoggedIn && isViewCreated && core != null && core.accountStore != null) {
            playerStats.stopObservation();
        }
    }

    /**
     * Called by the base class to refresh the view; here it only resumes live stat updates that
     * onPause stopped.
     */
    @Override
    public void updateView() {
        playerStats.startObservation();
    }
}
