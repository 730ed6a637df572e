/*
 * Shows the group-mission series as swipeable pages under a horizontal header of series titles
 * that follows the pager in both directions. updateProfileView either rebuilds the pages from data
 * already held or shows a progress dialog, fetches the series list and then requests each series'
 * missions in parallel, storing each result in parties by series number. When every series has an
 * entry, the dialog closes and updateParties builds the header and one PartySelectionPageFragment
 * per series. updateParties uses the header adapter created in onResume, so onResume must have run
 * first.
 */
package ata.squid.pimd.party;

import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.party.PartySelectionCommonActivity;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.models.groupmission.GroupMission;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.widget.CenterLayoutManager;
import ata.squid.pimd.widget.GenericHeaderAdapter;
import ata.squid.pimd.widget.GenericPagerAdapter;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PartySelectionActivity extends PartySelectionCommonActivity implements ActivityNavigator {

    @Injector.InjectView(R.id.party_view_pager) private ViewPager viewPager;
    @Injector.InjectView(R.id.party_header) private RecyclerView mHeader;

    private GenericHeaderAdapter mHeaderAdapter;
    private PagerAdapter mPagerAdapter;

    private ArrayList<PartySelectionPageFragment> mFragments;
    /**
     * Series in the order they were returned; this order sets both the header titles and the page
     * order.
     */
    private List<GroupMission.GroupMissionSeries> partySeries = new ArrayList<>();
    /**
     * Missions per series number; loading counts as complete once it holds as many entries as
     * partySeries has series.
     */
    private Map<Integer, List<GroupMission>> parties = new TreeMap<>();

    public void onPetsButtonClicked(View v) {
        hamburgerMenuButtonClickEffect(v);
        showOwnPets(this);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume. A header tap scrolls the header, moves the pager with animation
        // and marks the tapped title, while the page listener in updateParties does the reverse
        // after swipes.
        mHeaderAdapter = new GenericHeaderAdapter(PartySelectionActivity.this);
        mHeaderAdapter.setClickListener(new GenericHeaderAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                mHeader.smoothScrollToPosition(position);
                viewPager.setCurrentItem(position, true);
                mHeaderAdapter.setSelectedItem(position);
            }
        });
    }

    public void onRoomButtonClicked(View v) {
        hamburgerMenuButtonClickEffect(v);
        showRoom(this);
    }

    @Override
    public void renderContentView() {
        setContentViewWithChatShell(R.layout.parties_pager);
        setTitle(R.string.group_mission_title);
    }

    @Override
    public void startParty(int missionType, int missionId, final String partyTitle) {
        core.groupMissionManager.instanceRequest(1, missionType, missionId, new BaseActivity.ProgressCallback<GuildProfile>() {
            @Override public void onResult(GuildProfile guildProfile) {
                // On success the confirmation names the party, and its button closes this
                // activity.
                ActivityUtils.showAlertDialog(PartySelectionActivity.this, ActivityUtils.tr(R.string.gm_confirmed, partyTitle),
                        v -> finish());
            }
        });
    }

    public void updateParties() {
        // Each rebuild sets a fresh CenterLayoutManager and scrolls the header back to the first
        // title, matching the pager reset to page 0 below.
        mHeader.setLayoutManager(new CenterLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        mHeader.smoothScrollToPosition(0);

        ArrayList<String> titles = new ArrayList<>();
        for (GroupMission.GroupMissionSeries groupMissionSeries : partySeries) {
            titles.add(groupMissionSeries.title);
        }

        mHeaderAdapter.updateHeaders(titles);
        mHeader.setAdapter(mHeaderAdapter);

        mFragments = new ArrayList<>();
        for (GroupMission.GroupMissionSeries series : partySeries) {
            PartySelectionPageFragment fragment = new PartySelectionPageFragment();
            // Each page gets its data through updateFragment before the pager attaches it, and
            // builds its list adapter from that data when its view is created. guildProfile here
            // is a field, not the parameter of updateProfileView.
            fragment.updateFragment(this, guildProfile.guild, series, parties.get(series.series));
            mFragments.add(fragment);
        }
        mPagerAdapter = new GenericPagerAdapter<>(mFragments, getSupportFragmentManager());
        viewPager.setAdapter(mPagerAdapter);
        viewPager.setCurrentItem(0, false);
        // Clearing first keeps repeated rebuilds from stacking page listeners.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                mHeader.smoothScrollToPosition(position);
                mHeaderAdapter.setSelectedItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    @Override
    public void updateProfileView(GuildProfile guildProfile) {
        // When both collections are filled and match in size, data from an earlier load is reused
        // and nothing is fetched; for example, 3 series with 3 mission lists rebuild at once.
        if (partySeries.size() > 0 && parties.size() > 0 && parties.size() == partySeries.size()) {
            updateParties();
            return;
        }

        // Cancelling the loading dialog finishes the activity.
        SkinnedProgressDialog progressDialog = ActivityUtils.showProgressDialog(this, getString(R.string.group_mission_loading), true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });
        core.groupMissionManager.getNewSeries(1, new BaseActivity.UICallback<ImmutableList<GroupMission.GroupMissionSeries>>() {
            @Override
            public void onResult(ImmutableList<GroupMission.GroupMissionSeries> newSeries) {
                // An empty series list only hides the dialog; the pages and the held data stay as
                // they were.
                if (newSeries.size() == 0) {
                    ActivityUtils.hideProgressDialog(progressDialog);
                    return;
                }
                // Both collections are emptied before refilling so the completion count below
                // starts from zero for this load.
                partySeries.clear();
                parties.clear();
                for (int i=0; i<newSeries.size(); i++) {

                    GroupMission.GroupMissionSeries partySeriesItem = newSeries.get(i);
                    partySeries.add(partySeriesItem);

                    // Copied into a local so each callback stores its result under its own series
                    // number.
                    int itemSeries = partySeriesItem.series;
                    core.groupMissionManager.getAllSeriesMissions(1, guildId, itemSeries, new RemoteClient.Callback<ImmutableList<GroupMission>>() {
                        @Override
                        public void onFailure(RemoteClient.Failure failure) {
                            // Silently show an empty list in the PartySelectionAdapter for all failures.
                            onSeriesMissionLoaded(new ImmutableList.Builder<GroupMission>().build());
                        }

                        @Override
                        public void onSuccess(ImmutableList<GroupMission> missions) {
                            onSeriesMissionLoaded(missions);
                        }

                        public void onSeriesMissionLoaded(ImmutableList<GroupMission> missions) {
                            synchronized(PartySelectionActivity.this) {
                                parties.put(itemSeries, missions);
                            }

                            // Whichever callback completes the map triggers the rebuild. With 3
                            // series, the third put brings the size to 3, hides the dialog and
                            // calls updateParties. A failed request still counts, because
                            // onFailure stores an empty list.
                            if (parties.size() == partySeries.size()) {
                                ActivityUtils.hideProgressDialog(progressDialog);
                                updateParties();
                            }
                        }
                    });
                }
            }
        });
    }

}
