/*
 * A two-tab guild invites screen that pairs a ViewPager of two fragments with a horizontally
 * scrolling header of tab buttons. onCreate builds the pending and send fragments once from the
 * "guild_id" extra. updateProfileView then rebuilds the header and selector, attaches a new
 * adapter over those fragments and restores the last page. Page changes flow through
 * viewPagerListener, which records currentPage and keeps the selected button and header scroll
 * position in step. Header clicks flow back through setCurrentItem.
 */
package ata.squid.pimd.guild;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ata.common.ActivityUtils;
import ata.common.NavigationTabButton;
import ata.common.PagedHorizontalScrollView;
import ata.core.activity.Injector;
import ata.squid.common.guild.BaseGuildActivity;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;

import java.util.Arrays;
import java.util.List;

public class GuildInvitesActivity extends BaseGuildActivity implements ActivityNavigator {

    /**
     * Kept in step by index: button i gets label tabNames[i] and shows pager page tabIndices[i],
     * so both arrays must be at least as long as the button list.
     */
    private static final String[] tabNames = { "Pending", "Send Invite" };
    private static final int[] tabIndices = { 0, 1 };
    public static final int PENDING_INVITES = 0,
            SEND_INVITES = 1;
    /**
     * Updated by onPageSelected and read by updateProfileView, so the tab survives the adapter
     * being rebuilt.
     */
    protected int currentPage = 0;
    private int buttonWidth;

    @Injector.InjectView(R.id.guild_invites_header)
    protected LinearLayout header;
    @Injector.InjectView(R.id.guild_invites_header_scroll_view)
    protected PagedHorizontalScrollView headerScrollView;
    @Injector.InjectView(R.id.guild_invite_view_pager)
    protected ViewPager viewPager;
    protected Fragment pendingInvitesFragment,
            sendInvitesFragment;
    protected NavigationTabButtonSelector buttonSelector;

    // Tab click entry point called from the shared synthetic click listener
    public static void selectTab(GuildInvitesActivity activity, int position, View view) {
        // Changing the page fires viewPagerListener, which updates the header, so nothing else
        // needs doing here.
        activity.viewPager.setCurrentItem(position);
    }

    @Override
    public void renderContentView() {
        setContentViewWithChatShell(R.layout.guild_invites);
        setTitle(ActivityUtils.tr(R.string.guild_invites_title));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This needs an intent that carries a "guild_id" int extra. If the intent has no extras at
        // all, getExtras() returns null and this line throws.
        guildId = getIntent().getExtras().getInt("guild_id");

        // These instances are created once and reused by every adapter that updateProfileView
        // builds.
        pendingInvitesFragment = GuildPendingInvitesFragment.newInstance(guildId);
        sendInvitesFragment = GuildSendInvitesFragment.newInstance(guildId);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (viewPager != null) {
            // The adapter is dropped on pause. A new one is attached only in updateProfileView.
            viewPager.setAdapter(null);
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

    @Override
    public void updateProfileView(GuildProfile profile) {
        // This must run first because it creates buttonSelector and sets buttonWidth, both of
        // which the lines below use.
        setUpHeader();
        PagerAdapter adapter = new PagerAdapter(
                Arrays.asList(pendingInvitesFragment, sendInvitesFragment));
        viewPager.setAdapter(adapter);
        // Removing before adding keeps repeated calls from registering the same listener twice.
        viewPager.removeOnPageChangeListener(viewPagerListener);
        viewPager.addOnPageChangeListener(viewPagerListener);
        viewPager.setCurrentItem(currentPage);
        headerScrollView.smoothScrollToPage(currentPage);
        buttonSelector.selectButtonWithKey(currentPage);
    }

    private void setUpHeader() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // With a 1080 px wide screen each button is 360 px. Padding of 360 on each side and a page
        // width of 360 put the selected button in the middle third: at page 0 the first tab spans
        // 360–720, and scrolling to page 1 shifts the second tab into that slot.
        buttonWidth = metrics.widthPixels / 3;
        buttonSelector = new NavigationTabButtonSelector();

        headerScrollView.setPageWidth(buttonWidth);
        // This page count matches the two tab buttons.
        headerScrollView.setNumPages(2);

        header.setPadding(buttonWidth, 0, buttonWidth, 0);
        header.removeAllViews();
        setUpTabButtons(new NavigationTabButton(this), new NavigationTabButton(this));
    }

    /**
     * Each call adds new buttons to header without clearing it; setUpHeader empties the header
     * and replaces the selector first, so each updateProfileView leaves exactly one pair.
     */
    private void setUpTabButtons(NavigationTabButton... buttons) {
        for (int i = 0; i < buttons.length; ++i) {
            final int position = tabIndices[i];

            NavigationTabButton button = buttons[i];
            button.setText(tabNames[i]);
            button.setBadgeValue(0);
            button.setLayoutParams(new ViewGroup.LayoutParams(buttonWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This does the same as selectTab. The page change reaches viewPagerListener,
                    // which updates the selection.
                    viewPager.setCurrentItem(position);
                }
            });
            header.addView(button);
            buttonSelector.addButton(position, button);
        }
    }

    /**
     * Created as a field initializer, so it already exists when updateProfileView first adds it.
     */
    private ViewPager.OnPageChangeListener viewPagerListener =
            new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            currentPage = position;
            buttonSelector.selectButtonWithKey(position);
            headerScrollView.smoothScrollToPage(position);
        }
    };

    /**
     * Maps pager positions to header buttons. Selection is exclusive: selecting a key that no
     * button has leaves every button unselected.
     */
    public class NavigationTabButtonSelector {
        SparseArray<NavigationTabButton> buttons = new SparseArray<NavigationTabButton>();

        private NavigationTabButtonSelector() {
        }

        public void addButton(int key, NavigationTabButton button) {
            buttons.put(key, button);
        }

        public NavigationTabButton getButtonWithKey(int key) {
            return buttons.get(key);
        }

        public void selectButtonWithKey(int key) {
            for (int i = 0; i < buttons.size(); ++i) {
                int iKey = buttons.keyAt(i);
                NavigationTabButton button = buttons.valueAt(i);
                button.setSelected(iKey == key);
            }
        }
    }

    /**
     * Serves the activity's fixed fragment list through the activity's support fragment manager.
     * Positions must lie within the list, which here means 0 or 1.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {

        public List<Fragment> fragments;

        public PagerAdapter(List<Fragment> frags) {
            super(getSupportFragmentManager());
            fragments = frags;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {

            return fragments.get(position);
        }

    }

}
