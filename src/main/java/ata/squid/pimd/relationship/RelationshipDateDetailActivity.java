/*
 * Shows a single date's details and lets the user start it. Its data comes from the intent extras
 * that RelationshipDateActivity puts in. onLogin reads those extras, binds the views, shows the
 * duration row only for a positive duration and shows either the cash or the points cost. The date
 * button opens a confirmation dialog. On confirm it calls coupleManager.goDating. Success shows an
 * alert whose button returns to RelationshipHomeActivity and clears the activities above it. The
 * cancel button acts as a back press.
 */
package ata.squid.pimd.relationship;

import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.squid.common.BaseActivity;
import ata.squid.core.TunaUtility;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;

public class RelationshipDateDetailActivity extends BaseActivity implements ActivityNavigator{

    private String name, description;
    private int dateId, pointsCost, balanceCost, duration;
    private TextView nameView, costView, timerLabel;
    private View timerView;
    private TextView dateButton, cancelButton, descriptionView;
    private ImageView costIcon, avatarImg;

    @Override
    public void onLogin() {
        setContentViewWithChatShell(R.layout.relationship_date_detail);

        setTitle("Date Details");

        // If an extra is missing, the defaults are -1 for the id and 0 for the costs and duration;
        // a 0 duration hides the timer row.
        dateId = getIntent().getIntExtra("dateId", -1);
        name = getIntent().getStringExtra("name");
        description = getIntent().getStringExtra("description");
        pointsCost = getIntent().getIntExtra("pointsCost", 0);
        balanceCost = getIntent().getIntExtra("balanceCost", 0);
        duration = getIntent().getIntExtra("rewardDuration", 0);

        cancelButton =
                (TextView) findViewById(R.id.relationship_date_detail_cancel_button);
        dateButton =
                (TextView) findViewById(R.id.relationship_date_detail_date_button);
        nameView =
                (TextView) findViewById(R.id.relationship_date_detail_name);
        costView =
                (TextView) findViewById(R.id.relationship_date_detail_cost);
        descriptionView =
                (TextView) findViewById(R.id.relationship_date_detail_long_description);
        avatarImg =
                (ImageView) findViewById(R.id.relationship_date_detail_image);
        costIcon =
                (ImageView) findViewById(R.id.relationship_date_detail_cost_icon);
        timerLabel =
                (TextView) findViewById(R.id.relationship_date_detail_timer);
        timerView =
                findViewById(R.id.relationship_date_detail_timer_view);

        // Only a positive duration is shown; 0 or a missing extra hides the whole timer view.
        if (duration>0) {
            timerLabel.setText("DURATION " + getFormattedRemainingTime(duration));
            timerView.setVisibility(View.VISIBLE);
        } else{
            timerView.setVisibility(View.GONE);
        }

        nameView.setText(name);
        // The description is parsed as HTML and appended, so any text the layout already put in
        // this view stays in front of it.
        descriptionView.append(Html.fromHtml(description));
        core.mediaStore.fetchDateImage(dateId, avatarImg);
        // Same rule as the list row: cash when balanceCost is positive, otherwise points.
        if (balanceCost > 0) {
            costIcon.setImageResource(ata.squid.common.R.drawable.icon_cash_small);
            costView.setText(TunaUtility.formatDecimal(balanceCost));
        } else {
            costIcon.setImageResource(ata.squid.common.R.drawable.icon_ec_small);
            costView.setText(TunaUtility.formatDecimal(pointsCost));
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the back dispatcher, so registered back callbacks run just as for
                // the hardware back key.
                getOnBackPressedDispatcher().onBackPressed();
            }
        });

        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Points are checked before cash here, the reverse of the cost row above, so when
                // both are positive the dialog quotes ECs. When both are 0 the text reads "It will
                // cost nothing".
                String costString;
                if (pointsCost > 0) {
                    costString = TunaUtility.formatDecimal(pointsCost) + " ECs";
                } else if (balanceCost > 0) {
                    costString = "$" + TunaUtility.formatDecimal(balanceCost);
                } else {
                    costString = "nothing";
                }
                ActivityUtils.showConfirmationDialog(RelationshipDateDetailActivity.this,
                        "Start this date? It will cost " + costString + ". Any current dates will be replaced with this one.",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The request is sent only after the user confirms the dialog.
                                core.coupleManager.goDating(dateId, new BaseActivity.ProgressCallback<Void>("Go Dating!") {
                                    @Override
                                    public void onResult(Void result) {

                                        ActivityUtils.showAlertDialog(RelationshipDateDetailActivity.this, "Enjoy the time with your partner!", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View clicked) {
                                                Intent intent = new Intent(clicked.getContext(), RelationshipHomeActivity.class);
                                                // CLEAR_TOP finishes the activities above an
                                                // existing RelationshipHomeActivity in the task,
                                                // this screen and the date list included, instead of
                                                // stacking a new copy on top.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                            }
                                        });
                                    }
                                });
                            }
                        });
            }
        });

    }

    /**
     * Passes the seconds to TunaUtility.getTimerRemainingString along with the fallback string
     * "00:00:00".
     */
    public String getFormattedRemainingTime(int seconds) {
        return TunaUtility.getTimerRemainingString(seconds, "00:00:00");
    }

    public void onPetsButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showOwnPets(this);
    }

    public void onRoomButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showRoom(this);
    }
}
