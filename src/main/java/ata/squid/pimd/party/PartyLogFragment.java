/*
 * Keeps the log, the player id and the raid flag in fields, shows the log as a vertical
 * RecyclerView once the view is created, and accepts newer logs through updateLogList.
 */
package ata.squid.pimd.party;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.squid.core.models.groupmission.GroupMissionBattleLog;
import ata.squid.pimd.R;

import java.util.List;

/**
 * Page of the party info pop-up listing the battle log; a raid's log shows its stars.
 */
public class PartyLogFragment extends Fragment {
    private List<GroupMissionBattleLog> logList;
    private int userId;
    private boolean isRaid;
    /**
     * Null until onCreateView runs; a rebuilt view gets a new adapter made from the current
     * logList.
     */
    private PartyLogItemRecyclerViewAdapter adapter;

    /**
     * The values are kept in fields, as the pop-up that makes this page does with its own.
     */
    public static PartyLogFragment newInstance(List<GroupMissionBattleLog> logList, int userId, boolean isRaid) {
        PartyLogFragment fragment = new PartyLogFragment();
        fragment.logList = logList;
        fragment.userId = userId;
        fragment.isRaid = isRaid;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.generic_recycler_view, container, false);
        RecyclerView list = view.findViewById(R.id.generic_recycler_view);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // isRaid is fixed when the page is made; updateLogList changes only the entries, not the
        // raid flag.
        adapter = new PartyLogItemRecyclerViewAdapter(logList, userId, isRaid);
        list.setAdapter(adapter);
        return view;
    }

    /**
     * Before the view exists only the field changes, and onCreateView picks it up. Afterwards the
     * list goes to the adapter's updateLogList, and this method calls no notifyDataSetChanged
     * itself.
     */
    public void updateLogList(List<GroupMissionBattleLog> logList) {
        this.logList = logList;
        if (adapter != null) {
            adapter.updateLogList(logList);
        }
    }
}
