/*
 * Runs a screen that moves cash between a player's on-hand balance and their bank vault. On login
 * it builds the layout, shows a cancellable loading dialog and subscribes to bank account and
 * inventory updates, firing each observer once with the current value. It then fetches vault info
 * for the minimum deposit and tax rate. The fields cashOnHand, cashInBank and minDeposit are
 * written by the observers and by deposit or withdraw replies, and read by the text watchers and
 * preset buttons to check and fill in amounts. Deposits and withdrawals are confirmed in a dialog,
 * sent through the vault manager, and on success both balances are overwritten from the server
 * reply.
 */
package ata.squid.pimd.atm;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.activity.ObserverActivity;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.store.PointsStoreCommonActivity;
import ata.squid.common.widget.SkinnedAlertDialog;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.BankAccount;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.vault.VaultDeposit;
import ata.squid.core.models.vault.VaultInfo;
import ata.squid.pimd.R;

public class ATMActivity extends BaseActivity {
    @Injector.InjectView(R.id.atm_cash_on_hand) private TextView onHandText;
    @Injector.InjectView(R.id.atm_cash_in_bank) private TextView inBankText;
    @Injector.InjectView(R.id.atm_deposit_half) private Button depositHalf;
    @Injector.InjectView(R.id.atm_deposit_min) private Button depositMin;
    @Injector.InjectView(R.id.atm_deposit_max) private Button depositMax;
    @Injector.InjectView(R.id.atm_withdraw_quarter) private Button withdrawQuarter;
    @Injector.InjectView(R.id.atm_withdraw_half) private Button withdrawHalf;
    @Injector.InjectView(R.id.atm_withdraw_max) private Button withdrawMax;

    /**
     * The -1 values mean the data has not arrived yet. The observers replace the two balances as
     * soon as onLogin fires them, but minDeposit stays -1 until the vault info call succeeds, so
     * until then the deposit lower bound lets any non-negative amount through.
     */
    private long cashOnHand = -1;
    private long cashInBank = -1;
    private long minDeposit = -1;

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithActionBarShell(R.layout.atm);
        setTitle("ATM");

