/*
 * Keeps the local player's account state and rebuilds it from server responses. The constructor
 * registers the store for "player_packet" responses, and responseHookTriggered passes each one to
 * update. update applies every key that is present and non-null to the matching sub-model or
 * field, then calls notifyObservers. Two derived sets of numbers are recomputed as data arrives:
 * item bonuses (updateBonusStats, after "user_items") and building stats (updateUnitStats, after
 * "user_buildings", which ends by refreshing the lowland set). The unit getters read the lowland
 * set or the all-buildings set depending on inLowlandWar, which updateLowlandStatus recomputes
 * whenever guild info arrives.
 */
package ata.squid.core.stores;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.clients.ResponseHooks;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.RewardManager;
import ata.squid.core.models.cross_promo.ActiveCrossPromoCampaign;
import ata.squid.core.models.cross_promo.CrossPromoCampaign;
import ata.squid.core.models.cross_promo.UserCrossPromoLinkCode;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.groupmission.GroupMissionTarget;
import ata.squid.core.models.groupmission.UserGroupMissionInstances;
import ata.squid.core.models.hunt_event.HuntEvents;
import ata.squid.core.models.link.EmailMeta;
import ata.squid.core.models.player.Accolades;
import ata.squid.core.models.player.BankAccount;
import ata.squid.core.models.player.Building;
import ata.squid.core.models.player.ClanStats;
import ata.squid.core.models.player.GuildInfo;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.InventoryUpdate;
import ata.squid.core.models.player.Land;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.player.Property;
import ata.squid.core.models.tech_tree.BuildingStats;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.tech_tree.TechTree;
import ata.squid.core.models.tech_tree.TransientType;
import ata.squid.core.models.user.AccountDeletionRequest;
import ata.squid.core.models.user.CoupleProfile;
import ata.squid.core.models.user.ItemImagesTestConfig;
import ata.squid.core.models.user.UserSplitTest;
import ata.squid.pimd.R;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single place where all of the local account's data resides.
 * <p>
 * This includes, among others:
 * 
 * <ul>
 * <li>Player information (in the Player object)</li>
 * <li>Bank information (in BankAccount)
 * <li>Information about items (in Inventory), such as timer items and permanent items
 * <li>Achievement progress (in Accolades)
 * <li>The current status of the account
 * </ul>
 */
public class AccountStore extends Observable implements ResponseHooks.Hook {
    // Multiplier applied to the summed stats in getCombinedStats.
    public static final double CLAN_STATS_BONUS = 0.02;

    // The TechTree from which we get all the item/house related info
    private final TechTree techTree;
    
    /**
     * Stays null until a packet carries "game_user"; each such packet replaces it with the object
     * built by Player.create.
     */
    private Player player;
    
    /**
     * Set only from the "hide_pets" key in update and read directly by other code.
     */
    public boolean hidePets;
    
    /**
     * An object containing the stats that make up the user's attack and defense power.
     * 
     * This object is set in updateUnitStats and updateLowlandUnitStats, and uses the data
     * stored in both the TechTree and all the user's buildings to determine stats.
     */
    public class Stats {
        /**
         * Unit counts come from buildings whose per-unit attack or defense is nonzero; the max
         * values add each such building's unitCap instead of its current unit count.
         */
        public long units;
        public long maxUnits;
        public long spyUnits;
        public long maxSpyUnits;
        /**
         * Each stat is the building's own base value plus current units times the per-unit value;
         * its max counterpart uses unitCap in place of the current unit count.
         */
        public long attack;
        public long maxAttack;
        public long defense;
        public long maxDefense;
        public long spyAttack;
        public long maxSpyAttack;
        public long spyDefense;
        public long maxSpyDefense;
        /**
         * Only updateUnitStats writes this, so in lowlandStats it keeps its initial zero.
         */
        public long netWorth;

        /**
         * Only AccountStore creates Stats; it is a non-static inner class, so each instance is
         * tied to the store that made it.
         */
        private Stats() {}
    }
    /**
     * Totals over every building the property holds; rebuilt from zero by updateUnitStats.
     */
    private Stats allStats;
    /**
     * Totals over property.getBuildings(1), with HOME-type buildings left out; rebuilt from zero
     * by updateLowlandUnitStats.
     */
    private Stats lowlandStats;
    
    /**
     * Analytics event names that responseHookTriggered logs when the summed attack or spy attack
     * is zero after a packet.
     */
    private static final String FIREBASE_ATTACK_DEPLETED = "ANDROID_ATTACK_DEPLETED";
    private static final String FIREBASE_SPY_ATTACK_DEPLETED = "ANDROID_SPY_ATTACK_DEPLETED";
    
    /**
     * Sums of stat × count over permanent items whose tech tree entry has isPercentage set; each
     * updateBonusStats run resets them to zero first.
     */
    private double attackPercentageBonus;
    private double defensePercentageBonus;
    private double spyAttackPercentageBonus;
    private double spyDefensePercentageBonus;
    /**
     * Same sums for permanent items without isPercentage, added as flat amounts.
     */
    private long attackAbsoluteBonus;
    private long defenseAbsoluteBonus;
    private long spyAttackAbsoluteBonus;
    private long spyDefenseAbsoluteBonus;

    // The player's bank account
    private final BankAccount bankAccount;
    
    // The inventory stores all the items the user has. Equipped items, in-storage items,...
    public final Inventory inventory;
    
    // The player's lands and buildings
    private final Property property;

    /**
     * Filled from "clan_stats" and "lowland_clan_stats_buckets" in update, and its max total is
     * raised through updateClanStats.
     */
    private final ClanStats clanStats;
    
    /**
     * Starts false and only updateLowlandStatus writes it; getUnits, getSpyUnits and their max
     * variants switch to lowlandStats while it is true.
     */
    private boolean inLowlandWar;
    
    // The store of all event info
    private final HuntEvents events;
    
    // The player's achievements
    private final Accolades accolades;
    
    // The guild info for this player
    private GuildInfo guildInfo;

    // Set to true if happy period is disabled for the player
    private boolean disableHappyPeriod = false;
    
    // The user's current group and global mission instances
    public UserGroupMissionInstances userGroupMissionInstances;
    
