package ata.squid.pimd.profile;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.companion.UserCompanion;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's items as pages of item grids, one page per sort type that holds items
 * ("allItems"), or one page of a single item type ("itemType", the type's ordinal plus one). The
 * page shown and each page's scroll position are kept while the screen lives.
 */
public class ScreenSlidePagerActivity extends BaseActivity {
    /**
     * Another player's pets, set by their profile before it starts this screen with "remote_pets".
     */
    public static List<UserCompanion> externalUserPets;

    public int[] firstVisiblePositions;

    private ViewPager viewPager;
    private final List<List<PlayerItem>> pages = new ArrayList<List<PlayerItem>>();
    private final List<String> titles = new ArrayList<String>();

    public SquidApplication getCore() {
        return core;
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        setContentView(R.layout.screen_slide_pager);
        viewPager = (ViewPager) findViewById(R.id.screen_slide_pager);

        pages.clear();
        titles.clear();
        Inventory inventory = core.accountStore.getInventory();
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        if (extras.containsKey("itemType")) {
            Item.Type type = Item.Type.fromInt(extras.getInt("itemType") - 1);
            List<PlayerItem> items = new ArrayList<PlayerItem>();
            inventory.addItemsToList(type, items);
            pages.add(items);
            titles.add(type.name().replace('_', ' '));
        } else if (extras.getBoolean("allItems")) {
            for (Item.SortType sortType : Item.SortType.values()) {
                List<PlayerItem> items = new ArrayList<PlayerItem>();
                inventory.addInventoryItemsToList(sortType, items);
                if (!items.isEmpty()) {
                    pages.add(items);
                    titles.add(sortType.name().replace('_', ' '));
                }
            }
        }
        if (firstVisiblePositions == null || firstVisiblePositions.length != pages.size()) {
            firstVisiblePositions = new int[pages.size()];
        }

        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                ScreenSlidePageFragment page = new ScreenSlidePageFragment();
                page.setItems(pages.get(position));
                page.index = position;
                page.selection = firstVisiblePositions[position];
                return page;
            }

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position);
            }
        });
        viewPager.setCurrentItem(getIntent().getIntExtra("current_page", 0), false);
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
