/*
 * Shows the user's quests in a two-page swipeable pager, with stories at page 0 and history at
 * page 1, after login. onLogin loads the chat-shell layout, hides the top bar behind a spinner and
 * requests the active user quests. When that callback arrives it builds the pager; the quest map
 * it receives is not read. The pager is filled from getTabFragments, the page-change listener is
 * attached, and the spinner is swapped for the top bar. The two tab buttons move the pager, and
 * updateTabButtons keeps each button's selected state matching the current page, whether it
 * changed by tap or by swipe.
 */
package ata.squid.pimd.quest;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.quest.QuestlineCommonActivity;
import ata.squid.core.models.quest.UserQuest;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;

public class QuestlineActivity extends QuestlineCommonActivity implements ActivityNavigator {
    public static final int STORIES_TAB = 0;
    public static final int HISTORY_TAB = 1;

    @Injector.InjectView(R.id.questline_tab_stories_button)
    public TextView storiesButton;

    @Injector.InjectView(R.id.questline_tab_history_button)
    public TextView historyButton;

    @Injector.InjectView(R.id.questline_top_bar)
    public View topBar;

    @Injector.InjectView(R.id.questline_progress)
    public View progressSpinner;

    public ViewPager viewPager;

    /**
     * Page the pager jumps to once the adapter is installed; nothing in this class assigns it, so
     * it stays STORIES_TAB.
     */
    private int currentPage = STORIES_TAB;

    /**
     * Needed because a swipe changes the page without touching the buttons, so the buttons are
     * resynced here.
     */
    private ViewPager.OnPageChangeListener tabPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int page) {
            updateTabButtons();
        }
    };

    /**
     * Derives both selected flags from the pager's current item, so exactly one button is selected
     * for pages 0 and 1.
     */
    private void updateTabButtons() {
        storiesButton.setSelected(viewPager.getCurrentItem() == STORIES_TAB);
        historyButton.setSelected(viewPager.getCurrentItem() == HISTORY_TAB);
    }

    /**
     * Serves a fixed list of fragment instances built up front, handing back the stored instance
     * for each position instead of creating one on demand, and uses this activity's fragment
     * manager.
     */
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

        public List<Fragment> getTabs(){
            return tabs;
        }
    }

    /**
     * List order defines the tab positions: the true instance lands at STORIES_TAB (0) and the
     * false one at HISTORY_TAB (1), which is what the button handlers and updateTabButtons assume.
     */
    private List<Fragment> getTabFragments() {
        List<Fragment> fragments = new ArrayList<Fragment>();

        fragments.add(QuestsTabFragment.newInstance(true));
        fragments.add(QuestsTabFragment.newInstance(false));

        return fragments;
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException{
        setContentViewWithChatShell(R.layout.questline);

        setTitle("Stories");

        viewPager = (ViewPager) findViewById(R.id.questline_view_pager);

        core.questManager.getActiveUserQuests(new BaseActivity.UICallback<ImmutableMap<Integer,UserQuest>>() {
            @Override
            public void onResult(ImmutableMap<Integer, UserQuest> result) throws RemoteClient.FriendlyException {
                // The reply can arrive after the activity is gone, and touching its views or
                // fragment manager then is skipped.
                if (isDestroyed) return;
                viewPager.setAdapter(new TabPager(getTabFragments()));
                // Removing first keeps a single registration if this callback runs again on a
                // later onLogin.
                viewPager.removeOnPageChangeListener(tabPageChangeListener);
                viewPager.addOnPageChangeListener(tabPageChangeListener);
                // Passing false jumps straight to the page without a smooth-scroll animation.
                viewPager.setCurrentItem(currentPage, false);
                topBar.setVisibility(View.VISIBLE);
                progressSpinner.setVisibility(View.GONE);
            }
        });
        core.questManager.getUserQuestHistory(null);

        // The tab bar stays hidden and the spinner visible until the active-quest callback swaps
        // them.
        topBar.setVisibility(View.GONE);
        progressSpinner.setVisibility(View.VISIBLE);

        storiesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(STORIES_TAB);
            }
        });

        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(HISTORY_TAB);
            }
        });

        // Runs before any adapter exists, when the pager reports item 0, so the stories button
        // starts selected.
        updateTabButtons();
    }
    
    public void onPetsButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showOwnPets(this);
    }

    public void onRoomButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showRoom(this);
    }
}