    // Stores the progress for the user's current/active group missions
    private HashMap<Integer, GroupMissionTarget> groupMissionTargets;
    
    /**
     * Set only from the "hide_competition_winners" key and read directly by other code.
     */
    public boolean hideCompetitionWinners;
    
    // Stores information about any couple the user is in.
    private CoupleProfile coupleProfile;
    
    /**
     * Stays null until a packet carries "email_meta"; each such packet replaces the whole object.
     */
    private EmailMeta emailMeta;
    
    /**
     * Read from "regen_interval"; stays zero only until the first update, which then applies the
     * fallback value.
     */
    private int regenInterval;
    
    /**
     * Rebuilt from scratch whenever a packet carries "channels"; contains on this linked list
     * walks the whole list.
     */
    private final List<Integer> authorizedChannels = Lists.newLinkedList();
    
    /**
     * Keyed by test name, except that every test whose name starts with the alternate item image
     * prefix shares that one prefix key.
     */
    private HashMap<String, UserSplitTest> userSplitTests;
    
    /**
     * Keyed by itemId; update adds or overwrites entries but never removes any.
     */
    public HashMap<Integer, ItemImagesTestConfig> itemImagesTestingConfig;
    
    /**
     * A TreeMap, so keys iterate in ascending order; packets merge new pairs into it and existing
     * keys are overwritten.
     */
    public TreeMap<Integer, Integer> timerItemPointsConversions;
    
    // The id of the world the player last viewed
    private int lastViewedWorld;
    
    /**
     * Set either from the "account_deletion_request" key or through updateAccountDeletionRequest.
     */
    private AccountDeletionRequest accountDeletionRequest;
    
    /**
     * Starts true; only setShowAccountDeletionNotice changes it, and no packet key touches it.
     */
    private boolean showAccountDeletionNotice = true;
    
    /**
     * These three preferences are written together by setShowcasePrefs and are never read from a
     * packet.
     */
    private int showcaseFilter;
    private int showcaseSort;
    private boolean showcaseSortIncreasing;
    
    /**
     * Each cross-promo field stays null until a packet key or one of the update setters supplies
     * it.
     */
    private CrossPromoCampaign crossPromoCampaign;
    private ActiveCrossPromoCampaign outgoingCrossPromoCampaign;
    private ActiveCrossPromoCampaign incomingCrossPromoCampaign;
    private UserCrossPromoLinkCode userCrossPromoLinkCode;

    /**
     * Creates an empty account store. This store updates itself
     * with new account data when receiving a player packet.
     * 
     * @param techTree The tree of data that shows how much everything's worth in this universe
     */
    public AccountStore(TechTree techTree) {
        // techTree must be assigned first, because Inventory, Property and Accolades are built
        // from this.techTree in the lines below.
        this.techTree = techTree;
        this.player = null;
        this.bankAccount = new BankAccount();
        // Inventory also receives this store, so it has a reference to a store that is still being
        // constructed.
        this.inventory = new Inventory(this.techTree, this);
        this.clanStats = new ClanStats();
        this.guildInfo = null;
        this.userGroupMissionInstances = null;
        this.groupMissionTargets = new HashMap<Integer, GroupMissionTarget>();
        this.property = new Property(this.techTree);
        this.accolades = new Accolades(this.techTree);
        this.events = new HuntEvents();
        this.allStats = new Stats();
        this.lowlandStats = new Stats();
        this.userSplitTests = new HashMap<String, UserSplitTest>();
        this.itemImagesTestingConfig = new HashMap<Integer, ItemImagesTestConfig>();
        timerItemPointsConversions = new TreeMap<Integer, Integer>();
        this.crossPromoCampaign = null;
        this.outgoingCrossPromoCampaign = null;
        this.incomingCrossPromoCampaign = null;
        this.userCrossPromoLinkCode = null;

        // Registration comes last, so a response delivered to the hook finds every collection and
        // sub-model already initialized.
        ResponseHooks.register("player_packet", this);
    }

    /**
     * Recomputes the bonus stats from the permanent items that are in place.
     * @throws RemoteClient.FriendlyException 
     */
    private synchronized void updateBonusStats() throws RemoteClient.FriendlyException {
        // Zeroing first makes the result reflect only the items in place now; without it each call
        // would add on top of the previous sums.
        attackPercentageBonus = defensePercentageBonus = spyAttackPercentageBonus = spyDefensePercentageBonus = 0;
        attackAbsoluteBonus = defenseAbsoluteBonus = spyAttackAbsoluteBonus = spyDefenseAbsoluteBonus = 0;
        // When the inventory has no permanent items in place, the method returns here and all
        // eight bonuses stay zero.
        Map<Integer, PlayerItem> items = inventory.getItemsInPlace(Item.Type.PERMANENT);
        if (items == null) {
            return;
        }
        
        // Server time is read once, so every item is checked for existence against the same
        // instant.
        int currentServerTime = SquidApplication.sharedApplication.getCurrentServerTime();        
        for (Map.Entry<Integer, PlayerItem> item : items.entrySet()) {
            PlayerItem playerItem = item.getValue();

            // Skip items that don't exist at the current server time.
            if (!playerItem.existsAt(currentServerTime)) {
                continue;
            }

            Item techTreeItem = techTree.getItem(playerItem.id);
            // The exception leaves the bonuses partly summed and propagates out of update, so keys
            // after "user_items" in that packet are not applied.
            if (techTreeItem == null || techTreeItem instanceof Item.NonexistentItem) {
                throw new RemoteClient.FriendlyException("Item #" + playerItem.id + " missing.");
            }
            
            // For example, a percentage item with attack 5 held twice adds 10 to
            // attackPercentageBonus, while a flat item with attack 100 and count 3 adds 300 to
            // attackAbsoluteBonus.
            if (techTreeItem.isPercentage) {
                attackPercentageBonus += techTreeItem.attack * playerItem.getCount();
                defensePercentageBonus += techTreeItem.defense * playerItem.getCount();
                spyAttackPercentageBonus += techTreeItem.spyAttack * playerItem.getCount();
                spyDefensePercentageBonus += techTreeItem.spyDefense * playerItem.getCount();
            }
            else {
                attackAbsoluteBonus += techTreeItem.attack * playerItem.getCount();
                defenseAbsoluteBonus += techTreeItem.defense * playerItem.getCount();
                spyAttackAbsoluteBonus += techTreeItem.spyAttack * playerItem.getCount();
                spyDefenseAbsoluteBonus += techTreeItem.spyDefense * playerItem.getCount();
            }
        }
    }
    
