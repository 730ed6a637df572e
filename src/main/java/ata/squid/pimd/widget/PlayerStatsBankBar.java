/*
 * Shows the player's cash balance, points and a regen-item count in a bar of three buttons. By
 * default each button opens the points store with a different boolean extra, unless the host sets
 * its own listener. The arguments bundle can swap the layout, hide any button, and name a custom
 * item and count that replace the regen display. The fragment observes the account store, its
 * inventory and its bank account while resumed, and update() sends each notification, by
 * observable type, to the matching text view. Balance and points are kept in static fields, so a
 * change since the last value shown by any instance makes the text blink.
 */
package ata.squid.pimd.widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActivityUtils;
import ata.squid.common.BaseFragment;
import ata.squid.common.store.PointsStoreCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.BankAccount;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.stores.AccountStore;
import ata.squid.pimd.R;

import com.qwerjk.better_text.MagicTextView;
import com.safedk.android.utils.Logger;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class PlayerStatsBankBar extends BaseFragment implements Observer {
    MagicTextView balanceTextView;
    MagicTextView pointsTextView;
    MagicTextView regenTextView;
    ImageView regenImageView;
    ImageView regenPlus;

    View balanceButton;
    View pointsButton;
    View regenButton;

    private View.OnClickListener balanceButtonOnClick = null;
    private View.OnClickListener pointsButtonOnClick = null;
    private View.OnClickListener regenButtonOnClick = null;

    /**
     * Filled from the arguments only when both the custom id and count keys are present;
     * updateView needs both non-null before it applies a custom label.
     */
    private Integer customCurrencyCount;
    public Integer customCurrencyLabelItemId;
    public boolean isCustomCurrencyLabel = false;

    /**
     * Static, so every bar instance shares them; they stay null until the first bank account
     * update, which therefore never blinks.
     */
    protected static Long cachedBalance;
    protected static Long cachedPoints;

    /**
     * Argument keys read by onCreateView; the three hide flags default to false, which leaves
     * their buttons visible.
     */
    public static final String BANK_BAR_LAYOUT = "bank_bar_layout";
    public static final String HIDE_BALANCE = "hide_balance_button";
    public static final String HIDE_POINTS  = "hide_points_button";
    public static final String HIDE_REGEN   = "hide_regen_button";
    public static final String CUSTOM_REGEN_ID    = "custom_regem_id";
    public static final String CUSTOM_REGEN_COUNT = "custom_regen_count";

    /**
     * Attaches the arguments to the fragment so they are kept when the fragment manager recreates
     * it.
     */
    public static PlayerStatsBankBar instance(Bundle args) {
        PlayerStatsBankBar result = new PlayerStatsBankBar();
        result.setArguments(args);
        return result;
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        // Returns empty creation extras instead of the default set the Fragment would build.
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();

        int bankBarLayout = R.layout.player_stats_bank_bar;
        if (args != null) {
            // A caller's layout must contain every view id looked up below, because the casts and
            // later calls use them directly.
            bankBarLayout = args.getInt(BANK_BAR_LAYOUT, bankBarLayout);
        }

        LinearLayout v = (LinearLayout) inflater.inflate(bankBarLayout, container, false);
        balanceButton = v.findViewById(R.id.balance_button);
        pointsButton = v.findViewById(R.id.points_button);
        regenButton = v.findViewById(R.id.regen_button);
        balanceTextView = (MagicTextView) v.findViewById(R.id.bank_bar_balance);
        pointsTextView = (MagicTextView) v.findViewById(R.id.bank_bar_points);
        regenTextView = (MagicTextView) v.findViewById(R.id.bank_bar_regen);
        regenImageView = (ImageView) v.findViewById(R.id.icon_regen);
        regenPlus = (ImageView) v.findViewById(R.id.regen_plus);

        if (args != null) {
            balanceButton.setVisibility(args.getBoolean(HIDE_BALANCE, false)?View.GONE:View.VISIBLE);
            pointsButton.setVisibility(args.getBoolean(HIDE_POINTS, false)?View.GONE:View.VISIBLE);
            regenButton.setVisibility(args.getBoolean(HIDE_REGEN, false)?View.GONE:View.VISIBLE);

            // A custom item is recorded only when both id and count are supplied; one without the
            // other is ignored.
            if (args.containsKey(CUSTOM_REGEN_ID) && args.containsKey(CUSTOM_REGEN_COUNT)) {
                customCurrencyLabelItemId = args.getInt(CUSTOM_REGEN_ID);
                customCurrencyCount = args.getInt(CUSTOM_REGEN_COUNT);
            }
        }

        // Runs before the view is returned, so the click listeners and observation are set up at
        // creation, not only on resume.
        updateView();

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Observation follows the pause/resume cycle, so notifications stop reaching the views
        // while the fragment is not in the foreground.
        stopObservation();
    }

    @Override
    public void onResume() {
        super.onResume();
        startObservation();
    }

    /**
     * Restores the regen display: the default icon, the inventory's regen count (0 when there is
     * no regen item), the plus icon and a clickable button.
     */
    public void resetCurrencyLabel() {
        PlayerItem regenIns = core.accountStore.getInventory().getRegenItem();
        int regenCount = regenIns != null ? regenIns.getCount() : 0;
        regenImageView.setImageResource(ata.squid.common.R.drawable.icon_dn);
        regenTextView.setText(String.valueOf(regenCount));
        regenPlus.setVisibility(View.VISIBLE);
        regenButton.setEnabled(true);
        isCustomCurrencyLabel = false;
    }

    public void setBalanceButtonOnClick(View.OnClickListener listener) {
        balanceButtonOnClick = listener;
    }

    /**
     * Does nothing until isViewUpdated is true. Otherwise it loads the item's image, shows the
     * count, hides the plus icon and disables the button so it cannot open the store. It also
     * records the item id, so later inventory updates track that item's count instead of the regen
     * item's.
     */
    public void setCurrencyLabel(Item item, int count) {
        if(isViewUpdated) {
            core.mediaStore.fetchItemImage(item.id, false, regenImageView);
            regenTextView.setText(String.format(Locale.US, "%d", count));
            regenPlus.setVisibility(View.INVISIBLE);
            regenButton.setEnabled(false);
            isCustomCurrencyLabel = true;
            customCurrencyLabelItemId = item.id;
        }
    }

    public void setPointsButtonOnClick(View.OnClickListener listener) {
        pointsButtonOnClick = listener;
    }

    public void setRegenButtonOnClick(View.OnClickListener listener) {
        regenButtonOnClick = listener;
    }

    /**
     * Registers on all three observables, then calls update once for each so values already loaded
     * appear without waiting for a change; does nothing when accountStore is null.
     */
    public void startObservation() {
        if (core.accountStore != null) {
            // Subscribe to changes of the account
            core.accountStore.addObserver(this);
            core.accountStore.getInventory().addObserver(this);
            core.accountStore.getBankAccount().addObserver(this);
            // Fill in the view, if some data is already available
            update(core.accountStore, null);
            update(core.accountStore.getBankAccount(), null);
            update(core.accountStore.getInventory(), null);
        }
    }

    public void stopObservation() {
        if (core.accountStore != null) {
            // Unsubscribe from account, inventory and bank account changes
            core.accountStore.deleteObserver(this);
            core.accountStore.getInventory().deleteObserver(this);
            core.accountStore.getBankAccount().deleteObserver(this);
            // Refresh the view with the current values
            update(core.accountStore, null);
            update(core.accountStore.getBankAccount(), null);
            update(core.accountStore.getInventory(), null);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        if (observable instanceof BankAccount) {
            BankAccount bankAccount = (BankAccount) observable;

            balanceTextView.setText(TunaUtility.formatDecimal(bankAccount.getBalance()));
            // The context check skips the animation when the fragment is detached, but the cache
            // below is still updated.
            if (cachedBalance != null && bankAccount.getBalance() != cachedBalance && getContext() != null) {
                balanceTextView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.blink_text));
            }
            cachedBalance = bankAccount.getBalance();

            pointsTextView.setText(TunaUtility.formatDecimal(bankAccount.getPoints()));
            if (cachedPoints != null && bankAccount.getPoints() != cachedPoints && getContext() != null) {
                pointsTextView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.blink_text));
            }
            cachedPoints = bankAccount.getPoints();
        } else if (observable instanceof Inventory) {
            Inventory inventory = (Inventory) observable;

            if (isCustomCurrencyLabel) {
                PlayerItem item = inventory.getItem(customCurrencyLabelItemId);
                if (item != null)
                    regenTextView.setText(String.format(Locale.US, "%d", item.getCount()));
                else
                    regenTextView.setText("0");
            } else {
                PlayerItem regenIns = inventory.getRegenItem();
                if (regenIns != null)
                    regenTextView.setText(String.format(Locale.US, "%d", regenIns.getCount()));
                else
                    regenTextView.setText("0");
            }
        }
    }

    @Override
    public void updateView() {
        // The custom label is applied only once core, its tech tree and both custom values are
        // available; setCurrencyLabel also waits for isViewUpdated.
        if (core != null && core.techTree != null && customCurrencyCount != null && customCurrencyLabelItemId != null)
            setCurrencyLabel(core.techTree.getItem(customCurrencyLabelItemId), customCurrencyCount);

        // Each button uses the listener given to its setter before this call; a setter called
        // later has no effect until updateView runs again.
        this.balanceButton.setOnClickListener(this.balanceButtonOnClick == null ? view -> {
            Intent intent = ActivityUtils.appIntent(PointsStoreCommonActivity.class);
            intent.putExtra("open_mr_cash", true);
            // CLEAR_TOP brings back an existing store activity from the back stack instead of
            // stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityLogged(this, intent);
        } : this.balanceButtonOnClick);

        this.pointsButton.setOnClickListener(this.pointsButtonOnClick == null ? view -> {
            Intent intent = ActivityUtils.appIntent(PointsStoreCommonActivity.class);
            intent.putExtra("open_ec", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityLogged(this, intent);
        } : this.pointsButtonOnClick);

        this.regenButton.setOnClickListener(this.regenButtonOnClick == null ? view -> {
            Intent intent = ActivityUtils.appIntent(PointsStoreCommonActivity.class);
            intent.putExtra("open_dn", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityLogged(this, intent);
        }: this.regenButtonOnClick);

        startObservation();

        super.updateView();
    }

    /**
     * Writes a fixed debug line and then launches the intent from the fragment; a null intent is
     * ignored after the log line.
     */
    public static void startActivityLogged(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }

        fragment.startActivity(intent);
    }
}
