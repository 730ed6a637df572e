/*
 * Handles the server's reply to a party forfeit request made by ForfeitClickListener: on success
 * it finishes the hosting activity and tells the account store that the instance was forfeited,
 * and on failure it shows a new dialog titled with an error message.
 */
package ata.squid.pimd.party;

import ata.core.clients.RemoteClient;
import ata.squid.common.widget.InfoAlertDialog;
import ata.squid.core.application.SquidApplication;

class ForfeitCallback implements RemoteClient.Callback<Void> {

    final ForfeitClickListener listener;
    final InfoAlertDialog dialog;
    public ForfeitCallback(ForfeitClickListener listener, InfoAlertDialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onFailure(RemoteClient.Failure failureReason) {
        InfoAlertDialog resultDialog = new InfoAlertDialog(this.listener.fragment.getActivity());
        resultDialog.setTitleText("An error occurred");
        resultDialog.show();
    }

    @Override
    public void onSuccess(Void aVoid) {
        // The instance id is read through the listener's fragment after finish(), which only asks
        // the activity to close.
        this.listener.fragment.getActivity().finish();
        SquidApplication.sharedApplication.accountStore.updateOnForfeitedGroupMissionInstance(listener.fragment.instance.id);
    }
}
