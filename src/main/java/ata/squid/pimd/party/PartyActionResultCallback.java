/*
 * Runs after a party fight request returns. onResult first writes the returned target into
 * activity.guildProfile and re-applies the current meter, and only then reacts to the outcome, so
 * the screen shows the new target before any toast or dialog appears. Dialog buttons reach the
 * private handlers through the static backToParty and goToTower, and goToTower takes the callback
 * instance because it needs its activity. Failures skip the base class dialog and go to the
 * points-store failure screen.
 */
package ata.squid.pimd.party;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.kingdom.KingdomCommonActivity;
import ata.squid.common.widget.InfoAlertDialog;
import ata.squid.core.models.groupmission.GroupMissionFightResult;
import ata.squid.pimd.R;

import com.safedk.android.utils.Logger;

/**
 * Result handler for an attack or item action: updates the target, shows the winnings toast on a
 * win, or a strength dialog on a loss.
 */
class PartyActionResultCallback extends BaseActivity.UICallback<GroupMissionFightResult>
{
    final PartyActivity activity;
    
    public PartyActionResultCallback(final PartyActivity activity) {
        // activity.super() makes this callback an inner instance of that activity's BaseActivity,
        // the same activity the activity field keeps.
        activity.super();
        this.activity = activity;
    }
    
    public static void backToParty(final InfoAlertDialog dialog, final View view) {
        onBackToParty(dialog, view);
    }
    
    public static void goToTower(final PartyActionResultCallback callback, final InfoAlertDialog dialog, final View view) {
        callback.onGoToTower(dialog, view);
    }
    
    private static void onBackToParty(final InfoAlertDialog dialog, final View view) {
        dialog.dismiss();
    }
    
    private void onGoToTower(final InfoAlertDialog dialog, final View view) {
        dialog.dismiss();
        startActivityLogged(this.activity, ActivityUtils.appIntent(KingdomCommonActivity.class));
    }
    
    @Override
    public AlertDialog createFailureDialog(final RemoteClient.Failure failure) {
        final CharSequence failureMessage = this.getFailureMessage(failure);
        ActivityUtils.showPointsStoreFailure(this.activity, failureMessage.toString());
        // Returning null shows no dialog here, because the points-store failure screen has already
        // been shown.
        return null;
    }
    
    @Override
    public void onResult(final GroupMissionFightResult groupMissionFightResult) {
        this.activity.guildProfile.updateGroupMissionTarget(groupMissionFightResult.instanceTargetPacket);
        // Re-selecting the same meter refreshes the button enabled state from the updated target.
        this.activity.setCurrMeter(this.activity.currMeter);
        // Both flags are required: a result with no action performed shows neither a toast nor a
        // dialog, whatever won holds.
        if (groupMissionFightResult.actionPerformed && groupMissionFightResult.won) {
            final Long winnings = groupMissionFightResult.winnings;
            // With null winnings no toast is shown even on a win; clanWinnings is never shown on
            // its own.
            if (winnings != null) {
                // The toast shows personal and clan winnings added together. Example: 100 and 50
                // shows "+150".
                long totalWinnings = winnings;
                final Long clanWinnings = groupMissionFightResult.clanWinnings;
                if (clanWinnings != null) {
                    totalWinnings += clanWinnings;
                }
                this.activity.showToast("+" + Utility.formatDecimal(totalWinnings, true));
            }
        }
        if (groupMissionFightResult.actionPerformed && !groupMissionFightResult.won) {
            final InfoAlertDialog infoAlertDialog = new InfoAlertDialog(this.activity);
            infoAlertDialog.setTitleText("Need more strength");
            infoAlertDialog.setMessage(this.activity.getString(R.string.party_need_more_strength));
            // The OK button only dismisses, which leaves the player on the party screen; the
            // cancel button leaves for the kingdom screen.
            infoAlertDialog.setOkButton("BACK TO PARTY", view -> backToParty(infoAlertDialog, view));
            infoAlertDialog.setCancelable(true);
            infoAlertDialog.setCancelButton("GO TO TOWER", view -> goToTower(this, infoAlertDialog, view));
            infoAlertDialog.show();
        }
    }
    
    /**
     * Returns without starting anything when intent is null; the log line is written before that
     * check, so it appears in that case too.
     */
    public static void startActivityLogged(final Context context, final Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
