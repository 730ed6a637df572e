/*
 * Base for social tab fragments. It holds an action bar set from outside and lets subclasses claim
 * back presses, which by default are not handled. On resume it calls the onTabAppear hook, but
 * only while the fragment is marked visible to the user.
 */
package ata.squid.common.social.fragments;

import androidx.annotation.NonNull;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActionBar;
import ata.squid.common.BaseFragment;

public abstract class BaseSocialFragment extends BaseFragment {

    protected ActionBar actionBar;
    public BaseSocialFragment() {
        super();
    }

    public ActionBar getActionBar() {
        return actionBar;
    }

    /**
     * Called when back is hit while the fragment is visible.
     * @return true if we handled the press, otherwise false
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    @NonNull
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A hidden tab's resume skips the hook, so onTabAppear fires here only for the tab the
        // user can see.
        if (getUserVisibleHint())
            onTabAppear();
    }

    public void onTabAppear() {

    }

    public void onTabDisappear() {

    }

    public void setActionBar(ActionBar actionBar) {
        this.actionBar = actionBar;
    }
}
