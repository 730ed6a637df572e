/*
 * Full player stats bar with gold, nobility, regen item count, and soldier and spy progress bars.
 * It observes three models: the account store, its inventory and its bank account. One update
 * method tells them apart by type and refreshes only the views that belong to the model that
 * changed. Soldier, spy and gold changes make the matching view blink, using the static caches
 * shared by all stats widgets.
 */
package ata.squid.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import ata.squid.common.R;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.RegenManager;
import ata.squid.core.models.player.BankAccount;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.stores.AccountStore;

import java.util.Observable;

public class CommonPlayerStatsFullView extends AbstractPlayerStats {
    protected final Context context;
    protected final AccountStore accountStore;
    protected final RegenManager regenManager;
    protected final TextView goldAmount;
    protected final TextView nobilityAmount;
    protected final TextView regenAmount;
    protected final TextView soldierLabel;
    protected final TextView soldiersAmount;
    protected final ProgressBar soldierProgress;
    protected final TextView spyLabel;
    protected final TextView spiesAmount;
    protected final ProgressBar spiesProgress;

    public CommonPlayerStatsFullView(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.player_stats_full);

        this.context = context;

        goldAmount = (TextView) findViewById(R.id.gold_amount);
        nobilityAmount = (TextView) findViewById(R.id.nobility_amount);
        regenAmount = (TextView) findViewById(R.id.regen_amount);
        soldierLabel = (TextView) findViewById(R.id.player_stats_soldier_label);
        soldiersAmount = (TextView) findViewById(R.id.soldiers_amount);
        soldierProgress = (ProgressBar) findViewById(R.id.soldiers_progress);
        spyLabel = (TextView) findViewById(R.id.player_stats_spy_label);
        spiesAmount = (TextView) findViewById(R.id.spies_amount);
        spiesProgress = (ProgressBar) findViewById(R.id.spies_progress);

        // In the layout editor there is no application, so the stores stay null. startObservation
        // dereferences accountStore without a check, so it must only run outside edit mode.
        if (!isInEditMode()) {
            accountStore = SquidApplication.sharedApplication.accountStore;
            regenManager = SquidApplication.sharedApplication.regenManager;
        } else {
            accountStore = null;
            regenManager = null;
        }
    }

    @Override
    public void startObservation() {
        // Registering comes before the initial updates, so a change made between the two steps
        // still reaches the view.
        accountStore.addObserver(this);
        accountStore.getInventory().addObserver(this);
        accountStore.getBankAccount().addObserver(this);

        // Update all the views with current data.
        update(accountStore, null);
        // One explicit update per model fills the views at once instead of waiting for the next
        // change notification.
        update(accountStore.getBankAccount(), null);
        update(accountStore.getInventory(), null);
    }

    @Override
    public void stopObservation() {
        accountStore.deleteObserver(this);
        accountStore.getInventory().deleteObserver(this);
        accountStore.getBankAccount().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof AccountStore) {
            AccountStore store = (AccountStore)observable;
            int max;
            int units;
            // ProgressBar takes int values. A maximum that fits is used directly; a larger one is
            // scaled to a fixed range of 10000. Example: 3,000,000,000 units of a 6,000,000,000
            // maximum become 0.5 × 10000 = 5000 out of 10000.
            if (store.getMaxUnits() <= Integer.MAX_VALUE) {
                max = (int)store.getMaxUnits();
                units = (int)store.getUnits();
            } else {
                max = 10000;
                units = (int)(((double)store.getUnits() / store.getMaxUnits()) * 10000);
            }

            soldierProgress.setMax(max);
            soldierProgress.setProgress(units);
            // Blinks only when the count differs from the shared cache, so re-registering with
            // unchanged data gives no animation.
            if (store.getUnits() != cachedSoldiers) {
                soldierProgress.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.blink_text));
                cachedSoldiers = store.getUnits();
            }
            // The spy bar uses the same fit-or-scale rule as the soldier bar.
            if (store.getMaxSpyUnits() <= Integer.MAX_VALUE) {
                max = (int)store.getMaxSpyUnits();
                units = (int)store.getSpyUnits();
            } else {
                max = 10000;
                units = (int)(((double)store.getSpyUnits() / store.getMaxSpyUnits()) * 10000);
            }

            spiesProgress.setMax(max);
            spiesProgress.setProgress(units);
            if (store.getSpyUnits() != cachedSpies) {
                spiesProgress.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.blink_text));
                cachedSpies = store.getSpyUnits();
            }

        } else if (observable instanceof BankAccount) {
            BankAccount account = (BankAccount)observable;
            goldAmount.setText(TunaUtility.formatDecimal(account.getBalance()));
            // The balance text is always rewritten; only the blink depends on whether the amount
            // changed.
            if (account.getBalance() != cachedGold) {
                goldAmount.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.blink_text));
                cachedGold = account.getBalance();
            }
            nobilityAmount.setText(TunaUtility.formatDecimal(account.getPoints()));
        } else if (observable instanceof Inventory) {
            Inventory inventory = (Inventory)observable;
            PlayerItem regen = inventory.getRegenItem();

            // A player without the regen item is shown as 0 instead of an empty field.
            if (regen != null) {
                regenAmount.setText("" + regen.getCount());
            } else {
                regenAmount.setText("0");
            }
        }
    }
}
