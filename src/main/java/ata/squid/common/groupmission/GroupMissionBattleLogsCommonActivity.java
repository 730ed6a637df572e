/*
 * Activity whose onLogin override is empty, so this class itself adds no behaviour after login.
 */
package ata.squid.common.groupmission;

import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;

public class GroupMissionBattleLogsCommonActivity extends BaseActivity {

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
    }

}
