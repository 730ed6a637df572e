/*
 * Activity subclass whose login hook is empty, so login adds no extra work here.
 */
package ata.squid.common.video_reward;

import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;

public class GiftBoxRewardCommonActivity extends BaseActivity {
    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
    }
}
