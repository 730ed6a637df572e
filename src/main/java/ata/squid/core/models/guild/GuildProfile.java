/*
 * Holds one guild's profile as a cached, observable shared model, with a remote path and an id
 * parameter that name its server endpoint. After each load it rebuilds the guild's avatar
 * timestamp map and, when the viewer's role counts as a member, copies the GuildInfo into the
 * AccountStore. Static helpers look up the cached instance by guild id and patch it under its own
 * lock, notifying observers only if it is presentable. GuildProfileCallback turns a server reply
 * into that cached instance. GuildWarState and GroupMissionState turn guilds, wars and GuildInfo
 * into time-based states against the current server time.
 */
package ata.squid.core.models.guild;

import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.JsonModel;
import ata.core.meta.ModelException;
import ata.core.meta.RemoteSharedModel;
import ata.core.meta.SharedModel;
import ata.core.util.DebugLog;
import ata.squid.common.guild.GuildProfileCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.groupmission.GroupMissionTarget;
import ata.squid.core.models.player.GuildInfo;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.stores.AccountStore;
import ata.squid.pimd.R;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A shared, cached and observable
 * {@link ata.core.meta.JsonModel JsonModel} for the {@link ata.squid.common.guild.GuildProfileCommonActivity GuildProfileCommonActivity}.
 *
 */
public class GuildProfile extends RemoteSharedModel {
    /**
     * Required: loadedSuccessfully and getGuildWarState dereference it without a null check, and
     * the updateGuild helpers replace it wholesale.
     */
    public Guild guild;

    /**
     * Read only by updateUserGuildInfo, which decides through it whether this profile may write
     * into the account's own GuildInfo.
     */
    @JsonModel.Optional
    public int role;

    @JsonModel.Optional
    public GuildInfo guildInfo;

    @JsonModel.Optional
    public GuildRivalInfo guildRivalInfo;

    /**
     * Searched by getGuildWarRound; it must be non-null whenever guildInfo reports an active
     * round.
     */
    @JsonModel.Optional
    public ImmutableList<GuildWarRound> guildWarRounds;

    /**
     * Not read from JSON; it is set only through updateGroupMissionTarget and is reset on every
     * load.
     */
    @JsonModel.NotJson
    public GroupMissionTarget groupMissionTargetInfo;

    @Override
    public String getRemotePath() {
        return "game/guild/get_guild/";
    }

    @Override
    public String getRemoteIdParameter() {
        return "guild_id";
    }

    @Override
    public void loadedSuccessfully() {
        // Any target from an earlier load is dropped here, so it has to be supplied again through
        // updateGroupMissionTarget.
        groupMissionTargetInfo = null;

        // prepare avatar timestamps
        List<PlayerItem> updatedAvatars = new ArrayList<PlayerItem>();
        // The map is rebuilt from scratch on every load and is keyed by avatar item id, with
        // lastModified cast to int. A guild without avatars gets an empty map rather than null.
        guild.guildAvatarTimestamps = new HashMap<Integer, Integer>();
        if (guild.guildAvatars != null) {
            for (PlayerItem item : guild.guildAvatars) {
                guild.guildAvatarTimestamps.put(item.id, (int) item.lastModified);
            }
        }

        // The timestamp map is complete before the base class is told the load succeeded.
        super.loadedSuccessfully();

        // update guild info in AccountStore
        if (guildInfo != null) {
            // guildInfo is optional, so a reply without it leaves the AccountStore untouched.
            updateUserGuildInfo(guildInfo);
        }
    }

    /**
     * The first non-null target is stored as is, and later non-null targets are merged into that
     * stored object through updateFromTarget. A null target clears it. Observers are notified
     * after every call, even when nothing changed, and outside the lock.
     */
    public void updateGroupMissionTarget(GroupMissionTarget targetInstance) {
        synchronized(this) {
            if (groupMissionTargetInfo == null) {
                groupMissionTargetInfo = targetInstance;
            } else {
                if (targetInstance != null) {
                    groupMissionTargetInfo.updateFromTarget(targetInstance);
                } else {
                    // if online targetInstance is null, it indicates group mission target
                    // has been removed
                    groupMissionTargetInfo = null;
                }
            }
        }
        setChanged();
        notifyObservers();
    }

    public void updateUserGuildInfo(GuildInfo info) {
        // Only a profile whose role counts as a guild member writes into the account's GuildInfo.
        // The profile of some other guild leaves it alone.
        if (GuildMember.GuildMemberRole.isGuildMember(role)) {
            SquidApplication.sharedApplication.accountStore.getGuildInfo().update(info);
        }
    }

    /**
     * Returns null rather than throwing when SharedModel.get raises ModelException.
     */
    public static GuildProfile getGuildById(int guildId) {
        try {
            return SharedModel.get(GuildProfile.class, guildId);
        } catch (ModelException e) {
            // not cached
            return null;
        }
    }