    /**
     * Requires guildInfo to be non-null.
     */
    public void cancelPermanentMember(int guildId){
    	// Integer.valueOf makes this call List.remove(Object), removing the id by value; passing a
    	// bare int would remove by index instead.
    	guildInfo.permanentMemberGuilds.remove(Integer.valueOf(guildId));
        // The set is also kept up to date so both collections hold the same ids.
        guildInfo.permanentMemberGuildsSet.remove(guildId);
    }
    
    /**
     * Only detaches every observer; the account data itself is left in place.
     */
    public void clear() {
        this.deleteObservers();
    }
    
    /**
     * Resets the guild info of this account and drops the current group mission instance.
     */
    public void clearGuildInfo() {
        // A fresh GuildInfo rather than null, so getGuildInfo callers still receive an object;
        // only the group instance is dropped, and the global instance is kept.
        guildInfo = new GuildInfo();
        if (userGroupMissionInstances != null) {
            userGroupMissionInstances.groupInstance = null;
        }
    }
    
    /**
     * The name this store gives through the ResponseHooks.Hook interface.
     */
    @Override public String friendlyName() {
        return "account";
    }
    
    public Accolades getAccolades() {
        return accolades;
    }
    
    public AccountDeletionRequest getAccountDeletionRequest() {
        return accountDeletionRequest;
    }
    
    /**
     * The unit and stat getters without a lowland prefix read allStats, except where a method
     * below chooses by inLowlandWar.
     */
    public long getAllSpyUnits() { return allStats.spyUnits; }
    
    public long getAllUnits() { return allStats.units; }
    
    public long getAttack() { return allStats.attack; }
    
    public long getAttackAbsoluteBonus() { return attackAbsoluteBonus; }
    
    public double getAttackPercentageBonus() { return attackPercentageBonus; }
    
    public BankAccount getBankAccount() {
        return bankAccount;
    }
    
    public ClanStats getClanStats() { return clanStats; }
    
    /**
     * Sums current attack, current defense, max spy attack and max attack, then scales by
     * CLAN_STATS_BONUS. For example, 1000 + 800 + 500 + 1200 = 3500 gives 70; the cast truncates,
     * so a total of 149 gives 2.98 and returns 2.
     */
    public long getCombinedStats() {
        long total = 0;
        total += getAttack();
        total += getDefense();
        total += getMaxSpyAttack();
        total += getMaxAttack();
        return (long)(total * CLAN_STATS_BONUS);
    }
    
    public CoupleProfile getCoupleProfile() {
        return coupleProfile;
    }
    
    public CrossPromoCampaign getCrossPromoCampaign() {
        return crossPromoCampaign;
    }
    
    public long getDefense() { return allStats.defense; }
    
    public long getDefenseAbsoluteBonus() { return defenseAbsoluteBonus; }
    
    public double getDefensePercentageBonus() { return defensePercentageBonus; }

    public EmailMeta getEmailMeta() {
        return emailMeta;
    }
    
    public HuntEvents getEvents() {
        return events;
    }
    
    public GroupMissionTarget getGroupMissionTargetByInstanceId(int instanceId) {
        return groupMissionTargets.get(instanceId);
    }
    
    public GuildInfo getGuildInfo() {
        return guildInfo;
    }
    
    public ActiveCrossPromoCampaign getIncomingCrossPromoCampaign() {
        return incomingCrossPromoCampaign;
    }
    
    public Inventory getInventory() {
    	return inventory;
    }
    
    /**
     * Delegates to the Property world for worldId; the list it returns is immutable.
     */
    public ImmutableList<Land> getLands(int worldId) {
        return property.getWorld(worldId).getLands();
    }
    
    public int getLastViewedWorld() {
        return lastViewedWorld;
    }
    
    public long getLowlandAttack() { return lowlandStats.attack; }
    
    public long getLowlandDefense() { return lowlandStats.defense; }
    
    public long getLowlandSpyAttack() { return lowlandStats.spyAttack; }
    
    public long getLowlandSpyDefense() { return lowlandStats.spyDefense; }
    
    public long getLowlandSpyUnits() { return lowlandStats.spyUnits; }
    
    public long getLowlandUnits() { return lowlandStats.units; }
    
    public long getMaxAllSpyUnits() { return allStats.maxSpyUnits; }
    
    public long getMaxAllUnits() { return allStats.maxUnits; }
    
    public long getMaxAttack() { return allStats.maxAttack; }
    
    /**
     * The percentage is on a 0–100 scale. For example, 25 with maxAttack 1000 gives 250; 33.3 with
     * maxAttack 10 gives 3.33, which truncates to 3. The three methods below work the same way on
     * their own max stats.
     */
    public long getMaxAttackAbsolutePercentage(final double percentage) {
        return (long)(percentage/100.0*allStats.maxAttack);
    }
    
    public long getMaxDefense() { return allStats.maxDefense; }
    
    public long getMaxDefenseAbsolutePercentage(final double percentage) {
        return (long)(percentage/100.0*allStats.maxDefense);
    }
    
    public long getMaxLowlandAttack() { return lowlandStats.maxAttack; }
    
    public long getMaxLowlandDefense() { return lowlandStats.maxDefense; }
    
    public long getMaxLowlandSpyAttack() { return lowlandStats.maxSpyAttack; }
    
    public long getMaxLowlandSpyDefense() { return lowlandStats.maxSpyDefense; }
    
    public long getMaxLowlandSpyUnits() { return lowlandStats.maxSpyUnits; }
    
    public long getMaxLowlandUnits() { return lowlandStats.maxUnits; }
    
    public long getMaxSpyAttack() { return allStats.maxSpyAttack; }
    
    public long getMaxSpyAttackAbsolutePercentage(final double percentage) {
        return (long)(percentage/100.0*allStats.maxSpyAttack);
    }
    
    public long getMaxSpyDefense() { return allStats.maxSpyDefense; }
    
