/*
 * Abstract activity that hosts the competition list tabs in a ViewPager, one fragment per
 * CompetitionListTabs value. Subclasses build the TabPager from TabFragment entries and own the
 * tab buttons. onLogin inflates the layout, attaches the pager, restores currentTab and registers
 * two page listeners. One listener refreshes the newly shown fragment and records the tab, the
 * other updates the buttons. onPause detaches the adapter, and the next onLogin attaches a fresh
 * one.
 */
package ata.squid.common.competition;

import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import ata.common.DynamicFragmentStatePagerAdapter;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.pimd.common.Provider;
import ata.squid.pimd.competition.competitiontab.CompetitionListTabs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CompetitionsListsCommonActivity extends BaseActivity
{

    ///////////////////////
    // Inner Classes
    ///////////////////////

    public static class TabFragment {
        /**
         * Pairs a tab with a provider that builds its fragment when the pager needs a new one.
         */
        public CompetitionListTabs tab;
        public Provider<Fragment> fragmentConstructorProvider;

        public TabFragment(CompetitionListTabs tab, Provider<Fragment> fragmentConstructorProvider) {
            this.tab = tab;
            this.fragmentConstructorProvider = fragmentConstructorProvider;
        }
    }

    public class TabPager extends DynamicFragmentStatePagerAdapter {
        /**
         * Must be set through setTabs before the pager is used; the no-argument constructor leaves
         * it unset.
         */
        protected List<TabFragment> tabs;
        /**
         * Maps each tab to its position; if a tab appears twice, the later position wins.
         */
        private final Map<CompetitionListTabs, Integer> tabIndexMap = new HashMap<>();

        public TabPager() {
            super(getSupportFragmentManager());
        }

        public TabPager(List<TabFragment> tabs) {
            this();
            setTabs(tabs);
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public String getTag(int position) {
            // Each page's fragment tag is its tab's toString, so tabs in one pager need distinct
            // strings; the page listener finds fragments by the same tag.
            return getTab(position).toString();
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = mFragmentManager.findFragmentByTag( getTag( position ) );
            // An existing fragment is reused only if it is neither added nor being removed;
            // otherwise the provider builds a new one.
            if( fragment != null && !fragment.isAdded() && !fragment.isRemoving() ) {
                return fragment;
            }
            return tabs.get(position).fragmentConstructorProvider.get();
        }

        public int getPosition(CompetitionListTabs tabType) {
            if (tabIndexMap.containsKey(tabType)) {
                return tabIndexMap.get(tabType);
            }

            // A tab not in the pager maps to the first page.
            return 0;
        }

        public CompetitionListTabs getTab(int position) {
            return tabs.get(position).tab;
        }

        public void setTabs(List<TabFragment> tabs) {
            tabIndexMap.clear();
            this.tabs = tabs;

            for (int i = 0; i < tabs.size(); i++) {
                tabIndexMap.put(tabs.get(i).tab, i);
            }
        }
    }


    ////////////////
    // Fields
    ////////////////

    public @Injector.InjectView( R.id.competitions_lists_header )   LinearLayout competitionListsHeader;
    public @Injector.InjectView( R.id.competitions_lists_view_pager )       ViewPager viewPager;
    protected TabPager tabPager;
    protected CompetitionListTabs currentTab = CompetitionListTabs.ACTIVE;
    /**
     * Selecting a page refreshes that tab's fragment if it is attached, then records the tab so
     * onLogin can return to it.
     */
    private ViewPager.OnPageChangeListener viewPagerListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // The fragment attached for this page is looked up by its tag. If none is attached
            // yet, onTabAppear is not called.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag( tabPager.getTag( position ) );
            if (fragment instanceof CompetitionsListTabCommonFragment) {
                ((CompetitionsListTabCommonFragment)fragment).onTabAppear();
            }
            currentTab = tabPager.getTab(position);
        }
    };
    /**
     * Created during construction through an overridable method, so a subclass override must not
     * rely on its own fields.
     */
    private ViewPager.OnPageChangeListener tabChangeListener = createTabChangeListener();



    public ViewPager.OnPageChangeListener createTabChangeListener() {
        return new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTabButtons();
            }
        };
    }

    public abstract TabPager getTabFragmentAdapter();
    public abstract void setupTabButtons();
    public abstract void updateTabButtons();

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithChatShell(R.layout.competitions_lists);
        tabPager = getTabFragmentAdapter();
        viewPager.setAdapter( tabPager );

        // Removing before adding keeps a repeated onLogin from registering the listener twice.
        viewPager.removeOnPageChangeListener( viewPagerListener );
        viewPager.addOnPageChangeListener(viewPagerListener);
        // Jumps to the last recorded tab without animation; currentTab starts as ACTIVE.
        viewPager.setCurrentItem( tabPager.getPosition( currentTab ), false );

        setupTabButtons();

        viewPager.removeOnPageChangeListener( tabChangeListener );
        viewPager.addOnPageChangeListener(tabChangeListener);
        updateTabButtons();

        actionBar.setTitle("Extracurriculars");
    }

    @Override
    public void onPause() {
        super.onPause();
        if( viewPager != null ) {
            // Detaching the adapter on pause means onLogin must run again to attach a new
            // TabPager.
            viewPager.setAdapter( null ); }
    }

}
