/*
 * Keeps the guild's invited users keyed by user id and refreshes them through the guild manager
 * for this model's id. loadFromServer marks the state, sends one request, then on success replaces
 * the map's contents and reports success, or on failure reports it. isLoading keeps requests from
 * overlapping.
 */
package ata.squid.core.models.guild;

import ata.core.clients.RemoteClient;
import ata.core.meta.SharedModel;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.GuildManager;

import com.google.common.collect.ImmutableList;

import java.util.HashMap;

public class GuildInvitedUsersMap extends SharedModel {

    private GuildManager guildManager;
    public HashMap<Integer, GuildInvitedUser> guildInvitedUsersMap;
    private boolean isLoading;

    public GuildInvitedUsersMap() {
        this.guildManager = SquidApplication.sharedApplication.guildManager;

        guildInvitedUsersMap = new HashMap<>();

        isLoading = false;
    }

    @Override
    public void loadFromServer() {
        // A call while a request is still in flight returns at once, so each instance has at most
        // one request pending.
        if (isLoading) {
            return;
        }

        // With nothing presentable the state becomes PLACEHOLDER, otherwise REFRESHING; the old
        // entries stay in the map until a response arrives.
        if (!isPresentable()) {
            setState(State.PLACEHOLDER);
        } else {
            setState(State.REFRESHING);
        }
        isLoading = true;
        guildManager.getInvitedUsers(getId(), new RemoteClient.Callback<ImmutableList<GuildInvitedUser>>() {
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                isLoading = false;
                failedToLoad(failure);
            }

            @Override
            public void onSuccess(ImmutableList<GuildInvitedUser> models) throws RemoteClient.FriendlyException {
                // Clearing first drops users no longer invited; if two entries share a userId, the
                // later one wins.
                guildInvitedUsersMap.clear();
                for (GuildInvitedUser invitedUser : models) {
                    guildInvitedUsersMap.put(invitedUser.userId, invitedUser);
                }
                loadedSuccessfully();
                // isLoading is still true while loadedSuccessfully runs, so a loadFromServer call
                // made from inside it returns without fetching.
                isLoading = false;
            }
        });
    }
}
