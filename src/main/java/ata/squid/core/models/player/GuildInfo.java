/*
 * Holds the player's current guild state loaded from JSON: guild identity, war, event and instance
 * timing, happy hours, role and permanent-member guilds. update(JSONObject) loads fields straight
 * from a server payload. update(GuildInfo) copies another instance field by field, and notifies
 * observers only when the equality check finds a difference. Both paths save the old guildId into
 * previousGuildId first and then rebuild permanentMemberGuildsSet from the list, so callers can
 * compare old and new guild and test membership quickly.
 */
package ata.squid.core.models.player;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.models.guild.GuildWarRoundStatus;
import ata.squid.core.models.guild.HappyPeriod;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * use this to get information about the user's current guild. it's merely a
 * convenience, for now.
 *
 */
public class GuildInfo extends Model {

    @JsonModel.Optional
    public String guildName;
    @JsonModel.Optional
    public int guildId;
    /**
     * Guild id held before the most recent update; both update methods set it before guildId is
     * overwritten, so a listener can tell whether the player changed guild.
     */
    @JsonModel.NotJson
    public int previousGuildId;

    // war info
    @JsonModel.Optional
    public int warId;
    @JsonModel.Optional
    public int warState;
    @JsonModel.Optional
    public int warStateStart;
    @JsonModel.Optional
    public int warStateEnd;

    // event info not link to war
    @JsonModel.Optional
    public int eventId;
    @JsonModel.Optional
    public int eventState;
    @JsonModel.Optional
    public long eventStateStart;
    @JsonModel.Optional
    public long eventStateEnd;
    @JsonModel.Optional
    public int eventType;
    @JsonModel.Optional
    public int guildAvatarId;

    // instance info
    @JsonModel.Optional
    public int instanceId;
    @JsonModel.Optional
    public int instanceGroupMissionId;
    @JsonModel.Optional
    public int instanceGroupMissionType;
    @JsonModel.Optional
    public int instanceState;
    @JsonModel.Optional
    public int instanceStateStart;
    @JsonModel.Optional
    public int instanceStateEnd;

    @JsonModel.Optional
    public boolean signedUp;

    @JsonModel.Optional
    public ImmutableList<HappyPeriod> happyHours;

    @JsonModel.Optional
    public GuildWarRoundStatus activeGuildWarRoundStatus;

    @JsonModel.Optional
    public int role;

    @JsonModel.Optional
    public List<Integer> permanentMemberGuilds;

    /**
     * Lookup copy of permanentMemberGuilds; only the two update methods clear and refill it, so it
     * stays empty until one of them runs.
     */
    @JsonModel.NotJson
    public Set<Integer> permanentMemberGuildsSet = new HashSet<>();

    /**
     * Compares war, instance, guild id and name, the sign-up flag and happyHours; the event
     * fields, avatar, role and permanent-member guilds take no part. happyHours is compared by
     * reference, so a freshly loaded list with the same periods counts as different.
     */
    public boolean equals(GuildInfo other){
        return this.warId == other.warId &&
            this.warState == other.warState &&
            this.warStateStart == other.warStateStart &&
            this.warStateEnd == other.warStateEnd &&

            this.instanceId == other.instanceId &&
            this.instanceGroupMissionId == other.instanceGroupMissionId &&
            this.instanceState == other.instanceState &&
            this.instanceStateStart == other.instanceStateStart &&
            this.instanceStateEnd == other.instanceStateEnd &&

            this.guildId == other.guildId &&
            (
              (this.guildName != null && this.guildName.equals(other.guildName)) ||
              (this.guildName == null && other.guildName == null)
            ) &&

            this.signedUp == other.signedUp &&

            this.happyHours == other.happyHours;
    }

    /**
     * Returns the endTime of the last HappyPeriod in its natural ordering, or 0 when there are
     * none. The list is copied first because happyHours is an ImmutableList, which cannot be
     * sorted in place.
     */
    public int getHappyPeriodExpiry() {
      if (happyHours == null || happyHours.isEmpty()) {
        return 0;
      }
      List<HappyPeriod> clone = new ArrayList<>(happyHours);
      Collections.sort(clone);
      return clone.get(clone.size() - 1).endTime;
    }

    public void update(JSONObject update) throws JSONException, ModelException{
        // Saved before loadFromJSON overwrites guildId.
        this.previousGuildId = guildId;
        this.loadFromJSON(update);
        // The set is rebuilt rather than merged, so guilds dropped from the new list disappear; a
        // null list leaves it empty.
        this.permanentMemberGuildsSet.clear();
        if (permanentMemberGuilds != null) this.permanentMemberGuildsSet.addAll(permanentMemberGuilds);
    }

    /**
     * Copies the values of other into this instance and notifies observers,
     * unless both are already equal.
     */
    public void update(GuildInfo other){
        // Returning here skips both the copy and the observer notification.
        if(this.equals(other)) return;

        this.previousGuildId = guildId;

        this.guildName = other.guildName;
        this.guildId =  other.guildId;

        this.warId =  other.warId;
        this.warState =  other.warState;
        this.warStateStart =  other.warStateStart;
        this.warStateEnd =  other.warStateEnd;

        this.eventId = other.eventId;
        this.eventState = other.eventState;
        this.eventStateStart = other.eventStateStart;
        this.eventStateEnd = other.eventStateEnd;
        this.eventType = other.eventType;
        this.guildAvatarId = other.guildAvatarId;

        this.instanceId =  other.instanceId;
        this.instanceGroupMissionId =  other.instanceGroupMissionId;
        this.instanceGroupMissionType = other.instanceGroupMissionType;
        this.instanceState =  other.instanceState;
        this.instanceStateStart =  other.instanceStateStart;
        this.instanceStateEnd =  other.instanceStateEnd;

        this.signedUp =  other.signedUp;

        // happyHours and permanentMemberGuilds end up pointing at the same list objects as other.
        this.happyHours = other.happyHours;

        this.role = other.role;

        this.permanentMemberGuilds = other.permanentMemberGuilds;

        this.permanentMemberGuildsSet.clear();
        if (permanentMemberGuilds != null) this.permanentMemberGuildsSet.addAll(permanentMemberGuilds);

        // Observers are told only after every field, including the rebuilt set, is in place.
        setChanged();
        notifyObservers();
    }
}