    /**
     * Guild id 0 and a failed lookup both report false, with no cache access for id 0. Otherwise
     * the answer is whether the cached profile is presentable.
     */
    public static boolean isProfileLoaded(int guildId) {
        if (guildId == 0) {
            return false;
        }
        try {
            GuildProfile guildProfile = SharedModel.lookup(GuildProfile.class, guildId);
            return guildProfile.isPresentable();
        } catch (ModelException e) {
            return false;
        }
    }


    /**
     * Swaps in the new Guild only on a cached profile that is already presentable. Null input, id
     * 0 and a missing cache entry are all ignored silently.
     */
    public static void updateGuild(Guild guild) {
        if (guild != null && guild.id != 0) {
            try {
                GuildProfile guildProfile = SharedModel.lookup(GuildProfile.class, guild.id);
                synchronized (guildProfile) {
                    if (guildProfile.isPresentable()) {
                        guildProfile.guild = guild;
                        guildProfile.setChanged();
                        guildProfile.notifyObservers();
                    }
                }
            } catch (ModelException e) {
                // cache does not contain guild profile
            }
        }
    }

    /**
     * Callback that updates a cached
     * {@link ata.squid.core.models.guild.GuildProfile GuildProfile} of the
     * guild information for the user after successfully fetching it from the server.
     */
    public static class GuildProfileCallback extends BaseRemoteManager.ChainCallback<GuildProfile> {
        public GuildProfileCallback(RemoteClient.Callback<GuildProfile> backingCallback) {
            super(backingCallback);
        }

        @Override
        public GuildProfile chain(JSONObject data) throws RemoteClient.FriendlyException, JSONException {
            // A reply with no guild, or a null one, makes chain return null and loads nothing.
            if (!data.isNull("guild")) {
                JSONObject guild = data.getJSONObject("guild");

                // The placeholder is keyed by the guild's id, so the shared cached instance is
                // filled in place and that same object is returned.
                GuildProfile profile = SharedModel.getPlaceholder(GuildProfile.class, guild.getInt("id"));
                // Loads from the whole reply, not just the guild sub-object, so role, guildInfo
                // and the war rounds are read from alongside it.
                profile.loadFromJSON(data);
                profile.loadedSuccessfully();

                // When the guild has a group mission instance, the AccountStore gets that instance
                // and also this profile's target. loadedSuccessfully has just reset that target to
                // null.
                if (profile.guild.instance != null) {
                    AccountStore accountStore = SquidApplication.sharedApplication.accountStore;
                    accountStore.updateGroupMissionInstance(profile.guild.instance);
                    accountStore.updateGroupMissionTarget(profile.guild.instance.id, profile.groupMissionTargetInfo);
                }
                return profile;
            }
            return null;
        }
    }

    /**
     * Returns the guild war round matching the guild's active round status, if any.
     */
    public GuildWarRound getGuildWarRound() {
        // guildInfo must be non-null here, since it is dereferenced directly. The result is the
        // first round whose id matches the active status, or null when there is no active status
        // or no match.
        if (guildInfo.activeGuildWarRoundStatus != null) {
            for (GuildWarRound round : guildWarRounds) {
                if (round.id == guildInfo.activeGuildWarRoundStatus.guildWarRoundId) {
                    return round;
                }
            }
        }
        return null;
    }

    public GuildWarState getGuildWarState() {
        // Delegates to the Guild overload, so a profile whose guild has both a war request and a
        // war yields a null warState.
        return GuildWarState.getWarStateOf(guild);
    }

    /**
     * Wraps the caller's callback in GuildProfileCallback, so the result is written into the
     * shared cache before it reaches the caller.
     */
    public static void getGuildByName(String guildName, RemoteClient.Callback<GuildProfile> callback) {
        Bundle params = new Bundle();
        params.putString("name", guildName);
        SquidApplication.sharedApplication.sessionClient.performRemoteCall(
                "game/guild/get_guild_by_name/", params,
                new GuildProfileCallback(callback));
    }

    /**
     * Sends an empty Bundle and relies on the session to identify the user.
     */
    public static void getGuildForUser(RemoteClient.Callback<GuildProfile> callback) {
        Bundle params = new Bundle();
        SquidApplication.sharedApplication.sessionClient.performRemoteCall(
                "game/guild/get_guild_for_user/", params,
                new GuildProfileCallback(callback));
    }