    public long getMaxSpyDefenseAbsolutePercentage(final double percentage) {
        return (long)(percentage/100.0*allStats.maxSpyDefense);
    }
    
    /**
     * During a lowland war, lowland capacity is reported instead of the capacity over all
     * buildings.
     */
    public long getMaxSpyUnits() {
        return inLowlandWar ? getMaxLowlandSpyUnits() : getMaxAllSpyUnits();
    }
    
    public long getMaxUnits() {
        return inLowlandWar ? getMaxLowlandUnits() : getMaxAllUnits();
    }

    public long getNetWorth() { return allStats.netWorth; }
    
    /**
     * The guard returns null instead of throwing when no mission container has arrived yet.
     */
    public GroupMissionInstance getOngoingGlobalMissionInstance() {
        if (userGroupMissionInstances != null && userGroupMissionInstances.globalInstance != null) {
            return userGroupMissionInstances.globalInstance;
        }
        return null;
    }
    
    public GroupMissionInstance getOngoingGroupMissionInstance() {
        if (userGroupMissionInstances != null && userGroupMissionInstances.groupInstance != null) {
            return userGroupMissionInstances.groupInstance;
        }
        return null;
    }
    
    public ActiveCrossPromoCampaign getOutgoingCrossPromoCampaign() {
        return outgoingCrossPromoCampaign;
    }
    
    /**
     * Returns the local account's player object.
     * @return the account's player object
     */
    public Player getPlayer() {
        return player;
    }
    
    public Property getProperty() { return property; }
    
    public int getRegenInterval() {
        return regenInterval;
    }
    
    public boolean getShowAccountDeletionNotice() {
        return showAccountDeletionNotice;
    }
    
    public int getShowcaseFilter() { return showcaseFilter; }
    
    public int getShowcaseSort() { return showcaseSort; }
    
    /**
     * Returns an empty string when no test is stored under key; for alternate item image tests the
     * key must be the shared prefix, and the full test name comes back as the base name.
     */
    public String getSplitTestVariationBaseName(final String key) {
        if(this.userSplitTests.containsKey(key)) {
            return this.userSplitTests.get(key).baseName;
        }
        else {
            return "";
        }
    }
    
    /**
     * The stored test decides its own variation through effectiveVariation; prefixed image tests
     * are found only under the shared prefix key.
     */
    public int getSplitTestVariationForTest(final String key) {
        // default to the control group if a key doesn't exist
        if(this.userSplitTests.containsKey(key)) {
            return this.userSplitTests.get(key).effectiveVariation();
        }
        else {
            return UserSplitTest.VARIATION_CONTROL;
        }
    }
    
    public long getSpyAttack() { return allStats.spyAttack; }
    
    public long getSpyAttackAbsoluteBonus() { return spyAttackAbsoluteBonus; }
    
    public double getSpyAttackPercentageBonus() { return spyAttackPercentageBonus; }
    
    public long getSpyDefense() { return allStats.spyDefense; }
    
    public long getSpyDefenseAbsoluteBonus() { return spyDefenseAbsoluteBonus; }
    
    public double getSpyDefensePercentageBonus() { return spyDefensePercentageBonus; }
    
    public long getSpyUnits() {
        return inLowlandWar ? getLowlandSpyUnits() : getAllSpyUnits();
    }
    
    public long getUnits() {
        return inLowlandWar ? getLowlandUnits() : getAllUnits();
    }
    
    public UserCrossPromoLinkCode getUserCrossPromoLinkCode() {
        return userCrossPromoLinkCode;
    }
    
    /**
     * The group instance is checked before the global one, so if both carry the same id, the group
     * instance is returned.
     */
    public GroupMissionInstance getUserGroupMissionInstanceByInstanceId(int instanceId) {
        if (userGroupMissionInstances == null) {
            return null;
        }
        else if (userGroupMissionInstances.groupInstance != null && userGroupMissionInstances.groupInstance.id == instanceId) {
            return userGroupMissionInstances.groupInstance;
        }
        else if (userGroupMissionInstances.globalInstance != null && userGroupMissionInstances.globalInstance.id == instanceId) {
            return userGroupMissionInstances.globalInstance;
        }
        return null;
    }
    
    /**
     * Returns a boxed Long so that null can mean the player holds no active instance of the item.
     */
    public Long getVipLoungeExpireDate() {
    	// 22486 is the VIP lounge item
    	PlayerItem vipLoungePlayerItem = inventory.getItem(Item.Type.ACTIVE_TRANSIENT, 22486);
    	return (vipLoungePlayerItem != null) ? vipLoungePlayerItem.expireDate : null;
    }
    
    /**
     * Each superpower check asks the inventory for its current transient effect set and tests
     * whether it contains one TransientType.
     */
    public boolean hasAttackStatSuperpowerActive() {
        return inventory.getTransientEffects(true).contains(TransientType.TRANSIENT_EFFECT_STAT_ATTACK);
    }
    
    /**
     * Returns true if the player has a specific channel through which she can chat.
     */
    public boolean hasAuthorizedChannel(int channelId) {
        // channelId is autoboxed, and contains matches it against the stored Integers through
        // equals.
        return authorizedChannels.contains(channelId);
    }

    public boolean hasClanStatSuperpowerActive() {
        return inventory.getTransientEffects(true).contains(TransientType.TRANSIENT_EFFECT_ALLY);
    }
    
    public boolean hasSpyStatSuperpowerActive() {
        return inventory.getTransientEffects(true).contains(TransientType.TRANSIENT_EFFECT_STAT_SPY);
    }
    
    public boolean hasVanitySuperpowerActive() {
        return inventory.getTransientEffects(true).contains(TransientType.TRANSIENT_EFFECT_VANITY);
    }
    
    /**
     * Returns true if happy period is disabled for the user
     */
    public boolean isHappyPeriodDisabled() {
        return this.disableHappyPeriod;
    }

    public boolean isShowcaseSortOrderIncreasing() {
        return showcaseSortIncreasing;
    }

