/*
 * Group mission best-time screen base whose login hook is empty, so nothing runs after login.
 */
package ata.squid.common.leaderboard;

import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;

public class GroupMissionBestTimeCommonActivity extends BaseActivity{	

	@Override
	public void onLogin() throws RemoteClient.FriendlyException {
	}
	
	
}
