/*
 * On login it lays out the screen, reads the round from the intent once, and wires the signup
 * button. updateRound then works out the state from the server clock and fills every view from
 * round. The button sends a join or a leave request depending on round.signedUp, and the server's
 * reply replaces round and redraws the screen. Nothing here runs updateRound on a timer, so the
 * countdown shows the time left as of the last redraw.
 */
package ata.squid.pimd.profile;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.guild.GuildWarRound;
import ata.squid.core.models.guild.GuildWarRoundDetail;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;

/**
 * One individual event round from the own profile ("round" extra, a GuildWarRoundDetail): its
 * names, state and time left, and a button to sign up for it or leave it while signup is open.
 */
public class IndividualRoundSignupActivity extends BaseActivity implements ActivityNavigator {

    @Injector.InjectView(R.id.individual_round_image)
    ImageView image;
    @Injector.InjectView(R.id.individual_round_season_name)
    TextView seasonName;
    @Injector.InjectView(R.id.individual_round_name)
    TextView name;
    @Injector.InjectView(R.id.individual_round_description)
    TextView description;
    @Injector.InjectView(R.id.individual_round_status)
    TextView status;
    @Injector.InjectView(R.id.individual_round_countdown_label)
    TextView countdownLabel;
    @Injector.InjectView(R.id.individual_round_countdown)
    TextView countdown;
    @Injector.InjectView(R.id.individual_round_signup_button)
    Button signupButton;

    /**
     * Kept across logins: onLogin reads the intent only while this is null, so a round returned by
     * a join or leave survives a later login.
     */
    private GuildWarRoundDetail round;

    /**
     * The round's state at the current server time.
     */
    private static GuildWarRound.State getWarRoundState(GuildWarRound round) {
        // The bounds are tried in order and each one is exclusive. With signupEndDate 100,
        // startDate 200 and endDate 300, now 150 gives REST and now 300 gives OVER. The checks
        // rely on the dates being in that order; in any other order a state can be skipped.
        long now = SquidApplication.sharedApplication.getCurrentServerTime();
        if (now < round.signupEndDate) {
            return GuildWarRound.State.SIGNUP;
        } else if (now < round.startDate) {
            return GuildWarRound.State.REST;
        } else if (now < round.endDate) {
            return GuildWarRound.State.ONGOING;
        }
        return GuildWarRound.State.OVER;
    }

    /**
     * The round's picture for its current state, in the colours of the home screen's event frames:
     * green while signup is open, yellow until it starts, red while it runs, brown once over.
     */
    public static int getWarRoundImageResource(GuildWarRound round) {
        // Any state other than the three named ones, which can only be OVER, gets the brown
        // picture.
        switch (getWarRoundState(round)) {
            case SIGNUP:
                return R.drawable.homescreen_guild_event_green;
            case REST:
                return R.drawable.homescreen_guild_event_yellow;
            case ONGOING:
                return R.drawable.homescreen_guild_event_red;
            default:
                return R.drawable.homescreen_guild_event_brown;
        }
    }

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithActionBarShell(R.layout.individual_round_signup);
        setTitle(R.string.individual_round_title);
        if (round == null) {
            round = (GuildWarRoundDetail) getIntent().getSerializableExtra("round");
        }
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressCallback<GuildWarRoundDetail> callback = new ProgressCallback<GuildWarRoundDetail>(
                        ActivityUtils.tr(round.signedUp ? R.string.individual_round_leaving : R.string.individual_round_joining)) {
                    @Override
                    protected void onResult(GuildWarRoundDetail result) {
                        // The server's round replaces the local one, so signedUp and the dates
                        // come from the reply before the views are redrawn.
                        round = result;
                        updateRound();
                    }
                };
                // round is read when the button is clicked, not when the listener was set, so
                // after a join the next click sends a leave.
                if (round.signedUp) {
                    core.guildManager.leaveIndividualRound(round.id, callback);
                } else {
                    core.guildManager.joinIndividualRound(round.id, callback);
                }
            }
        });
        updateRound();
    }

    private void updateRound() {
        GuildWarRound.State state = getWarRoundState(round);
        // now is read once, and each countdown below is that phase's end minus it; for example,
        // with now 1000 and signupEndDate 1600, formatHHMMSS receives 600.
        long now = core.getCurrentServerTime();
        image.setImageResource(getWarRoundImageResource(round));
        seasonName.setText(round.seasonName);
        name.setText(round.name);
        description.setText(round.description);
        // Status text is green when signed up and red otherwise; the OVER branch below sets it to
        // red in both cases.
        status.setTextColor(round.signedUp ? getResources().getColor(R.color.green_text) : Color.RED);
        // Signing up or leaving is possible only while signup is open.
        signupButton.setVisibility(state == GuildWarRound.State.SIGNUP ? View.VISIBLE : View.GONE);
        signupButton.setText(round.signedUp ? R.string.individual_round_leave : R.string.individual_round_join);
        // Each case counts down to the same date that ends that state in getWarRoundState.
        switch (state) {
            case SIGNUP:
                status.setText(round.signedUp ? R.string.guild_event_participating : R.string.guild_event_not_signed_up);
                countdownLabel.setText(R.string.guild_event_signup_ends);
                countdown.setText(TunaUtility.formatHHMMSS(round.signupEndDate - now));
                break;
            case REST:
                status.setText(round.signedUp ? R.string.guild_event_waiting_for_match : R.string.guild_event_signup_closed);
                countdownLabel.setText(R.string.guild_event_starts_in);
                countdown.setText(TunaUtility.formatHHMMSS(round.startDate - now));
                break;
            case ONGOING:
                status.setText(round.signedUp ? R.string.guild_event_war_started : R.string.guild_event_started_not_participating);
                countdownLabel.setText(R.string.guild_event_ends_in);
                countdown.setText(TunaUtility.formatHHMMSS(round.endDate - now));
                break;
            default:
                status.setText(R.string.guild_event_over);
                status.setTextColor(Color.RED);
                countdownLabel.setText(R.string.guild_event_over);
                // Once the round is over there is no later date to count to, so the countdown is
                // cleared.
                countdown.setText("");
                break;
        }
    }

    /**
     * Plays the menu click effect on the tapped view before moving to the room screen.
     */
    public void onRoomButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showRoom(this);
    }

    public void onPetsButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showOwnPets(this);
    }
}
