/*
 * Mission result dialog fragment, built through newInstance with the result in its arguments.
 * onViewCreated looks up the extra views and wires the close and tower buttons, and both buttons
 * tell every registered listener that the dialog was dismissed before it closes. onMissionResult
 * shows victory or defeat styling and the units lost, and it uses views that exist only after
 * onViewCreated has run. A tutorial arrow flag can be set before or after the view exists.
 */
package ata.squid.pimd.mission;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActivityUtils;
import ata.squid.common.kingdom.KingdomCommonActivity;
import ata.squid.common.mission.MissionResultCommonFragment;
import ata.squid.common.mission.MissionResultListener;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.mission.MissionResult;
import ata.squid.pimd.R;

public class MissionResultFragment extends MissionResultCommonFragment {
    /**
     * The result goes into the fragment arguments under mission_result, so it stays with the
     * fragment when the system recreates it.
     */
    public static MissionResultCommonFragment newInstance(MissionResult result) {
        Bundle args = new Bundle();
        args.putParcelable("mission_result", result);

        MissionResultCommonFragment fragment = new MissionResultFragment();
        fragment.setArguments(args);

        return fragment;
    }

    protected View tutorialArrow;

    protected TextView intelligence, strength;
    protected TextView failureText;
    protected Button towerButton;

    /**
     * Remembers the requested arrow state, so a call made before the view exists still takes
     * effect in onViewCreated.
     */
    boolean showtutorialArrow = false;

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        for (MissionResultListener listener : listeners) {
            listener.onMissionDismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.ItemDialog);
    }

    @Override
    public void onMissionResult(MissionResult result) {
        super.onMissionResult(result);

        // A win shows the victory image and a blinking winnings text. A loss shows the defeat
        // image and reveals the failure text and the tower button.
        if (result.won) {
            missionStatus.setImageResource(ata.squid.common.R.drawable.quest_result_victory);

            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.blink_text);
            missionWinnings.setAnimation(animation);
        } else {
            missionStatus.setImageResource(ata.squid.common.R.drawable.quest_result_defeat);

            // Set tower button on mission loss.
            towerButton.setVisibility(View.VISIBLE);
            failureText.setVisibility(View.VISIBLE);
        }

        // Shows the attack and spy-attack units lost, formatted by TunaUtility.
        strength.setText(TunaUtility.formatDecimal(result.unitAttackLost));
        intelligence.setText(TunaUtility.formatDecimal(result.unitSpyAttackLost));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initialize views.
        strength = (TextView) view.findViewById(R.id.mission_result_strength);
        intelligence = (TextView) view.findViewById(R.id.mission_result_intelligence);
        tutorialArrow  = view.findViewById(R.id.tutorial_arrow);
        failureText = (TextView) view.findViewById(R.id.failure_text);
        towerButton = (Button) view.findViewById(R.id.tower_button);

        // Set up mission loss tower button.
        towerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (MissionResultListener listener : listeners) {
                    listener.onMissionDismiss();
                }
                dismiss();
                startActivity(ActivityUtils.appIntent(KingdomCommonActivity.class));
            }
        });

        view.findViewById(R.id.mission_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (MissionResultListener listener : listeners) {
                    listener.onMissionDismiss();
                }

                dismiss();
            }
        });

        // Applies any arrow state requested before the view existed.
        showTutorialArrow(showtutorialArrow);
    }

    public void showTutorialArrow(boolean show) {
        showtutorialArrow = show;

        // Before onViewCreated the arrow is null, so only the flag is stored.
        if (tutorialArrow != null) {
            if (show)
                tutorialArrow.setVisibility(View.VISIBLE);
            else
                tutorialArrow.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMissionDismiss() {
    }

}
