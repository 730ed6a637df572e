/*
 * Uniform display model for a reward of any kind, built from quest items, reward-inbox entries,
 * tech-tree items or hunt-event rewards. Each constructor or factory stores an id, a count and a
 * reward type held as an ordinal of RewardType. getRewardType turns that integer back into the
 * enum and treats a missing type as ITEM. Cash and points rewards use item id 0, and achievement
 * rewards keep their value in level instead of the count.
 */
package ata.squid.core.models.quest;

import ata.squid.core.models.hunt_event.HuntEventRewardInfo;
import ata.squid.core.models.rewards.UserRewardInboxItem;
import ata.squid.core.models.tech_tree.Item;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.List;

public class ShowcaseItem {
    /**
     * Reward kinds are stored by ordinal, so the declaration order is the stored integer format:
     * NONE is 0, ITEM 1, POINTS 2, BALANCE 3 and ACHIEVEMENT 4.
     */
    public static enum RewardType {
        NONE,
        ITEM,
        POINTS,
        BALANCE,
        ACHIEVEMENT,
        EVENT_PROGRESS,
        COLLECTION_PACK,
        CLUB_ITEM;

        /**
         * Inverse of toInteger, indexing values() by ordinal, so a value outside 0 to 7 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static RewardType fromInt(int value) {
            return RewardType.values()[value];
        }

        public Integer toInteger() {
            return this.ordinal();
        }
    }

    private int itemId;
    private long itemCount;
    private int needCount = 0;
    /**
     * Boxed so that null can mean no type was given; getRewardType then reports ITEM.
     */
    private Integer rewardType;
    /**
     * Set only by the hunt-event constructor, and only for ACHIEVEMENT rewards.
     */
    private int level;

    public ShowcaseItem(int itemId, int itemCount) {
        this.itemId = itemId;
        this.itemCount = itemCount;
    }

    /**
     * Cash reward with item id 0 and type BALANCE; ecInstance below does the same with POINTS.
     */
    public static ShowcaseItem cashInstance(int count) {
        return new ShowcaseItem(0, count, RewardType.BALANCE.toInteger());
    }

    public static ShowcaseItem ecInstance(int count) {
        return new ShowcaseItem(0, count, RewardType.POINTS.toInteger());
    }

    /**
     * Maps each QuestItem to its id, count and type. Collections2.transform gives a lazy view, and
     * copying it into an ArrayList runs the conversion once and returns a list independent of the
     * input.
     */
    public static List<ShowcaseItem> transformQuestItemList(List<QuestItem> questItemList) {
        return new ArrayList<>(
                Collections2.transform(questItemList, new Function<QuestItem, ShowcaseItem>() {
                    @Override
                    public ShowcaseItem apply(QuestItem item) {
                        return new ShowcaseItem(item.item_id, item.item_count, item.item_type);
                    }
                })
        );
    }

    public static List<ShowcaseItem> transformRewardItemList(List<UserRewardInboxItem> rewardItemList) {
        return new ArrayList<>(
                Collections2.transform(rewardItemList, new Function<UserRewardInboxItem, ShowcaseItem>() {
                    @Override
                    public ShowcaseItem apply(UserRewardInboxItem item) {
                        return new ShowcaseItem(item.rewardId, item.count, item.rewardType);
                    }
                })
        );
    }

    public long getCount() {
        return itemCount;
    }

    public int getItemId() {
        return itemId;
    }

    public int getLevel() {
        return level;
    }

    public int getNeedCount() {
        return needCount;
    }

    public ShowcaseItem.RewardType getRewardType() {
        if (rewardType == null) {
            return ShowcaseItem.RewardType.ITEM;
        }
        return ShowcaseItem.RewardType.fromInt(rewardType);
    }

    public ShowcaseItem(int itemId, int itemCount, Integer rewardType) {
        this.itemId = itemId;
        this.itemCount = itemCount;
        this.rewardType = rewardType;
    }

    public ShowcaseItem(Item item, int itemCount) {
        this.itemId = item.id;
        this.itemCount = itemCount;
        this.rewardType = ShowcaseItem.RewardType.ITEM.toInteger();
    }

    /**
     * Maps a hunt-event reward by its type. For example, (42, 3, ACHIEVEMENT) gives itemId 42,
     * level 3, itemCount 0 and rewardType 4, while (42, 500, BALANCE) gives itemId 0, itemCount
     * 500 and rewardType 3. A type the switch does not handle leaves rewardType null, which
     * getRewardType reports as ITEM.
     */
    public ShowcaseItem(Integer itemId, Integer itemCount, HuntEventRewardInfo.RewardInfoDataType type) {
        if (type == HuntEventRewardInfo.RewardInfoDataType.BALANCE || type == HuntEventRewardInfo.RewardInfoDataType.POINTS) {
            this.itemId = 0;
        } else {
            this.itemId = itemId;
        }

        if (type == HuntEventRewardInfo.RewardInfoDataType.ACHIEVEMENT) {
            this.level = itemCount;
        } else {
            this.itemCount = itemCount;
        }

        switch (type) {
            case ITEM:
                this.rewardType = RewardType.ITEM.toInteger();
                break;
            case CLUB_ITEM:
                this.rewardType = RewardType.CLUB_ITEM.toInteger();
                break;
            case POINTS:
                this.rewardType = RewardType.POINTS.toInteger();
                break;
            case BALANCE:
                this.rewardType = RewardType.BALANCE.toInteger();
                break;
            case ACHIEVEMENT:
                this.rewardType = RewardType.ACHIEVEMENT.toInteger();
                break;
        }
    }

    /**
     * Same as the two-argument Item constructor, plus the amount needed, which otherwise stays 0.
     */
    public ShowcaseItem(Item item, int itemCount, int needCount) {
        this.itemId = item.id;
        this.itemCount = itemCount;
        this.rewardType = ShowcaseItem.RewardType.ITEM.toInteger();
        this.needCount = needCount;
    }
}
