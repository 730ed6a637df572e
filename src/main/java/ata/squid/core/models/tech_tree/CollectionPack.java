/*
 * Models a pack whose rewards are arranged as choices, each holding groups of item, companion and
 * companion-skin ids with amounts, a rarity, a give count and optional start and end dates.
 * getPossibleRewards flattens the rewards open at the current server time into one sorted list.
 * While scanning, it records the seconds to the nearest future start or end date, which
 * getSecondsToPossibleRewardsUpdate returns, so that getter reflects the last getPossibleRewards
 * call. getMinimumRewardInfo estimates per rarity how many rewards each choice would at least
 * give, given the player's inventory, then keeps the smallest across choices. Both methods read
 * the server time and tech tree from the shared application instance.
 */
package ata.squid.core.models.tech_tree;

import android.util.Pair;
import android.util.SparseIntArray;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.quest.QuestData;
import ata.squid.core.models.quest.UserQuest;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CollectionPack extends Model implements Serializable {
    
    private static final long serialVersionUID = 0L;

    public enum Rarity {
        COMMON,
        RARE,
        SUPER,
        ULTRA;

        /**
         * One-based: 1 gives COMMON and 4 gives ULTRA, while 0, 5 or a negative value gives null.
         */
        public static Rarity fromInt(int value) {
            try {
                return Rarity.values()[value - 1];
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
        }
    }
    
    public enum RewardType {
        ITEM,
        EVENT_PROGRESS,
        PET,
        PET_SKIN;

        /**
         * Zero-based, unlike Rarity.fromInt: 0 gives ITEM and 3 gives PET_SKIN, and any other
         * value gives null.
         */
        public static RewardType fromInt(int value) {
            try {
                return RewardType.values()[value];
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
        }
    }

    /**
     * A flattened reward as built by the two methods below; as a non-static inner class, each
     * instance holds a reference to the pack that created it.
     */
    public class CollectionReward {
        public int unitId;
        public int amount;
        public RewardType type;
        public Rarity rarity;

        public CollectionReward(int unitId, int amount, RewardType type, Rarity rarity) {
            this.unitId = unitId;
            this.amount = amount;
            this.type = type;
            this.rarity = rarity;
        }
    }
    
    /**
     * With no choices, getMinimumRewardInfo returns false with a null map, and getPossibleRewards
     * returns an empty list.
     */
    public static class NonexistentCollectionPack extends CollectionPack {
        public NonexistentCollectionPack(int id) {
            this.id = id;
            this.collectionChoices = ImmutableList.<ChoiceReward>of();
            return;
        }
    }

    public static class ChoiceItemReward extends Model implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Keyed by reward id. itemIds is iterated in both methods without a null check, so it must
         * be present, while companionIds and companionSkinIds may be null.
         */
        ImmutableMap<Integer, RewardGroupItem> itemIds;
        ImmutableMap<Integer, RewardGroupItem> companionIds;
        ImmutableMap<Integer, RewardGroupItem> companionSkinIds;
        
        /**
         * Compared with the int server time, start inclusive and end exclusive: a group is open
         * when start <= now < end, and a missing date leaves that side unbounded.
         */
        @JsonModel.Optional
        Long endDate;
        
        @JsonModel.Optional
        Long startDate;

        /**
         * Number of gives drawn from the group. getMinimumRewardInfo spends it as each counted
         * reward consumes ceil(count / rewardAmount) gives, and a value of 0 or less makes both
         * methods skip the group.
         */
        int totalGiven;
        
        /**
         * Stored one-based and turned into the enum by getRarity.
         */
        private int rarity;
        
        public Rarity getRarity() {
            return Rarity.fromInt(rarity);
        }
    }

    public static class ChoiceReward extends Model implements Serializable {

        private static final long serialVersionUID = 0L;

        ImmutableList<ChoiceItemReward> choiceItems;
    }
    
    public static class RewardGroupItem extends Model implements Serializable {

        private static final long serialVersionUID = 0L;

        public int rewardId;
        public int rewardAmount;

        @JsonModel.Optional
        public Long endDate;
        @JsonModel.Optional
        public Long startDate;
    }
    
    public int id;

    /**
     * Seconds from the current server time to the nearest future start or end date seen by the
     * last getPossibleRewards call; null before that call or when no such date lies ahead.
     */
    @JsonModel.Optional
    private Long secondsToPossibleRewardsUpdate;

    ImmutableList<ChoiceReward> collectionChoices;
    
    /**
     * Keeps the smallest positive time until a start or end date is reached.
     *
     * @param  possibleTime a start or end date, may be null
     * @param  serverCurrentTime the current server time
     */
    private void updatePossibleRewardsUpdateTimestamp(Long possibleTime, int serverCurrentTime) {
        
        if (possibleTime == null) {
            return;
        }
        
        // Example: at now 1000, the dates 1300 and then 1100 leave 100, and a date of 900 gives a
        // negative diff and is ignored.
        long diff = possibleTime - serverCurrentTime;
        if (diff > 0) {
            if (this.secondsToPossibleRewardsUpdate == null 
            || (diff < secondsToPossibleRewardsUpdate)) {

                this.secondsToPossibleRewardsUpdate = (Long) diff;
            }
        }
    }
    
    /** Returns whether any choice yielded rarity minimums, together with the
     * lower-bound amount of each rarity that could be given from this pack,
     * taking the current inventory into account.
     */
    public Pair<Boolean, EnumMap<CollectionPack.Rarity, Integer>> getMinimumRewardInfo() {
        
        // The server time, tech tree and inventory are read once, so all choices are judged
        // against the same moment and holdings.
        int now = SquidApplication.sharedApplication.getCurrentServerTime();
        TechTree techTree = SquidApplication.sharedApplication.techTree;
        Inventory inventory = SquidApplication.sharedApplication.accountStore.getInventory();
        
        /** Set once any choice yields rarity minimums */
        boolean isAnyGroupApplicable = false;
        
        // Stays null if no choice yields any minimum, so the returned map may be null rather than
        // empty.
        EnumMap<Rarity, Integer> minCounts = null;
        
        for (ChoiceReward data : this.collectionChoices) {

            /** Base item counts seen so far in this choice, keyed by base id */
            SparseIntArray baseItemsGiven = new SparseIntArray();
            
            // Per-rarity minimums for this choice alone; several groups of the same rarity add
            // into one entry.
            EnumMap<Rarity, Integer> singleMinCounts = new EnumMap<>(Rarity.class);
            
            for (ChoiceItemReward group : data.choiceItems) {
                
                /** Skip groups that give nothing */
                if (group.totalGiven <= 0) continue;
                
                // Only the group's own window is checked in this method; the per-reward startDate
                // and endDate are not consulted here.
                Long groupStartDate = group.startDate;
                Long groupEndDate = group.endDate;

                /** Skip groups outside of their date window */
                if ((groupEndDate != null && now >= groupEndDate)
                        || (groupStartDate != null && now < groupStartDate)) {

                    continue;
                }
                
                Rarity rarity = group.getRarity();
                
                // Starts from what earlier groups of this rarity in the same choice already
                // counted, and is written back after each counted reward.
                int minCount = singleMinCounts.get(rarity) != null ? singleMinCounts.get(rarity) : 0;
                
                List<CollectionReward> allGroupRewards = new ArrayList<>();
                
                for (Map.Entry<Integer, RewardGroupItem> item : group.itemIds.entrySet()) {
                    allGroupRewards.add(new CollectionReward(item.getKey(), item.getValue().rewardAmount, RewardType.ITEM, rarity));
                }
                
                if (group.companionIds != null && group.companionIds.size() > 0) {
                    for (Map.Entry<Integer, RewardGroupItem> item : group.companionIds.entrySet()) {
                        allGroupRewards.add(new CollectionReward(item.getKey(), item.getValue().rewardAmount, RewardType.PET, rarity));
                    }
                }
                
                if (group.companionSkinIds != null && group.companionSkinIds.size() > 0) {
                    for (Map.Entry<Integer, RewardGroupItem> item : group.companionSkinIds.entrySet()) {
                        allGroupRewards.add(new CollectionReward(item.getKey(), item.getValue().rewardAmount, RewardType.PET_SKIN, rarity));
                    }
                }
                
                // Ascending by amount, so rewards with the smallest per-give amount are counted
                // first against the group's gives.
                Collections.sort(allGroupRewards, (CollectionReward left, CollectionReward right) ->
                    left.amount - right.amount
                );

                // Gives still unspent in this group; each counted reward lowers it, and once it
                // reaches 0 the later rewards' possible counts fall to 0.
                int expectedGiven = group.totalGiven;
                
                
                for (CollectionReward groupReward : allGroupRewards) {
                    if (groupReward.type == RewardType.PET) {
                        int companionId = groupReward.unitId;
                        techTree.getCompanion(companionId);
                        boolean hasCompanion = inventory.getPet(companionId) != null;
                        
                        // A pet can add at most one, and nothing if it is already owned. Example:
                        // not owned, amount 1 and 3 gives left give min(1, 3) = 1, and the gives
                        // then drop by ceil(1 / 1) = 1 to 2.
                        int possibleGivenCount = Math.min(1 - (hasCompanion ? 1 : 0), groupReward.amount * expectedGiven);
                        
                        // Equivalent to possibleGivenCount > 0, so the minimum grows only when
                        // something can be given.
                        if (minCount + possibleGivenCount > minCount) {
                            // Math.ceil returns a double, and the compound assignment casts it
                            // back to int. Example: amount 2 with one counted reward spends ceil(1
                            // / 2) = 1 give.
                            expectedGiven -= Math.ceil((double) (minCount + possibleGivenCount - minCount) / groupReward.amount);
                            singleMinCounts.put(rarity, minCount += possibleGivenCount);
                        }
                    } else if (groupReward.type == RewardType.PET_SKIN) {
                        int skinId = groupReward.unitId;
                        techTree.getCompanionSkin(skinId);
                        boolean hasSkin = inventory.getUserPetSkin(skinId) != null;
                        
                        // Skins follow the pet rule: at most one, and none if the skin is already
                        // owned.
                        int possibleGivenCount = Math.min(1 - (hasSkin ? 1 : 0), groupReward.amount * expectedGiven);
                        
                        if (minCount + possibleGivenCount > minCount) {
                            expectedGiven -= Math.ceil((double) (minCount + possibleGivenCount - minCount) / groupReward.amount);
                            singleMinCounts.put(rarity, minCount += possibleGivenCount);
                        }
                    } else if (groupReward.type == RewardType.ITEM) {
                        int itemId = groupReward.unitId;
                        
                        Item item = techTree.getItem(itemId);
                        PlayerItem playerItem = inventory.getItem(itemId);
                        
                        int perGiveMin = groupReward.amount;
                        // A maxCount above 0 caps how many of this item the player can hold; 0 or
                        // less is treated as no cap.
                        int maxCount = item.maxCount;
                        int currentCount = playerItem != null ? playerItem.getCount() : 0;
                        
                        // An item with both a base id and a base max count shares a pool with
                        // other items of the same base, and that pool limits what can be given.
                        if (item.baseId != null && item.baseMaxCount != null) {
                            int maxBaseCount = item.baseMaxCount;
                            
                            /** This item counts against a shared base pool; check whether that
                             * pool's maximum has been reached yet */
                            int baseIdIndex = baseItemsGiven.indexOfKey(item.baseId);
                            int baseCount;
                            if (baseIdIndex < 0) {
                                // The first time this base appears in the current choice, the
                                // tally is seeded from the inventory's count for the pool, so
                                // later groups in the choice build on it.
                                baseCount = inventory.getBaseItemCountForItem(itemId);
                                baseItemsGiven.put(item.baseId, baseCount);
                            } else {
                                baseCount = baseItemsGiven.valueAt(baseIdIndex);
                            }
                            
                            if (baseCount < maxBaseCount) {

                                /** The item's own max count, if any, limits what can be given as well */
                                int maxGivableFromBase;
                                if (maxCount > 0) {
                                    // Example: maxCount 10, 7 held, base max 20 and base count 15
                                    // give min(3, 5) = 3.
                                    maxGivableFromBase = Math.min(maxCount - currentCount, maxBaseCount - baseCount);
                                } else {
                                    maxGivableFromBase = maxBaseCount - baseCount;
                                }
                                
                                // The pool is charged with up to totalGiven times the per-give
                                // amount, not the remaining gives, so later groups of the choice
                                // see less room. Example: room 3, totalGiven 2 and amount 1 add 2.
                                baseItemsGiven.put(item.baseId, baseCount + (Math.min(maxGivableFromBase, group.totalGiven * perGiveMin)));
                                
                                int possibleGivenCount = Math.min(maxGivableFromBase, groupReward.amount * expectedGiven);
                                
                                if (minCount + possibleGivenCount > minCount) {
                                    expectedGiven -= Math.ceil((double) (minCount + possibleGivenCount - minCount) / groupReward.amount);
                                    singleMinCounts.put(rarity, minCount += possibleGivenCount);
                                }
                            }
                            // Pooled items never take the plain path below; when the pool is full
                            // they add nothing.
                            continue;
                        }
                        
                        int maxGivableFromEntireGroup;
                        // When the player already holds maxCount or more, the room is 0 or
                        // negative, and the check below skips the item.
                        if (maxCount > 0) {
                            /** The item has its own maximum, so only the remainder can be given */
                            maxGivableFromEntireGroup = maxCount - currentCount;
                        } else {
                            /** Unlimited item, capped only by the size of the group */
                            maxGivableFromEntireGroup = groupReward.amount * expectedGiven;
                        }
                        
                        // Example: no cap, amount 5 and 2 gives left give min(10, 10) = 10; the
                        // gives then fall by ceil(10 / 5) = 2 to 0, so the rest of the group adds
                        // nothing.
                        int possibleGivenCount = Math.min(maxGivableFromEntireGroup, expectedGiven * perGiveMin);
                        
                        if (minCount + possibleGivenCount > minCount) {
                            expectedGiven -= Math.ceil((double) (minCount + possibleGivenCount - minCount) / groupReward.amount);
                            singleMinCounts.put(rarity, minCount += possibleGivenCount);
                        }
                    }
                }
            }
            
            /** Combine this choice's minimums with those of the previous choices */
            if (singleMinCounts.size() > 0) {
                // A choice with no minimum skips this whole block, so it neither drops rarities
                // nor lowers counts.
                if (minCounts == null) {
                    /** First choice with minimums, take them as they are */
                    minCounts = singleMinCounts;
                } else {
                    // Example: earlier choices {COMMON 3, RARE 1} and this choice {COMMON 2} leave
                    // {COMMON 2}; a rarity missing from either side is dropped.
                    EnumMap<Rarity, Integer> realMinCounts = new EnumMap<>(Rarity.class);
                    /** Keep only rarities present in both, at the smaller count */
                    for (Map.Entry<Rarity, Integer> previousChoiceMin : minCounts.entrySet()) {
                        Rarity rarity = previousChoiceMin.getKey();
                        
                        /** Minimum from previous choices */
                        int oldMin = previousChoiceMin.getValue();
                        
                        /** Minimum giveable from this choice */
                        Integer thisMin = singleMinCounts.get(rarity);
                        
                        if (thisMin != null) {
                            realMinCounts.put(rarity, Math.min(oldMin, thisMin));
                        }
                    }
                    
                    minCounts = realMinCounts;
                }
                // Set even when the intersection leaves an empty map.
                isAnyGroupApplicable = true;
            }
        }
        
        // Pair is the Android utility: first tells whether any choice yielded minimums, and second
        // is the combined map, or null.
        return Pair.create(isAnyGroupApplicable, minCounts);
    }

    /** Returns the rewards of this pack that are currently available,
     * sorted by descending rarity and then by id */
    public ArrayList<CollectionReward> getPossibleRewards() {
        
        // Cleared first so the value reflects only dates seen in this call. Groups with no gives
        // are skipped before their dates are read, and the rewards of a group outside its window
        // never have their dates read.
        secondsToPossibleRewardsUpdate = null;

        int now = SquidApplication.sharedApplication.getCurrentServerTime();
        TechTree techTree = SquidApplication.sharedApplication.techTree;

        // Keyed by unit id, so an id found in several groups or choices keeps only the last one
        // put, with that group's rarity and amount.
        HashMap<Integer, CollectionReward> uniqueItemRewards = new HashMap<Integer, CollectionReward>();
        HashMap<Integer, CollectionReward> uniquePetRewards = new HashMap<Integer, CollectionReward>();
        HashMap<Integer, CollectionReward> uniqueSkinRewards = new HashMap<Integer, CollectionReward>();

        List<UserQuest> allUserQuests = QuestData.getAllUserQuests();
        /** Ids of the quests currently in progress */
        Set<Integer> activeQuests = new HashSet<Integer>();

        // Only in-progress quests count for the quest restrictions checked below.
        for (UserQuest quest : allUserQuests) {
            if (quest.isInProgress()) {
                activeQuests.add(quest.quest_id);
            }
        }
        
        for (ChoiceReward data : this.collectionChoices) {

            for (ChoiceItemReward group : data.choiceItems) {

                /** Skip groups that give nothing */
                if (group.totalGiven <= 0) continue;

                Long groupStartDate = group.startDate;
                Long groupEndDate = group.endDate;

                // Dates are recorded before the window check, so a group that has not opened yet
                // still sets when the list should next be refreshed.
                updatePossibleRewardsUpdateTimestamp(groupStartDate, now);
                updatePossibleRewardsUpdateTimestamp(groupEndDate, now);

                /** Skip groups outside of their date window */
                if ((groupEndDate != null && now >= groupEndDate)
                        || (groupStartDate != null && now < groupStartDate)) {

                    continue;
                }

                Rarity rarity = group.getRarity();
                Iterator<Map.Entry<Integer, RewardGroupItem>> itemIdIt = group.itemIds.entrySet().iterator();
                while (itemIdIt.hasNext()) {
                    Map.Entry<Integer, RewardGroupItem> item = itemIdIt.next();
                    RewardGroupItem rgi = item.getValue();
                    Long itemStartDate = rgi.startDate;
                    Long itemEndDate = rgi.endDate;
                    
                    updatePossibleRewardsUpdateTimestamp(itemStartDate, now);
                    updatePossibleRewardsUpdateTimestamp(itemEndDate, now);
                    
                    
                    /** Also check to make sure this specific item meets the requirements */
                    if ((itemEndDate == null || now < itemEndDate)
                            && (itemStartDate == null || now >= itemStartDate)) {
                        
                        /** Items restricted to quests are only possible if one of those quests is in progress */
                        int itemId = item.getKey();
                        // The item must exist in the tech tree, because its quest restrictions are
                        // read without a null check.
                        Item realItem = techTree.getItem(itemId);
                        
                        // A null or empty list means no restriction; otherwise at least one listed
                        // quest must be in progress, or the continue skips this item.
                        ImmutableList<Integer> requiredQuests = realItem.ebQuestRestrictions;
                        if (requiredQuests != null && requiredQuests.size() > 0) {
                            boolean anyRequiredQuestActive = false;
                            for (Integer questId : requiredQuests) {
                                if (activeQuests.contains(questId)) {
                                    anyRequiredQuestActive = true;
                                    break;
                                }
                            }
                            if (!anyRequiredQuestActive) {
                                continue;
                            }
                        }
                        
                        RewardGroupItem cci = item.getValue();
        
                        uniqueItemRewards.put(item.getKey(), new CollectionReward(item.getKey(), cci.rewardAmount, RewardType.ITEM, rarity));
                    }
                }

                if (group.companionIds != null && group.companionIds.size() > 0) {
                    Iterator<Map.Entry<Integer, RewardGroupItem>> petIdIt = group.companionIds.entrySet().iterator();
                    while (petIdIt.hasNext()) {
                        Map.Entry<Integer, RewardGroupItem> rgi = petIdIt.next();
                        RewardGroupItem cci = rgi.getValue();
                        Long petStartDate = cci.startDate;
                        Long petEndDate = cci.endDate;

                        updatePossibleRewardsUpdateTimestamp(petStartDate, now);
                        updatePossibleRewardsUpdateTimestamp(petEndDate, now);

                        // Pets and skins have no quest restriction, only their own dates.
                        if ((petEndDate != null && now >= petEndDate)
                                || (petStartDate != null && now < petStartDate)) {
                            continue;
                        }

                        uniquePetRewards.put(rgi.getKey(), new CollectionReward(rgi.getKey(), cci.rewardAmount, RewardType.PET, rarity));
                    }
                }

                if (group.companionSkinIds != null && group.companionSkinIds.size() > 0) {
                    Iterator<Map.Entry<Integer, RewardGroupItem>> petSkinIdIt = group.companionSkinIds.entrySet().iterator();
                    while (petSkinIdIt.hasNext()) {
                        Map.Entry<Integer, RewardGroupItem> rgi = petSkinIdIt.next();
                        RewardGroupItem cci = rgi.getValue();
                        Long skinStartDate = cci.startDate;
                        Long skinEndDate = cci.endDate;

                        updatePossibleRewardsUpdateTimestamp(skinStartDate, now);
                        updatePossibleRewardsUpdateTimestamp(skinEndDate, now);

                        if ((skinEndDate != null && now >= skinEndDate)
                                || (skinStartDate != null && now < skinStartDate)) {
                            continue;
                        }

                        uniqueSkinRewards.put(rgi.getKey(), new CollectionReward(rgi.getKey(), cci.rewardAmount, RewardType.PET_SKIN, rarity));
                    }
                }

            }
        }

        // Collections.sort is stable, so when a pet, an item and a skin share both rarity and id,
        // the add order below decides their order.
        ArrayList<CollectionReward> allRewards = new ArrayList<CollectionReward>();

        /** Add pets first, then items, then skins */
        allRewards.addAll(uniquePetRewards.values());
        allRewards.addAll(uniqueItemRewards.values());
        allRewards.addAll(uniqueSkinRewards.values());

        /** Highest rarity first, then by id */
        Collections.sort(allRewards, new Comparator<CollectionReward>() {
            @Override
            public int compare(CollectionReward o1, CollectionReward o2) {

                // Negated so that the later enum constant, ULTRA, sorts before COMMON.
                int compareRarity = -1 * o1.rarity.compareTo(o2.rarity);
                if (compareRarity != 0) {
                    return compareRarity;
                }
                
                // Ascending unit id within one rarity, for example 12 before 30.
                return o1.unitId - o2.unitId;
            }
        });

        return allRewards;
    }
    
    /** Null when no reward start or end date lies ahead */
    public Long getSecondsToPossibleRewardsUpdate() {
        return secondsToPossibleRewardsUpdate;
    }
}
