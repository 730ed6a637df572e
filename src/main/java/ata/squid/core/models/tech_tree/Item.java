/*
 * Models one game item. The base loader fills the item first, then loadFromJSON parses the
 * conversion, combination, deconstruct, action and transient-effect sections itself. Type, sort
 * type and box cost type are kept as raw integer codes and turned into enums only when read; codes
 * out of range give UNKNOWN or null. The comparators order items by rank, name, stats, date, cost
 * or type, and break ties by sortDate and then id. Before comparing, they write 0 into a null
 * sortDate on both items. Some checks read shared application state through SquidApplication, such
 * as server time and the user's content settings.
 */
package ata.squid.core.models.tech_tree;

import androidx.annotation.NonNull;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.squid.core.application.SquidApplication;
import ata.squid.pimd.R;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Item extends Model implements Comparable<Item>, Serializable {

    private static final long serialVersionUID = 51L;

    /**
     * World codes are matched against Restriction.world. The inventory world and the inventory
     * location share the value 0 because they are compared against different fields.
     */
    public static final int INVENTORY_WORLD   = 0;

    public static final int INVENTORY_LOCATION   = 0;

    public static final int EQUIPMENT_WORLD   = 1;

    /**
     * isTimerBox tests restrictions against this world code.
     */
    public static final int TIMER_BOX_WORLD   = 3;

    /**
     * Pairs a world code with a location inside that world. getLocationId returns the location of
     * the first pair whose world matches.
     */
    public static class Restriction extends Model implements Serializable {
        private static final long serialVersionUID = 43L;
        public int world;
        public int location;
    }

    public static enum Type {
        UNKNOWN,
        PERMANENT,
        ATTACK,
        DEFENSE,
        SPY_ATTACK,
        SPY_DEFENSE,
        SPEAKER,
        REGEN,
        ACTIVE_TRANSIENT,
        ASSET,
        INVITATION,
        GUILD_PERMANENT,
        PERMANENT_PUBLIC,
        EQUIPMENT,
        AVATAR,
        GUILD_ITEM,
        MAGIC_BOX,
        GIFT_BOMB_STORE,
        BUILDING_TOKEN,
        EVENT_PROGRESS,
        GUILD_AVATAR,
        GUILD_ACTIVE_TRANSIENT,
        GUILD_CONSUME_ON_PURCAHSE,
        GUILD_GROUP_MISSION_ITEM,
        TIMER_BOX,
        EGG_BOX,
        PET_FOOD,
        SPEEDUP,
        STICKER,
        CHAT_GAME;

        /** Convert int to Type */
        public static Type fromInt(int value) {
            // The numeric code is the declaration index, so inserting or reordering constants
            // changes how stored codes decode. There are 30 constants, so a code of 30 or a
            // negative code decodes to UNKNOWN.
            try {
                return VALUES[value];
            } catch (IndexOutOfBoundsException e) {
                return UNKNOWN;
            }
        }

        public static int toInt(Type type) {
            return type.ordinal();
        }

        /**
         * values() builds a new array on every call, so the array is cached once and reused by
         * fromInt.
         */
        private static final Type[] VALUES = values();
    }

    public static enum SortType {
        UNKNOWN,
        PERMANENT,
        ATTACK,
        DEFENSE,
        SPY_ATTACK,
        SPY_DEFENSE,
        SPEAKER,
        PERMANENT_PAID,
        ATTACK_PAID,
        DEFENSE_PAID,
        SPY_ATTACK_PAID,
        SPY_DEFENSE_PAID,
        REGEN,
        PERMANENT_RESET,
        MITHRIL,
        ABILITY_MITHRIL,
        STAT_MITHRIL,
        VANITY_MITHRIL,
        INVITATION,
        ACHIEVEMENT_BONUS,
        SORT_SHOWCASE_ITEM,
        PERMANENT_MITHRIL,
        ATTACK_MITHRIL,
        DEFENSE_MITHRIL,
        SPY_ATTACK_MITHRIL,
        SPY_DEFENSE_MITHRIL,
        PERMANENT_DROP,
        ATTACK_DROP,
        DEFENSE_DROP,
        SPY_ATTACK_DROP,
        SPY_DEFENSE_DROP,
        AVATAR,
        CLAN,
        MATERIALS,
        GROUP_MISSION_TOKEN_DROP,
        ACTIVE_TRANSIENT_DROP,
        ACTIVE_TRANSIENT_DATE,
        BUILDING_TOKEN,
        EVENT_PROGRESS,
        CASTLE_ITEM, // image is taken from base ID
        VIP_ITEM,
        GUILD_AVATAR,
        STICKER,
        CHIBI,
        SOCIAL_ITEM,
        SHARD,
        PREMIUM_ITEM,
        FURNI_UPGRADE_MATERIAL,
        CHAT_GAME,
        AUGMENTER_MEDAL,
        TRADER_TOKEN_BUNDLES,
        KEYS_ACTIVATORS;


        /** Convert int to SortType */
        public static SortType fromInt(int value) {
            // Works like Type.fromInt, but an out-of-range code is also written to the debug log
            // before UNKNOWN is returned.
            try {
                return VALUES[value];
            } catch (IndexOutOfBoundsException e) {
                DebugLog.d(Item.class.getCanonicalName(), "received out-of-bounds SortType");
                return UNKNOWN;
            }
        }

        public static int toInt(SortType sortType) {
            return sortType.ordinal();
        }

        /**
         * Only these three sorts count. MITHRIL itself and the PERMANENT_MITHRIL to
         * SPY_DEFENSE_MITHRIL sorts return false.
         */
        public boolean isMithril() {
            return
                    this == ABILITY_MITHRIL ||
                            this == STAT_MITHRIL ||
                            this == VANITY_MITHRIL ;
        }

        /**
         * REGEN counts as paid, together with the five sorts ending in _PAID.
         */
        public boolean isPaid() {
            return
                    this == PERMANENT_PAID ||
                            this == ATTACK_PAID ||
                            this == DEFENSE_PAID ||
                            this == SPY_ATTACK_PAID ||
                            this == SPY_DEFENSE_PAID ||
                            this == REGEN;
        }

        private static final SortType[] VALUES = values();
    }

    /**
     * Each slot carries an explicit id from 1 to 13. Lookups go by that id, not by ordinal.
     */
    public static enum EquipmentLocation {
        HEAD(1),
        BODY(2),
        SHOULDERS(3),
        ARMS(4),
        GLOVES(5),
        LEGS(6),
        FEET(7),
        MAIN_HAND(8),
        OFF_HAND(9),
        TRINKET(10),
        RING_1(11),
        RING_2(12),
        AVATAR(13)
        ;

        private int equipment_location_id;

        private EquipmentLocation(int inEquipment_location_id) {
            this.equipment_location_id = inEquipment_location_id;
        }

        public int getEquipmentLocationId() {
            return this.equipment_location_id;
        }

        /**
         * Scans linearly and returns null for any id without a slot, for example 0 or 14, so
         * callers must handle null.
         */
        public static EquipmentLocation fromInt(int equipmentLocationId) {
            for( EquipmentLocation e : EquipmentLocation.values() )
                if(e.getEquipmentLocationId() == equipmentLocationId ) return e;
            return null;
        }

        public static int fromEquipmentLocation(EquipmentLocation equipmentLocation) {
            return equipmentLocation.getEquipmentLocationId();
        }
    }

    public int id;

    public String name;

    public long cost;

    @JsonModel.Optional
    public double attack = 0;

    @JsonModel.Optional
    public double defense = 0;

    @JsonModel.Optional
    public double spyAttack = 0;

    @JsonModel.Optional
    public double spyDefense = 0;

    @JsonModel.Optional @JsonModel.JsonKey("percentage")
    public boolean isPercentage;

    /**
     * A value of 0 means no limit; see getMaxCount.
     */
    public int maxCount;

    // lowercase name cache, see getNameForComparison()
    protected String nameForComparison;

    // 0 = inventory
    // 1 = equipment
    @JsonModel.Optional
    public ImmutableList<Restriction> restrictions;

    /**
     * Read only through isActive, which also applies the start and end window.
     */
    private boolean active;
    /**
     * Server-time bounds for isActive. A null bound leaves that side of the window open.
     */
    public Long activeStartDate = null;
    public Long activeEndDate = null;

    @JsonModel.Optional
    public Integer level;

    @JsonModel.Optional
    public boolean relationshipOnly = false;

    @JsonModel.Optional
    public boolean tradeable;

    public boolean recommended = false;

    @JsonModel.Optional
    public int sortRank;

    /**
     * Raw codes decoded by getSortType and getType. loadFromJSON also reads type to decide on
     * transient effects.
     */
    protected int sortType;

    protected int type;

    @JsonModel.Optional
    public boolean event_progress_item;

    @JsonModel.Optional
    public int lifetime = 0;

    @JsonModel.Optional
    public boolean gift;

    @JsonModel.Optional
    public boolean regift;

    @JsonModel.Optional
    public int clanSlot;

    @JsonModel.Optional
    public boolean adultContent;

    /**
     * These fields and the conversion and combination maps are built in loadFromJSON, not by the
     * base loader.
     */
    @JsonModel.NotJson
    public ImmutableMap<String, TransientData> transientEffectsData;

    @JsonModel.NotJson
    public ImmutableSet<TransientType> transientEffects;

    @JsonModel.NotJson
    public Deconstruct deconstruct;

    @JsonModel.Optional
    public int unlockAchievementId = 0;

    @JsonModel.Optional
    public int unlockAchievementLevel;

    @JsonModel.Optional
    public Long sortDate = null;

    @JsonModel.Optional
    public ImmutableList<Integer> recipePart;

    @JsonModel.Optional
    public Integer baseId;

    @JsonModel.Optional
    public String tint;

    @JsonModel.Optional
    public String highlightText;

    @JsonModel.Optional
    public String typeText;

    @JsonModel.Optional
    public String assetName;

    @JsonModel.Optional
    public String mediaPath;

    @JsonModel.Optional
    public long boxCostAmount;

    /**
     * A 1-based code decoded by getBoxCostType; 0 decodes to null.
     */
    @JsonModel.Optional
    protected int boxCostType;

    @JsonModel.Optional
    public ImmutableList<Integer> speedupType;

    @JsonModel.Optional
    public Integer speedupDuration;

    @JsonModel.Optional
    public Integer timerBoxDuration;

    @JsonModel.Optional
    public String classDescription;
    @JsonModel.Optional
    public Integer achievementGroupId;

    @JsonModel.Optional
    public double pvpPlunder;
    @JsonModel.Optional
    public double pvePlunder;
    @JsonModel.Optional
    public Integer dailyLimit;
    @JsonModel.Optional
    public double plunder;

    @JsonModel.Optional
    public List<Integer> restrictionGroups;

    @JsonModel.Optional
    public String avatarIconBadge;
    @JsonModel.Optional
    public List<String> stickerNames;

    @JsonModel.Optional
    public ImmutableList<Integer> boxIds;

    @JsonModel.Optional
    public Integer transmuteFromId;

    @JsonModel.Optional
    public Integer maxActiveCount;

    @JsonModel.Optional
    public Integer transmuteToId;

    @JsonModel.Optional
    public ImmutableMap<Integer, ConversionLookup> upgradeMap;

    public static class ConversionLookup extends Model implements Serializable {
        private static final long serialVersionUID = 1L;
        public int itemId;
        public int conversionId;
    }

    @JsonModel.NotJson
    public ImmutableMap<Integer, Combination> combinationMap;

    @JsonModel.NotJson
    public ImmutableMap<Integer, Conversion> conversionMap;

    public int pointsCost;

    @JsonModel.Optional
    public Integer defaultConversionId;

    @JsonModel.Optional
    public Integer collectionPackId;

    /**
     * Optional second limit. getMaxCount merges it with maxCount.
     */
    @JsonModel.Optional
    public Integer baseMaxCount;

    /**
     * Without baseMaxCount, maxCount is returned as is, including 0. Otherwise the two are merged:
     * maxCount 5 and baseMaxCount 3 give 3, and maxCount 0 and baseMaxCount 3 give 3.
     */
    public int getMaxCount() {
        return baseMaxCount == null ? maxCount : getMaxCount( maxCount, baseMaxCount );
    }

    @JsonModel.Optional
    public Integer boxCostItemId;

    /**
     * Bit set filled from the applicable_actions section in loadFromJSON.
     */
    @JsonModel.NotJson
    public int applicableActions = 0;

    // 0 means no limit, otherwise the smaller of the two limits applies
    private int getMaxCount( int i, int j ){
        // When both limits are 0, j is returned, which is 0 and still means no limit.
        if (i == 0) {
            return j;
        }
        else if (j == 0) {
            return i;
        }
        else {
            // Example: limits 5 and 3 give 3.
            return Math.min(i, j);
        }
    }

    /**
     * speedupType must be non-null here. Duplicate codes collapse in the returned set.
     */
    public Set<Integer> getSpeedupType() {
        return ImmutableSet.copyOf(speedupType);
    }

    @JsonModel.Optional
    public boolean isPlayerChoiceBox;

    @JsonModel.Optional
    public ImmutableList<Long> costPerCount;

    @JsonModel.Optional
    public Integer showcaseFilterType;

    @JsonModel.Optional
    public Integer prizeRewardTokenBonusPercentage;

    @JsonModel.Optional
    public ImmutableList<Integer> ebQuestRestrictions;

    @JsonModel.Optional
    public ImmutableList<Integer> storeQuestRestrictions;


    /**
     * Example: cost 100 with pointsCost 0 is sellable. Any nonzero pointsCost makes the item
     * unsellable, whatever its cost.
     */
    public boolean isSellable() {
        return cost > 0 && pointsCost == 0;
    }

    /**
     * A null restriction list means the item is not a timer box. Otherwise a single restriction in
     * world 3 is enough.
     */
    public boolean isTimerBox() {
        if (restrictions == null)
            return false;
        for (Restriction restriction : restrictions)
            if (restriction.world == TIMER_BOX_WORLD)
                return true;
        return false;
    }
    public boolean isKey() {
        // Only the presence of boxIds counts, so an empty list still marks the item as a key.
        return boxIds != null;
    }

    public boolean isBox() {
        return collectionPackId != null;
    }

    /**
     * Reads the current user's content settings from the shared application each time it is
     * called. getDescription uses the result to blank the text.
     */
    public boolean shouldAgeGate() {
        return adultContent && !SquidApplication.sharedApplication.contentSettingsStore.getUserContentSettings().viewAdultContentEnabled;
    }

    /**
     * Both bounds are inclusive: a server time equal to the start or the end still passes. Outside
     * the window the item is inactive, whatever the stored flag says.
     */
    public boolean isActive() {
        long now = SquidApplication.sharedApplication.getCurrentServerTime();
        if (activeStartDate != null && now < activeStartDate)
            return false;
        if (activeEndDate != null && now > activeEndDate)
            return false;
        return active;
    }

    public int getImageId(){
        // For CASTLE_ITEM the image comes from baseId, which is unboxed here, so those items must
        // have baseId set.
        return getSortType() == SortType.CASTLE_ITEM ? baseId : id ;
    }

    /**
     * Computed lazily and never reset, so a later change to name is not reflected. name must be
     * non-null, and the lowercasing uses the default locale.
     */
    public String getNameForComparison() {
        if (nameForComparison == null) {
            nameForComparison = name.toLowerCase();
        }
        return nameForComparison;
    }
    /**
     * conversionMap must already be built, either by loadFromJSON or by the NonexistentItem
     * constructor.
     */
    public boolean hasMarketplaceConversion() {
        return (defaultConversionId != null) && (conversionMap.size() > 0) && (conversionMap.containsKey(defaultConversionId));
    }

    public BoxCostType getBoxCostType() {
        return BoxCostType.fromInt(boxCostType);
    }

    public static enum BoxCostType {
        BOX_COST_ITEM,
        BOX_COST_POINT,
        BOX_COST_BALANCE;

        /** Convert int to BoxCostType */
        public static BoxCostType fromInt(int value) {
            // Codes 1, 2 and 3 map to ITEM, POINT and BALANCE. Code 0, the default when the key is
            // absent, gives index -1, which is caught and returns null, as does any code above 3.
            try {
                return values()[value - 1];
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
        }
    }

    /**
     * Read through getDescription, which returns an empty string when the item is age-gated.
     */
    protected String description;

    @Override
    public int compareTo(@NonNull Item item){
        // Comparing mutates both items by replacing a null sortDate with 0, so afterwards both
        // dates are non-null.
        if(sortDate == null) sortDate = 0l;
        if(item.sortDate == null) item.sortDate = 0l;

        // Orders ascending by sortRank, then sortDate, then id. Distinct ids therefore never
        // compare as equal.
        return ComparisonChain.start()
                .compare(this.sortRank, item.sortRank)
                .compare(this.sortDate, item.sortDate)
                .compare(this.id, item.id)
                .result();
    }

    public int compareByName(@NonNull Item item) {
        if(sortDate == null) sortDate = 0l;
        if(item.sortDate == null) item.sortDate = 0l;

        // The lowercase name comes first, so "apple" and "Apple" tie and fall through to date and
        // id.
        return ComparisonChain.start()
                .compare(this.getNameForComparison(), item.getNameForComparison())
                .compare(this.sortDate, item.sortDate)
                .compare(this.id, item.id)
                .result();
    }

    /**
     * Items with flat stats sort before percentage items, because false compares below true.
     * Within each group the four stats are summed: attack 10 and defense 5 give 15.
     */
    public int compareByStats(@NonNull Item item) {
        if(sortDate == null) sortDate = 0l;
        if(item.sortDate == null) item.sortDate = 0l;

        double statsOne = this.defense + this.spyDefense + this.attack + this.spyAttack;
        double statsTwo = item.defense + item.spyDefense + item.attack + item.spyAttack;

        return ComparisonChain.start()
                .compare(this.isPercentage, item.isPercentage)
                .compare(statsOne, statsTwo)
                .compare(this.sortDate, item.sortDate)
                .compare(this.id, item.id)
                .result();
    }

    public int compareByDate(@NonNull Item item) {
        if(sortDate == null) sortDate = 0l;
        if(item.sortDate == null) item.sortDate = 0l;

        // Uses the same keys in the same order as compareTo.
        return ComparisonChain.start()
                .compare(this.sortRank, item.sortRank)
                .compare(this.sortDate, item.sortDate)
                .compare(this.id, item.id)
                .result();
    }

    public int compareByCost(@NonNull Item item) {
        if(sortDate == null) sortDate = 0l;
        if(item.sortDate == null) item.sortDate = 0l;

        // pointsCost is compared before cost, so an item with any points price sorts after every
        // item priced only in cost.
        return ComparisonChain.start()
                .compare(this.pointsCost, item.pointsCost)
                .compare(this.cost, item.cost)
                .compare(this.sortDate, item.sortDate)
                .compare(this.id, item.id)
                .result();
    }

    /**
     * AVATAR items sort after everything else, and among themselves the compareTo order is
     * reversed. PERMANENT_PUBLIC items sort after the other non-avatar types. Any other pair of
     * different types falls back to compareTo, so those types are not grouped. Example: AVATAR
     * against PERMANENT_PUBLIC returns 1, because the AVATAR check runs first.
     */
    public int compareByType(@NonNull Item item) {
        Type thisType = getType();
        Type itemType = item.getType();
        int otherTypeCmp;

        if (thisType == itemType) {
            otherTypeCmp = compareTo(item);
            return thisType == Type.AVATAR ? -otherTypeCmp : otherTypeCmp;
        }
        if (thisType == Type.AVATAR) {
            return 1;
        }
        if (itemType == Type.AVATAR) {
            return -1;
        }
        if (thisType == Type.PERMANENT_PUBLIC) {
            return 1;
        }
        if (itemType == Type.PERMANENT_PUBLIC) {
            return -1;
        }

        return compareTo(item);
    }

    /**
     * Collections are gathered in local builders and assigned only after parsing finishes, so a
     * JSONException leaves the four maps and sets as they were. deconstruct and applicableActions
     * are written during parsing, and applicableActions is OR-ed into any bits it already holds.
     */
    @Override
    public void loadFromJSON(JSONObject json) throws ModelException {
        super.loadFromJSON(json);
        ImmutableMap.Builder<Integer, Conversion> conversions = ImmutableMap.builder();
        ImmutableMap.Builder<Integer, Combination> combinations = ImmutableMap.builder();
        ImmutableSet.Builder<TransientType> transientEffects = ImmutableSet.builder();
        ImmutableMap.Builder<String, TransientData> transientEffectsData = ImmutableMap.builder();

        try {
            // isNull is true for a missing key as well as for JSON null, so absent sections are
            // simply skipped.
            if(!json.isNull(JsonKeys.CONVERSION_MAP)) {
                JSONObject jsonConversions = json.getJSONObject(JsonKeys.CONVERSION_MAP);
                Iterator<String> iConversions = jsonConversions.keys();

                while(iConversions.hasNext()) {
                    Conversion.Builder builder = new Conversion.Builder();
                    String key = iConversions.next();
                    JSONObject jsonConversion = jsonConversions.getJSONObject(key);

                    // output_count and input_items are required in each conversion; if either is
                    // missing, the JSONException becomes a ModelException.
                    builder.setOutputCount(jsonConversion.getInt(JsonKeys.OUTPUT_COUNT));

                    JSONArray jsonItemsArray = jsonConversion.getJSONArray(JsonKeys.INPUT_ITEMS);

                    for(int j = 0; j < jsonItemsArray.length(); j++) {
                        JSONObject jsonItem = jsonItemsArray.getJSONObject(j);

                        builder.addItem(jsonItem.getInt(JsonKeys.ITEM_ID), jsonItem.getInt(JsonKeys.COUNT));
                    }

                    // Keys are parsed with Integer.valueOf. A non-numeric key throws
                    // NumberFormatException, which the JSONException handler does not catch.
                    conversions.put(Integer.valueOf(key), builder.build());
                }
            }

            if(!json.isNull(JsonKeys.COMBINATION_MAP)) {
                JSONObject combinationMap = json.getJSONObject(JsonKeys.COMBINATION_MAP);
                Iterator<String> iCombinationMap = combinationMap.keys();

                while(iCombinationMap.hasNext()) {
                    Combination.Builder builder = new Combination.Builder();
                    String key = iCombinationMap.next();
                    JSONObject jsonCombination = combinationMap.getJSONObject(key);

                    builder.setItemId(jsonCombination.getInt(JsonKeys.ITEM_ID));
                    builder.setConversionId(jsonCombination.getInt(JsonKeys.CONVERSION_ID));

                    combinations.put(Integer.valueOf(key), builder.build());
                }
            }

            if(!json.isNull(JsonKeys.DECONSTRUCT)) {
                deconstruct = Deconstruct.buildFromJson(json.getJSONObject(JsonKeys.DECONSTRUCT));
            }

            // bit flags of the actions this item applies to
            if(!json.isNull(JsonKeys.ACTIONS)){
                JSONObject actions = json.getJSONObject(JsonKeys.ACTIONS);
                if(!actions.isNull("attack")){
                    applicableActions |= 1;
                }
                if(!actions.isNull("spy_attack")){
                    applicableActions |= 2;
                }
                if(!actions.isNull("mission_attack")){
                    applicableActions |= 0x10;
                }
                if(!actions.isNull("mission_spy_attack")){
                    applicableActions |= 0x20;
                }
                if(!actions.isNull("group_mission_attack")){
                    applicableActions |= 4;
                }
                if(!actions.isNull("group_mission_spy_attack")){
                    applicableActions |= 8;
                }
            }
            // Uses the type code as it stands after the base loading, so only ACTIVE_TRANSIENT
            // items get effects.
            if(Type.fromInt(type) == Type.ACTIVE_TRANSIENT){
                // && binds tighter than ||, so either a positive attack or a positive defense adds
                // the attack effect. getInt truncates fractional numbers, so 0.5 counts as 0.
                if(!json.isNull(JsonKeys.ATTACK) && json.getInt(JsonKeys.ATTACK) > 0
                        || !json.isNull(JsonKeys.DEFENSE) && json.getInt(JsonKeys.DEFENSE) > 0) {
                    transientEffects.add(TransientType.TRANSIENT_EFFECT_STAT_ATTACK);
                }
                if(!json.isNull(JsonKeys.SPY_ATTACK) && json.getInt(JsonKeys.SPY_ATTACK) > 0
                        || !json.isNull(JsonKeys.SPY_DEFENSE) && json.getInt(JsonKeys.SPY_DEFENSE) > 0) {
                    transientEffects.add(TransientType.TRANSIENT_EFFECT_STAT_SPY);
                }
                if(!json.isNull(JsonKeys.CHAT_MESSAGE_RGB_EFFECT)) {
                    transientEffects.add(TransientType.TRANSIENT_EFFECT_VANITY);
                }
                if(!json.isNull(JsonKeys.CLAN_MEMBER_HIDING_EFFECT)){
                    transientEffects.add(TransientType.TRANSIENT_EFFECT_ALLY);
                }
                // The damage effect is recorded twice: in the effect set, and in the data map
                // under the JSON key, holding its proc rate and multiplier.
                if(!json.isNull(JsonKeys.BALANCE_LOSS_MULTIPLIER_EFFECT)) {
                    JSONObject data = json.getJSONObject(JsonKeys.BALANCE_LOSS_MULTIPLIER_EFFECT);
                    double procRate = data.getDouble(JsonKeys.PROC_RATE);
                    double multiplier = data.getDouble(JsonKeys.MULTIPLIER);
                    transientEffects.add(TransientType.TRANSIENT_EFFECT_DAMAGE);
                    transientEffectsData.put(JsonKeys.BALANCE_LOSS_MULTIPLIER_EFFECT, new TransientData(TransientType.TRANSIENT_EFFECT_DAMAGE, procRate, multiplier));
                }
            }

        } catch (JSONException e) {
            // Any missing or mistyped field is reported as a localized ModelException that wraps
            // the cause.
            throw new ModelException(ActivityUtils.tr(R.string.error_item_format), e);
        }

        this.conversionMap = conversions.build();
        this.combinationMap = combinations.build();
        this.transientEffects = transientEffects.build();
        this.transientEffectsData = transientEffectsData.build();

    }

    /**
     * Placeholder item for an id with no loaded data. It gets PERMANENT type and sort codes, and
     * empty conversion and effect collections so lookups over them return nothing. combinationMap
     * and deconstruct are not set.
     */
    public static class NonexistentItem extends Item {
        public NonexistentItem(int id) {
            super();

            this.id = id;
            name = "Unknown - Reopen Game";
            description = "Unknown Item - Reopen Game";
            type = Type.PERMANENT.ordinal();
            sortType = SortType.PERMANENT.ordinal();

            this.conversionMap = ImmutableMap.of();
            this.transientEffects = ImmutableSet.of();
            this.transientEffectsData = ImmutableMap.of();
        }
    }
        public boolean isTransmutable() {
        return transmuteToId != null;
    }
    public Item.SortType getSortType() {
        return Item.SortType.fromInt(sortType);
    }
    public Item.Type getType() {
        return Item.Type.fromInt(type);
    }

    /**
     * Returns the location of the first restriction in the given world, for example
     * EQUIPMENT_WORLD, or null if no restriction matches or the list is null.
     */
    public Integer getLocationId(int world) {
        if (restrictions != null) {
            for(Item.Restriction restriction : restrictions) {
                if(restriction.world == world) {
                    return restriction.location;
                }
            }
        }
        return null;
    }

    public String getDescription(){
       return shouldAgeGate() ? "" : description;
    }

    /**
     * Adds up the count of this input across every conversion that uses it. Example: two
     * conversions each needing 3 of item 7 give 6 for item 7, and 0 if none use it.
     */
    public int getCostWithInputItem(int itemId) {
        Integer cost = 0;
        for (Map.Entry<Integer, Conversion> conversionEntry : conversionMap.entrySet()) {
            if(!conversionEntry.getValue().getItems().containsKey(itemId)) continue;
            cost +=  conversionEntry.getValue().getItems().get(itemId);
        }
        return cost;
    }

    /**
     * Returns the first matching conversion id in the map's iteration order, or -1 if no
     * conversion takes the item.
     */
    public int getConversionIdWithInputItem(int itemId) {
        for (Map.Entry<Integer, Conversion> conversionEntry : conversionMap.entrySet()) {
            if(!conversionEntry.getValue().getItems().containsKey(itemId)) continue;
            return conversionEntry.getKey();
        }
        return -1;
    }

    /**
     * The parameter id hides the item's own id field. The result is the full input map of the
     * first conversion that lists id, or an empty map.
     */
    public ImmutableMap<Integer, Integer> getRequirementMap(int id) {
        HashMap<Integer, Integer> requirements = new HashMap<Integer, Integer>();

        for(Integer conversionId : conversionMap.keySet()) {
            Conversion conversion = conversionMap.get(conversionId);
            if(conversion.getItems().keySet().contains(id)) {
                return conversion.getItems();
            }
        }
        return ImmutableMap.of();
    }

    /**
     * JSON key names that loadFromJSON reads directly, outside the base loader.
     */
    private static class JsonKeys {
        private static final String BALANCE_LOSS_MULTIPLIER_EFFECT = "balance_loss_multiplier_effect";
        private static final String MULTIPLIER = "multiplier";
        private static final String PROC_RATE = "proc_rate";
        private static final String CHAT_MESSAGE_RGB_EFFECT = "chat_message_rgb_effect";
        private static final String ATTACK = "attack";
        private static final String DEFENSE = "defense";
        private static final String SPY_ATTACK = "spy_attack";
        private static final String SPY_DEFENSE = "spy_defense";
        private static final String DECONSTRUCT = "deconstruct";
        private static final String CONVERSION_MAP = "conversion_map";
        private static final String OUTPUT_COUNT = "output_count";
        private static final String INPUT_ITEMS = "input_items";
        private static final String COMBINATION_MAP = "combination_map";
        private static final String ITEM_ID = "item_id";
        private static final String CONVERSION_ID = "conversion_id";
        private static final String ACTIONS = "applicable_actions";
        private static final String CLAN_MEMBER_HIDING_EFFECT = "clan_member_hiding_effect";
        private static final String COUNT = "count";
    }
}
