/*
 * Holds one series page. updateFragment stores the activity, guild, series and parties, and
 * onCreateView builds a vertical RecyclerView with a PartySelectionAdapter made from those fields.
 * Because the fields are read in onCreateView, updateFragment has to run before the view is
 * created; later calls push the new list into the existing adapter.
 */
package ata.squid.pimd.party;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.squid.core.models.groupmission.GroupMission;
import ata.squid.core.models.guild.Guild;
import ata.squid.pimd.R;

import java.util.List;

public class PartySelectionPageFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private PartySelectionAdapter mAdapter;
    private PartySelectionActivity mActivity;
    private List<GroupMission> parties;
    private Guild club;
    private GroupMission.GroupMissionSeries series;

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup ll = (ViewGroup) inflater.inflate(R.layout.generic_recycler_view, container, false);
        mRecyclerView = (RecyclerView) ll.findViewById(R.id.generic_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new PartySelectionAdapter(getActivity(), mActivity, club, series, parties);
        mRecyclerView.setAdapter(mAdapter);

        return ll;
    }

    public void updateFragment(PartySelectionActivity activity, Guild club, GroupMission.GroupMissionSeries series, List<GroupMission> parties) {
        this.mActivity = activity;
        this.parties = parties;
        this.club = club;
        this.series = series;

        // Before the view exists there is no adapter yet, and the stored fields are used when it
        // is built.
        if (mAdapter != null) {
            mAdapter.updateParties(parties);
        }
    }


}