    /**
     * update runs first, so the zero checks below see the stats as this packet left them.
     */
    @Override
    public void responseHookTriggered(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
        update(response);
        
        // Log analytics events whenever the attack or spy attack stat is depleted.
        if (allStats.attack == 0) {
            SquidApplication.sharedApplication.firebaseAnalytics.logEvent(FIREBASE_ATTACK_DEPLETED, null);
        }
        if (allStats.spyAttack == 0) {
            SquidApplication.sharedApplication.firebaseAnalytics.logEvent(FIREBASE_SPY_ATTACK_DEPLETED, null);
        }
    }

    /**
     * The first call builds the profile from obj and then applies obj to it again; later calls
     * update the same instance in place, so references held elsewhere stay current.
     */
    public void setCoupleProfile(final JSONObject obj) throws RemoteClient.FriendlyException, JSONException {
        if(coupleProfile == null) {
            coupleProfile = Model.create(CoupleProfile.class, obj);
        }
        coupleProfile.update(obj);
    }
    
    public void setLastViewedWorld(int lastViewedWorld) {
        this.lastViewedWorld = lastViewedWorld;
    }
    
    public void setMarketingConsent(boolean consent) {
        // emailMeta must have been set by a packet carrying "email_meta" first, or this
        // dereferences null.
        this.emailMeta.consented = consent;
    }
    
    public void setShowAccountDeletionNotice(final boolean visibility) {
        showAccountDeletionNotice = visibility;
    }
    
    /**
     * Filter, sort key and direction are always replaced together.
     */
    public void setShowcasePrefs(int filter, int sort, boolean sortIncreasing) {
        showcaseFilter = filter;
        showcaseSort = sort;
        showcaseSortIncreasing = sortIncreasing;
    }
    
