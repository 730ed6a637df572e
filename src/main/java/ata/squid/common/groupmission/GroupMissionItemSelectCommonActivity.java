package ata.squid.common.groupmission;

import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;

/**
 * Item selection screen with an empty login step; it sets no content and returns no result.
 */
public class GroupMissionItemSelectCommonActivity extends BaseActivity {

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
    }

}
