/*
 * Shows one competition as swipeable tab pages with a matching header row of tab buttons.
 * getTabFragments builds the pages and setupTabButtons builds the buttons under the same
 * conditions, so a button's page index matches its fragment's position. updateTabButtons
 * highlights the button for the current page and scrolls the header, and navBarLoaded tells it
 * whether setup has just run. Vote tokens are bought when the item-amount picker returns OK:
 * onActivityResult calls buyTokens, which refreshes the leaderboard's token count on success.
 * Hamburger menu buttons use the ActivityNavigator defaults.
 */
package ata.squid.pimd.competition;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import ata.common.ActivityUtils;
import ata.common.NavigationTabButton;
import ata.common.PagedHorizontalScrollView;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.competition.CompetitionCommonActivity;
import ata.squid.common.competition.CompetitionUtils;
import ata.squid.common.trade.ChooseItemAmountCommonActivity;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.widget.VoteTokenDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CompetitionActivity extends CompetitionCommonActivity implements ActivityNavigator {
    /**
     * Maps each page index to its header button, so selecting by the current page highlights
     * exactly one button.
     */
    public class NavigationTabButtonSelector {

        /**
         * put replaces any button already stored under the same id.
         */
        SparseArray<NavigationTabButton> buttons = new SparseArray<NavigationTabButton>();

        private NavigationTabButtonSelector() {}

        public void addButton(int id, NavigationTabButton button) {
            buttons.put(id, button);
        }

        public NavigationTabButton getButtonWithKey(int id) {
            return buttons.get(id);
        }

        /**
         * Every stored button is updated; an id with no stored button leaves all of them
         * deselected.
         */
        public void selectButtonWithKey(int id) {
            for(int i=0; i<buttons.size(); i++) {
                int key = buttons.keyAt(i);
                NavigationTabButton button = buttons.valueAt(i);

                button.setSelected(key == id);
            }
        }
    }

    @Injector.InjectView(R.id.competition_header_scroll_view)          public  PagedHorizontalScrollView competitionHeaderScrollView;

    /**
     * Null until setupTabButtons runs, so updateTabButtons expects setup to have happened first.
     */
    private NavigationTabButtonSelector buttonSelector;
    /**
     * Assigned only when the leaderboard page is built; buyTokens null-checks it and checks that
     * it is still attached.
     */
    private CompetitionTabFragment.CompetitionLeaderboardFragment competitionLeaderboardFragment;
    private String competitionTabLabels[];
    private Integer competitionTabs[];
    /**
     * True from setupTabButtons until the next updateTabButtons, which then defers its header
     * scroll.
     */
    private boolean navBarLoaded = false;

    private void buyTokens(int amount) {
        int itemId = core.dormBattleManager.supportVoteTokenId;

        core.purchaseManager.buyItem(itemId, amount, new BaseActivity.ProgressCallback<JSONObject>(getString(R.string.store_buying_item)) {
            @Override
            public void onFailure(RemoteClient.Failure error) {
                // Only server failures reach the superclass handling; other failure kinds end the
                // purchase silently.
                if (error instanceof RemoteClient.ServerFailure) {
                    super.onFailure(error);
                }
            }

            @Override
            public void onResult(JSONObject result) {
                ActivityUtils.makePrettyToast(CompetitionActivity.this, ActivityUtils.tr(R.string.marketplace_bought_multiple), Toast.LENGTH_SHORT).show();
                // Update leaderboard with tokens information.
                if (competitionLeaderboardFragment != null && competitionLeaderboardFragment.isAdded()) {
                    // Skipped when there is no leaderboard page or it has been detached, since
                    // there is nothing to refresh.
                    CompetitionUtils.updateTokenAmount(itemId, competitionLeaderboardFragment.competitionLikeAmount);
                }
            }
        });
    }

    /**
     * Order here must match the tab indexes in setupTabButtons: details 0, then leaderboard, then club.
     */
    private List<Fragment> getTabFragments() {
        List<Fragment> tabFragments = new ArrayList<>();

        tabFragments.add(CompetitionTabFragment.CompetitionDetailsFragment.newInstance(competitionInstanceId));

        // Upcoming competitions get no leaderboard page, and setupTabButtons adds no header tab for
        // it either.
        if(competitionInstance.shouldDisplayLeaderboard() && !competitionInstance.isUpcoming()) {
            competitionLeaderboardFragment = CompetitionTabFragment.CompetitionLeaderboardFragment.newInstance(competitionInstanceId);
            tabFragments.add(competitionLeaderboardFragment);
        }

        // The club page is always last, so it sits at index 2 with a leaderboard and at index 1
        // without one.
        if(competitionInstance.isGroupCompetition()) {
            tabFragments.add(CompetitionTabFragment.CompetitionParticipantFragment.newInstance(competitionInstanceId));
        }

        return tabFragments;
    }

    @Override
    public TabPager getTabFragmentAdapter() {
        return new TabPager(getTabFragments());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results stop here, so no purchase starts unless the picker confirmed an
        // amount.
        if(resultCode != Activity.RESULT_OK)
            return;

        // Request code of the item amount picker.
        if(requestCode == VoteTokenDialog.BUY_MORE_ACTIVITY_RESULT_CODE) {
            buyTokens(ChooseItemAmountCommonActivity.getPickedAmount(data));
        }
    }

    public void onPetsButtonClicked(View button) {
        hamburgerMenuButtonClickEffect(button);
        showOwnPets(this);
    }

    public void onRoomButtonClicked(View button) {
        hamburgerMenuButtonClickEffect(button);
        showRoom(this);
    }

    @Override
    public void setupTabButtons()
    {
        navBarLoaded = true;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        ArrayList<String> competitionTabNames = new ArrayList<>();
        ArrayList<Integer> competitionTabIndexes = new ArrayList<>();

        competitionTabNames.add("Info"); competitionTabIndexes.add(0);
        if(competitionInstance.shouldDisplayLeaderboard() && !competitionInstance.isUpcoming()) {
            competitionTabNames.add("Leaderboard"); competitionTabIndexes.add(1);
        }
        if(competitionInstance.isGroupCompetition()) {
            // The club index equals the number of tabs already added: 2 after Info and
            // Leaderboard, 1 after Info alone, matching getTabFragments.
            competitionTabNames.add("Club"); competitionTabIndexes.add(competitionTabIndexes.size());
        }

        competitionTabLabels = competitionTabNames.toArray(new String[competitionTabNames.size()]);
        competitionTabs = competitionTabIndexes.toArray(new Integer[competitionTabIndexes.size()]);

        // The screen width is split evenly: for example, 1080 px over 3 tabs gives 360 px per tab,
        // and over 2 tabs gives 540 px.
        int tabSize = metrics.widthPixels / competitionTabLabels.length;

        // Add the tabs to the headers
        buttonSelector = new NavigationTabButtonSelector();
        competitionHeaderScrollView.setPageWidth(tabSize);
        // With empty cells, a blank tab-wide page is padded onto each end; with 3 tabs the scroll
        // view then has 5 pages.
        if (addEmptyCellsInNavigationBar()) {
            competitionHeaderScrollView.setNumPages(competitionTabLabels.length + 2);
            competitionHeader.setPadding(tabSize, 0, tabSize, 0);
        } else {
            competitionHeaderScrollView.setNumPages(competitionTabLabels.length);
            competitionHeader.setPadding(0, 0, 0, 0);
        }

        for (int i = 0; i < competitionTabLabels.length; i++) {
            NavigationTabButton navTab = new NavigationTabButton(this);
            navTab.setText(competitionTabLabels[i]);
            navTab.setBadgeValue(0);
            navTab.setLayoutParams(new ViewGroup.LayoutParams(tabSize, ViewGroup.LayoutParams.MATCH_PARENT));
            // Clicks go to the page index, so a missing leaderboard moves club to index 1.
            final int competitionTab = competitionTabs[i];
            navTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewPager.setCurrentItem(competitionTab);
                }
            });
            competitionHeader.addView(navTab);
            // Keyed by page index, not loop position, so updateTabButtons can look buttons up with
            // viewPager.getCurrentItem().
            buttonSelector.addButton(competitionTab, navTab);
        }
    }

    @Override
    public void updateTabButtons()
    {
        // The current page index doubles as the button key, since buttons were stored under their
        // page indexes.
        int tabIndex = viewPager.getCurrentItem();
        buttonSelector.selectButtonWithKey(tabIndex);

        // Without empty cells in the navigation bar, the page to scroll to is offset by one.
        int correction = addEmptyCellsInNavigationBar() ? 0 : 1;
        final int pageIndex = tabIndex - correction;
        // Right after setup the tabs were only just added, so the scroll is posted to run later,
        // after they have had a chance to be laid out; otherwise it runs at once.
        if(navBarLoaded)
        {
            competitionHeaderScrollView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    competitionHeaderScrollView.smoothScrollToPage(pageIndex);
                }
            });
        }
        else
        {
            competitionHeaderScrollView.smoothScrollToPage(pageIndex);
        }
        // Reset so only the first update after setup defers its scroll.
        navBarLoaded = false;
    }

    /**
     * Always false here, which selects the unpadded header in setupTabButtons and the page
     * correction of 1 in updateTabButtons.
     */
    public boolean addEmptyCellsInNavigationBar()
    {
        return false;
    }
}
