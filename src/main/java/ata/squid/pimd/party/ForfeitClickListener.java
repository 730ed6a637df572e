/*
 * Shows a confirmation dialog when the forfeit button is tapped. Confirming dismisses it and sends
 * the forfeit request for the fragment's party instance, with ForfeitCallback handling the reply.
 * Cancelling only dismisses the dialog.
 */
package ata.squid.pimd.party;

import android.view.View;

import ata.squid.common.widget.InfoAlertDialog;
import ata.squid.core.application.SquidApplication;

class ForfeitClickListener implements View.OnClickListener {

    final PartyInfoContentFragment fragment;
    public ForfeitClickListener(PartyInfoContentFragment fragment) { this.fragment = fragment; }


    private void onForfeitConfirmed(InfoAlertDialog confirmDialog, View button) {
        confirmDialog.dismiss();
        // The confirm dialog is already dismissed at this point, so ForfeitCallback opens its own
        // dialog on failure instead of reusing this one.
        SquidApplication.sharedApplication.groupMissionManager.instanceForfeit(fragment.instance.id, new ForfeitCallback(this, confirmDialog));
    }

    private static void onDismissClicked(InfoAlertDialog confirmDialog, View button) {
        confirmDialog.dismiss();
    }

    @Override public void onClick(View view) {
        final InfoAlertDialog confirmDialog = new InfoAlertDialog(fragment.getActivity());

        confirmDialog.setTitleText("Forfeit Party?");
        confirmDialog.setMessage("Are you sure you want to forfeit " + fragment.groupMission.title + "?");

        confirmDialog.setOkButton("FORFEIT PARTY", (v) -> onForfeitConfirmed(confirmDialog, v));
        confirmDialog.setCancelable(true);
        confirmDialog.setCancelButton("CANCEL", (v) -> onDismissClicked(confirmDialog, v));

        confirmDialog.show();
    }
}