    /**
     * Updates the guild, role and guild info of a cached guild profile
     */
    public static void updateGuild(GuildProfile profile) {
        // Copies only guild, role and guildInfo into the cached profile. guildWarRounds,
        // guildRivalInfo and the group mission target are kept.
        if (profile != null && profile.guild != null && profile.guild.id != 0) {
            try {
                GuildProfile cachedProfile = SharedModel.lookup(GuildProfile.class, profile.guild.id);
                synchronized (cachedProfile) {
                    if (cachedProfile.isPresentable()) {
                        cachedProfile.guild = profile.guild;
                        cachedProfile.role = profile.role;
                        cachedProfile.guildInfo = profile.guildInfo;
                        cachedProfile.setChanged();
                        cachedProfile.notifyObservers();
                    }
                }
            } catch (ModelException e) {
                // cache does not contain guild profile
            }
        }
    }

    /**
     * Updates the {@link ata.squid.core.models.player.GuildInfo GuildInfo} of a guild
     */
    public static void updateGuild(GuildInfo guildInfo) {
        // Three outcomes. A cached and presentable profile takes the info, notifies observers and
        // forwards it according to role. A cached profile that is not presentable causes nothing
        // at all. A null input does nothing. A guild id of 0 or a missing cache entry writes the
        // info straight into the AccountStore.
        boolean updated = true;
        if (guildInfo != null && guildInfo.guildId != 0) {
            try {
                GuildProfile cachedProfile = SharedModel.lookup(GuildProfile.class, guildInfo.guildId);
                synchronized (cachedProfile) {
                    if (cachedProfile.isPresentable()) {
                        cachedProfile.guildInfo = guildInfo;
                    } else {
                        // guildInfo update failed
                        updated = false;
                    }
                }
                // Notification happens outside the synchronized block, after the field assignment.
                if (updated) {
                    cachedProfile.setChanged();
                    cachedProfile.notifyObservers();
                    cachedProfile.updateUserGuildInfo(guildInfo);
                }
                // This return keeps a cached profile from also reaching the direct AccountStore
                // write below.
                return;
            } catch (ModelException e) {
                // cache does not contain guild profile
            }
        }
        // Reached only for guild id 0 or a profile that is not cached, so the AccountStore is
        // updated without any role check.
        if (guildInfo != null) {
            SquidApplication.sharedApplication.accountStore.getGuildInfo().update(guildInfo);
        }
    }

    public static Intent viewProfile(int guildId) {
        Intent intent = ActivityUtils.appIntent(GuildProfileCommonActivity.class);
        // REORDER_TO_FRONT brings an existing profile activity forward instead of stacking a new
        // one. The extra key matches getRemoteIdParameter.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("guild_id", guildId);
        return intent;
    }

    /**
     * The order of the warStates matters, as {@link #getWarStateOf(GuildInfo)} compares their ordinals.
     * WarState is calculated in {@link #getWarStateOf(Guild)}
     */
    public static class GuildWarState {
        /**
         * The GuildInfo overload compares raw integers with ordinals, where PEACE is 0 and
         * CHALLENGE is 1, so reordering these constants changes how server values map.
         */
        public enum WarState {
            PEACE,
            CHALLENGE,
            INCOMING,
            WAR,
            GROUPINSTANCE
        };

        public WarState warState;
        public long startDate;
        public long endDate;
        /**
         * Used as the index into the challenge, incoming and war avatar arrays in getWarAvatar.
         */
        public int eventType;

        public GuildWarState(WarState warState, int eventType) {
            this.warState = warState;
            this.eventType = eventType;
        }

        /**
         * Leaves warState null, which getWarAvatar renders as the default avatar.
         */
        public GuildWarState() {}

        /**
         * Start is inclusive and end is exclusive. With start 100 and end 200, a time of 99 gives
         * INCOMING, 150 gives WAR and 200 gives PEACE. eventType is unboxed here, so it must be
         * non-null.
         */
        public static GuildWarState getWarStateOf(GuildWar war) {
            GuildWarState gws = new GuildWarState();
            gws.eventType = war.eventType;
            gws.startDate = war.startDate;
            gws.endDate = war.endDate;

            long currentDate = SquidApplication.sharedApplication.getCurrentServerTime();

            if (currentDate < war.startDate) {
                // War is incoming
                gws.warState = WarState.INCOMING;
            } else if (currentDate < war.endDate) {
                // At war
                gws.warState = WarState.WAR;
            } else {
                gws.warState = WarState.PEACE;
            }

            return gws;
        }

