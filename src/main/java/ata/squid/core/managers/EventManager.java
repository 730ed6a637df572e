/*
 * Issues event reward and leaderboard requests, each parsed by a model callback into a
 * HuntEventReward or EventLeaderboard, and gives a local check of whether a leaderboard should be
 * fetched again.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.util.Utility;
import ata.squid.core.models.hunt_event.HuntEventReward;
import ata.squid.core.models.leaderboard.EventLeaderboard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventManager extends BaseRemoteManager {
    /**
     * Both fields are public and only read in this class, so needToRefreshLeaderboard depends on
     * whatever callers store in them.
     */
    public int lastUpdatedTime = 0;
    public Map<Integer, EventLeaderboard> leaderboardMap = new HashMap<Integer, EventLeaderboard>();

    public EventManager(Client client) {
        super(client);
    }

    public void collectRewards(int hunt_event_id, RemoteClient.Callback<HuntEventReward> callback) {
        Bundle b = new Bundle();
        b.putInt("event_id", hunt_event_id);
        client.performRemoteCall("game/event/claim_reward/", b,
                new ModelCallback<HuntEventReward>(callback, HuntEventReward.class));
    }

    public void getLeaderboard(int eventId, int leaderboard_id, RemoteClient.Callback<EventLeaderboard> callback) {
        Bundle b = new Bundle();
        b.putInt("leaderboard_id", leaderboard_id);
        b.putInt("event_id", eventId);
        client.performRemoteCall("game/event/get_leaderboard/", b,
                new ModelCallback<EventLeaderboard>(callback, EventLeaderboard.class));
    }

    public void getLeaderboards(int eventId, List<Integer> leaderboardIds, RemoteClient.Callback<EventLeaderboard> callback) {
        Bundle b = new Bundle();
        // Bundle takes an ArrayList, so the list is copied; a null list would throw here.
        b.putIntegerArrayList("leaderboard_ids", new ArrayList<Integer>(leaderboardIds));
        b.putInt("event_id", eventId);

        // The batch call still parses its response as a single EventLeaderboard.
        client.performRemoteCall("game/event/get_leaderboards/", b,
                new ModelCallback<EventLeaderboard>(callback, EventLeaderboard.class));
    }

    /**
     * True once lastUpdatedTime is more than 60 units behind Utility.getLocalTime(), or when the
     * id has no cached board; e.g. lastUpdatedTime 1000 with local time 1061 gives true, 1060
     * gives false. With the default 0, any local time past 60 forces a refresh.
     */
    public boolean needToRefreshLeaderboard(int leaderboard_id) {
        if ( this.lastUpdatedTime + 60 < Utility.getLocalTime() ||
            !this.leaderboardMap.containsKey(leaderboard_id)) {
            return true;
        }
        return false;
    }
}
