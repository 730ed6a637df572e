/*
 * Activity whose onLogin does nothing, so after login it sets no content.
 */
package ata.squid.common.fight;

import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;

public class ScoutResultCommonActivity extends BaseActivity {

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
    }
}
