/*
 * Hosts the store tab: onLogin sets the chat-shell layout, titles the screen and puts a new
 * EcDnTabFragment in the container, passing it the launching intent's extras as its arguments.
 */
package ata.squid.pimd.store.ec_dn;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.pimd.R;

/**
 * Represents the Extra Credits & Doctor's Notes purchase tab of our marketplace.
 */
public class EcDnTabActivity extends BaseActivity {
    public EcDnTabActivity() {}

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithChatShell(R.layout.marketplace_ec_dn_tab_activity);

        setTitle("Store");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment firstFragment = new EcDnTabFragment();

        if (getIntent() != null) {
            Bundle extras = getIntent().getExtras();

            firstFragment.setArguments(extras);
        }

        fragmentTransaction.replace(R.id.ec_dn_tab_fragment_container, firstFragment, null);

        // commitNow runs the replace at once, so the fragment is added before onLogin returns.
        fragmentTransaction.commitNow();
    }
}
