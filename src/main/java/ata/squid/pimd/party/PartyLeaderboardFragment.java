/*
 * Holds the list and the player's id in fields, builds a vertical RecyclerView from them when the
 * view is created, and lets the pop-up push a newer list later through updateLeaderboard.
 */
package ata.squid.pimd.party;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.squid.core.models.groupmission.GroupMissionMemberStats;
import ata.squid.pimd.R;

import java.util.List;

/**
 * Page of the party info pop-up listing the members by plunder, the player's own row marked.
 */
public class PartyLeaderboardFragment extends Fragment {
    private List<GroupMissionMemberStats> leaderboard;
    private int userId;
    /**
     * Null until onCreateView runs, and replaced by a new adapter each time the view is rebuilt.
     */
    private PartyLeaderboardItemRecyclerViewAdapter adapter;

    /**
     * The values are kept in fields, as the pop-up that makes this page does with its own.
     */
    public static PartyLeaderboardFragment newInstance(List<GroupMissionMemberStats> leaderboard, int userId) {
        PartyLeaderboardFragment fragment = new PartyLeaderboardFragment();
        fragment.leaderboard = leaderboard;
        fragment.userId = userId;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.generic_recycler_view, container, false);
        RecyclerView list = view.findViewById(R.id.generic_recycler_view);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new PartyLeaderboardItemRecyclerViewAdapter(leaderboard, getContext(), userId);
        list.setAdapter(adapter);
        return view;
    }

    /**
     * Before the view exists only the field changes, and onCreateView later hands that newest list
     * to the adapter; once the adapter exists it gets the list and every row is redrawn.
     */
    public void updateLeaderboard(List<GroupMissionMemberStats> leaderboard) {
        this.leaderboard = leaderboard;
        if (adapter != null) {
            adapter.updateLeaderboard(leaderboard);
            adapter.notifyDataSetChanged();
        }
    }
}
