/*
 * Compact stats widget that shows only the gold balance. It watches the account store and its bank
 * account for as long as it is attached to a window. Only bank account notifications change the
 * text, and they blink it when the balance differs from the shared gold cache.
 */
package ata.squid.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import ata.squid.common.R;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.BankAccount;
import ata.squid.core.stores.AccountStore;

import java.util.Observable;

public class CommonPlayerStatsMiniView extends AbstractPlayerStats {
    protected final AccountStore accountStore;
    private final TextView goldAmount;

    public CommonPlayerStatsMiniView(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.player_stats_mini);

        if (!isInEditMode()) {
            accountStore = SquidApplication.sharedApplication.accountStore;
        } else {
            accountStore = null;
        }

        goldAmount = findViewById(R.id.gold_amount);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        startObservation();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopObservation();
    }

    @Override
    public void startObservation() {
        // The null check covers edit mode, where the constructor leaves accountStore null.
        if (accountStore != null) {
            accountStore.addObserver(this);
            // This call does nothing to the view, because update reacts only to BankAccount; the
            // next call fills in the gold.
            update(accountStore, null);
            BankAccount account = accountStore.getBankAccount();
            account.addObserver(this);
            update(account, null);
        }
    }

    @Override
    public void stopObservation() {
        if (accountStore != null) {
            accountStore.deleteObserver(this);
            accountStore.getBankAccount().deleteObserver(this);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Account store notifications reach this method too but fall through with no effect.
        if (observable instanceof BankAccount) {
            BankAccount account = (BankAccount)observable;
            goldAmount.setText(TunaUtility.formatDecimal(account.getBalance()));
            if (cachedGold != account.getBalance()) {
                cachedGold = account.getBalance();
                goldAmount.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.blink_text));
            }
        }
    }
}
