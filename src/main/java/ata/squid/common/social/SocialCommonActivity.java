/*
 * Shows the social tabs in a ViewPager whose adapter the app supplies, opening on the tab picked
 * from the intent in onCreate. A page-change listener keeps currentPage in step and tells the old
 * tab it disappeared and the new one it appeared. SocialTabPager records each tab fragment as it
 * is made and forgets it when destroyed, so currentPage leads to the live fragment for back
 * handling. SocialAction sums unread counts from the application's stores into the action bar
 * badge.
 */
package ata.squid.common.social;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ata.common.ActionBar;
import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.social.fragments.BaseSocialFragment;
import ata.squid.core.application.SquidApplication;

import java.util.Observable;
import java.util.Observer;

/**
 * The social hub: the app's tabs (wall, friends, inbox, gifts) in a pager. The "sub_type" extra
 * ("friend_list", "inbox") picks the tab to open; each tab is told when it appears and disappears.
 */
public abstract class SocialCommonActivity extends BaseActivity {
    public static final int WALL_TAB = 0;
    public static final int FRIENDS_TAB = 1;
    public static final int INBOX_TAB = 2;

    @Injector.InjectView(R.id.social_view_pager)
    public ViewPager viewPager;
    /**
     * Kept across re-logins, so onLogin goes back to the tab last shown.
     */
    protected int currentPage = WALL_TAB;

    private SocialTabPager tabPager;

    private ViewPager.OnPageChangeListener tabChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            BaseSocialFragment previous = tabPager.getTab(currentPage);
            // The old tab is told only when the page really changed, so selecting the current page
            // again does not hide it.
            if (previous != null && position != currentPage) {
                previous.onTabDisappear();
            }
            currentPage = position;
            BaseSocialFragment current = tabPager.getTab(position);
            // A tab that is not resumed yet is not told it appeared.
            if (current != null && current.isResumed()) {
                current.onTabAppear();
            }
        }
    };

    public abstract SocialTabPager getTabPagerAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String subType = getIntent().getStringExtra("sub_type");
        if ("friend_list".equals(subType)) {
            currentPage = FRIENDS_TAB;
        } else if ("inbox".equals(subType)) {
            currentPage = INBOX_TAB;
        }
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithActionBarShell(R.layout.social);

        tabPager = getTabPagerAdapter();
        viewPager.setAdapter(tabPager);
        // Keeps every tab alive off screen, so the pager does not destroy tabs while swiping and
        // getTab can return any tab once it has been made.
        viewPager.setOffscreenPageLimit(tabPager.getCount());
        // onLogin may run more than once, so the listener is removed first to avoid adding it
        // twice.
        viewPager.removeOnPageChangeListener(tabChangeListener);
        viewPager.addOnPageChangeListener(tabChangeListener);
        // false jumps to the tab without the smooth scroll animation.
        viewPager.setCurrentItem(currentPage, false);
    }

    /**
     * Back first goes to the visible tab (which may leave its edit mode).
     */
    @Override
    public boolean handleBackPress() {
        BaseSocialFragment current = tabPager != null ? tabPager.getTab(currentPage) : null;
        // The tab handles back first; only when it returns false does the activity handle it.
        if (current != null && current.onBackPressed()) {
            return true;
        }
        return super.handleBackPress();
    }

    /**
     * Pager of the social tabs; remembers the tab fragments it has made so the hub can reach them.
     */
    public abstract class SocialTabPager extends FragmentStatePagerAdapter {
        /**
         * Keyed by page position; getTab returns null for a position whose fragment has not been
         * made or was destroyed.
         */
        private final SparseArray<BaseSocialFragment> tabs = new SparseArray<BaseSocialFragment>();

        public SocialTabPager() {
            super(getSupportFragmentManager());
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if (item instanceof BaseSocialFragment) {
                tabs.put(position, (BaseSocialFragment) item);
            }
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            tabs.remove(position);
            super.destroyItem(container, position, object);
        }

        public BaseSocialFragment getTab(int position) {
            return tabs.get(position);
        }
    }

    /**
     * The action bar's way into the social hub; its badge counts what waits there: new followers,
     * unread messages, gift requests and unread wall posts.
     */
    public static class SocialAction extends ActionBar.BadgeAction implements Observer {
        private int count = 0;

        public SocialAction(Activity activity) {
            super(activity, ActivityUtils.appIntent(SocialCommonActivity.class), R.drawable.actionbar_social);
        }

        @Override
        public void update(Observable observable, Object data) {
            SquidApplication app = SquidApplication.sharedApplication;
            if (app == null) {
                return;
            }
            int newCount = 0;
            // A store that is null adds nothing, so the badge counts only what has loaded.
            if (app.socialStore != null) {
                newCount += app.socialStore.followerCount + app.socialStore.messageUnreadCount + app.socialStore.giftRequestCount;
            }
            if (app.newsStore != null) {
                newCount += app.newsStore.getWallPostUnreadCount();
            }
            // Vibrates only when the count grew.
            if (newCount > count && vibrateEnabled()) {
                vibrate();
            }
            setBadgeNumber(newCount);
            count = newCount;
        }
    }
}
