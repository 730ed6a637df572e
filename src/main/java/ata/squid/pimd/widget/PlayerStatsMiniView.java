/*
 * Drives the compact player-stats bar: click handlers open the points store, kingdom or
 * own-profile screens, and a kingdom glow pulses while attached. On each AccountStore update it
 * writes the attack figures and sets the soldier and spy progress bars from current over max
 * units. It blinks a bar whenever its unit count differs from the count cached on
 * AbstractPlayerStats.
 */
package ata.squid.pimd.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.squid.common.kingdom.KingdomCommonActivity;
import ata.squid.common.profile.ViewOwnProfileCommonActivity;
import ata.squid.common.store.PointsStoreCommonActivity;
import ata.squid.common.widget.AbstractPlayerStats;
import ata.squid.common.widget.CommonPlayerStatsMiniView;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.Player;
import ata.squid.core.stores.AccountStore;
import ata.squid.pimd.R;

import java.util.Observable;

public class PlayerStatsMiniView extends CommonPlayerStatsMiniView {

    private TextView strengthLabel = findViewById(R.id.soldiers_amount);
    private TextView intelligenceLabel = findViewById(R.id.spies_amount);

    /**
     * ProgressBar takes int bounds, so update() scales long unit counts into these when they
     * exceed the int range.
     */
    protected final ProgressBar soldierProgress = findViewById(R.id.soldiers_progress);
    protected final ProgressBar spiesProgress = findViewById(R.id.spies_progress);

    private Animation kingdomPulseAnimation;

    private boolean avatarLoaded;

    public PlayerStatsMiniView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        View cash = findViewById(R.id.player_stats_atm);

        cash.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = ActivityUtils.appIntent(PointsStoreCommonActivity.class);
                intent.putExtra("open_mr_cash", true);
                context.startActivity(intent);
            }
        });

        final View.OnClickListener gotoKingdomListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(ActivityUtils.appIntent(KingdomCommonActivity.class));
            }
        };

        View kingdom = findViewById(R.id.player_stats_mini_dorm);
        View kingdomButton = findViewById(R.id.player_stats_mini_dorm_button);
        kingdom.setOnClickListener(gotoKingdomListener);
        kingdomButton.setOnClickListener(gotoKingdomListener);

        final View.OnClickListener gotoMyProfileListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(ActivityUtils.appIntent(ViewOwnProfileCommonActivity.class));
            }
        };

        ImageView avatar = findViewById(R.id.player_stats_mini_avatar);
        avatar.setOnClickListener(gotoMyProfileListener);

        // Loaded once and reused on every attach, since the pulse definition never changes.
        kingdomPulseAnimation = AnimationUtils.loadAnimation(context, R.anim.stats_menu_kingdom_pulse);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        View kingdomStatsGlow = findViewById(R.id.player_stats_mini_dorm_glow);

        // Clearing first restarts the pulse from its beginning instead of stacking onto a running
        // one.
        kingdomStatsGlow.clearAnimation();
        kingdomStatsGlow.startAnimation(kingdomPulseAnimation);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        View kingdomStatsGlow = findViewById(R.id.player_stats_mini_dorm_glow);
        kingdomStatsGlow.clearAnimation();
    }

    @Override
    public void update(Observable o, Object data) {
        super.update(o, data);
        if(o instanceof AccountStore) {
            AccountStore player = (AccountStore) o;
            strengthLabel.setText(TunaUtility.formatDecimal(player.getAttack()));
            intelligenceLabel.setText(TunaUtility.formatDecimal(player.getSpyAttack()));

            int soldierMax, solderMin;
            int spyMax, spyMin;

            // Counts that fit in an int are used directly. Larger ones are scaled to a 10000-step
            // bar by their ratio, so 3,000,000,000 units of 6,000,000,000 become 5000 of 10000.
            if (player.getMaxUnits() <= Integer.MAX_VALUE) {
                soldierMax = (int)player.getMaxUnits();
                solderMin = (int)player.getUnits();
            } else {
                soldierMax = 10000;
                solderMin = (int)((double)player.getUnits() / (double)player.getMaxUnits() * soldierMax);
            }
            soldierProgress.setMax(soldierMax);
            soldierProgress.setProgress(solderMin);
            // The cached count lives on AbstractPlayerStats rather than this instance, so a change
            // already seen by another stats view does not blink again here.
            if (player.getUnits() != AbstractPlayerStats.cachedSoldiers) {
                soldierProgress.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.blink_text));
                AbstractPlayerStats.cachedSoldiers = player.getUnits();
            }

            if (player.getMaxSpyUnits() <= Integer.MAX_VALUE) {
                spyMax = (int)player.getMaxSpyUnits();
                spyMin = (int)player.getSpyUnits();
            } else {
                spyMax = 10000;
                spyMin = (int)((double)player.getSpyUnits() / (double)player.getMaxSpyUnits() * spyMax);
            }
            spiesProgress.setMax(spyMax);
            spiesProgress.setProgress(spyMin);
            if (player.getSpyUnits() != AbstractPlayerStats.cachedSpies) {
                spiesProgress.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.blink_text));
                AbstractPlayerStats.cachedSpies = player.getSpyUnits();
            }

            // The avatar is fetched only while avatarLoaded is false, which skips repeated image
            // requests once it is set.
            if(!avatarLoaded) {
                ImageView myBuddyIcon = findViewById(R.id.player_stats_mini_avatar);
                final Player currentPlayer = SquidApplication.sharedApplication.accountStore.getPlayer();
                SquidApplication.sharedApplication.mediaStore.fetchAvatarImage(
                        currentPlayer.avatarType
                        ,currentPlayer.avatarId
                        ,currentPlayer.superpowerExpireDate
                        ,true
                        ,myBuddyIcon
                );
            }
        }
    }

}
