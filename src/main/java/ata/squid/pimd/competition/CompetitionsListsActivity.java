/*
 * Shows competitions in swipeable tabs, with a row of header buttons that follows the pager.
 * setupTabConfigurations runs from onCreate, fixes the tab order and marks every tab active.
 * getTabFragments filters that order by the active set to build the pager adapter. After login the
 * activity observes the competition store, and each update sets unclaimed-reward badges on the
 * active and battle pass buttons and adds or drops the battle pass tab. When the tab count
 * changes, the adapter and header buttons are rebuilt; buttons are keyed by pager position, so a
 * page change highlights the matching button and scrolls the header.
 */
package ata.squid.pimd.competition;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import ata.common.NavigationTabButton;
import ata.common.PagedHorizontalScrollView;
import ata.core.activity.Injector;
import ata.core.activity.ObserverActivity;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.competition.CompetitionUtils;
import ata.squid.common.competition.CompetitionsListsCommonActivity;
import ata.squid.core.models.competition.CompetitionInstance;
import ata.squid.core.stores.CompetitionStore;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.competition.competitiontab.CompetitionListTabs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CompetitionsListsActivity extends CompetitionsListsCommonActivity implements ActivityNavigator {

    /**
     * Holds header buttons keyed by pager position, so the pager's current item can be used
     * directly as the key to highlight.
     */
    public class NavigationTabButtonSelector {
        SparseArray<NavigationTabButton> buttons = new SparseArray<NavigationTabButton>();

        private NavigationTabButtonSelector() {}

        public void addButton(int key, NavigationTabButton button) {
            buttons.put(key, button);
        }

        public NavigationTabButton getButtonWithKey(int key) {
            return buttons.get(key);
        }

        /**
         * Selects the button whose key matches and deselects all others; a key with no button
         * leaves every button deselected.
         */
        public void selectButtonWithKey(int keyToSelect) {
            for (int index = 0; index < buttons.size(); ++index) {
                int key = buttons.keyAt(index);
                NavigationTabButton button = buttons.valueAt(index);
                button.setSelected(key == keyToSelect);
            }
        }
    }

    @Injector.InjectView(R.id.competitions_lists_header_scroll_view)
    public PagedHorizontalScrollView competitionsListsHeaderScrollView;
    /**
     * Set when setupTabButtons rebuilds the header and cleared by the next updateTabButtons, which
     * uses it to delay the scroll until after layout.
     */
    private boolean navBarLoaded = false;
    private NavigationTabButtonSelector buttonSelector;
    private List<TabFragment> tabFragments;
    /**
     * Tabs currently shown; tabFragments supplies their order, since a HashSet keeps none.
     */
    private Set<CompetitionListTabs> activeTabs;

    private final ObserverActivity.Observes<CompetitionStore> competitionStoreObserves = new BaseActivity.BaseObserves<CompetitionStore>() {
        @Override public void onUpdate(CompetitionStore observed, @Nullable Object arg) {
            onCompetitionStoreUpdate();
        }
    };

    /**
     * The clicked view's tag carries the tab, as set in setupTabButtons.
     */
    public static void onTabButtonClicked(CompetitionsListsActivity activity, CompetitionListTabs tab, View v) {
        activity.selectTab(tab, v);
    }

    private List<TabFragment> getTabFragments() {
        // The list is sized to the active tab count up front and filled in tabFragments order, so
        // with the battle pass tab inactive the result is UPCOMING, ACTIVE, FINISHED at positions
        // 0 to 2.
        final List<TabFragment> activeTabFragments = new ArrayList<>(Collections.nCopies(activeTabs.size(), null));

        int activeFragmentIndex = 0;
        for (TabFragment tabFragment : tabFragments) {
            final CompetitionListTabs tabType = tabFragment.tab;

            if (activeTabs.contains(tabType)) {
                activeTabFragments.set(activeFragmentIndex++, tabFragment);
            }
        }

        return activeTabFragments;
    }

    private void selectTab(CompetitionListTabs tab, View v) {
        // Asks the pager for the tab's position, which depends on which tabs are active, rather
        // than using its place in tabFragments.
        int index = tabPager.getPosition(tab);
        viewPager.setCurrentItem(index);
    }

    private void onCompetitionStoreUpdate() {
        if (competitionListsHeader == null) {
            // Bail early if navigation bar not loaded
            return;
        }

        List<CompetitionInstance> activeCompetitions = core.competitionStore.getActiveCompetitions();
        // Despite the variable name, these are the battle pass competitions; an empty list removes
        // the battle pass tab below.
        List<CompetitionInstance> inactiveCompetitions = core.competitionStore.getBattlePassCompetitions();

        // Set notifications for each tab based on unclaimed reward count.
        int activeTabUnclaimedRewards = CompetitionUtils.getNumberOfUncollectedRewards(activeCompetitions,
                core.competitionStore.competitionProgresses);
        int battlePassTabUnclaimedRewards = CompetitionUtils.getNumberOfUncollectedRewards(inactiveCompetitions,
                core.competitionStore.competitionProgresses);
        // Buttons are found by their tab tag and either may be absent, such as the battle pass
        // button while that tab is not yet shown.
        NavigationTabButton activeCompTabButton = competitionListsHeader.findViewWithTag(CompetitionListTabs.ACTIVE);
        NavigationTabButton battlePassCompTabButton = competitionListsHeader.findViewWithTag(CompetitionListTabs.BATTLEPASS);
        if (activeCompTabButton != null) {
            activeCompTabButton.setBadgeValue(activeTabUnclaimedRewards);
        }
        if (battlePassCompTabButton != null) {
            battlePassCompTabButton.setBadgeValue(battlePassTabUnclaimedRewards);
        }

        // If battlepass competitions available, add tab. If no more available, remove tab.
        if (!inactiveCompetitions.isEmpty()) {
            activeTabs.add(CompetitionListTabs.BATTLEPASS);
        } else {
            activeTabs.remove(CompetitionListTabs.BATTLEPASS);
        }

        // Only a change in tab count rebuilds the pager: the new adapter is attached, the previous
        // tab is restored at its new position without animation, and the header buttons are
        // recreated and reselected.
        if (tabPager.getCount() != activeTabs.size()) {
            tabPager = getTabFragmentAdapter();
            viewPager.setAdapter(tabPager);
            viewPager.setCurrentItem(tabPager.getPosition(currentTab), false);
            setupTabButtons();
            updateTabButtons();
        }
    }

    private void setupTabConfigurations() {
        // Must run before any store update or adapter build, since both read activeTabs and
        // tabFragments.
        activeTabs = new HashSet<>();
        tabFragments = new ArrayList<>();
        // All tabs start active; the battlepass tab is removed later when no battlepass competitions exist.

        activeTabs.addAll(Arrays.asList(CompetitionListTabs.values()));

        // Insertion order here is the display order of both the tabs and the header buttons.
        tabFragments.add(new TabFragment(CompetitionListTabs.UPCOMING, CompetitionTabFragment::newUpcoming));
        tabFragments.add(new TabFragment(CompetitionListTabs.ACTIVE, CompetitionTabFragment::newActive));
        tabFragments.add(new TabFragment(CompetitionListTabs.BATTLEPASS, CompetitionTabFragment::newBattlePass));
        tabFragments.add(new TabFragment(CompetitionListTabs.FINISHED, CompetitionTabFragment::newFinished));
    }

    private void updateIncrementerItems() {
        // Nothing to refresh until the battle manager has a hook.
        if(core.dormBattleManager.incrementerHook == null){
            return;
        }

        core.incrementerManager.updateInventory(core.dormBattleManager.incrementerHook, null);
    }

    @Override
    public TabPager getTabFragmentAdapter() {
        return new TabPager(getTabFragments());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTabConfigurations();
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();
        updateIncrementerItems();

        // Now that we compute the badge numbers from assigned competitions, we need competition store to get updates.
        if (core.competitionStore != null) {
            observe(core.competitionStore, competitionStoreObserves);
            // Called once right away so badges and the battle pass tab reflect the store's current
            // state instead of waiting for its next change.
            competitionStoreObserves.onUpdate(core.competitionStore);
        }
    }

    public void onPetsButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showOwnPets(this);
    }

    public void onRoomButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showRoom(this);
    }

    /**
     * When true, setupTabButtons adds two extra header pages and one button width of padding on
     * each side.
     */
    public boolean addEmptyCellsInNavigationBar() {
        return false;
    }

    @Override
    public void setupTabButtons() {
        final View.OnClickListener listener = (View view) -> onTabButtonClicked(this, (CompetitionListTabs) view.getTag(), view);
        NavigationTabButton tempTabButton;
        ViewGroup.LayoutParams layoutParams;

        navBarLoaded = true;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Three buttons fit the screen width; a 1080 px wide display gives 360 px buttons and
        // header pages.
        int buttonWidthPixels = metrics.widthPixels / 3;

        buttonSelector = new NavigationTabButtonSelector();

        // Prepare scroll view
        competitionsListsHeaderScrollView.setPageWidth(buttonWidthPixels);

        // Add space around buttons if necessary
        if (addEmptyCellsInNavigationBar()) {
            competitionsListsHeaderScrollView.setNumPages(activeTabs.size() + 2);
            competitionListsHeader.setPadding(buttonWidthPixels, 0, buttonWidthPixels, 0);
        } else {
            competitionsListsHeaderScrollView.setNumPages(activeTabs.size());
            competitionListsHeader.setPadding(0, 0, 0, 0);
        }

        // Clear header row.
        competitionListsHeader.removeAllViews();

        for (TabFragment tabFragment: tabFragments) {
            final CompetitionListTabs tabType = tabFragment.tab;
            if (activeTabs.contains(tabType)) {
                tempTabButton = new NavigationTabButton(this);
                tempTabButton.setTag(tabType);
                tempTabButton.setText(tabType.getName());
                // Badges start at zero here; onCompetitionStoreUpdate sets the real counts.
                tempTabButton.setBadgeValue(0);

                layoutParams = new ViewGroup.LayoutParams(buttonWidthPixels, ViewGroup.LayoutParams.MATCH_PARENT);
                tempTabButton.setLayoutParams(layoutParams);
                tempTabButton.setAsNotificationBadge();
                tempTabButton.setSelected(false);
                tempTabButton.setOnClickListener(listener);

                // Add tab to header row.
                competitionListsHeader.addView(tempTabButton);

                // Keyed by pager position so updateTabButtons can select with
                // viewPager.getCurrentItem().
                int index = tabPager.getPosition(tabType);
                buttonSelector.addButton(index, tempTabButton);
            }
        }
    }

    @Override
    public void updateTabButtons() {
        // We want to scroll to the middle cell.
        boolean addPrefixButton = !addEmptyCellsInNavigationBar();
        int buttonIndex = viewPager.getCurrentItem();
        // Without the empty cells the header scrolls to one page left of the selected button,
        // centring it among the three visible: current item 2 gives destination page 1, showing
        // buttons 1, 2 and 3.
        final int destinationPage = buttonIndex - (addPrefixButton ? 1 : 0);

        buttonSelector.selectButtonWithKey(buttonIndex);

        // Buttons were just added, so the smooth scroll is queued until after layout
        if (navBarLoaded) {
            competitionsListsHeaderScrollView.post(new Runnable() {
                @Override
                public void run() {
                    competitionsListsHeaderScrollView.smoothScrollToPage(destinationPage);
                }
            });
        } else {
            competitionsListsHeaderScrollView.smoothScrollToPage(destinationPage);
        }
        // Later calls scroll at once until the header is rebuilt again.
        navBarLoaded = false;
    }
}