        /**
         * A null GuildInfo returns a state whose warState is null. A raw value of 0 or 1 maps
         * directly, and any other value is decided by time with an inclusive end. With start 100
         * and end 200, a time of 200 is still WAR here.
         */
        public static GuildWarState getWarStateOf(GuildInfo guildInfo) {
            GuildWarState gws = new GuildWarState();
            if (guildInfo == null) {
                return gws;
            }

            gws.startDate = guildInfo.warStateStart;
            gws.endDate = guildInfo.warStateEnd;
            gws.eventType = guildInfo.eventType;

            if (guildInfo.warState == GuildWarState.WarState.PEACE.ordinal()) {
                gws.warState = GuildWarState.WarState.PEACE;
            } else if (guildInfo.warState == GuildWarState.WarState.CHALLENGE.ordinal()) {
                gws.warState = GuildWarState.WarState.CHALLENGE;
            } else {
                long currentDate = SquidApplication.sharedApplication.getCurrentServerTime();

                if (currentDate < guildInfo.warStateStart) {
                    // War is incoming
                    gws.warState = GuildWarState.WarState.INCOMING;
                } else if (currentDate <= guildInfo.warStateEnd) {
                    // At war
                    gws.warState = GuildWarState.WarState.WAR;
                } else {
                    // Fallback
                    gws.warState = GuildWarState.WarState.PEACE;
                }
            }

            return gws;
        }

        /**
         * Branches are tried in order. A request alone gives CHALLENGE, eventType 1 and the
         * request's expiry. A war alone that has not ended gives INCOMING or WAR with the war's
         * dates. A group instance gives GROUPINSTANCE, eventType 2, and wins over the case where
         * request and war both exist. Everything else, including an ended war, gives PEACE.
         */
        public static GuildWarState getWarStateOf(Guild guild) {
            GuildWarState warState = new GuildWarState();

            long currentDate = SquidApplication.sharedApplication.getCurrentServerTime();

            if (guild.warRequest != null && guild.war == null) {
                // Challenged
                warState.warState = WarState.CHALLENGE;
                warState.eventType = 1;
                warState.endDate = guild.warRequest.expireDate;
            } else if (guild.warRequest == null && guild.war != null && currentDate < guild.war.endDate) {
                // Has war
                if (currentDate < guild.war.startDate) {
                    // War is incoming
                    warState.warState = WarState.INCOMING;
                } else if (currentDate < guild.war.endDate) {
                    // At war
                    warState.warState = WarState.WAR;
                }
                warState.eventType = guild.war.eventType;
                warState.startDate = guild.war.startDate;
                warState.endDate = guild.war.endDate;
            } else if (guild.instance != null) {
                // Group instance
                warState.warState = WarState.GROUPINSTANCE;
                warState.eventType = 2;
            } else if (guild.warRequest != null && guild.war != null) {
                // When both a request and a war exist, warState stays null, and getWarAvatar then
                // shows the default avatar.
                DebugLog.d("GuildWarState", "Something is wrong: warRequest and war object are both active!");
            } else {
                // Fallback
                warState.warState = WarState.PEACE;
                warState.eventType = 0;
            }

            return warState;
        }

        /**
         * Null, PEACE and GROUPINSTANCE states show the default avatar. The other states pick
         * entry eventType from their array, and an index out of range falls back to the default.
         */
        public Drawable getWarAvatar() {
            Resources res = SquidApplication.sharedApplication.getResources();
            if (warState == null) {
                return res.getDrawable(ata.squid.common.R.drawable.guild_avatar_default);
            }
            // All three arrays are obtained up front, whatever the state.
            TypedArray challengeAvatars = res.obtainTypedArray(R.array.war_challenge_avatars);
            TypedArray incomingAvatars = res.obtainTypedArray(R.array.war_incoming_avatars);
            TypedArray warAvatars = res.obtainTypedArray(R.array.war_avatars);
            try {
                switch (warState) {
                    case PEACE: return res.getDrawable(ata.squid.common.R.drawable.guild_avatar_default);
                    case CHALLENGE: return challengeAvatars.getDrawable(eventType);
                    case INCOMING: return incomingAvatars.getDrawable(eventType);
                    case WAR: return warAvatars.getDrawable(eventType);
                    case GROUPINSTANCE: return res.getDrawable(ata.squid.common.R.drawable.guild_avatar_default);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // Unknown eventType; switch to default
                return res.getDrawable(ata.squid.common.R.drawable.guild_avatar_default);
            }
            return res.getDrawable(ata.squid.common.R.drawable.guild_avatar_default);
        }
    }

    public static class GroupMissionState {
        public static final int NOT_ATTEMPT = 0;
        public static final int INCOMING = 1;
        public static final int ACTIVE = 2;

        /**
         * No instance, or a time at or past the instance's end, gives NOT_ATTEMPT. A time before
         * its start gives INCOMING, and anything between gives ACTIVE.
         */
        public static int getGroupMissionStateOf(Guild guild) {
            int groupMissionState = NOT_ATTEMPT;
            if (guild.instance != null) {
                long currentDate = SquidApplication.sharedApplication.getCurrentServerTime();

                if (currentDate < guild.instance.startDate) {
                    groupMissionState =  INCOMING;
                } else if (currentDate < guild.instance.endDate) {
                    groupMissionState = ACTIVE;
                }
            }
            return groupMissionState;
        }
    }
}
