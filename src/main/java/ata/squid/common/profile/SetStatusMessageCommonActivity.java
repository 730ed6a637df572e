/*
 * Lets the user post a new profile status message through the shared message-posting activity,
 * supplying its prompt, title and send step.
 */
package ata.squid.common.profile;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.meta.SharedModel;
import ata.squid.common.PostMessageActivity;
import ata.squid.common.R;
import ata.squid.core.models.user.OwnProfile;

public class SetStatusMessageCommonActivity extends PostMessageActivity {

    @Override
    public CharSequence getMessageTitle() {
        return ActivityUtils.tr(R.string.view_own_profile_set_status_message);
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException{
        super.onLogin();
        setTitle(R.string.set_status_title);
    }

    @Override
    public void sendMessage(final String msg) {
        core.userManager.setStatusMessage(msg, new SendMessageCallback<Void>(ActivityUtils.tr(R.string.profile_status_updating)) {
            @Override
            public void onResult(Void result) throws RemoteClient.FriendlyException {
                // Updates the cached own profile only after the server confirms, then lets the
                // base callback finish the posting flow.
                SharedModel.get(OwnProfile.class, ownUserId).statusMessage = msg;

                super.onResult(result);
            }
        });
    }
}
