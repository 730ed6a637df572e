/*
 * Holds a guild's settings and optional extras as read from JSON, plus static helpers that turn
 * the join-policy, auto-kick and minimum-stats codes into display text. Each instance text method
 * passes its own field to the matching static helper. fromString rebuilds a guild from a JSON
 * string. getGuildShowcaseItems filters guildItems through the application's tech tree on first
 * call and caches the result in guildShowcaseItems.
 */
package ata.squid.core.models.guild;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.Utility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.player.PlayerAchievement;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Guild extends Model {

    /** A guild read back from its toString (its JSON), as the club's settings dialogs keep it. */
    public static Guild fromString(String json) {
        try {
            return Model.create(Guild.class, new JSONObject(json));
        } catch (JSONException | ModelException e) {
            // A JSON parse error and a model error both surface as IllegalStateException, so a bad
            // string never yields null.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The join policy codes run 0 to 3; joinPolicyText labels only these four and returns an empty
     * string for any other value.
     */
    public static final int JOIN_POLICY_CLOSED = 0;
    public static final int JOIN_POLICY_ON_REQUEST = 1;
    public static final int JOIN_POLICY_INVITE_ONLY = 2;
    public static final int JOIN_POLICY_AUTO_JOIN = 3;

    // Auto kick thresholds, in seconds of inactivity.
    public static final int AUTO_KICK_NEVER = 0;
    /**
     * Each threshold is a day count in seconds: 30 days is 30*24*60*60 = 2,592,000. autoKickText
     * labels only these five exact values, so a count such as 86,400 (one day) gets an empty
     * label.
     */
    public static final int AUTO_KICK_ONE_MONTH = 30 * 24 * 60 * 60;
    public static final int AUTO_KICK_TWO_WEEKS = 14 * 24 * 60 * 60;
    public static final int AUTO_KICK_THREE_DAYS = 3 * 24 * 60 * 60;
    public static final int AUTO_KICK_SEVEN_DAYS = 7 * 24 * 60 * 60;

    // Guild avatar images.
    public static final List<Integer> DEFAULT_GUILD_AVATAR_LIST =
            Arrays.asList(23674, 23675, 23676);

    public int id;
    public String name;
    public String description;
    public int ownerId;
    public int maxPermanentLimit;
    public int permanentLimit;
    /**
     * The JsonKey annotation binds this field to the "required_stats" key instead of one derived
     * from the field name.
     */
    @JsonModel.JsonKey("required_stats")
    public long minCombinedStats;
    public boolean allowJoin;
    public int autoKickTime;
    public int joinPolicy;

    /**
     * Fields marked Optional may be absent from the JSON; getGuildShowcaseItems copes with a null
     * guildItems by treating it as empty.
     */
    @JsonModel.Optional
    public int warRanking;
    @JsonModel.Optional
    public int warRating;
    @JsonModel.Optional
    public ImmutableList<PlayerItem> guildItems;
    @JsonModel.Optional
    public ImmutableList<PlayerItem> guildEventItems;
    @JsonModel.Optional
    public ImmutableList<PlayerAchievement> guildAchievements;
    @JsonModel.Optional
    public ImmutableMap<Integer, Integer> maxRoleLimit;
    @JsonModel.Optional
    public ImmutableMap<Integer, Integer> roleLimit;
    @JsonModel.Optional
    public ImmutableList<PlayerItem> guildAvatars;
    /**
     * Once this is non-null, whether parsed or built earlier, getGuildShowcaseItems returns it
     * unchanged without filtering.
     */
    @JsonModel.Optional
    private List<PlayerItem> guildShowcaseItems;
    @JsonModel.Optional
    public int avatarType;
    @JsonModel.Optional
    public int groupAvatarId;
    @JsonModel.Optional
    public GroupMissionInstance instance;
    @JsonModel.Optional
    public GuildWarRequest warRequest;
    @JsonModel.Optional
    public GuildWar war;

    public static String minCombinedStatsText(long minCombinedStats) {
        // Zero is the "no minimum" case; e.g. 0 gives "No Minimum", while any other value goes
        // through Utility.formatDecimal.
        if (minCombinedStats == 0) {
            return "No Minimum";
        } else {
            return Utility.formatDecimal(minCombinedStats, true);
        }
    }

    public static String joinPolicyText(int joinPolicy) {
        // The codes are tested one after another; an unknown code such as 7 matches none and falls
        // through to "".
        if (joinPolicy == JOIN_POLICY_AUTO_JOIN)
            return "Auto Join";
        else if (joinPolicy == JOIN_POLICY_INVITE_ONLY)
            return "Invite Only";
        else if (joinPolicy == JOIN_POLICY_ON_REQUEST)
            return "Open On Request";
        else if (joinPolicy == JOIN_POLICY_CLOSED)
            return "Closed";
        else
            return "";
    }

    public static String autoKickText(int autoKickTime) {
        if (autoKickTime == AUTO_KICK_NEVER)
            return "Never auto kick";
        else if (autoKickTime == AUTO_KICK_ONE_MONTH)
            return "30 days of inactivity";
        else if (autoKickTime == AUTO_KICK_TWO_WEEKS)
            return "14 days of inactivity";
        else if (autoKickTime == AUTO_KICK_THREE_DAYS)
            return "3 days of inactivity";
        else if (autoKickTime == AUTO_KICK_SEVEN_DAYS)
            return "7 days of inactivity";
        else
            return "";
    }

    public String minCombinedStatsText() {
        return minCombinedStatsText(this.minCombinedStats);
    }

    public String joinPolicyText() {
        return joinPolicyText(this.joinPolicy);
    }

    public String autoKickText() {
        return autoKickText(this.autoKickTime);
    }

    /**
     * Initialised to an empty HashMap rather than null.
     */
    @JsonModel.Optional
    public Map<Integer, Integer> guildAvatarTimestamps = new HashMap<>();

    public List<PlayerItem> getGuildShowcaseItems() {
        // The filtered list is built only once; later changes to guildItems or the tech tree are
        // not reflected in the cached result.
        if (guildShowcaseItems == null) {
            // guildItems is Optional and may be null when this runs; a null list is treated as
            // empty.
            guildShowcaseItems = Stream.of(guildItems == null ? ImmutableList.<PlayerItem>of() : guildItems)
                    .filter(guildItem -> {
                        // Items the tech tree does not know (null) are dropped, and only those
                        // whose sort type is SORT_SHOWCASE_ITEM are kept.
                        Item item = SquidApplication.sharedApplication.techTree.getItem(guildItem.id);
                        return item == null
                                ? false
                                : item.getSortType() == Item.SortType.SORT_SHOWCASE_ITEM;
                    })
                    .collect(Collectors.toList());
        }
        return guildShowcaseItems;
    }
}
