/*
 * Shows the news screen as a pager of five notice tabs, with one button per tab that stays
 * highlighted while its page is showing. onLogin sets the layout, lets the base class build the
 * pager from getTabFragments, and then wires each button to select its page. A page-change
 * listener keeps the highlights in step with swipes. On pause every notice in the news store is
 * marked as read. Two menu handlers open the player's pets or room.
 */
package ata.squid.pimd.notice;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.notice.NoticesCommonActivity;
import ata.squid.core.models.notice.Notice;
import ata.squid.core.stores.NewsStore;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;

import java.util.ArrayList;
import java.util.List;

/**
 * The tab buttons below are bound to the layout by the injector. They are used only after onLogin
 * has called setContentViewWithChatShell, so they must not be touched before then.
 */
public class NoticesActivity extends NoticesCommonActivity implements ActivityNavigator {

    @Injector.InjectView(R.id.notices_tab_all_button)
    protected View allTabButton;
    @Injector.InjectView(R.id.notices_tab_allies_button)
    protected View alliesTabButton;
    @Injector.InjectView(R.id.notices_tab_battle_button)
    protected View battleTabButton;
    @Injector.InjectView(R.id.notices_tab_guild_button)
    protected View guildTabButton;
    @Injector.InjectView(R.id.notices_tab_rewards_button)
    protected View rewardTabButton;

    /**
     * The listener fires on every page change, whether from a swipe or from setCurrentItem, so the
     * button highlights follow the pager in both cases.
     */
    private ViewPager.OnPageChangeListener tabPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            updateTabButtons();
        }
    };

    /**
     * Each button is marked selected only when the pager's current index equals its tab constant,
     * so at most one button is highlighted. No button is highlighted if the index matches none of
     * the constants.
     */
    private void updateTabButtons() {
        allTabButton.setSelected(viewPager.getCurrentItem() == ALL_NOTICES_TAB);
        battleTabButton.setSelected(viewPager.getCurrentItem() == BATTLE_NOTICES_TAB);
        alliesTabButton.setSelected(viewPager.getCurrentItem() == ALLIES_NOTICES_TAB);
        guildTabButton.setSelected(viewPager.getCurrentItem() == GUILD_NOTICES_TAB);
        rewardTabButton.setSelected(viewPager.getCurrentItem() == REWARD_NOTICES_TAB);
    }
    @Override
    public List<Fragment> getTabFragments() {

        List<Fragment> tabFragments = new ArrayList<>();
        tabFragments.add(NoticesFragment.newInstance());
        tabFragments.add(NoticesFragment.newInstance(Notice.Type.ATTACK, Notice.Type.ESPIONAGE));

        tabFragments.add(NoticesFragment.newInstance(Notice.Type.CLAN_MEMBER_SOLD,
                Notice.Type.CLAN_MEMBER_BOUGHT,
                Notice.Type.CLAN_MEMBER_SOLD,
                Notice.Type.CLAN_MEMBER_REFUND,
                Notice.Type.CLAN_MEMBER_REWARD));

        tabFragments.add(NoticesFragment.newInstance(Notice.Type.GUILD_EVENT_ALERT,
                Notice.Type.GUILD_ALERT,
                Notice.Type.GUILD_MESSAGE,
                Notice.Type.GROUP_MISSION_REWARD,
                Notice.Type.GROUP_MISSION_ALERT,
                Notice.Type.GROUP_INVITATION));

        tabFragments.add(NoticesFragment.newInstance(Notice.Type.ACHIEVEMENT,
                Notice.Type.REWARD,
                Notice.Type.GIFT_ACCEPT,
                Notice.Type.GIFT_REJECT,
                Notice.Type.TRADE_COMPLETED,
                Notice.Type.SPINNER_REWARD,
                Notice.Type.GROUP_MISSION_REWARD,
                Notice.Type.ITEMS_COMBINED,
                Notice.Type.GROUP_REWARD));

        return tabFragments;
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        // The content view has to be set before super.onLogin(), because the injected buttons and
        // the pager depend on the inflated layout.
        setContentViewWithChatShell(R.layout.notices, false);
        setTitle("News");
        super.onLogin();

        // The listener is removed before it is added, so if onLogin runs more than once it is
        // registered only once.
        viewPager.removeOnPageChangeListener(tabPageChangeListener);
        viewPager.addOnPageChangeListener(tabPageChangeListener);

        allTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                viewPager.setCurrentItem(ALL_NOTICES_TAB);
            }
        });
        battleTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                viewPager.setCurrentItem(BATTLE_NOTICES_TAB);
            }
        });
        alliesTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(ALLIES_NOTICES_TAB);
            }
        });
        guildTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(GUILD_NOTICES_TAB);
            }
        });
        rewardTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(REWARD_NOTICES_TAB);
            }
        });
        
        // This sets the highlight for the page shown at login, because the change listener only
        // fires on later changes.
        updateTabButtons();
    }

    @Override
    public void onPause() {

        super.onPause();

        // The store is null-checked because core.newsStore may be unset when the activity pauses.
        // When it is set, leaving this screen marks every notice as read.
        NewsStore newsStore = core.newsStore;
        if(newsStore != null) {

            newsStore.setAllRead();
        }
    }

    /**
     * Plays the menu-button click effect on the tapped view, then opens the player's own pets with
     * this activity as the context.
     */
    public void onPetsButtonClicked(View view) {

        hamburgerMenuButtonClickEffect(view);

        showOwnPets(this);
    }

    /**
     * Plays the same click effect, then opens the room with this activity as the context.
     */
    public void onRoomButtonClicked(View view) {

        hamburgerMenuButtonClickEffect(view);

        showRoom(this);
    }
}