    /**
     * Updates all data of the current local player from a packet, then notifies observers.
     * @param obj the JSON with the new data fields to be updated in everything.
     * @throws RemoteClient.FriendlyException
     */
    public synchronized void update(JSONObject obj) throws RemoteClient.FriendlyException, JSONException {
        // JSONObject.isNull is true both for a missing key and for an explicit JSON null, so each
        // block below runs only when the packet actually carries that value.
        if (!obj.isNull("user_timer_box_individual")) {
            // "user_timer_box_individual" is applied with false before "user_timer_boxes" is
            // applied with true, so within one packet the latter call runs second.
            inventory.updateTimerBoxes(obj.getJSONArray("user_timer_box_individual"), false);
        }
        if (!obj.isNull("hide_pets")) {
            hidePets = obj.getBoolean("hide_pets");
        }
        if (!obj.isNull("user_timer_pets")) {
            inventory.updateTimerPets(obj.getJSONArray("user_timer_pets"));
        }
        if (!obj.isNull("user_companions")) {
            inventory.updateCompanions(obj.getJSONArray("user_companions"));
        }
        if (!obj.isNull("user_companion_skins")) {
            inventory.updateCompanionSkins(obj.getJSONArray("user_companion_skins"));
        }
        if (!obj.isNull("user_timer_boxes")) {
            inventory.updateTimerBoxes(obj.getJSONArray("user_timer_boxes"), true);
        }
        if (!obj.isNull("timer_item_max_slots")) {
            inventory.updateMaxSlots(obj.getJSONArray("timer_item_max_slots"));
        }
        if (!obj.isNull("user_buy_item_counts")) {
            inventory.updateUserBuyItemCounts(obj.getJSONArray("user_buy_item_counts"));
        }
        if (!obj.isNull("game_user")) {
            // The whole Player object is replaced rather than updated in place.
            this.player = Player.create(obj.getJSONObject("game_user"));
            this.player.notifyObservers();
        }
        if (!obj.isNull("bank_account")) {
            this.bankAccount.update(obj.getJSONObject("bank_account"));
        }
        if (!obj.isNull("user_achievements")) {
            this.accolades.updateAchievements(obj.getJSONArray("user_achievements"));
        }
        if(!obj.isNull("last_viewed_world")) {
            this.lastViewedWorld = obj.getInt("last_viewed_world");
        }
        if(!obj.isNull("user_items")) {
            // The inventory must be updated before updateBonusStats, because the bonuses are read
            // from the items now in place; setChanged then lets the final notifyObservers reach
            // observers.
            inventory.update(obj.getJSONObject("user_items"));
            updateBonusStats();
            setChanged();
        }
        if(!obj.isNull("user_item_updates")) {
            // InventoryUpdate is built from the whole packet, not just from the value under
            // "user_item_updates".
            inventory.updateInventory(Model.create(InventoryUpdate.class, obj));
        }
        if(!obj.isNull("unread_items")) {
            JSONArray unreadItems = obj.getJSONArray("unread_items");
            inventory.updateUnreadItems(unreadItems);
        }
        if(!obj.isNull("pinned_items")) {
            JSONArray pinnedItems = obj.getJSONArray("pinned_items");
            inventory.updatePinnedItems(pinnedItems);
        }
        if(!obj.isNull("equipment_locations")) {
            inventory.updateEquipmentLocation(obj.getJSONArray("equipment_locations"));
        }
        if(!obj.isNull("guild_info")) {
            // Created from the first "guild_info" packet, then updated in place.
            if (guildInfo == null) {
                guildInfo = Model.create(GuildInfo.class, obj.getJSONObject("guild_info"));
            } else {
                guildInfo.update(obj.getJSONObject("guild_info"));
            }
            // Observers are flagged only when the guild id actually changed from its previous
            // value.
            if (guildInfo.previousGuildId != guildInfo.guildId) {
                this.setChanged();
            }
            SquidApplication.sharedApplication.playerGuildInfoChanged();
            // Runs after guildInfo is current, so inLowlandWar reflects this packet's war data.
            updateLowlandStatus();
        }
        if(!obj.isNull("user_group_mission_instances")) {
            if (this.userGroupMissionInstances == null) {
                this.userGroupMissionInstances = Model.create(UserGroupMissionInstances.class, obj.getJSONObject("user_group_mission_instances"));
            } else {
                this.userGroupMissionInstances.update(obj.getJSONObject("user_group_mission_instances"));
            }
        }
        if(!obj.isNull("clan_stats")) {
            this.clanStats.update(obj.getJSONObject("clan_stats"));
        }
        if(!obj.isNull("channels")) {
            // The list is cleared before refilling, so an empty array removes every authorized
            // channel.
            authorizedChannels.clear();
            JSONArray channels = obj.getJSONArray("channels");
            for (int i = 0; i < channels.length(); i++) {
                authorizedChannels.add(channels.getInt(i));
            }
        }
        // If the key is present, its value is used. If the key is absent and no interval was ever
        // set, 300 is used; if the key is absent and an earlier packet set 120, the interval stays
        // 120.
        if(!obj.isNull("regen_interval")) {
            regenInterval = obj.getInt("regen_interval");
        } else if (regenInterval == 0) {
            regenInterval = 300; // default if server does not send it
        }
        if(!obj.isNull("couple_info")) {
            this.setCoupleProfile(obj.getJSONObject("couple_info"));
        }
        if(!obj.isNull("total_number_of_lands")){
            // Number of lands and the land data are applied before buildings within the same
            // packet.
            this.property.updateNumberOfLands(techTree, obj.getInt("total_number_of_lands"));
        }
        if(!obj.isNull("user_land")){
            this.property.updateLands(obj.getJSONObject("user_land"));
        }
        if(!obj.isNull("user_buildings")) {
            this.property.updateBuildings(obj.getJSONArray("user_buildings"));
            // The buildings must be updated before updateUnitStats, which reads them and also
            // refreshes lowlandStats; setChanged then lets the final notify reach observers.
            updateUnitStats();
            setChanged();
        }
        if(!obj.isNull("events_info")){
            this.events.updateEvents(obj.getJSONArray("events_info"));
        }
        if (!obj.isNull("events_progress")) {
            this.events.updateProgress(obj.getJSONArray("events_progress"));
        }
        if (!obj.isNull("top_players_from_last_event")) {
            this.events.updateTopPlayersFromLastEvent(obj.getJSONArray("top_players_from_last_event"));
        }
        if(!obj.isNull("disable_happy_hour")) {
            this.disableHappyPeriod = obj.getBoolean("disable_happy_hour");
        }
        if(!obj.isNull("lowland_item_stats_buckets")) {
            this.inventory.updateLowlandStatsBuckets(obj.getJSONObject("lowland_item_stats_buckets"));
        }
        if(!obj.isNull("lowland_clan_stats_buckets")) {
            this.clanStats.updateLowlandStatsBuckets(obj.getJSONObject("lowland_clan_stats_buckets"));
        }
        if(!obj.isNull("uncollected_rewards_count")) {
            RewardManager rewardManager = SquidApplication.sharedApplication.rewardManager;
            // If no reward manager exists yet, the count in this packet is dropped.
            if (rewardManager != null) rewardManager.setUncollectedRewardsCount(obj.getInt("uncollected_rewards_count"));
        }
        if(!obj.isNull("user_split_tests")) {
            this.updateUserSplitTests(obj.getJSONObject("user_split_tests"));
        }
        if(!obj.isNull("item_images_testing_config")) {
            JSONArray itemImagesTestingConfigRaw = obj.getJSONArray("item_images_testing_config");
            for(int i = 0; i < itemImagesTestingConfigRaw.length(); ++i){
                ItemImagesTestConfig currentConfig = Model.create(ItemImagesTestConfig.class, itemImagesTestingConfigRaw.getJSONObject(i));
                // Configs from this packet overwrite earlier ones with the same itemId and leave
                // the others in place.
                itemImagesTestingConfig.put(currentConfig.itemId, currentConfig);
            }
        }
        if(!obj.isNull("timer_item_points_conversion")) {
            // An empty object skips the loop; keys are strings that are parsed to Integer.
            if(obj.getJSONObject("timer_item_points_conversion").length() > 0) {
                JSONObject conversions = obj.getJSONObject("timer_item_points_conversion");
                Iterator<?> keys = conversions.keys();
                while( keys.hasNext() ) {
                    String key = (String)keys.next();
                    // The value goes through toString, so both JSON numbers and numeric strings
                    // are accepted; for example, {"3":"40"} maps 3 to 40. A non-numeric key or
                    // value throws NumberFormatException.
                    timerItemPointsConversions.put(Integer.valueOf(key), Integer.valueOf(conversions.get(key).toString()));
                }
            }
        }
        if(!obj.isNull("email_meta")) {
            this.emailMeta = EmailMeta.create(obj.getJSONObject("email_meta"));
        }
        if(!obj.isNull("hide_competition_winners")) {
            hideCompetitionWinners = obj.getBoolean("hide_competition_winners");
        }
        if(!obj.isNull("account_deletion_request")) {
            accountDeletionRequest = Model.create(AccountDeletionRequest.class, obj.getJSONObject("account_deletion_request"));
        }
        if(!obj.isNull("cross_promo_campaign")) {
            crossPromoCampaign = Model.create(CrossPromoCampaign.class, obj.getJSONObject("cross_promo_campaign"));
        }
        if(!obj.isNull("outgoing_cross_promo_campaign")) {
            outgoingCrossPromoCampaign = Model.create(ActiveCrossPromoCampaign.class, obj.getJSONObject("outgoing_cross_promo_campaign"));
        }
        if(!obj.isNull("incoming_cross_promo_campaign")) {
            incomingCrossPromoCampaign = Model.create(ActiveCrossPromoCampaign.class, obj.getJSONObject("incoming_cross_promo_campaign"));
        }
        
        // java.util.Observable notifies observers only when setChanged was called since the last
        // notify, and then clears that mark; in this class that happens in the "user_items",
        // "user_buildings" and changed-guild branches.
        this.notifyObservers();
    }
    
    public void updateAccountDeletionRequest(AccountDeletionRequest request) {
        accountDeletionRequest = request;
    }
    
    public synchronized void updateBankAccount(JSONObject data) throws RemoteClient.FriendlyException, JSONException {
        // Synchronized with update, so a bank update cannot interleave with a packet being
        // applied.
        this.bankAccount.update(data);
        this.notifyObservers();
    }

    // Updates the clan stats' max total from the used item's clan slot.
    public synchronized void updateClanStats(int useditem) {
        // Raises the clan stats' max total by the clan slot that the tech tree lists for the used
        // item id.
        Item usedItem = techTree.getItem(useditem);
        clanStats.updateMaxTotal(usedItem.clanSlot);
    }
    
