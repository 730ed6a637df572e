/*
 * Hosts two tab buttons and swaps the matching list fragment into one container. After login it
 * lays out the screen and asks the subclass for the fragments once. It then wires the tab buttons
 * and reopens whichever tab was last chosen, which is tracked in historySelected.
 */
package ata.squid.common.rewards;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;

/**
 * The rewards inbox: a tab of rewards to collect and a tab of rewards collected. The app makes the
 * two tab fragments in setupFragments.
 */
public abstract class RewardsCommonActivity extends BaseActivity {

    @Injector.InjectView(R.id.rewards_tab_current)
    protected TextView currentTabButton;

    @Injector.InjectView(R.id.rewards_tab_history)
    protected TextView historyTabButton;

    protected Fragment currentRewardsListFragment;
    protected Fragment historyRewardsListFragment;

    /**
     * Remembers the last tab shown, so a later login pass reopens that tab instead of always the
     * current one.
     */
    private boolean historySelected = false;

    /**
     * Must fill both currentRewardsListFragment and historyRewardsListFragment, since showTab may
     * put either one into the container.
     */
    public abstract void setupFragments();

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithChatShell(R.layout.rewards);
        setTitle("Rewards");

        // Guarding on the current fragment keeps repeated logins from building new fragments over
        // the existing ones.
        if (currentRewardsListFragment == null) {
            setupFragments();
        }

        currentTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(false);
            }
        });
        historyTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(true);
            }
        });
        showTab(historySelected);
    }

    /**
     * Sets the selected state on both buttons so that exactly one tab ever looks chosen.
     */
    private void showTab(boolean history) {
        historySelected = history;
        currentTabButton.setSelected(!history);
        historyTabButton.setSelected(history);
        // Replacing rather than adding keeps one fragment in the container. Allowing state loss
        // stops a tap or login that comes after state was saved from throwing.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.rewards_tab_container, history ? historyRewardsListFragment : currentRewardsListFragment)
                .commitAllowingStateLoss();
    }
}
