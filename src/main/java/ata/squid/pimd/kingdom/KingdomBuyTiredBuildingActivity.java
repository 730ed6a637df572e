/*
 * Groups the world's buildings into one KingdomBuyBuildingPage per tier, shown in a ViewPager
 * under a horizontal header of tier names. After login, setupView reads the intent extras and
 * sorts the buildings by level-1 tier. It then splits them into pages, putting untiered buildings
 * first under a "NoHeader" label and leaving out the building id passed in. It opens on the page
 * holding the costliest affordable unlocked building, can drop leading pages, and keeps the header
 * selection and the pager page in step in both directions.
 */
package ata.squid.pimd.kingdom;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.core.models.tech_tree.Building;
import ata.squid.core.models.tech_tree.BuildingStats;
import ata.squid.pimd.R;
import ata.squid.pimd.widget.CenterLayoutManager;
import ata.squid.pimd.widget.GenericHeaderAdapter;
import ata.squid.pimd.widget.GenericPagerAdapter;

import com.google.common.collect.ImmutableList;
import com.qwerjk.better_text.MagicTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class KingdomBuyTiredBuildingActivity extends BaseActivity {
    private long location;
    public List<Building> buildings;
    private RecyclerView mHeader;
    public ViewPager viewPager;
    private List<KingdomBuyBuildingPage> mFragments;
    private int world;
    private GenericHeaderAdapter mHeaderAdapter;
    private PagerAdapter mPagerAdapter;

    /**
     * Uses the same unlock rule as the page adapter: the level-1 unlock achievement level must be
     * reached.
     */
    public boolean isItemUnlocked(Building building) {
        BuildingStats buildingStats = building.stats.get(1);
        return core.accountStore.getAccolades().getAchievementLevel(buildingStats.unlockAchievementId) >= buildingStats.unlockAchievementLevel;
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        // The view is built only after login, because setupView reads account and tech tree data.
        setContentView(R.layout.fragment_container_generic);
        setupView(getLayoutInflater());
    }

    /**
     * Redraws the headers and pages on return. Both adapters are null until setupView has run.
     */
    public void onResume() {
        super.onResume();
        if (mHeaderAdapter != null) {
            mHeaderAdapter.notifyDataSetChanged();
        }
        if (mPagerAdapter != null) {
            mPagerAdapter.notifyDataSetChanged();
        }
    }

    public View setupView(LayoutInflater inflater) {
        mFragments = new ArrayList<KingdomBuyBuildingPage>();
        findViewById(R.id.fragment_titled_background).setOnClickListener((View.OnClickListener) v -> finish());
        findViewById(R.id.fragment_close).setOnClickListener((View.OnClickListener) v -> finish());
        world = getIntent().getExtras().getInt("world_id");
        location = getIntent().getExtras().getLong("location_id");

        // truncate_before drops that many leading pages, value is the trade-in credit, level
        // applies to the first remaining page, and building_id is left out of every page.
        int truncateBefore = getIntent().getIntExtra("truncate_before", 0);
        long value = getIntent().getLongExtra("value", 0);
        int level = getIntent().getIntExtra("level", 1);
        int buildingId = getIntent().getIntExtra("building_id", -1);
        boolean isTrade = getIntent().getBooleanExtra("is_trade", false);
        String title = getIntent().hasExtra("title") ? getIntent().getStringExtra("title") : "ADD DORMMATE";

        long balance = core.accountStore.getBankAccount().getBalance();
        long best = 0;
        int bestI = 0;

        ImmutableList<Building> allBuildings = core.techTree.getBuildingsForSortType(Building.SortType.HYBRID, world);

        buildings = new ArrayList<Building>(allBuildings);
        ((MagicTextView) findViewById(R.id.fragment_title)).setText(title);

        // Ascending by level-1 tier, with a null tier counted as -1 so untiered buildings come
        // first. Collections.sort is stable, so the hybrid order is kept within a tier.
        Collections.sort(buildings, new Comparator<Building>() {
            @Override
            public int compare(final Building o1, final Building o2) {
                return Integer.signum((o1.stats.get(1).tier == null ? -1 : o1.stats.get(1).tier)-(o2.stats.get(1).tier == null ? -1 : o2.stats.get(1).tier));
            }
        });

        // no tiers
        boolean start = false;
        int currentTier;
        // When the first sorted building has no tier, an untiered group exists and start marks it
        // open.
        if (buildings.get(0).stats.get(1).tier == null) {
            currentTier = -1;
            start = true;
        } else {
            currentTier = buildings.get(0).stats.get(1).tier;
        }

        ArrayList<String> mFragmentTiers = new ArrayList<String>();
        if (start) {
            mFragmentTiers.add("NoHeader");
        }

        List<Building> fragBuildings = new ArrayList<Building>();
        for (Building building : buildings) {
            if (building.id == buildingId) {
                continue;
            }

            if (building.stats.get(1).tier == null) {
                fragBuildings.add(building);
                continue;
            }

            // The first tiered building closes the untiered page. Setting currentTier here stops
            // the tier check below from closing it a second time.
            if (start) {
                mFragments.add(KingdomBuyBuildingPage.newInstance(fragBuildings, world, location, value, isTrade));
                fragBuildings = new ArrayList<Building>();
                start = false;
                currentTier = building.stats.get(1).tier;
            }

            // A change of tier closes the current page and names its header after that page's
            // first building's tierName.
            if (currentTier != building.stats.get(1).tier) {
                mFragments.add(KingdomBuyBuildingPage.newInstance(fragBuildings, world, location, value, isTrade));
                mFragmentTiers.add(fragBuildings.get(0).stats.get(1).tierName);
                fragBuildings = new ArrayList<Building>();
                currentTier = building.stats.get(1).tier;
            }

            fragBuildings.add(building);
            // A building is a candidate when its cost minus value is above best and below the
            // balance and it is unlocked. best then holds its full level-1 cost.
            // mFragmentTiers.size() equals the index of the page being filled, whether or not an
            // untiered page came first.
            if (building.stats.get(1).cost - value > best && building.stats.get(1).cost - value < balance && isItemUnlocked(building)) {
                best = building.stats.get(1).cost;
                bestI = mFragmentTiers.size();
            }
        }

        // The last group always becomes a page, but it gets a header only when its tierName is
        // non-null.
        if (fragBuildings.size() > 0) {
            mFragments.add(KingdomBuyBuildingPage.newInstance(fragBuildings, world, location, value, isTrade));
            if (fragBuildings.get(0).stats.get(1).tierName != null) {
                mFragmentTiers.add(fragBuildings.get(0).stats.get(1).tierName);
            }
        }

        List<String> truncatedMFragmentTiers = null;
        // Leading pages and headers are dropped together and bestI is shifted to match; a negative
        // result is clamped to 0 below.
        if (truncateBefore > 0) {
            mFragments = mFragments.subList(truncateBefore, mFragments.size());
            truncatedMFragmentTiers = mFragmentTiers.subList(truncateBefore, mFragmentTiers.size());
            bestI -= truncateBefore;
        }

        // Only the first remaining page is set to the requested level.
        if (level != 1) {
            mFragments.get(0).updateLevel(level);
        }

        View rootView = LayoutInflater.from(this).inflate(R.layout.generic_tabbed_pager, (ViewGroup) findViewById(R.id.fragment_content));
        mHeader = (RecyclerView) rootView.findViewById(R.id.nav_header);
        viewPager = (ViewPager) rootView.findViewById(R.id.tabbed_marketplace_popup_viewpager);

        mHeaderAdapter = new GenericHeaderAdapter(inflater);
        mHeader.setLayoutManager(new CenterLayoutManager(getBaseContext(), RecyclerView.HORIZONTAL, false));
        mHeaderAdapter.updateHeaders(truncatedMFragmentTiers != null ? truncatedMFragmentTiers : mFragmentTiers);
        // This layout manager replaces the one set above; orientation 0 is horizontal.
        mHeader.setLayoutManager(new CenterLayoutManager(this, 0, false));

        // Tapping a header scrolls it into view, moves the pager and marks it selected.
        mHeaderAdapter.setClickListener(new GenericHeaderAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                mHeader.smoothScrollToPosition(position);
                viewPager.setCurrentItem(position, true);
                mHeaderAdapter.setSelectedItem(position);
            }
        });
        mHeader.setAdapter(mHeaderAdapter);

        mPagerAdapter = new GenericPagerAdapter<KingdomBuyBuildingPage>(mFragments, getSupportFragmentManager());

        viewPager.setAdapter(mPagerAdapter);

        // Opens without animation on the best page, or on page 0 when bestI went negative.
        int s = Math.max(bestI, 0);
        mHeader.smoothScrollToPosition(s);
        mHeaderAdapter.setSelectedItem(s);
        viewPager.setCurrentItem(s, false);

        // Clearing first leaves only the listener below attached.
        viewPager.clearOnPageChangeListeners();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mHeader.smoothScrollToPosition(position);
                mHeaderAdapter.setSelectedItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        return rootView;
    }
}