    // Replaces the global instance if the ids match, otherwise sets the group instance.
    public void updateGroupMissionInstance(GroupMissionInstance instance) {
        // The container is created only when there is an instance to store; a null instance with
        // no container is a no-op.
        if (userGroupMissionInstances == null && instance != null) {
            userGroupMissionInstances = new UserGroupMissionInstances();
        }
        if (userGroupMissionInstances == null) {
            return;
        }
        // An instance whose id matches the current global one replaces it; anything else,
        // including null, becomes the group instance, so passing null clears the group slot.
        if (instance != null && userGroupMissionInstances.globalInstance != null && userGroupMissionInstances.globalInstance.id == instance.id) {
            userGroupMissionInstances.globalInstance = instance;
        } else {
            userGroupMissionInstances.groupInstance = instance;
        }
        this.notifyObservers();
    }
    /**
     * A null target removes the entry for instanceId.
     */
    public void updateGroupMissionTarget(int instanceId, GroupMissionTarget target) {
        synchronized (this) {
            if (target != null) {
                // A new target is stored as given; for an existing one, its values are copied into
                // the stored object, so code holding that object sees the change.
                if (!groupMissionTargets.containsKey(instanceId)) {
                    groupMissionTargets.put(instanceId, target);
                } else {
                    GroupMissionTarget usingTarget = groupMissionTargets.get(instanceId);
                    usingTarget.updateFromTarget(target);
                }
            } else {
                groupMissionTargets.remove(instanceId);
            }
        }
        // Observers are notified after the lock is released.
        this.notifyObservers();
    }
    
    public void updateIncomingCrossPromoCampaign(ActiveCrossPromoCampaign campaign) {
        incomingCrossPromoCampaign = campaign;
    }
    
    /**
     * Based on guild info, check if the current player is engaged in a lowland war.
     */
    public void updateLowlandStatus() {
        // True only when guildInfo exists, its warState equals 3, a round status exists, that
        // round has a matched guild name, and lowlandStatsOnly is set; any missing piece makes it
        // false.
        inLowlandWar = guildInfo != null && guildInfo.warState == 3 && guildInfo.activeGuildWarRoundStatus != null &&
                    guildInfo.activeGuildWarRoundStatus.matchedGuildName != null && guildInfo.activeGuildWarRoundStatus.lowlandStatsOnly;
    }
    
    /**
     * Recomputes the lowland stats from the user's buildings and their techTree stats,
     * skipping home buildings.
     * <p>
     * This function must be called after all buildings have been loaded and all of the
     * new data is set in there.
     * 
     * @throws RemoteClient.FriendlyException
     */
    public void updateLowlandUnitStats() throws RemoteClient.FriendlyException {
        // Locking on this shares the same monitor as updateUnitStats and update, which call this
        // method while already holding it.
        synchronized (this) {
            lowlandStats.units = 0;
            lowlandStats.maxUnits = 0;
            lowlandStats.spyUnits = 0;
            lowlandStats.maxSpyUnits = 0;
            lowlandStats.attack = 0;
            lowlandStats.maxAttack = 0;
            lowlandStats.defense = 0;
            lowlandStats.maxDefense = 0;
            lowlandStats.spyAttack = 0;
            lowlandStats.maxSpyAttack = 0;
            lowlandStats.spyDefense = 0;
            lowlandStats.maxSpyDefense = 0;
            
            // Only the buildings returned by property.getBuildings(1) are counted, not every
            // building.
            for(Building building : property.getBuildings(1)) {
                int buildingId = building.getId();
                ata.squid.core.models.tech_tree.Building techTreeBuilding = techTree.getBuilding(buildingId);
                
                if (techTreeBuilding == null || techTreeBuilding instanceof ata.squid.core.models.tech_tree.Building.NonexistentBuilding) {
                    // An unknown building id aborts the recomputation with a localized error,
                    // leaving lowlandStats partly summed.
                    throw new RemoteClient.FriendlyException(ActivityUtils.tr(R.string.error_building_missing, buildingId));
                }
                
                if (techTreeBuilding.getType() == ata.squid.core.models.tech_tree.Building.Type.HOME) {
                    // Home buildings don't count towards lowland stats
                    continue;
                }
                
                // Stats are looked up by the building's current level.
                BuildingStats techTreeStats = techTreeBuilding.stats.get(building.getLevel());
                
                // A building whose units have both regular and spy values counts toward both unit
                // pools.
                if(techTreeStats.unitAttack != 0 || techTreeStats.unitDefense != 0) {
                    lowlandStats.units += building.getUnitCount();
                    lowlandStats.maxUnits += techTreeStats.unitCap;
                }
                
                if(techTreeStats.unitSpyAttack != 0 || techTreeStats.unitSpyDefense != 0) {
                    lowlandStats.spyUnits += building.getUnitCount();
                    lowlandStats.maxSpyUnits += techTreeStats.unitCap;
                }
                
                // Add building and unit attack
                lowlandStats.attack += techTreeStats.attack + (building.getUnitCount() * techTreeStats.unitAttack);
                // For example, base attack 50, 10 units, unitAttack 3 and unitCap 20 give 50 + 30
                // = 80 current attack and 50 + 60 = 110 max attack.
                lowlandStats.maxAttack += techTreeStats.attack + (techTreeStats.unitCap * techTreeStats.unitAttack);
                
                // Add building and unit defense
                lowlandStats.defense += techTreeStats.defense + (building.getUnitCount() * techTreeStats.unitDefense);
                lowlandStats.maxDefense += techTreeStats.defense + (techTreeStats.unitCap * techTreeStats.unitDefense);
                
                // Add building and unit spy attack
                lowlandStats.spyAttack += techTreeStats.spyAttack + (building.getUnitCount() * techTreeStats.unitSpyAttack);
                lowlandStats.maxSpyAttack += techTreeStats.spyAttack + (techTreeStats.unitCap * techTreeStats.unitSpyAttack);
                
                // Add building and unit spy defense
                lowlandStats.spyDefense += techTreeStats.spyDefense + (building.getUnitCount() * techTreeStats.unitSpyDefense);
                lowlandStats.maxSpyDefense += techTreeStats.spyDefense + (techTreeStats.unitCap * techTreeStats.unitSpyDefense);
            }
        }
    }

