/*
 * Hosts a four-tab social screen (wall, friends, inbox, gifts) on the ViewPager from
 * SocialCommonActivity. Index order is shared by the tab-button arrays, the page listener and
 * PIMDSocialTabPager.getItem, so the three must change together. onLogin wires the tab clicks and
 * the page listener, then subscribes observers that show or hide count badges from the social
 * store and the news store. Each observer is also run once right away, so the badges are correct
 * before any store update arrives.
 */
package ata.squid.pimd.social;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.social.SocialCommonActivity;
import ata.squid.common.social.fragments.BaseSocialFragment;
import ata.squid.core.TunaUtility;
import ata.squid.core.stores.NewsStore;
import ata.squid.core.stores.SocialStore;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.social.fragments.FriendsFragment;
import ata.squid.pimd.social.fragments.GiftsFragment;
import ata.squid.pimd.social.fragments.InboxFragment;
import ata.squid.pimd.social.fragments.WallFragment;

public class SocialActivity extends SocialCommonActivity implements ActivityNavigator {

    @Injector.InjectView(R.id.social_wall_badge_container)
    View wallBadgeContainer;

    @Injector.InjectView(R.id.social_friends_badge_container)
    View friendsBadgeContainer;

    @Injector.InjectView(R.id.social_inbox_badge_container)
    View inboxBadgeContainer;

    @Injector.InjectView(R.id.social_gifts_badge_container)
    View giftsBadgeContainer;

    @Injector.InjectView(R.id.social_wall_badge_number)
    TextView wallBadge;

    @Injector.InjectView(R.id.social_friends_badge_number)
    TextView friendsBadge;

    @Injector.InjectView(R.id.social_inbox_badge_number)
    TextView inboxBadge;

    @Injector.InjectView(R.id.social_gifts_badge_number)
    TextView giftsBadge;

    @Injector.InjectView(R.id.social_tab_wall_button)
    TextView wallTabButton;

    @Injector.InjectView(R.id.social_tab_friends_button)
    TextView friendsTabButton;

    @Injector.InjectView(R.id.social_tab_inbox_button)
    TextView inboxTabButton;

    @Injector.InjectView(R.id.social_tab_gifts_button)
    TextView giftsTabButton;


    /**
     * Marks only the button at the selected index as selected and copies its text into the title.
     * This depends on the button array order matching the pager positions.
     */
    private ViewPager.OnPageChangeListener viewPagerListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            TextView[] buttons = { wallTabButton, friendsTabButton, inboxTabButton, giftsTabButton };

            for (int i = 0; i < buttons.length; i++) {
                buttons[i].setSelected(i == position);

                if(i == position) {
                    setTitle(buttons[i].getText());
                }
            }
        }
    };

    /**
     * Each badge container is visible only when its count is above zero, with the count formatted
     * by formatDecimal. A count of zero or less hides it.
     */
    private BaseObserves<SocialStore> socialStoreObserver = new BaseObserves<SocialStore>() {
        @Override
        public void onUpdate(SocialStore socialStore, Object arg) {
            if (socialStore.followerCount > 0) {
                friendsBadgeContainer.setVisibility(View.VISIBLE);
                friendsBadge.setText(TunaUtility.formatDecimal(socialStore.followerCount));
            } else {
                friendsBadgeContainer.setVisibility(View.GONE);
            }

            if (socialStore.messageUnreadCount > 0) {
                inboxBadgeContainer.setVisibility(View.VISIBLE);
                inboxBadge.setText(TunaUtility.formatDecimal(socialStore.messageUnreadCount));
            } else {
                inboxBadgeContainer.setVisibility(View.GONE);
            }

            if (socialStore.giftRequestCount > 0) {
                giftsBadgeContainer.setVisibility(View.VISIBLE);
                giftsBadge.setText(TunaUtility.formatDecimal(socialStore.giftRequestCount));
            } else {
                giftsBadgeContainer.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Applies the same show-when-positive rule to the wall badge, using the unread wall-post
     * count.
     */
    private BaseObserves<NewsStore> newsStoreObserver = new BaseObserves<NewsStore>() {
        @Override
        public void onUpdate(NewsStore newsStore, Object arg) {
            int numUnreadWallMessages = newsStore.getWallPostUnreadCount();
            if (numUnreadWallMessages > 0) {
                wallBadgeContainer.setVisibility(View.VISIBLE);
                wallBadge.setText(TunaUtility.formatDecimal(numUnreadWallMessages));
            } else {
                wallBadgeContainer.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Supplies the pager adapter that the base class installs, so this screen gets its own
     * fragments.
     */
    @Override
    public SocialTabPager getTabPagerAdapter() {
        return new PIMDSocialTabPager();
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();

        // Removing the listener first keeps repeated onLogin calls from registering it twice.
        viewPager.removeOnPageChangeListener(viewPagerListener);
        viewPager.addOnPageChangeListener(viewPagerListener);

        // The hard-coded 4 matches getCount and the four buttons. The copy into the final position
        // lets each click listener keep its own index, which it uses to smooth-scroll the pager.
        for (int i = 0; i < 4; i++) {
            final int position = i;
            View[] views = { wallTabButton, friendsTabButton, inboxTabButton, giftsTabButton };
            views[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position, true);
                }
            });
        }

        // Page listeners fire only on later changes, so the current page's selection and title are
        // applied by hand here.
        viewPagerListener.onPageSelected(currentPage);

        observe(core.socialStore, socialStoreObserver);
        // A direct call with a null arg fills the badges from the current store state without
        // waiting for a change notification.
        socialStoreObserver.onUpdate(core.socialStore, null);

        observe(core.newsStore, newsStoreObserver);
        newsStoreObserver.onUpdate(core.newsStore, null);
    }

    /**
     * Maps positions 0 to 3 to the wall, friends, inbox and gifts fragments, and hands each one
     * the activity's action bar. Any other position returns null without touching the action bar.
     */
    public class PIMDSocialTabPager extends SocialCommonActivity.SocialTabPager {
        @Override
        public Fragment getItem(int position) {
            BaseSocialFragment fragment;

            switch (position) {
                case 0:
                    fragment = new WallFragment();
                    break;
                case 1:
                    fragment = new FriendsFragment();
                    break;
                case 2:
                    fragment = new InboxFragment();
                    break;
                case 3:
                    fragment = new GiftsFragment();
                    break;
                default:
                    return null;
            }

            fragment.setActionBar(actionBar);
            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the number of cases in getItem and the number of tab buttons.
            return 4;
        }
    }

    /**
     * The click effect runs on the tapped view before the call to showOwnPets; onRoomButtonClicked
     * follows the same order with showRoom.
     */
    public void onPetsButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showOwnPets(this);
    }

    public void onRoomButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showRoom(this);
    }
}
