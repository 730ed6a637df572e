/*
 * Drives the full player-stats panel: click handlers on its amounts, dorm, avatar and profile
 * button open the marketplace, kingdom or own-profile screens, and update() refreshes the avatar,
 * unit amounts and kingdom land count whenever the AccountStore changes. While attached, three
 * Runnables and a DisplayRegenTimer form a repeating cycle. The current amounts show for 4 s, then
 * "max" labels show for 3 s, then a regen countdown ticks for 3 s and posts the first step again.
 * Attach and detach build and tear down that cycle, and stopObservation ends it by dropping the
 * timer until startObservation builds a new one.
 */
package ata.squid.pimd.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.timer.ObservableTickableTimer;
import ata.core.util.Utility;
import ata.squid.common.kingdom.KingdomCommonActivity;
import ata.squid.common.profile.ViewOwnProfileCommonActivity;
import ata.squid.common.widget.CommonPlayerStatsFullView;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.Player;
import ata.squid.core.stores.AccountStore;
import ata.squid.pimd.R;
import ata.squid.pimd.store.MarketplaceGridActivity;

import java.util.Observable;

public class PlayerStatsFullView extends CommonPlayerStatsFullView {

    /*
     * How long, in seconds, the max-units label and the regen countdown each stay on screen
     * before the view moves on to the next type of info.
     */
    private static int SECONDS_PER_INFO_TYPE = 3;

    /*
     * soldierMax, spiesMax: shown in place of the current unit amounts, holding either
     * the max number of units or the countdown to the next regen.
     */
    private TextView soldierMax = findViewById(R.id.player_stats_max_soldier_label);
    /**
     * Field initializers run right after the superclass constructor returns, so these lookups only
     * find views that already exist at that point; if one is missing the field stays null and the
     * cycle fails later when it touches it.
     */
    private TextView spiesMax = findViewById(R.id.player_stats_max_spy_label);
    private TextView kingdomStatus = findViewById(R.id.player_stats_full_kingdom_status_label);
    private ImageView avatarView;

    public PlayerStatsFullView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        /* Set up click events */