    /**
     * Clears any instances of the passed group mission instance for the user that match the id passed.
     */
    public void updateOnForfeitedGroupMissionInstance(int forfeitedInstanceId) {
        // The null check happens before taking the lock, so nothing is held when there are no
        // instances.
        if (userGroupMissionInstances == null) {
            return;
        }
        synchronized (this) {
            boolean removed = false;
            // Both slots are checked, so a forfeited id present in both is cleared from both.
            if (userGroupMissionInstances.groupInstance != null && userGroupMissionInstances.groupInstance.id == forfeitedInstanceId) {
                userGroupMissionInstances.groupInstance = null;
                removed = true;
            }
            if (userGroupMissionInstances.globalInstance != null && userGroupMissionInstances.globalInstance.id == forfeitedInstanceId) {
                userGroupMissionInstances.globalInstance = null;
                removed = true;
            }
            // Observers are called only when a slot was actually cleared.
            if (removed) {
                this.notifyObservers();
            }
        }
    }
    
    public void updateOutgoingCrossPromoCampaign(ActiveCrossPromoCampaign campaign) {
        outgoingCrossPromoCampaign = campaign;
    }
    
    /**
     * Recomputes the stats from all of the user's buildings and their techTree stats,
     * then recomputes the lowland stats.
     * <p>
     * This function must be called after all buildings have been loaded and all of the
     * new data is set in there.
     * 
     * @throws RemoteClient.FriendlyException
     */
    public synchronized void updateUnitStats() throws RemoteClient.FriendlyException {
        // Every total is reset first so that the loop below rebuilds it from the current buildings
        // alone.
        allStats.units = 0;
        allStats.maxUnits = 0;
        allStats.spyUnits = 0;
        allStats.maxSpyUnits = 0;
        allStats.attack = 0;
        allStats.maxAttack = 0;
        allStats.defense = 0;
        allStats.maxDefense = 0;
        allStats.spyAttack = 0;
        allStats.maxSpyAttack = 0;
        allStats.spyDefense = 0;
        allStats.maxSpyDefense = 0;
        allStats.netWorth = 0;
        
        // Unlike the lowland pass, this loop includes HOME buildings and every building the
        // property holds.
        for(Building building : property.getBuildings()) {
            int buildingId = building.getId();
            ata.squid.core.models.tech_tree.Building techTreeBuilding = techTree.getBuilding(buildingId);
            
            if (techTreeBuilding == null || techTreeBuilding instanceof ata.squid.core.models.tech_tree.Building.NonexistentBuilding) {
                // A building id missing from the tech tree aborts the call before
                // updateLowlandUnitStats runs.
                throw new RemoteClient.FriendlyException(ActivityUtils.tr(R.string.error_building_missing, buildingId));
            }
            
            BuildingStats techTreeStats = techTreeBuilding.stats.get(building.getLevel());

            if(techTreeStats.unitAttack != 0 || techTreeStats.unitDefense != 0) {
                allStats.units += building.getUnitCount();
                allStats.maxUnits += techTreeStats.unitCap;
            }
            
            if(techTreeStats.unitSpyAttack != 0 || techTreeStats.unitSpyDefense != 0) {
                allStats.spyUnits += building.getUnitCount();
                allStats.maxSpyUnits += techTreeStats.unitCap;
            }
            
            // Add building and unit attack
            allStats.attack += techTreeStats.attack + (building.getUnitCount() * techTreeStats.unitAttack);
            allStats.maxAttack += techTreeStats.attack + (techTreeStats.unitCap * techTreeStats.unitAttack);
            
            // Add building and unit defense
            allStats.defense += techTreeStats.defense + (building.getUnitCount() * techTreeStats.unitDefense);
            allStats.maxDefense += techTreeStats.defense + (techTreeStats.unitCap * techTreeStats.unitDefense);
            
            // Add building and unit spy attack
            allStats.spyAttack += techTreeStats.spyAttack + (building.getUnitCount() * techTreeStats.unitSpyAttack);
            allStats.maxSpyAttack += techTreeStats.spyAttack + (techTreeStats.unitCap * techTreeStats.unitSpyAttack);
            
            // Add building and unit spy defense
            allStats.spyDefense += techTreeStats.spyDefense + (building.getUnitCount() * techTreeStats.unitSpyDefense);
            allStats.maxSpyDefense += techTreeStats.spyDefense + (techTreeStats.unitCap * techTreeStats.unitSpyDefense);

            // Net worth comes only from building stats; items add nothing here.
            allStats.netWorth += techTreeStats.netWorth;
        }
        
        // Calling this at the end means callers only need updateUnitStats to refresh both stat
        // sets; the lock on this is reentrant, so the nested synchronized block does not block.
        updateLowlandUnitStats();
    }
    
    public void updateUserCrossPromoLinkCode(UserCrossPromoLinkCode code) {
        userCrossPromoLinkCode = code;
    }
    
    /**
     * Update user's current split test variations. Tests whose name starts with the alternate
     * item image test name are stored under that name; all others are stored under their own name.
     * 
     * @param jsonObject JSON Object contains all user's split tests
     * @throws JSONException
     * @throws ModelException
     */
    public void updateUserSplitTests(JSONObject jsonObject) throws JSONException, ModelException {
        // Each value must be a JSONObject, or the cast throws ClassCastException; tests missing
        // from this packet stay in the map.
        for (Iterator<?> iter = jsonObject.keys(); iter.hasNext();) {
            final JSONObject obj = (JSONObject) jsonObject.get((String) iter.next());
            UserSplitTest userSplitTest = Model.create(UserSplitTest.class, obj);
            // baseName keeps the full test name even when the test is stored under the shared
            // prefix key.
            userSplitTest.baseName = userSplitTest.name;
            
            if(userSplitTest.name.startsWith(UserSplitTest.UI_ALT_ITEM_IMAGE_SPLIT_TEST_NAME)) {
                // When several prefixed tests arrive, each replaces the previous one under the
                // prefix key, so whichever is iterated last is kept.
                userSplitTests.put(UserSplitTest.UI_ALT_ITEM_IMAGE_SPLIT_TEST_NAME, userSplitTest);
            }
            else {
                userSplitTests.put(userSplitTest.name, userSplitTest);
            }
        }
    }
}
