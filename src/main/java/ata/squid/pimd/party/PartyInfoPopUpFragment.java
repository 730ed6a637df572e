/*
 * Shows a three-page pop-up, titled "INFORMATION", that pages between a party leaderboard, a
 * battle log and an info page, with a tab bar of three text tabs and three indicator dots. The
 * static factories build all three child fragments up front and keep them in fields, and the pager
 * adapter hands those same instances to the ViewPager by position. Tab taps only move the pager.
 * The pager's page-selected callback recolours the tab bar, so swipes and taps share one
 * highlighting path. New leaderboard and log data reach the child pages through the two update
 * methods.
 */
package ata.squid.pimd.party;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.viewpager.widget.ViewPager;

import ata.squid.core.models.groupmission.GroupMissionBattleLog;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.groupmission.GroupMissionMemberStats;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.pimd.R;
import ata.squid.pimd.widget.GenericContainerFragment;

import java.util.ArrayList;
import java.util.List;

public class PartyInfoPopUpFragment extends GenericContainerFragment {

    /**
     * The {@link androidx.viewpager.widget.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link androidx.fragment.app.FragmentStatePagerAdapter}.
     */
    private PartyInfoPopUpAdapter pagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager viewPager;
    /**
     * Text tabs for pages 0, 1 and 2; the selected one is purple and the others are grey.
     */
    private TextView leftTab;
    private TextView middleTab;
    private TextView rightTab;

    /**
     * Indicator dots under the tabs; only the dot of the selected page is visible.
     */
    private ImageView leftDot;
    private ImageView middleDot;
    private ImageView rightDot;

    /**
     * Child pages built by newInstance. The adapter returns these same instances by position, and
     * the update methods cast the first two and forward data to them.
     */
    protected Fragment leaderboardList;
    protected Fragment logList;
    protected Fragment infoContent;



    @Override
    public String getTitle() {
        return "INFORMATION";
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        // Returns empty creation extras instead of the inherited default, so view models obtained
        // through this fragment's default factory receive no extras.
        return CreationExtras.Empty.INSTANCE;
    }

    /**
     * The arguments bundle stays empty. The leaderboard and log start with empty lists and are
     * filled later through updateLeaderboard and updateLogList, while the info page is built from
     * the mission instance.
     */
    public static PartyInfoPopUpFragment newInstance(GroupMissionInstance data, int userId, boolean isRaid) {
        PartyInfoPopUpFragment fragment = new PartyInfoPopUpFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.leaderboardList = PartyLeaderboardFragment.newInstance(new ArrayList<>(), userId);
        fragment.logList = PartyLogFragment.newInstance(new ArrayList<>(), userId, isRaid);
        fragment.infoContent = PartyInfoContentFragment.newInstance(data);
        return fragment;
    }

    /**
     * Same setup as the mission overload, except that the info page is built from a guild profile.
     */
    public static PartyInfoPopUpFragment newInstance(GuildProfile data, int userId, boolean isRaid) {
        PartyInfoPopUpFragment fragment = new PartyInfoPopUpFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.leaderboardList = PartyLeaderboardFragment.newInstance(new ArrayList<>(), userId);
        fragment.logList = PartyLogFragment.newInstance(new ArrayList<>(), userId, isRaid);
        fragment.infoContent = PartyInfoContentFragment.newInstance(data);
        return fragment;
    }

    /**
     * Greys every tab and hides every dot, giving setTabBarPosition a blank bar before it
     * highlights one tab.
     */
    private void resetTabBar(){
        leftDot.setVisibility(View.INVISIBLE);
        middleDot.setVisibility(View.INVISIBLE);
        rightDot.setVisibility(View.INVISIBLE);
        leftTab.setTextColor(Color.parseColor("#AAAAAA"));
        middleTab.setTextColor(Color.parseColor("#AAAAAA"));
        rightTab.setTextColor(Color.parseColor("#AAAAAA"));
    }
    /**
     * Syncs the pager and the tab bar to one page. The pager is moved only when it shows another
     * page, so calls from onPageSelected do not set it again. For example, item 1 hides all dots,
     * shows the middle dot and colours the middle tab purple; an item outside 0 to 2 leaves the
     * bar untouched.
     */
    private void setTabBarPosition(int item){
        if(item != viewPager.getCurrentItem()) {
            viewPager.setCurrentItem(item);
        }
        if(item == 0){
            resetTabBar();
            leftDot.setVisibility(View.VISIBLE);
            leftTab.setTextColor(Color.parseColor("#79569e"));
        }else if (item == 1){
            resetTabBar();
            middleDot.setVisibility(View.VISIBLE);
            middleTab.setTextColor(Color.parseColor("#79569e"));
        }else if (item == 2){
            resetTabBar();
            rightDot.setVisibility(View.VISIBLE);
            rightTab.setTextColor(Color.parseColor("#79569e"));
        }
    }

    @Override
    public View setupView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.party_info_pop_up, container, false /*attachToRoot*/);
        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) root.findViewById(R.id.viewPager);

        // Uses the child fragment manager so the three pages are managed as children of this
        // fragment.
        pagerAdapter = new PartyInfoPopUpAdapter(getChildFragmentManager());

        leftTab = root.findViewById(R.id.left_tab);
        middleTab = root.findViewById(R.id.middle_tab);
        rightTab = root.findViewById(R.id.right_tab);

        leftDot = root.findViewById(R.id.left_dot);
        middleDot = root.findViewById(R.id.middle_dot);
        rightDot = root.findViewById(R.id.right_dot);

        // Taps only scroll the pager with animation; the tab bar changes when onPageSelected
        // fires.
        leftTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0,true);
            }
        });

        middleTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1,true);
            }
        });

        rightTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(2,true);
            }
        });

        // The single place where page changes, from swipes or tab taps, update the tab bar.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setTabBarPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        viewPager.setAdapter(pagerAdapter);
        // Highlights the first tab directly, matching the page the pager starts on.
        setTabBarPosition(0);

        return root;
    }

    /**
     * Casts the stored page, so leaderboardList must be the PartyLeaderboardFragment set by
     * newInstance.
     */
    public void updateLeaderboard(List<GroupMissionMemberStats> leaderboard){
        ((PartyLeaderboardFragment)leaderboardList).updateLeaderboard(leaderboard);
    }

    /**
     * The parameter hides the logList field, hence this.logList; the field must hold the
     * PartyLogFragment created in newInstance.
     */
    public void updateLogList(List<GroupMissionBattleLog> logList){
        ((PartyLogFragment)this.logList).updateLogList(logList);
    }


    /**
     * A non-static inner adapter, so getItem can return the outer fragment's stored pages instead
     * of creating new ones.
     */
    public class PartyInfoPopUpAdapter extends FragmentPagerAdapter {

        public PartyInfoPopUpAdapter(FragmentManager fm) {
            super(fm);
        }



        @Override
        public Fragment getItem(int position) {

            // Position order matches the tabs: 0 is the leaderboard, 1 the log, 2 the info page.
            switch (position) {
                case 0:
                    return leaderboardList;
                case 1:
                    return logList;
                case 2:
                    return infoContent;
            }
            // Reached only for positions outside 0 to 2, which the pager does not request while
            // getCount returns 3.
            return null;
        }

        @Override
        public int getCount() {
            // Must match the three tabs and dots handled by setTabBarPosition.
            return 3;
        }
    }
}