        // Cancelling this dialog closes the whole screen. Otherwise it is dismissed only by the
        // vault info callbacks below.
        final SkinnedProgressDialog loadingDialog = ActivityUtils.showProgressDialog(this, getResources().getString(R.string.atm_loading), true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });

        // Each observer is registered and then called by hand with the current value and a null
        // extra, so the balance fields and labels are filled before the user can touch any button.
        observe(core.accountStore.getBankAccount(), bankAccountChanged);
        bankAccountChanged.onUpdate(core.accountStore.getBankAccount(), null);
        observe(core.accountStore.getInventory(), inventoryChanged);
        inventoryChanged.onUpdate(core.accountStore.getInventory(), null);

        // Asynchronous. If it fails, the screen shows a toast and finishes, because deposits
        // cannot be checked against a minimum.
        core.vaultManager.getVaultInfo(new RemoteClient.Callback<VaultInfo>() {
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                ActivityUtils.dismissDialog(loadingDialog);
                ActivityUtils.makeToast(ATMActivity.this, getResources().getString(R.string.atm_loading_failure), Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onSuccess(VaultInfo res) throws RemoteClient.FriendlyException {
                TextView v = findViewById(R.id.atm_note);
                if (v != null) {
                    // The tax rate is a fraction turned into a whole percent, e.g. 0.05 * 100.0 =
                    // 5.0, which rounds to 5.
                    v.setText(ActivityUtils.tr(R.string.atm_deposit_note, TunaUtility.formatDecimal(res.minimumDeposit), String.valueOf(Math.round(res.taxRate * 100.0))));
                    // minDeposit is stored, and the loading dialog dismissed, only when the
                    // atm_note view exists in the layout.
                    minDeposit = res.minimumDeposit;
                    if (loadingDialog != null) {
                        ActivityUtils.dismissDialog(loadingDialog);
                    }
                }
            }
        });

        // Both setups only attach listeners. The balance fields are read when an event fires, not
        // now, so later updates are picked up.
        setUpDeposit();
        setUpWithdraw();

        // Opens the points store screen. Nothing on this screen depends on its result.
        Button heal = findViewById(R.id.atm_nurse);
        heal.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(ActivityUtils.appIntent(PointsStoreCommonActivity.class));
            }

        });

        // Make sure no edit text automatically gets focus
        findViewById(R.id.atm_deposit_amount).clearFocus();
        findViewById(R.id.atm_withdraw_amount).clearFocus();
        findViewById(R.id.atm_cash_layout).requestFocus();
    }

    /**
     * Wires the deposit amount box, the min, half and max presets, and the confirmed deposit
     * request.
     */
    private void setUpDeposit() {
        final Button doDeposit = findViewById(R.id.atm_deposit);
        final EditText depositText = findViewById(R.id.atm_deposit_amount);

        depositText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
                // Empty, non-numeric or out-of-range text fails to parse and falls back to 0. For
                // example, "" gives 0.
                long desired = 0;
                try {
                    desired = Long.valueOf(s.toString());
                }
                catch (NumberFormatException e) {}
                // The deposit is allowed only between minDeposit and cashOnHand inclusive. With a
                // minimum of 100 and 1000 on hand: 50 is disabled, 1000 is enabled and 1001 is
                // disabled.
                if (desired < minDeposit || desired > cashOnHand)
                    doDeposit.setEnabled(false);
                else
                    doDeposit.setEnabled(true);

                //visually show the selected button
                if (desired == cashOnHand) {
                    // Max is checked first, so it wins ties. If cashOnHand and minDeposit are both
                    // 100, only the max button is highlighted.
                    depositMin.setSelected(false);
                    depositHalf.setSelected(false);
                    depositMax.setSelected(true);
                } else if (desired == minDeposit) {
                    depositMin.setSelected(true);
                    depositHalf.setSelected(false);
                    depositMax.setSelected(false);
                } else if (desired == cashOnHand / 2) {
                    depositMin.setSelected(false);
                    depositHalf.setSelected(true);
                    depositMax.setSelected(false);
                } else {
                    depositMin.setSelected(false);
                    depositHalf.setSelected(false);
                    depositMax.setSelected(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}

            @Override
            public void afterTextChanged(Editable s){}
        });

        depositMin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the text fires the watcher above, which checks the amount again and
                // highlights the matching preset.
                depositText.setText(String.valueOf(minDeposit));
            }
        });
        depositHalf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Integer division rounds down, e.g. 1001 on hand gives 500. The watcher then
                // matches the same cashOnHand / 2 and highlights half.
                depositText.setText(String.valueOf(cashOnHand / 2));
            }
        });
        depositMax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                depositText.setText(String.valueOf(cashOnHand));
            }
        });

        doDeposit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The amount is parsed again from the text box rather than taken from the watcher.
                // The button is only enabled after the watcher has accepted the current text.
                final long amount = Long.valueOf(depositText.getText().toString());

                final SkinnedAlertDialog dialog = new SkinnedAlertDialog(ATMActivity.this);
                dialog.setTitle(getResources().getString(R.string.atm_deposit_title));
                dialog.setMessage(ActivityUtils.tr(R.string.atm_deposit_prompt, TunaUtility.formatDecimal(amount)));
                dialog.addButton("Continue", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shown before the request starts and dismissed in both the failure and
                        // success callbacks.
                        final ProgressDialog progress = ProgressDialog.show(ATMActivity.this, "", getResources().getString(R.string.atm_deposit_progress));
                        core.vaultManager.deposit(amount, new RemoteClient.Callback<VaultDeposit>() {
                            @Override
                            public void onFailure(RemoteClient.Failure failure) {
                                ActivityUtils.dismissDialog(progress);
                                ActivityUtils.makeToast(ATMActivity.this, getResources().getString(R.string.atm_deposit_failure), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess(VaultDeposit res) throws RemoteClient.FriendlyException {
                                // The server reply is taken as the final result. Both the labels
                                // and the cached fields are updated, so the presets and limits use
                                // the new totals.
                                onHandText.setText(TunaUtility.formatDecimal(res.balance));
                                cashOnHand = res.balance;
                                inBankText.setText(TunaUtility.formatDecimal(res.vault));
                                cashInBank = res.vault;

                                // Clearing the box fires the watcher with 0, which disables the
                                // deposit button whenever minDeposit is above zero.
                                depositText.setText("");

                                ActivityUtils.dismissDialog(progress);
                                ActivityUtils.makeToast(ATMActivity.this, getResources().getString(R.string.atm_deposit_success), Toast.LENGTH_SHORT).show();
                            }
                        });
                        // The confirmation closes right after the request is sent. From then on
                        // only the progress dialog stays up.
                        dialog.dismiss();
                    }
                });
                dialog.addButton("Cancel", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Wires the withdraw amount box, the confirmed withdraw request, and the quarter, half and max
     * presets, all bounded by cashInBank.
     */
    private void setUpWithdraw() {
        final Button doWithdraw = findViewById(R.id.atm_withdraw);
        final EditText withdrawText = findViewById(R.id.atm_withdraw_amount);

        withdrawText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
                // As with deposits, text that cannot be parsed counts as 0.
                long desired = 0;
                try {
                    desired = Long.valueOf(s.toString());
                }
                catch (NumberFormatException e) {}
                // The withdrawal is allowed only from 1 up to cashInBank. With 400 in the bank: 0
                // is disabled, 400 is enabled and 401 is disabled.
                if (desired <= 0 || desired > cashInBank)
                    doWithdraw.setEnabled(false);
                else
                    doWithdraw.setEnabled(true);

                //visually show the selected button
                if (desired == cashInBank) {
                    // Max is checked first, then quarter, then half. With 3 in the bank, quarter
                    // is 0 and half is 1, so typing 3 highlights only max.
                    withdrawQuarter.setSelected(false);
                    withdrawHalf.setSelected(false);
                    withdrawMax.setSelected(true);
                } else if (desired == cashInBank / 4) {
                    withdrawQuarter.setSelected(true);
                    withdrawHalf.setSelected(false);
                    withdrawMax.setSelected(false);
                } else if (desired == cashInBank / 2) {
                    withdrawQuarter.setSelected(false);
                    withdrawHalf.setSelected(true);
                    withdrawMax.setSelected(false);
                } else {
                    withdrawQuarter.setSelected(false);
                    withdrawHalf.setSelected(false);
                    withdrawMax.setSelected(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}

            @Override
            public void afterTextChanged(Editable s){}
        });

        doWithdraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This parse gets the same text the watcher accepted before it enabled the button.
                final long amount = Long.valueOf(withdrawText.getText().toString());

                final SkinnedAlertDialog dialog = new SkinnedAlertDialog(ATMActivity.this);
                // The title here is a literal, while the prompt text comes from resources.
                dialog.setTitle("Withdraw");
                dialog.setMessage(ActivityUtils.tr(R.string.atm_withdraw_prompt,
                        TunaUtility.formatDecimal(amount)));
                dialog.addButton("Continue", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The same progress pattern as deposits: shown before the call and
                        // dismissed in both callbacks.
                        final ProgressDialog progress = ProgressDialog.show(ATMActivity.this, "", getResources().getString(R.string.atm_withdraw_progress));
                        core.vaultManager.withdraw(amount, new RemoteClient.Callback<VaultDeposit>() {
                            @Override
                            public void onFailure(RemoteClient.Failure failure) {
                                ActivityUtils.dismissDialog(progress);
                                ActivityUtils.makeToast(ATMActivity.this, getResources().getString(R.string.atm_withdraw_failure), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess(VaultDeposit res) throws RemoteClient.FriendlyException {
                                // The withdraw reply uses the same VaultDeposit shape. Its balance
                                // and vault values replace both cached amounts.
                                onHandText.setText(TunaUtility.formatDecimal(res.balance));
                                cashOnHand = res.balance;
                                inBankText.setText(TunaUtility.formatDecimal(res.vault));
                                cashInBank = res.vault;

                                // Clearing the box fires the watcher with 0, which always disables
                                // the withdraw button because of the <= 0 check.
                                withdrawText.setText("");

                                ActivityUtils.dismissDialog(progress);
                                ActivityUtils.makeToast(ATMActivity.this, getResources().getString(R.string.atm_withdraw_success), Toast.LENGTH_SHORT).show();
                            }
                        });
                        // Closed as soon as the request is sent, not when it completes.
                        dialog.dismiss();
                    }
                });
                dialog.addButton("Cancel", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        // These are looked up by the same ids as the injected withdraw fields, so the watcher
        // highlights the buttons these listeners are attached to.
        Button quarter = findViewById(R.id.atm_withdraw_quarter);
        Button half = findViewById(R.id.atm_withdraw_half);
        Button max = findViewById(R.id.atm_withdraw_max);

        quarter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Integer division rounds down, e.g. 1003 in the bank gives 250, which matches the
                // watcher's cashInBank / 4 check.
                withdrawText.setText(String.valueOf(cashInBank / 4));
            }
        });
        half.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                withdrawText.setText(String.valueOf(cashInBank / 2));
            }
        });
        max.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                withdrawText.setText(String.valueOf(cashInBank));
            }
        });

    }

    /**
     * Runs on every bank account change and once directly from onLogin. The labels are
     * null-checked, but the cached fields are always updated, so the limits stay current even
     * without those views.
     */
    ObserverActivity.Observes<BankAccount> bankAccountChanged = new BaseObserves<BankAccount>() {

        @Override
        public void onUpdate(BankAccount data, Object extra) {
            if(onHandText != null)
                onHandText.setText(TunaUtility.formatDecimal((data.getBalance())));
            cashOnHand = data.getBalance();
            if(inBankText != null)
                inBankText.setText(TunaUtility.formatDecimal(data.getVault()));
            cashInBank = data.getVault();

            // Shows the account's points in the atm_nobility label, if the layout has one.
            TextView nobility = findViewById(R.id.atm_nobility);
            if (nobility != null)
            	nobility.setText(TunaUtility.formatDecimal(data.getPoints()));
        }
    };

    /**
     * Shows how many regen items the player has. A missing regen item is shown as "0" instead of
     * leaving the old value.
     */
    ObserverActivity.Observes<Inventory> inventoryChanged = new BaseObserves<Inventory>() {

        @Override
        public void onUpdate(Inventory data, Object extra) {
            PlayerItem regen = data.getRegenItem();
            TextView regenCount = findViewById(R.id.atm_regen);
            if (regenCount != null)
                if (regen != null)
                    regenCount.setText(TunaUtility.formatDecimal(regen.getCount()));
                else
                	regenCount.setText("0");
        }
    };

}
