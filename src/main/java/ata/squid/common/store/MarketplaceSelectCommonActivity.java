/*
 * An activity built on BaseActivity whose onLogin override has an empty body.
 */
package ata.squid.common.store;

import ata.squid.common.BaseActivity;
import ata.core.clients.RemoteClient;

public class MarketplaceSelectCommonActivity extends BaseActivity {

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
    }
}
