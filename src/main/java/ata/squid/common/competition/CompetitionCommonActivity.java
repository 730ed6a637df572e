/*
 * Base screen for one competition instance, showing its tabs in a ViewPager. onLogin reads the
 * instance id from the intent and looks the instance up in the competition store. It installs the
 * subclass's TabPager, registers two page listeners, restores the saved tab and sets the title
 * from the tech tree. Page changes call onTabAppear on the shown fragment and record currentTab,
 * which fragments read back through isCurrentTab. onPause drops the adapter, so a working pager
 * needs onLogin to install one again.
 */
package ata.squid.common.competition;

import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import ata.common.ActivityUtils;
import ata.common.DynamicFragmentStatePagerAdapter;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.models.competition.Competition;
import ata.squid.core.models.competition.CompetitionInstance;

import com.google.common.collect.ImmutableMap;

import java.util.List;

public abstract class CompetitionCommonActivity extends BaseActivity {
    public static final String COMPETITION_INSTANCE_ID_KEY = "competition_instance_id";
    /**
     * Pager positions of the three tabs; DETAILS_TAB is the default shown tab.
     */
    public static final int DETAILS_TAB = 0;
    public static final int FIRST_LEADERBOARD_TAB = 1;
    public static final int SECOND_LEADERBOARD_TAB = 2;

    /**
     * Kept across adapter replacement so onLogin can return the pager to the same page.
     */
    protected int currentTab = DETAILS_TAB;

    @Injector.InjectView(R.id.competition_header)
    public LinearLayout competitionHeader;

    @Injector.InjectView(R.id.competition_view_pager)
    public ViewPager viewPager;

    public int competitionInstanceId;
    public CompetitionInstance competitionInstance;

    /**
     * onTabAppear runs before currentTab is updated, so during that call isCurrentTab still
     * matches the previously selected fragment.
     */
    private ViewPager.OnPageChangeListener viewPagerListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            Fragment f = ((TabPager) viewPager.getAdapter()).getItem(position);
            if (f instanceof CompetitionTabCommonFragment)
                ((CompetitionTabCommonFragment) f).onTabAppear();

            currentTab = position;
        }
    };

    /**
     * Identity check against the fragment at currentTab; needs a TabPager installed, since it
     * casts the adapter.
     */
    public boolean isCurrentTab(CompetitionTabCommonFragment fragment) {
        return fragment == ((TabPager) viewPager.getAdapter()).getItem(currentTab);
    }

    // Refreshes the tab buttons whenever a page is selected
    private ViewPager.OnPageChangeListener tabChangeListener = createTabChangeListener();

    /**
     * Public, so subclasses can return a listener that does more than refresh the buttons.
     */
    public ViewPager.OnPageChangeListener createTabChangeListener() {
        return new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTabButtons();
            }
        };
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithChatShell(R.layout.competition);

        // A missing extra yields -1 as the id to look up.
        competitionInstanceId = getIntent().getIntExtra(COMPETITION_INSTANCE_ID_KEY, -1);
        competitionInstance = core.competitionStore.competitionInstances.get(competitionInstanceId);

        // Without an instance the method stops here, so no adapter, listeners or title are set up.
        if(competitionInstance == null) {
            return;
        }

        viewPager.setAdapter(getTabFragmentAdapter());

        // Remove in case an old listener exists
        viewPager.removeOnPageChangeListener(viewPagerListener);
        viewPager.addOnPageChangeListener(viewPagerListener);
        // Jumps to the saved tab without scroll animation.
        viewPager.setCurrentItem(currentTab, false);

        setupTabButtons();

        // Removed before adding, as with viewPagerListener, so repeated onLogin calls don't
        // register duplicates.
        viewPager.removeOnPageChangeListener(tabChangeListener);
        viewPager.addOnPageChangeListener(tabChangeListener);
        // Called directly so the buttons match the restored tab without waiting for a page change.
        updateTabButtons();

        // Falls back to an empty title when the tech tree map, the competition entry or its title
        // is missing.
        String competitionTitle = null;
        if(competitionInstance != null) {
            ImmutableMap<Integer, Competition> competitions = core.techTree.competitions;
            if(competitions != null) {
                Competition competition = competitions.get(competitionInstance.competitionId);
                if(competition != null) {
                    competitionTitle = competition.title;
                }
            }
        }

        if(competitionTitle != null) {
            setTitle(competitionTitle);
        }
        else {
            setTitle("");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if(viewPager != null) {
            // Detaching the adapter lets the pager release its fragments; onLogin installs a new
            // one.
            viewPager.setAdapter(null);
        }
    }

    public abstract void setupTabButtons();

    public abstract void updateTabButtons();

    public abstract TabPager getTabFragmentAdapter();

    /**
     * Serves fragments from a plain list using the activity's support fragment manager; tabs must
     * be set before the pager asks for the count.
     */
    public class TabPager extends DynamicFragmentStatePagerAdapter {
        protected List<Fragment> tabs;

        public TabPager() {
            super(getSupportFragmentManager());
        }

        public TabPager(List<Fragment> tabs) {
            this();
            this.tabs = tabs;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            return tabs.get(position);
        }
    }

    /**
     * Held so the next showProgressDialog or showPopup can dismiss it.
     */
    private SkinnedProgressDialog progressDialog;

    /**
     * Shows a progress dialog over the tabs until showPopup replaces it with the result.
     */
    public void showProgressDialog(String message) {
        // The previous dialog is dismissed first so at most one is shown.
        ActivityUtils.dismissDialog(progressDialog);
        progressDialog = ActivityUtils.showProgressDialog(this, message);
    }

    /**
     * Closes the progress dialog and shows the given popup (the rewards a collect gave).
     */
    public void showPopup(DialogFragment popup) {
        ActivityUtils.dismissDialog(progressDialog);
        progressDialog = null;
        // The popup's class name is used as the fragment tag.
        popup.show(getSupportFragmentManager(), popup.getClass().getName());
    }
}
