/*
 * Hunt event screen base whose login hook is empty, so nothing loads after login.
 */
package ata.squid.common.hunt_event;

import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;

public class HuntEventCommonActivity extends BaseActivity {

	@Override
	public void onLogin() throws RemoteClient.FriendlyException {
	}	
	
}
