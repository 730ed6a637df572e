/*
 * A custom view that shows the player's energy as a percentage bar with "n/100" text, plus a mini
 * avatar that opens the player's own profile when tapped. Through AbstractPlayerStats it observes
 * the account store and its bank account. startObservation registers on both and pulls the current
 * values at once, while stopObservation removes both registrations. Only account store
 * notifications change what is shown.
 */
package ata.squid.pimd.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import ata.common.ActivityUtils;
import ata.squid.common.profile.ViewOwnProfileCommonActivity;
import ata.squid.common.widget.AbstractPlayerStats;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.BankAccount;
import ata.squid.core.models.player.Player;
import ata.squid.core.stores.AccountStore;
import ata.squid.pimd.R;

import com.qwerjk.better_text.MagicTextView;
import com.safedk.android.utils.Logger;

import java.util.Observable;

public class PlayerStatsEnergyView extends AbstractPlayerStats {

    private final MagicTextView energy;
    private final MagicTextView regenCountdown;

    private final ProgressBar energyBar;

    private final ImageView avatarView;

    protected final AccountStore accountStore;

    public PlayerStatsEnergyView(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.player_stats_energy);

        // In edit mode, used for layout previews, the field is left null.
        if (!isInEditMode()) {
            accountStore = SquidApplication.sharedApplication.accountStore;
        } else {
            accountStore = null;
        }

        energy = (MagicTextView) findViewById(R.id.energy_text);
        regenCountdown = (MagicTextView) findViewById(R.id.regen_timer);
        energyBar = (ProgressBar) findViewById(R.id.energy_progress_bar);
        // The bar works in percent, matching the value computed in update.
        energyBar.setMax(100);

        avatarView = (ImageView) findViewById(R.id.player_stats_mini_avatar);
        Player player = SquidApplication.sharedApplication.accountStore.getPlayer();
        SquidApplication.sharedApplication.mediaStore.fetchAvatarImage(player.avatarType, player.avatarId,
                player.superpowerExpireDate, true, avatarView);
        // Tapping the avatar starts the own-profile screen through the view's context.
        avatarView.setOnClickListener(v -> openOwnProfile(context, v));
    }

    private static void openOwnProfile(Context context, View v) {
        Intent intent = ActivityUtils.appIntent(ViewOwnProfileCommonActivity.class);
        startActivityLogged(context, intent);
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void startObservation() {
        // Subscribe to changes of the account
        accountStore.addObserver(this);
        // Fill in the view, if some data is already available
        update(accountStore, null);

        // Each observable is registered and then read once right away, so the bar shows loaded
        // values without waiting for a change.
        BankAccount bankAccount = accountStore.getBankAccount();
        bankAccount.addObserver(this);
        update(bankAccount, null);
    }

    @Override
    public void stopObservation() {
        // Unsubscribe from account and bank account changes
        accountStore.deleteObserver(this);
        accountStore.getBankAccount().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Bank account notifications reach this method but are ignored.
        if(observable instanceof AccountStore) {
            AccountStore account = (AccountStore) observable;

            double energyValue;

            long curEnergy = account.getUnits();
            account.getSpyUnits();
            long maxEnergy = account.getMaxUnits();
            // Energy as a percent of the maximum: 30 of 60 gives 50.0, so progress 50 and text
            // "50/100". The int casts drop any fraction, so 2 of 3 shows 66.
            energyValue = (((double) curEnergy) / maxEnergy) * 100;

            energyBar.setProgress((int) energyValue);

            energy.setText(String.format("%d/100", (int) energyValue));
        }
    }

    /**
     * Writes a fixed debug line, then starts the intent from the given context; a null intent is
     * ignored after the log line.
     */
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }

        context.startActivity(intent);
    }
}