        findViewById(R.id.gold_amount)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, MarketplaceGridActivity.class);
                    intent.putExtra("open_mr_cash", true);
                    context.startActivity(intent);
                }
            });

        // The dorm area and its button share this one listener, so both open the kingdom screen.
        final View.OnClickListener vocDormListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(ActivityUtils.appIntent(KingdomCommonActivity.class));
            }
        };

        View vocDorm = findViewById(R.id.player_stats_full_dorm);
        View vocDormButton = findViewById(R.id.player_stats_full_dorm_button);
        vocDorm.setOnClickListener(vocDormListener);
        vocDormButton.setOnClickListener(vocDormListener);

        View regenAmountView = findViewById(R.id.regen_amount);
        View nobilityAmountView = findViewById(R.id.nobility_amount);

        // Both marketplace shortcuts below add NEW_TASK and CLEAR_TOP, so they work from a
        // non-Activity context and reuse an open marketplace instead of stacking a new one; the
        // gold shortcut above sets no flags.
        regenAmountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MarketplaceGridActivity.class);
                intent.putExtra("open_dn", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        });

        nobilityAmountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MarketplaceGridActivity.class);
                intent.putExtra("open_ec", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        });

        final OnClickListener myProfileListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(ActivityUtils.appIntent(ViewOwnProfileCommonActivity.class));
            }
        };

        this.avatarView = (ImageView) findViewById(R.id.player_stats_full_avatar);

        View myProfileButton = findViewById(R.id.player_stats_full_profile_button);

        avatarView.setOnClickListener(myProfileListener);
        myProfileButton.setOnClickListener(myProfileListener);
    }


    /**
     * Recreated on each attach and nulled on detach; startObservation relies on
     * displayCurrentStats being non-null to know the view is attached.
     */
    private Runnable displayCurrentStats;
    private Runnable displayLabel;
    private Runnable displayRegen;
    DisplayRegenTimer displayRegenTimer;

    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        displayCurrentStats = new Runnable() {
            public void run() {
                // Hide the timers while showing the current stats
                soldiersAmount.setVisibility(View.VISIBLE);
                spiesAmount.setVisibility(View.VISIBLE);

                soldierMax.setVisibility(View.INVISIBLE);
                spiesMax.setVisibility(View.INVISIBLE);

                // Only the first step uses a fixed 4 s; the later two steps use
                // SECONDS_PER_INFO_TYPE.
                postDelayed(displayLabel, 4000);
            }
        };
        displayLabel = new Runnable() {
            public void run() {
                // A label swaps in only for a unit type below its max; a full type keeps showing
                // its current amount for the whole cycle.
                if(accountStore.getUnits() < accountStore.getMaxUnits()) {
                    soldiersAmount.setVisibility(View.INVISIBLE);
                    soldierMax.setVisibility(View.VISIBLE);
                    soldierMax.setText(TunaUtility.formatDecimal(accountStore.getMaxAttack()) + " max");
                }
                if(accountStore.getSpyUnits() < accountStore.getMaxSpyUnits()) {
                    spiesAmount.setVisibility(View.INVISIBLE);
                    spiesMax.setVisibility(View.VISIBLE);
                    spiesMax.setText(TunaUtility.formatDecimal(accountStore.getMaxSpyAttack()) + " max");
                }

                postDelayed(displayRegen, 1000 * SECONDS_PER_INFO_TYPE);
            }
        };

        // A timer left over from an earlier attach is stopped before being replaced, so two timers
        // never drive the same labels.
        if(displayRegenTimer != null) {
            displayRegenTimer.cancel();
        }

        displayRegenTimer = new DisplayRegenTimer();
        displayRegen = new Runnable() {
            public void run() {
                // Hide the current stats while showing the timers
                if(displayRegenTimer != null) {
                    displayRegenTimer.updateNextRegen();
                    displayRegenTimer.start();
                }
            }
        };

        post(displayCurrentStats);

        Animation pulseAnimation = AnimationUtils.loadAnimation(context, R.anim.stats_menu_kingdom_pulse);
        View kingdomStatsGlow = findViewById(R.id.player_stats_full_dorm_glow);

        kingdomStatsGlow.clearAnimation();
        kingdomStatsGlow.startAnimation(pulseAnimation);
    }

    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Pending posts must be removed while the fields still point at them; after nulling,
        // removeCallbacks could no longer reach them and they would run on a detached view.
        removeCallbacks(displayCurrentStats);
        removeCallbacks(displayLabel);
        removeCallbacks(displayRegen);

        displayCurrentStats = displayLabel = displayRegen = null;

        if(displayRegenTimer != null) {
            displayRegenTimer.cancel();
            displayRegenTimer = null;
        }

        View kingdomStatsGlow = findViewById(R.id.player_stats_full_dorm_glow);
        kingdomStatsGlow.clearAnimation();
    }

    public void startObservation() {
        super.startObservation();

        // stopObservation drops the timer, which ends the cycle; while attached, it starts again
        // from the current stats.
        if(displayRegenTimer == null && displayCurrentStats != null) {
            // Clearing any posts still queued from the stopped cycle avoids running two
            // interleaved cycles once the new one is posted.
            removeCallbacks(displayCurrentStats);
            removeCallbacks(displayLabel);
            removeCallbacks(displayRegen);
            displayRegenTimer = new DisplayRegenTimer();
            post(displayCurrentStats);
        }
    }

    public void stopObservation() {
        super.stopObservation();

        if(displayRegenTimer != null) {
            displayRegenTimer.cancel();
            displayRegenTimer = null;
        }
    }


    /*
     * Displays the amount of time until the user's next regen
     */
    public class DisplayRegenTimer implements ObservableTickableTimer.TickableTimerObserver {
        /**
         * One cycle's countdown: start() records when the 3 s window ends, onTick() redraws the
         * labels from that, and the window's end hands control back to displayCurrentStats.
         */
        private ObservableTickableTimer timeUntilRegen = new ObservableTickableTimer();
        private long timeToShowRegen;
        private long nextRegen;

        public DisplayRegenTimer() {
            updateNextRegen();
        }

        /**
         * A remaining time of zero or less shows the loading text rather than a negative or zero
         * countdown.
         */
        private void displayTime(TextView tv, long time) { 
            if(time <= 0)
                tv.setText(ActivityUtils.tr(R.string.stats_regen_loading));
            else
                tv.setText(ActivityUtils.tr(R.string.stats_regen_countdown, Utility.formatMMSS(time)));
        }

        /**
         * Stops the timer
         */
        public void cancel() {
            timeUntilRegen.clear();
        }

        @Override
        public void onTick() {
            // timeToShow is what remains of the 3 s window, and timeToDisplay subtracts the
            // elapsed part from the stored nextRegen. For example, with nextRegen 90: at start
            // timeToShow is 3, giving 90; one tick later it is 2, giving 89; at 0 it gives 87 and
            // the cycle restarts.
            long timeToShow = timeToShowRegen - SquidApplication.sharedApplication.getCurrentServerTime();
            long timeToDisplay = nextRegen - (SECONDS_PER_INFO_TYPE - timeToShow);
                if(accountStore.getUnits() < accountStore.getMaxUnits()) {
                    soldiersAmount.setVisibility(View.INVISIBLE);
                    soldierMax.setVisibility(View.VISIBLE);
                    displayTime(soldierMax, timeToDisplay);
                }
                if(accountStore.getSpyUnits() < accountStore.getMaxSpyUnits()) {
                    spiesAmount.setVisibility(View.INVISIBLE);
                    spiesMax.setVisibility(View.VISIBLE);
                    displayTime(spiesMax, timeToDisplay);
                }

                // Once the window ends the timer is cleared and the first step reposted, which
                // loops the cycle with no other trigger.
                if(timeToShow <= 0) {
                    cancel();
                    post(displayCurrentStats);
                }
        }

        /**
         * Tells the visible timer to start counting
         */
        public void start() {
            // Server time rather than the device clock sets the window, matching the server-based
            // nextRegen it counts down from.
            timeToShowRegen = SquidApplication.sharedApplication.getCurrentServerTime() + SECONDS_PER_INFO_TYPE;
            this.timeUntilRegen.addObserver(this);
            this.timeUntilRegen.start(true);
        }

        public void updateNextRegen() {
            // With no regenManager, nextRegen keeps its previous value, or 0 on a new timer, which
            // shows the loading text.
            if(regenManager != null) {
                nextRegen = regenManager.nextRegen();
            }
        }
    }

    @Override
    public void update(Observable o, Object data) {
        super.update(o, data);
        // Only AccountStore notifications reach this code; other observables are passed to the
        // superclass alone.
        if(o instanceof AccountStore) {
            AccountStore player = (AccountStore) o;
            final Player currentPlayer = SquidApplication.sharedApplication.accountStore.getPlayer();

            // The avatar is requested again on every account update, unlike the mini view, which
            // guards this with a flag.
            SquidApplication.sharedApplication.mediaStore.fetchAvatarImage(
                    currentPlayer.avatarType
                    ,currentPlayer.avatarId
                    ,currentPlayer.superpowerExpireDate
                    ,true
                    ,this.avatarView
            );

            soldiersAmount.setText(TunaUtility.formatDecimal(player.getAttack()));
            spiesAmount.setText(TunaUtility.formatDecimal(player.getSpyAttack()));

            // Shows explored lands over total lands, such as "3/10".
            kingdomStatus.setText(TunaUtility.formatDecimal(player.getProperty().getTotalNumLandsExplored())
                    + "/" + TunaUtility.formatDecimal(player.getProperty().getTotalLandCount()));
        }
    }
}
