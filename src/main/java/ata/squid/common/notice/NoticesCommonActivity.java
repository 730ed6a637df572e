package ata.squid.common.notice;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ata.common.ActionBar;
import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.application.SquidApplication;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Base for the tabbed notices screen: subclasses supply one fragment per tab, and the selected tab
 * survives restarts through shared preferences.
 */
public abstract class NoticesCommonActivity extends BaseActivity {

    /**
     * Tab indices are positions in the list returned by getTabFragments, so that list must follow
     * this order.
     */
    public static final int ALL_NOTICES_TAB = 0;
    public static final int BATTLE_NOTICES_TAB = 1;
    public static final int ALLIES_NOTICES_TAB = 2;
    public static final int GUILD_NOTICES_TAB = 3;
    public static final int REWARD_NOTICES_TAB = 4;
    public static final String LAST_NOTICES_TAB_KEY = "last_notices_tab";
    @Injector.InjectView(R.id.notices_view_pager)
    public ViewPager viewPager;
    protected int currentPage = 0;

    private ViewPager.OnPageChangeListener viewPagerListener = new ViewPager.SimpleOnPageChangeListener() {
        public void onPageSelected(int position) {
            currentPage = position;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An explicit "currentPage" extra wins over the tab remembered from the last pause; with
        // neither, the first tab opens.
        if(getIntent().hasExtra("currentPage")) {
            currentPage = getIntent().getExtras().getInt("currentPage");
        } else {
            currentPage = PreferenceManager.getDefaultSharedPreferences(this).getInt(LAST_NOTICES_TAB_KEY, 0);
        }
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        if (viewPager != null) {
            // The adapter is rebuilt on every login because onPause clears it.
            viewPager.setAdapter(new TabPager(getTabFragments()));
            // Removing before adding keeps repeated logins from stacking duplicate listeners.
            this.viewPager.removeOnPageChangeListener(viewPagerListener);
            this.viewPager.addOnPageChangeListener(viewPagerListener);
            // Without smooth scrolling the restored tab appears directly, with no animation past
            // the tabs in between.
            this.viewPager.setCurrentItem(currentPage, false);
        }
    }

    public abstract List<Fragment> getTabFragments();

    @Override
    public void onPause() {
        super.onPause();
        // commit() writes synchronously, so the tab is stored before the activity can be killed.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(LAST_NOTICES_TAB_KEY, currentPage).commit();
        if (viewPager != null) {
            // Dropping the adapter lets its fragments go while paused; onLogin builds a fresh one.
            viewPager.setAdapter(null);
        }
    }

    public class TabPager extends FragmentStatePagerAdapter {
        protected List<Fragment> tabs;

        public TabPager(List<Fragment> tabs) {
            super(getSupportFragmentManager());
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

        public List<Fragment> getTabs() {
            return tabs;
        }
    }

    public static class NoticesAction extends ActionBar.BadgeAction implements Observer {

        /**
         * Static, so every badge instance compares against the same last seen unread count.
         */
        private static int localNotices = 0;
        private static int unreadCount = 0;

        public NoticesAction(Activity activity) {
            super(activity, ActivityUtils.appIntent(NoticesCommonActivity.class), R.drawable.actionbar_notices);
        }

        @Override
        public void update(Observable observable, Object data) {
            SquidApplication app = SquidApplication.sharedApplication;
            if (app != null) {

                int localUnreadCount = app.newsStore.getUnreadCount();
                // Vibrates only when the unread count grew since the last update, not when it
                // stayed or fell.
                if ((unreadCount < localUnreadCount) && this.vibrateEnabled()) {
                    this.vibrate();
                }
                setBadgeNumber(localUnreadCount);
                unreadCount = localUnreadCount;
            }
        }
    }
}
