/*
 * onLogin fills pages and pageNames either from the static remote list or from the inventory. It
 * wraps each page in a searchable ScreenSlideSortedPageFragment that is told whether the profile
 * is remote, and then picks the opening page. starting_page_name takes effect once and is removed
 * from the intent; after that, current_page, kept by saveCurrentPage, decides the page on later
 * rebuilds.
 */
package ata.squid.pimd.profile;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;
import ata.squid.pimd.profile.fragments.ScreenSlideSortedPageFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A showcase as pages of searchable item grids. The own showcase ("isOwnShowcase") has a page of
 * all owned items and a page of the boxes; another player's showcase ("getFromTemporaryStorage")
 * is the one page of large_items, with that player's pinned items in profile_pinned_items.
 * "starting_page_name" names the page to open on.
 */
public class ScreenSlidePagerSortedActivity extends BaseActivity {
    public enum PageNames {ALL, BOX}

    /**
     * Set by another player's profile before it starts this screen.
     */
    public static List<PlayerItem> large_items = new ArrayList<PlayerItem>();
    /**
     * Both statics are shared by every instance, and nothing in this class assigns or clears them.
     */
    public static Set<Integer> profile_pinned_items = new HashSet<Integer>();

    private ViewPager viewPager;
    private final List<List<PlayerItem>> pages = new ArrayList<List<PlayerItem>>();
    private final List<PageNames> pageNames = new ArrayList<PageNames>();
    private boolean isRemoteProfile;

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        setContentView(R.layout.screen_slide_pager);
        viewPager = (ViewPager) findViewById(R.id.screen_slide_pager);

        pages.clear();
        pageNames.clear();
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        isRemoteProfile = extras.getBoolean("getFromTemporaryStorage");
        if (isRemoteProfile) {
            // The static list itself becomes the page, with no copy made.
            pages.add(large_items);
            pageNames.add(PageNames.ALL);
        } else {
            List<PlayerItem> all = new ArrayList<PlayerItem>();
            for (Item.SortType sortType : Item.SortType.values()) {
                // All sort types are appended to one list in SortType order, and that list forms
                // the ALL page.
                core.accountStore.getInventory().addInventoryItemsToList(sortType, all);
            }
            List<PlayerItem> boxes = new ArrayList<PlayerItem>();
            for (PlayerItem item : all) {
                Item rawItem = core.techTree.getItem(item.id);
                // Items the tech tree does not know are left off the BOX page but stay on ALL.
                if (rawItem != null && rawItem.isBox()) {
                    boxes.add(item);
                }
            }
            // For the own showcase ALL is always page 0 and BOX page 1, even when BOX is empty.
            pages.add(all);
            pageNames.add(PageNames.ALL);
            pages.add(boxes);
            pageNames.add(PageNames.BOX);
        }

        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                ScreenSlideSortedPageFragment page = new ScreenSlideSortedPageFragment();
                page.setItems(pages.get(position));
                page.index = position;
                page.isRemoteProfile = isRemoteProfile;
                page.showSearch = true;
                return page;
            }

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return pageNames.get(position).name();
            }
        });

        int page = getIntent().getIntExtra("current_page", 0);
        String startingPage = extras.getString("starting_page_name");
        // A name overrides the saved index. For example, "BOX" on the own showcase opens page 1; a
        // remote showcase has no BOX page, so current_page, or 0, stays.
        if (startingPage != null && pageNames.contains(PageNames.valueOf(startingPage))) {
            page = pageNames.indexOf(PageNames.valueOf(startingPage));
            // Removing the extra lets a later rebuild open on the page kept by saveCurrentPage
            // instead of returning to the named page.
            getIntent().removeExtra("starting_page_name");
        }
        viewPager.setCurrentItem(page, false);
    }

    /**
     * Keeps the page shown, so the screen opens on it again when it is rebuilt.
     */
    public void saveCurrentPage() {
        if (viewPager != null) {
            getIntent().putExtra("current_page", viewPager.getCurrentItem());
        }
    }
}
