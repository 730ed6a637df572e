/*
 * Handles the finish-now button of SpeedupPopupActivity, reading the timer, cost and managers from
 * the activity it holds. onClick checks the cost against the player's points: too few points send
 * the player to buy more, a paid finish asks first, and a free finish proceeds directly.
 * openTimerBox then either opens the timer box and starts BoxOpenCommonActivity with the rewards,
 * or, for a pet slot, levels the pet up and closes the popup. Every failure ends in buyMoreEC.
 */
package ata.squid.pimd.store;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.util.ErrorMessage;
import ata.squid.common.profile.BoxOpenCommonActivity;
import ata.squid.common.widget.InfoAlertDialog;
import ata.squid.core.managers.MiniTutorialStateManager;
import ata.squid.core.models.player.TimerBox;
import ata.squid.pimd.R;

import com.safedk.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finish-now button handler: opens a timer box or levels up a pet, with a confirmation when it
 * costs currency.
 */
class FinishNowClickListener implements View.OnClickListener {
    /**
     * Read only when a click or confirmation happens, so the activity's current timer and cost are
     * what get used.
     */
    final SpeedupPopupActivity activity;

    public FinishNowClickListener(SpeedupPopupActivity activity) {
        this.activity = activity;
    }

    /**
     * Dismisses the confirmation first, then runs the same path a free finish takes.
     */
    void onWarningContinue(InfoAlertDialog dialog, View view) {
        dialog.dismiss();
        openTimerBox();
    }

    private void openTimerBox() {
        // Non-pet timers are opened as boxes; pets go through the level-up call below.
        if (TimerBox.TimerBoxPosition.fromInt(this.activity.timerItem.position) != TimerBox.TimerBoxPosition.PET) {
            // lastRefreshTime is sent along with the timer's ready state at the moment of the
            // click.
            this.activity.core.purchaseManager.openTimerBox(this.activity.timerItem.timerBoxItemId, this.activity.lastRefreshTime, this.activity.timerItem.position, this.activity.timerItem.slotNumber, this.activity.timerItem.isReadyToOpen(), this.activity.new ProgressCallback<JSONObject>() {
                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    // The inherited completion handling runs before the buy-more screen opens.
                    super.onComplete();
                    activity.buyMoreEC();
                }

                @Override
                public void onResult(JSONObject result) {
                    ActivityUtils.makePrettyToast(activity, "Opening Timer Box!", Toast.LENGTH_LONG).show();
                    Intent appIntent = ActivityUtils.appIntent(BoxOpenCommonActivity.class);
                    // The rewards are passed as JSON text, so BoxOpenCommonActivity receives them
                    // as string extras alongside the box id.
                    appIntent.putExtra("box_id", activity.timerItem.timerBoxItemId);
                    try {
                        appIntent.putExtra("reward_items", result.getJSONArray("reward_items").toString());
                        appIntent.putExtra("reward_companions", result.getJSONArray("reward_companions").toString());
                        // Skins are optional in the response and are passed on only when present
                        // and non-empty.
                        if (!result.isNull("reward_companion_skins") && result.getJSONArray("reward_companion_skins").length() > 0) {
                            appIntent.putExtra("reward_companion_skins", result.getJSONArray("reward_companion_skins").toString());
                        }
                    } catch (JSONException e) {
                        // A response missing the reward arrays is handled like a failed request.
                        onFailure(new RemoteClient.Failure(ErrorMessage.INVALID_RESPONSE.getMessage(), e));
                        return;
                    }
                    // Request code 10 matches the activity's result code, so returning sends the
                    // user home.
                    startActivityForResultLogged(activity, appIntent, 10);
                }
            });
            // These tutorial steps run as soon as the request is sent, without waiting for its
            // result.
            if (MiniTutorialStateManager.getInstance().getState(1) == 1) {
                MiniTutorialStateManager.getInstance().incStateUpTo(1, 1000);
                MiniTutorialStateManager.getInstance().completeTutorial(1, this.activity.core.accountStore, null);
                this.activity.updateArrowStates();
            }
            // Each tutorial check stands alone and may apply together with the others.
            // updateArrowStates is called after every state change.
            if (MiniTutorialStateManager.getInstance().getState(2) <= 3) {
                MiniTutorialStateManager.getInstance().incStateUpTo(2, 1000);
                this.activity.updateArrowStates();
            }
            if (MiniTutorialStateManager.getInstance().getState(7) <= 2) {
                MiniTutorialStateManager.getInstance().incStateUpTo(7, 3);
                this.activity.updateArrowStates();
            }
            return;
        }
        // For a pet, success shows the feeding-complete toast and closes the popup, and any
        // failure offers more currency.
        this.activity.core.companionManager.levelUpPet(this.activity.timerItem.timerBoxItemId, this.activity.timerItem.position, this.activity.timerItem.slotNumber, this.activity.timerItem.isReadyToOpen(), new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                ActivityUtils.makePrettyToast(activity, ActivityUtils.tr(R.string.speedup_feeding_complete), Toast.LENGTH_LONG).show();
                activity.finish();
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                activity.buyMoreEC();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Goes ahead when finishing is free or the player has enough points; otherwise it offers
        // to buy more.
        if (this.activity.costToFinish <= 0 || this.activity.costToFinish <= this.activity.core.accountStore.getBankAccount().getPoints()) {
            // Only a paid finish asks for confirmation; a free one runs straight away.
            if (this.activity.costToFinish > 0) {
                InfoAlertDialog infoAlertDialog = new InfoAlertDialog(this.activity);
                infoAlertDialog.setTitleText(ActivityUtils.tr(R.string.speedup_finish_now_title));
                infoAlertDialog.setMessage(ActivityUtils.tr(R.string.speedup_buy_message, this.activity.costToFinish));
                // The OK lambda captures this dialog, so onWarningContinue dismisses the one that
                // was shown.
                infoAlertDialog.setOkButton(ActivityUtils.tr(R.string.speedup_warning_continue), v -> onWarningContinue(infoAlertDialog, v));
                infoAlertDialog.setCancelable(true);
                infoAlertDialog.setCancelButton(ActivityUtils.tr(R.string.speedup_warning_cancel), cancelView -> infoAlertDialog.dismiss());
                infoAlertDialog.show();
                return;
            }
            openTimerBox();
            return;
        }
        this.activity.buyMoreEC();
    }

    /**
     * Logs a fixed message first. A null intent then returns without starting anything; otherwise
     * the activity is started for a result with the given request code.
     */
    public static void startActivityForResultLogged(ComponentActivity activity,
            Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/activity/ComponentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
