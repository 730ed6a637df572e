/*
 * Keeps the player's items as a client-side cache filled from server responses. Items are stored
 * by item type and then item id, with side tables for transient-effect expiry times,
 * equipment-slot last-checked times, max slots per timer position, companions and skins, timer
 * boxes and timer pets, unread and pinned ids, buy counts and lowland bonus buckets. The
 * constructor registers two response hooks. "user_items" payloads replace whole typed maps through
 * update, and "user_item_updates" payloads merge single items through updateInventory. Queries
 * read these maps, filter by existsAt at the current server time and often by inventory count, and
 * look up static definitions in the TechTree. Item changes go through Observable's
 * setChanged/notifyObservers. Locking is per collection, taken by the writers and by some readers.
 */
package ata.squid.core.models.player;

import android.content.res.Resources;

import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.clients.ResponseHooks;
import ata.core.meta.JSONObjects;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.companion.CompanionLevelTrack;
import ata.squid.core.models.companion.CompanionRequirementTrack;
import ata.squid.core.models.companion.CompanionType;
import ata.squid.core.models.companion.UserCompanion;
import ata.squid.core.models.companion.UserCompanionSkin;
import ata.squid.core.models.tech_tree.EquipmentLocationConfig;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.tech_tree.TechTree;
import ata.squid.core.models.tech_tree.TransientType;
import ata.squid.core.stores.AccountStore;
import ata.squid.pimd.R;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.SortedMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance itself is the hook for "user_items"; it extends Observable so that views can react
 * when item maps change.
 */
public class Inventory extends Observable  implements ResponseHooks.Hook
{
	/**
	 * Inner rather than static so it can reach the enclosing inventory; it handles the
	 * "user_item_updates" section, which carries item deltas rather than a full inventory.
	 */
	public class UserItemUpdater implements ResponseHooks.Hook
	{
		/**
		 * Only Inventory creates this, once, in its constructor when registering the hook.
		 */
		private UserItemUpdater() {}

		@Override
		public String friendlyName()
		{
			return "User item updater";
		}
		
		@Override
		public void responseHookTriggered(JSONObject data)
			throws JSONException, RemoteClient.FriendlyException
		{
			// The payload is parsed into an InventoryUpdate, and each of its PlayerItems is merged
			// one by one under the items lock.
			Inventory.this.updateInventory(Model.create(InventoryUpdate.class, data));
		}
	}

	// This is a map of item types, and for each type, a map of the player's items by item id
	private final Map<Item.Type, Map<Integer, PlayerItem>> items;
	/**
	 * For each item type, the latest expireDate seen for each transient type; update rebuilds a
	 * type's map, and updateItem only raises values.
	 */
	private final Map<Item.Type, Map<TransientType, Long>> transientEffects;
	/**
	 * Unordered list of (world, location, lastChecked) records, searched linearly; writers
	 * synchronize on the list itself.
	 */
	private final List<EquipmentSlot> equipmentSlots;
	/**
	 * Keyed by the MaxSlot position, which is matched against TimerBoxPosition.value; a missing
	 * key reads as 1 slot in maxSlotsAtLocation.
	 */
	private final Map<Integer, MaxSlot> maxSlots;
	/**
	 * Keyed by companion type id and then companion id; type 1 is read as pets by getPets, getPet
	 * and getEquippedPets.
	 */
	private final Map<Integer, Map<Integer, UserCompanion>> userCompanions;
	/**
	 * Keyed by timerBoxItemId; replaced wholesale by updateTimerPets.
	 */
	private final Map<Integer, TimerBox> timerPets;
	/**
	 * Keyed by companion type id and then skin id; only ever added to or overwritten.
	 */
	private final Map<Integer, Map<Integer, UserCompanionSkin>> companionSkins;
	private final HashSet<Integer> unreadItems;
	/**
	 * Keyed by item id; entries are added or overwritten and never cleared here.
	 */
	private final Map<Integer, UserBuyItemCount> userBuyItemCounts;
	private final HashSet<Integer> pinnedItems;
	/**
	 * Timer-box item id, then position value, then the list of boxes at that position.
	 */
	private final Map<Integer, Map<Integer, List<TimerBox>>> timerBoxes;
	/**
	 * Stays null until updateLowlandStatsBuckets runs; keys are stat thresholds and values are
	 * bonuses, and the sorted order is what the head/tail lookups rely on.
	 */
	private SortedMap<Long, Double> lowlandEquipmentBuckets;

	private final Map<Integer, PlayerItem> newEquipment;

	/**
	 * The source of every item definition (type, sort type, restrictions, flags); the player maps
	 * hold only owned state.
	 */
	private final TechTree techTree;
	
	public Inventory(TechTree techTree, AccountStore store)
	{
		this.techTree = techTree;
		items = Maps.newHashMap();
		transientEffects = Maps.newHashMap();
		equipmentSlots = new ArrayList<EquipmentSlot>();
		maxSlots = Maps.newHashMap();

		userCompanions = Maps.newHashMap();
		timerPets = Maps.newHashMap();
		companionSkins = Maps.newHashMap();

		unreadItems = Sets.newHashSet();
		userBuyItemCounts = Maps.newHashMap();
		pinnedItems = Sets.newHashSet();
		timerBoxes = Maps.newHashMap();
		newEquipment = Maps.newHashMap();

		// Registration happens per instance, so every Inventory built also subscribes to both
		// response sections.
		ResponseHooks.register("user_items", this);
		ResponseHooks.register("user_item_updates", new UserItemUpdater());
	}
	
	/**
	 * Returns true as soon as a direct restriction names the location or a restriction group is
	 * accepted by the tech tree for it. Items with neither restrictions nor groups fit no
	 * location.
	 */
	private boolean checkIfIsValidEquipmentForLocation(Item eqp, int location) {
		if (eqp.restrictions != null) {
			for (Item.Restriction restriction : eqp.restrictions) {
				if (location == restriction.location) {
					return true;
				}
			}
		}
		if (eqp.restrictionGroups != null) {
			for (Integer restrictionGroup : eqp.restrictionGroups) {
				if (techTree.checkIfIsValidPlacement(restrictionGroup, 1, location)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Appends to the caller's list without clearing it, so calling this twice adds duplicates. It
	 * keeps items whose definition has the sort type, whose inventory count is positive and which
	 * exist now.
	 */
	public void addInventoryItemsToList(Item.SortType sortType, List<PlayerItem> items) {
		int serverTime = SquidApplication.sharedApplication.getCurrentServerTime();
		for (Map.Entry<Item.Type, Map<Integer, PlayerItem>> entry : this.items.entrySet()) {
			for (PlayerItem playerItem : entry.getValue().values()) {
				// The definition is read without a null check, so every cached id needs a
				// tech-tree entry; update drops ids the tech tree lacks.
				if (techTree.getItem(playerItem.id).getSortType() == sortType) {
					if (playerItem.getInventoryCount() > 0
							&& playerItem.existsAt(serverTime)) {
						items.add(playerItem);
					}
				}
			}
		}
	}
	
	/**
	 * Unlike addInventoryItemsToList, this keeps items with zero inventory count and filters only
	 * on existence at the current server time.
	 */
	public void addItemsToList(Item.Type typeType, List<PlayerItem> list) {
		Map<Integer, PlayerItem> typedItems = items.get(typeType);
		int serverTime = SquidApplication.sharedApplication.getCurrentServerTime();
		if (typedItems != null) {
			for (PlayerItem item : typedItems.values()) {
				if (item.existsAt(serverTime)) {
					list.add(item);
				}
			}
		}
	}

	/**
	 * Takes the free slots as max minus occupied, then requires both a free slot and at least as
	 * many distinct items of the type as free slots. Example: max 3 with 1 box gives 2 free;
	 * owning 2 distinct items returns true, owning 1 returns false.
	 */
	public boolean areThereAvailableTimerItemSlots(Item.Type itemType, TimerBox.TimerBoxPosition at)
	{
		Integer currentBoxes = 0;
		Collection<TimerBox> itemsAtLocation = getAllTimerItemsAtLocation(at);
		if(itemsAtLocation != null)
		{
			// The occupied count stays 0 when the position yields no list.
			currentBoxes = itemsAtLocation.size();
		}

		int availableSlots = maxSlotsAtLocation(at) - currentBoxes;

		// if you do not have enough of the item to fill the free slots, you cannot actually do anything
		if(getUniqueItemCount(itemType) >= availableSlots && getAllTimerItemsAtLocation(at).size() < maxSlotsAtLocation(at))
		{
			return true;
		}
		return false;
	}

	// function to check if there are ready items AT A LOCATION
	public boolean areThereTimerItemsReadyToOpen(TimerBox.TimerBoxPosition at)
	{
		// Returns on the first ready box; an empty position gives false.
		for(TimerBox timerbox : getAllTimerItemsAtLocation(at))
		{
			if(timerbox.isReadyToOpen())
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Copies the last checked times onto the known slots and adds the slots that are not known yet.
	 * @param equipmentLocationList
	 */
	public void bulkUpdateEquipmentLocationLatest(List<EquipmentSlot> equipmentLocationList)
	{
		// Indexes the incoming slots by world and then location, so matching each known slot costs
		// two lookups; a later incoming slot with the same pair overwrites an earlier one.
		HashMap<Integer, HashMap<Integer, EquipmentSlot>> modelBuckets = new HashMap<Integer, HashMap<Integer, EquipmentSlot>>();
		// group the new slots by world, then by location
		for (EquipmentSlot equipmentSlotModel : equipmentLocationList) {
			if (!modelBuckets.containsKey(equipmentSlotModel.world)) {
				modelBuckets.put(equipmentSlotModel.world, new HashMap<Integer, EquipmentSlot>());
			}
			modelBuckets.get(equipmentSlotModel.world).put(equipmentSlotModel.location, equipmentSlotModel);
		}
		
		//Iterate through the models and create or modify the entry
		HashSet<EquipmentSlot> updatedSlots = new HashSet<EquipmentSlot>();
		synchronized (equipmentSlots) {
			for (EquipmentSlot equipmentSlot : equipmentSlots) {
				// Once every incoming slot has matched, nothing is left to copy or append, so the
				// method returns without reaching the append loop.
				if (updatedSlots.size() == equipmentLocationList.size()) {
					return;
				}
				Map<Integer, EquipmentSlot> modelBucket = modelBuckets.get(equipmentSlot.world);
				if (modelBucket != null) {
					if (modelBucket.containsKey(equipmentSlot.location)) {
						EquipmentSlot newEquipmentSlot = modelBucket.get(equipmentSlot.location);
						// Only the timestamp is copied; the known slot object stays in the list.
						equipmentSlot.lastChecked = newEquipmentSlot.lastChecked;
						// The incoming instance is recorded, so the membership test below checks
						// the same objects that were matched.
						updatedSlots.add(newEquipmentSlot);
					}
				}
			}
			// Unmatched incoming slots are appended as given, and the list keeps those objects.
			for (EquipmentSlot updatedSlot : equipmentLocationList) {
				if (!updatedSlots.contains(updatedSlot))
				{
					equipmentSlots.add(updatedSlot);
				}
			}
		}
	}

	/**
	 * Avatar locations search avatar items and every other location searches equipment. The result
	 * is true on the first existing item that has deconstruct data, fits the location, and is
	 * either owned (inventory count above 0) or allowed by includeNotOwned.
	 */
	public boolean canDeconstructEquipmentInLocation(int location, boolean includeNotOwned) {
		Map<Integer, PlayerItem> equippableItems;
		if (Item.EquipmentLocation.fromInt(location) == Item.EquipmentLocation.AVATAR) {
			equippableItems = items.get(Item.Type.AVATAR);
		} else {
			equippableItems = items.get(Item.Type.EQUIPMENT);
		}

		if (equippableItems == null) {
			return false;
		}

		int serverTime = SquidApplication.sharedApplication.getCurrentServerTime();

		for (PlayerItem item : equippableItems.values()) {
			if (!item.existsAt(serverTime)) {
				continue;
			}
			Item eqp = techTree.getItem(item.id);
			if (eqp.deconstruct == null) {
				continue;
			}
			boolean ownedEquipment = false;
			if (item.getInventoryCount() > 0) {
				ownedEquipment = true;
			}
			if (checkIfIsValidEquipmentForLocation(eqp, location)) {
				if (!ownedEquipment && !includeNotOwned) {
					continue;
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only item-type requirements are checked, each by comparing the owned count with the required
	 * value; other requirement types are ignored. A null or empty requirement map means satisfied.
	 */
	public boolean checkCompanionRequirementsSatisfied(CompanionLevelTrack nextLevel, List<CompanionRequirementTrack> requirements)
	{
		Boolean requirementsSatisfied = true;
		// check if we have all the requirements
		Map<CompanionRequirementTrack, Integer> reqs = nextLevel.getActualRequirementValues(requirements);

		if(reqs != null && reqs.size() > 0)
		{
			for(Map.Entry<CompanionRequirementTrack, Integer> actualReq : reqs.entrySet())
			{
				// The stored requirement type is one-based relative to the enum order, hence the
				// ordinal plus one.
				if(actualReq.getKey().requirementType == CompanionRequirementTrack.RequirementType.ITEM.ordinal() + 1)
				{
					Item reqItem = techTree.getItem(actualReq.getKey().unit_id);
					int amount = actualReq.getValue();
					int amountOwned = 0;
					PlayerItem ownedItem = getItem(reqItem.id);
					// An item the player doesn't hold counts as 0 owned, so any positive
					// requirement for it fails.
					if(ownedItem != null)
					{
						amountOwned = ownedItem.getCount();
					}

					if(amountOwned < amount)
					{
						requirementsSatisfied = false;
					}
				}
			}
		}

		return requirementsSatisfied;		
	}
	
	@Override
	public String friendlyName()
	{
		return "inventory";
	}
	
	/**
	 * Flattens every item id and position into a new list, which the caller may modify.
	 */
	public Collection<TimerBox> getAllTimerBoxes()
	{
		ArrayList<TimerBox> returnBoxes = new ArrayList<TimerBox>();
		if(timerBoxes != null)
		{
			for(Map<Integer, List<TimerBox>> map : timerBoxes.values())
			{
				for(List<TimerBox> boxes : map.values())
				{
					returnBoxes.addAll(boxes);
				}
			}
		}

		return returnBoxes;
	}

	public Collection<TimerBox> getAllTimerBoxesWithSortType(Item.SortType sortType)
	{
		ArrayList<TimerBox> returnBoxes = new ArrayList<TimerBox>();
		for(Map.Entry<Integer, Map<Integer, List<TimerBox>>> entry : timerBoxes.entrySet()) {
			// The outer key is the timer-box item id, so the filter uses that item's definition.
			if (techTree.getItem(entry.getKey()).getSortType() == sortType) {
				for(List<TimerBox> boxes : entry.getValue().values()) {
					returnBoxes.addAll(boxes);
				}
			}
		}
		return returnBoxes;
	}

	public Collection<TimerBox> getAllTimerBoxesWithType(Item.Type type)
	{
		ArrayList<TimerBox> returnBoxes = new ArrayList<TimerBox>();
		for(Map.Entry<Integer, Map<Integer, List<TimerBox>>> entry : timerBoxes.entrySet()) {
			if (techTree.getItem(entry.getKey()).getType() == type) {
				for(List<TimerBox> boxes : entry.getValue().values()) {
					returnBoxes.addAll(boxes);
				}
			}
		}
		return returnBoxes;
	}

	// warning: if it's egg timer location an arraylist it will be returned
	// if pet at pet location, same in an arraylist,
	public ArrayList<TimerBox> getAllTimerItemsAtLocation(TimerBox.TimerBoxPosition location)
	{
		// BOXES and EGGS both read timerBoxes under the position value and gather boxes from every
		// item id. PET copies timerPets. Any other position gives null.
		if(location == TimerBox.TimerBoxPosition.BOXES || location == TimerBox.TimerBoxPosition.EGGS)
		{
			ArrayList<TimerBox> returnBoxes = new ArrayList<TimerBox>();
			if(timerBoxes != null)
			{
				for(Map<Integer, List<TimerBox>> map : timerBoxes.values())
				{
			
					if(map.containsKey(location.value))
					{
						List<TimerBox> timerBoxesAtLocation = map.get(location.value);

						if(timerBoxesAtLocation != null)
						{
							returnBoxes.addAll(timerBoxesAtLocation);
						}
					}
				}
			}

			return returnBoxes;
		}
		else if(location == TimerBox.TimerBoxPosition.PET)
		{
			return new ArrayList<TimerBox>(timerPets.values());
		}

		// if none of the above, just return null
		return null;
	}

	/**
	 * Returns the live values view of the pet skin map, so later updateCompanionSkins calls show
	 * through it; when no pet skins exist, it returns a fresh empty list.
	 */
	public Collection<UserCompanionSkin> getAllUserPetSkins()
	{
		synchronized(companionSkins) {
			if(companionSkins != null && companionSkins.containsKey(CompanionType.PET.value)) {
				return companionSkins.get(CompanionType.PET.value).values();
			}
		}

		return new ArrayList<UserCompanionSkin>();
	}
	
	/**
	 * The id comes from a string resource, and "-1" marks the item as unavailable. Any other value
	 * must parse as an integer, or Integer.valueOf throws NumberFormatException.
	 */
	public PlayerItem getAquaItem()
	{
		Resources r = SquidApplication.sharedApplication.getResources();
		if ("-1".equals(r.getString(R.string.aqua_item_id))) {
			return null;
		} else {
			return getItem(Integer.valueOf(r.getString(R.string.aqua_item_id)));
		}
	}
	
	/**
	 * Each bonus getter delegates to the tech tree with a stat key. The flat getters pass false
	 * and truncate the double to long, so 12.9 becomes 12; the percentage getters pass true and
	 * return the double unchanged.
	 */
	public long getAttackBonusFromEquipped(ImmutableList<PlayerItem> excludeItems) {
		return (long) techTree.getBonusFromEquipped(excludeItems, false, "attack");
	}
	
	public long getAttackBonusFromFurniture(ImmutableList<PlayerItem> excludeItems) {
		return (long) techTree.getBonusFromFurniture(excludeItems, false, "attack");
	}
	
	public long getAttackBonusFromMisc(ImmutableList<PlayerItem> excludeItems) {
		return (long) techTree.getBonusFromMisc(excludeItems, false, "attack");
	}
	
	public long getAttackBonusFromPets(ImmutableList<UserCompanion> excludeItems) {
		return (long) techTree.getBonusFromPets(excludeItems, false, "attack");
	}
	
	public double getAttackPercentageBonusFromAvatar(ImmutableList<PlayerItem> excludeItems) {
		return techTree.getBonusFromAvatar(excludeItems, true, "attack");
	}
	public double getAttackPercentageBonusFromEquipped(ImmutableList<PlayerItem> excludeItems) {
		return techTree.getBonusFromEquipped(excludeItems, true, "attack");
	}
	
	public double getAttackPercentageBonusFromFurniture(ImmutableList<PlayerItem> excludeItems) {
		return techTree.getBonusFromFurniture(excludeItems, true, "attack");
	}
	
	public double getAttackPercentageBonusFromMisc(ImmutableList<PlayerItem> excludeItems) {
		return techTree.getBonusFromMisc(excludeItems, true, "attack");
	}
	public double getAttackPercentageBonusFromPets(ImmutableList<UserCompanion> excludeItems) {
		return techTree.getBonusFromPets(excludeItems, true, "attack");
	}

	/**
	 * With a base id, the counts of all owned descendants of that base are summed. Example:
	 * descendants 5, 6 and 7, owning 3 of item 5 and 1 of item 7, gives 4. Without a base id, only
	 * this item's count is returned. Missing items count 0.
	 */
	public int getBaseItemCountForItem(int itemId)
	{
		int itemCount = 0;

		Integer baseId = techTree.getItem(itemId).baseId;

		// if the item has a base id, we get all item descendants of that base id and add up how many items we have
		// otherwise, we return the amount of the said item the player has
		if(baseId != null)
		{
			// get descendants of base id
			Collection<Item> descendantItems = techTree.getDescendantItems(baseId);
			// add up all items from descendant list
			for(Item item : descendantItems)
			{
				PlayerItem playerItem = getItem(item.id);
				if(playerItem != null)
				{
					itemCount += playerItem.getCount();
				}
			}
		}
		else
		{
			PlayerItem playerItem = getItem(itemId);
			if(playerItem != null)
			{
				itemCount = playerItem.getCount();
			}
		}

		return itemCount;
	}

	/**
	 * Counts cached entries across all types, including entries that don't exist now or have zero
	 * count; getUniqueItemCount filters by existence.
	 */
	public int getCount()
	{
		int count = 0;
		synchronized (items)
		{
			for (Map.Entry<Item.Type, Map<Integer, PlayerItem>> entry : items.entrySet())
			{
				count += entry.getValue().size();
			}
		}
		return count;
	}
	
	public long getDefenseBonusFromEquipped(ImmutableList<PlayerItem> excludeItems)
	{
		return (long) techTree.getBonusFromEquipped(excludeItems, false, "defense");
	}
	
	public long getDefenseBonusFromFurniture(ImmutableList<PlayerItem> excludeItems)
	{
		return (long) techTree.getBonusFromFurniture(excludeItems, false, "defense");
	}
	
	public long getDefenseBonusFromMisc(ImmutableList<PlayerItem> excludeItems)
	{
		return (long) techTree.getBonusFromMisc(excludeItems, false, "defense");
	}
	
	public double getDefensePercentageBonusFromEquipped(ImmutableList<PlayerItem> excludeItems)
	{
		return techTree.getBonusFromEquipped(excludeItems, true, "defense");
	}
	
	public double getDefensePercentageBonusFromFurniture(ImmutableList<PlayerItem> excludeItems)
	{
		return techTree.getBonusFromFurniture(excludeItems, true, "defense");
	}
	
	public double getDefensePercentageBonusFromMisc(ImmutableList<PlayerItem> excludeItems)
	{
		return techTree.getBonusFromMisc(excludeItems, true, "defense");
	}
	
	
	/**
	 * Returns the first avatar found with a positive equipped count; the scan follows map
	 * iteration order.
	 */
	public PlayerItem getEquippedAvatar()
	{
		ImmutableMap<Item, PlayerItem> avatars = getItems(Item.Type.AVATAR);
		for (Item item : avatars.keySet()) {
			PlayerItem avatar = avatars.get(item);
			if (avatar.getEquippedCount() > 0) {
				return avatar;
			}
		}
		return null;
	}

	public PlayerItem getEquippedEquipmentItemAtLocation(int location)
	{
		List<PlayerItem> allEquippedEquipement = getEquippedEquipmentItems();
		for(PlayerItem equipment : allEquippedEquipement)
		{
			for(Integer equippedLoc : equipment.getEquippedLocations())
			{
				// The Integer is unboxed, so locations are compared by value.
				if(equippedLoc == location)
				{
					return equipment;
				}
			}
		}

		return null;
	}
	
	public List<PlayerItem> getEquippedEquipmentItems() {
		Map<Integer, PlayerItem> equipmentItems = items.get(Item.Type.EQUIPMENT);
		List<PlayerItem> returnList = new ArrayList<PlayerItem>();
		if (equipmentItems != null) { 
			for (PlayerItem equipment : equipmentItems.values()) {
				if (equipment.getEquippedCount() > 0) {
					returnList.add(equipment);
				}
			}
		}
		return returnList;
	}

	/**
	 * A pet counts as equipped whenever its position is non-null.
	 */
	public ImmutableList<UserCompanion> getEquippedPets()
	{
		ImmutableList.Builder<UserCompanion> resultList = new ImmutableList.Builder<UserCompanion>();

		// pets are stored under companion type 1
		if(userCompanions.containsKey(1))
		{

			for(Map.Entry<Integer, UserCompanion> companionEntry : userCompanions.get(1).entrySet())
			{
				if(companionEntry.getValue().position != null)
				{
					resultList.add(companionEntry.getValue());
				}
			}
		}
	
		return resultList.build();
	}
	
	public PlayerItem getInfernoItem()
	{
		Resources r = SquidApplication.sharedApplication.getResources();
		if ("-1".equals(r.getString(R.string.inferno_item_id))) {
			return null;
		} else {
			return getItem(Integer.valueOf(r.getString(R.string.inferno_item_id)));
		}
	}
	
	/**
	 * Keyed by item id and limited to items with a positive inventory count that exist now.
	 * buildKeepingLast keeps the last value for a repeated key, where build() would throw.
	 */
	public ImmutableMap<Integer, PlayerItem> getInventoryItemsNoDB(Item.Type type)
	{
		Map<Integer, PlayerItem> playerItems = items.get(type);

		ImmutableMap.Builder<Integer, PlayerItem> result = ImmutableMap.builder();
		int serverTime = SquidApplication.sharedApplication.getCurrentServerTime();
		if(playerItems != null)
		{
			// The lock guards this typed map against puts made under the same lock by
			// updateInventory and updateItem.
			synchronized(items) {
				for (PlayerItem item : playerItems.values()) 
				{
					if(item.getInventoryCount() > 0 && item.existsAt(serverTime))
					{
						result.put(item.id, item);
					}
				}
			}
		}

		return result.buildKeepingLast();
	}
	
	/**
	 * Same filter as getInventoryItemsNoDB, but keyed by the item definition and spanning every
	 * type that has the given sort type.
	 */
	public ImmutableMap<Item, PlayerItem> getInventoryitems(Item.SortType sortType) {
		ImmutableMap.Builder<Item, PlayerItem> result = ImmutableMap.builder();
		synchronized (items) {
			int serverTime = SquidApplication.sharedApplication.getCurrentServerTime();
			for (Map.Entry<Item.Type, Map<Integer, PlayerItem>> entry : items.entrySet()) {
				for (PlayerItem playerItem : entry.getValue().values()) {
					Item item = techTree.getItem(playerItem.id);
					if (item.getSortType() == sortType) {
						if (playerItem.getInventoryCount() > 0
								&& playerItem.existsAt(serverTime)) {
							result.put(item, playerItem);
						}
					}
				}
			}
		}
		return result.buildKeepingLast();
	}
	
	/**
	 * Id 0 and ids without a definition return null before any map lookup; otherwise the
	 * definition's type chooses which typed map is searched.
	 */
	public PlayerItem getItem(int itemId) {
		if (itemId == 0) {
			return null;
		}
		Item item = techTree.getItem(itemId);
		
		if (item == null) {
			return null;
		}
		return getItem(item.getType(), itemId);
	}
	
	/**
	 * Returns all items of a certain type that the user possesses,
	 * or the items of every type if the type is null.
	 * @param type item type
	 * @return item map
	 */
	@Deprecated
	public ImmutableMap<Item, PlayerItem> getItems(Item.Type type) {
		ImmutableMap.Builder<Item, PlayerItem> result = ImmutableMap.builder();
		int serverTime = SquidApplication.sharedApplication.getCurrentServerTime();
		if (type == null) {
			for (Map<Integer, PlayerItem> map : items.values()) {
				for (PlayerItem item : map.values()) {
					if (item.existsAt(serverTime)) {
						result.put(techTree.getItem(item.id), item);
					}
				}
			}
		} else {
			// Gives an empty map when no items of this type are stored.
			Map<Integer, PlayerItem> typedItems = items.get(type);
			for (PlayerItem item : typedItems != null ? typedItems.values() : Collections.<PlayerItem>emptySet()) {
				if (item.existsAt(serverTime)) {
					result.put(techTree.getItem(item.id), item);
				}
			}
		}
		return result.buildKeepingLast();
	}
		
	
	/**
	 * Returns a read-only live view of the current typed map. Because update replaces whole typed
	 * maps, a view taken earlier keeps showing the old map. It returns null, not empty, when the
	 * type was never stored.
	 */
	public Map<Integer, PlayerItem> getItemsInPlace(Item.Type type)
	{
		Map<Integer, PlayerItem> playerItems = items.get(type);
			if (playerItems != null)
			{
				return Collections.unmodifiableMap(playerItems);
			}
			else
			{
				return null;
			}
	}

	/**
	 * Same selection as getItems(Item.Type), keyed by item id instead of by definition.
	 */
	public ImmutableMap<Integer, PlayerItem> getItemsNoDB(Item.Type type)
	{
		int serverTime = SquidApplication.sharedApplication.getCurrentServerTime();
		ImmutableMap.Builder<Integer, PlayerItem> result = ImmutableMap.builder();
		if (type == null) {
			for (Map<Integer, PlayerItem> map : items.values()) {
				for (PlayerItem item : map.values()) {
					if (item.existsAt(serverTime)) {
						result.put(item.id, item);
					}
				}
			}
		} else {
			Map<Integer, PlayerItem> typedItems = items.get(type);
			if (typedItems != null) {
				for (PlayerItem item : typedItems.values()) {
					if (item.existsAt(serverTime)) {
						result.put(item.id, item);
					}
				}
			}
		}
		return result.buildKeepingLast();
	}
	
	public PlayerItem getMithrilItem()
	{
		Resources r = SquidApplication.sharedApplication.getResources();
		if ("-1".equals(r.getString(R.string.mithril_item_id))) {
			return null;
		} else {
			return getItem(Integer.valueOf(r.getString(R.string.mithril_item_id)));
		}
	}
	
	/**
	 * Starts at 1 and keeps the largest per-location result over every known slot, so the result
	 * is never below 1.
	 */
	public long getMostRecentModifiedEquipTime(int world) {
		long mostRecentModified = 1;
		synchronized (equipmentSlots)
		{
			for (EquipmentSlot slot : equipmentSlots) {
				long newModified =
						getMostRecentModifiedEquipTime(world, slot.location);
				if (mostRecentModified < newModified) {
					mostRecentModified = newModified;
				}
			}
		}
		return mostRecentModified;
	}

	/**
	 * Uses the lastChecked of the last matching slot, or 0 when none matches, so every owned,
	 * fitting item counts as new. The count includes equipped items.
	 */
	public int getNewEquipmentCountForSlot(int location, int world) {
		long lastCheckedTime = 0;
		synchronized (equipmentSlots) {
			for (EquipmentSlot slot : equipmentSlots) {
				if (slot.world == world && slot.location == location) {
					lastCheckedTime = slot.lastChecked;
				}
			}
		}
		
		int count = 0;
		Map<Integer, PlayerItem> equipment = items.get(Item.Type.EQUIPMENT);
		if (equipment != null) {
			for (PlayerItem item : equipment.values()) {
				if (item.getCount() == 0) {
					continue;
				}
				if (item.lastModified <= lastCheckedTime) {
					continue;
				}
				if (checkIfIsValidEquipmentForLocation(techTree.getItem(item.id), location)) {
					count += 1;
				}
			}
		}
		return count;
	}

	/**
	 * Like getNewEquipmentCountForSlot, but equipped items are skipped and ids are returned.
	 * Example: lastChecked 100 and an unequipped, fitting item with count 1 and lastModified 150
	 * is included; lastModified 100 is not, because the test is strict.
	 */
	public Set<Integer> getNewEquipmentForSlot(int location, int world) {
		HashSet<Integer> newEquipment = new HashSet<Integer>();

		long lastCheckedTime = 0;
		synchronized (equipmentSlots)
		{
			for (EquipmentSlot slot : equipmentSlots)
			{
				if (slot.world == world && slot.location == location)
				{
					lastCheckedTime = slot.lastChecked;
				}
			}
		}

		Map<Integer, PlayerItem> equipment = items.get(Item.Type.EQUIPMENT);
		if (equipment != null)
		{
			for (PlayerItem item : equipment.values())
			{
				if (item.getCount() == 0)
				{
					continue;
				}
				if (item.getEquippedCount() > 0)
				{
					continue;
				}
				if (item.lastModified <= lastCheckedTime)
				{
					continue;
				}
				if (checkIfIsValidEquipmentForLocation(techTree.getItem(item.id), location))
				{
					newEquipment.add(item.id);
				}
			}
		}
		return newEquipment;
	}
	
	// returns the owned pet with the given id, or null if there is none
	public UserCompanion getPet(int id)
	{
		// Pets are companions of type 1.
		if(userCompanions.containsKey(1) && userCompanions.get(1).containsKey(id))
		{
			return userCompanions.get(1).get(id);
		}
		return null;
	}
	
	/**
	 * Returns the live values view when pets exist, otherwise a new empty list.
	 */
	public Collection<UserCompanion> getPets()
	{
		if(userCompanions != null && userCompanions.get(1) != null)
		{
			return userCompanions.get(1).values();
		}
		return new ArrayList<UserCompanion>();
	}

	/**
	 * Returns the internal set itself, so the caller's changes alter this inventory.
	 */
	public HashSet<Integer> getPinnedItems()
	{
		return pinnedItems;
	}

	/**
	 * Plunder bonuses are returned as doubles, not truncated like the other flat bonuses.
	 */
	public double getPlunderPveBonusFromEquipped(ImmutableList<PlayerItem> excludeItems) {
		return techTree.getBonusFromEquipped(excludeItems, false, "pvePlunder");
	}

	public double getPlunderPvpBonusFromEquipped(ImmutableList<PlayerItem> excludeItems) {
		return techTree.getBonusFromEquipped(excludeItems, false, "pvpPlunder");
	}
	
	public PlayerItem getPrizeTokenItem()
	{
		Resources r = SquidApplication.sharedApplication.getResources();
		if ("-1".equals(r.getString(R.string.prize_token_item_id))) {
			return null;
		} else {
			return getItem(Integer.valueOf(r.getString(R.string.prize_token_item_id)));
		}
	}
	
	/**
	 * There is no "-1" check here; the parsed id goes straight to getItem, which returns null for
	 * 0 or for an id the tech tree lacks.
	 */
	public PlayerItem getRegenItem() {
		Resources r = SquidApplication.sharedApplication.getResources();
		int regenId = Integer.valueOf(r.getString(R.string.regen_item_id));
		return getItem(regenId);
	}

	/**
	 * Collects the definitions of equipped equipment, excluding the castle sort type, sorted by
	 * pointsCost and then cost, both descending. Example: (5,100), (5,200), (8,0) sorts to (8,0),
	 * (5,200), (5,100).
	 */
	public List<Item> getSortedEquippedItems()
	{
		Map<Integer, PlayerItem> equipmentItems = items.get(Item.Type.EQUIPMENT);
		List<Item> returnList = new ArrayList<Item>();

		// Gives an empty list if no equipment is stored yet.
		for (PlayerItem equipment : equipmentItems != null ? equipmentItems.values() : Collections.<PlayerItem>emptySet())
		{
			Item eqp = techTree.getItem(equipment.id);
			if (eqp.getSortType() == Item.SortType.CASTLE_ITEM)
			{
				// skip castle equipment
				continue;
			}
			if (equipment.getEquippedCount() > 0)
			{
				returnList.add(eqp);
			}
		}
		Collections.sort(returnList, new Comparator<Item>()
		{
			public int compare(Item e1, Item e2)
			{
				// The arguments are compared in reverse order, which makes both keys descending.
				return ComparisonChain.start()
						.compare(e2.pointsCost, e1.pointsCost)
						.compare(e2.cost, e1.cost)
						.result();
			}
		});
		return returnList;

	}
	
	
	/**
	 * Returns the speaker item owned by the player
	 * @return speaker item
	 */
	public PlayerItem getSpeakerItem()
	{
		return getItem(getSpeakerItemId());
	}
	
	/**
	 * Returns the speaker item id.
	 * @return speaker item id
	 */
	public int getSpeakerItemId()
	{
		Resources r = SquidApplication.sharedApplication.getResources();
		return Integer.valueOf(r.getString(R.string.speaker_item_id));
	}
	
	/**
	 * Considers every cached speedup id, whatever its count or existence. The result is a Guava
	 * filtered view over a fresh copy of the definitions, so the predicate runs on each traversal.
	 */
	public Collection<Item> getSpeedupsWithType(final int speedupTypes) {
	    if (items.containsKey(Item.Type.SPEEDUP)) {
	    	Predicate<Item> speedupItem = new Predicate<Item>() {
	    		public boolean apply(Item item){
	    			// Items without speedup types never match; otherwise the single requested type
	    			// must be in the item's set.
	    			return item.getSpeedupType() != null
	    					&& item.getSpeedupType().contains(speedupTypes);
	    		}
	    	};
		    Collection<Item> speedupItems =
		        new ArrayList<Item>(techTree.getItemsForItemIds(
		        		items.get(Item.Type.SPEEDUP).keySet()));
		    return Collections2.filter(speedupItems, speedupItem);
	    } else {
	        return new ArrayList<Item>();
	    }
	}
	
	public long getSpyAttackBonusFromEquipped(ImmutableList<PlayerItem> excludeItems)
	{
		return (long) techTree.getBonusFromEquipped(excludeItems, false, "spyAttack");
	}
	
	
	public long getSpyAttackBonusFromFurniture(ImmutableList<PlayerItem> excludeItems)
	{
		return (long) techTree.getBonusFromFurniture(excludeItems, false, "spyAttack");
	}
	
	public long getSpyAttackBonusFromMisc(ImmutableList<PlayerItem> excludeItems)
	{
		return (long) techTree.getBonusFromMisc(excludeItems, false, "spyAttack");
	}
	
	public long getSpyAttackBonusFromPets(ImmutableList<UserCompanion> excludeItems)
	{
		return (long) techTree.getBonusFromPets(excludeItems, false, "spyAttack");
	}
	
	public double getSpyAttackPercentageBonusFromAvatar(ImmutableList<PlayerItem> excludeItems)
	{
		return techTree.getBonusFromAvatar(excludeItems, true, "spyAttack");
	}
	
	public double getSpyAttackPercentageBonusFromEquipped(ImmutableList<PlayerItem> excludeItems)
	{
		return techTree.getBonusFromEquipped(excludeItems, true, "spyAttack");
	}
	
	public double getSpyAttackPercentageBonusFromFurniture(ImmutableList<PlayerItem> excludeItems)
	{
		return techTree.getBonusFromFurniture(excludeItems, true, "spyAttack");
	}
	
	public double getSpyAttackPercentageBonusFromMisc(ImmutableList<PlayerItem> excludeItems)
	{
		return techTree.getBonusFromMisc(excludeItems, true, "spyAttack");
	}
	
	public double getSpyAttackPercentageBonusFromPets(ImmutableList<UserCompanion> excludeItems)
	{
		return techTree.getBonusFromPets(excludeItems, true, "spyAttack");
	}
	
	public long getSpyDefenseBonusFromEquipped(ImmutableList<PlayerItem> excludeItems)
	{
		return (long) techTree.getBonusFromEquipped(excludeItems, false, "spyDefense");
	}
	
	
	public long getSpyDefenseBonusFromFurniture(ImmutableList<PlayerItem> excludeItems)
	{
		return (long) techTree.getBonusFromFurniture(excludeItems, false, "spyDefense");
	}
	
	public long getSpyDefenseBonusFromMisc(ImmutableList<PlayerItem> excludeItems)
	{
		return (long) techTree.getBonusFromMisc(excludeItems, false, "spyDefense");
	}
	
	public double getSpyDefensePercentageBonusFromEquipped(ImmutableList<PlayerItem> excludeItems)
	{
		return techTree.getBonusFromEquipped(excludeItems, true, "spyDefense");
	}
	
	public double getSpyDefensePercentageBonusFromFurniture(ImmutableList<PlayerItem> excludeItems)
	{
		return techTree.getBonusFromFurniture(excludeItems, true, "spyDefense");
	}
	
	public double getSpyDefensePercentageBonusFromMisc(ImmutableList<PlayerItem> excludeItems)
	{
		return techTree.getBonusFromMisc(excludeItems, true, "spyDefense");
	}

	/**
	 * Takes the largest expiry across every item type and transient type, skipping null values.
	 * Example: expiries 100 and 250 give 250; with no effects recorded, the result is 0.
	 */
	public long getSuperPowerExpireDate()
	{
		long expireDate = 0;
		for(Map<TransientType, Long> map: transientEffects.values()) {
			for(Map.Entry<TransientType, Long> entry: map.entrySet()) {
				if (entry.getValue() != null && entry.getValue() > expireDate) {
					expireDate = entry.getValue();
				}
			}
		}
		return expireDate;
	}
	
	public TimerBox getTimerBox(int itemType, int timerItemType, int slotNum)
	{
		// The first argument indexes the outer map, which updateTimerBoxes keys by timerBoxItemId;
		// the second indexes the position. The first box with the slot number wins.
		if(timerBoxes.get(itemType) != null)
		{
			if(timerBoxes.get(itemType).get(timerItemType) != null)
			{
				List<TimerBox> timerBoxesAtLoc = timerBoxes.get(itemType).get(timerItemType);

				for(TimerBox box : timerBoxesAtLoc)
				{
					if(box.slotNumber == slotNum)
					{
						return box;
					}
				}
			}
		}

		return null;
	}

	public TimerBox getTimerPet(int placeInList)
	{
		// The key is the timerBoxItemId that updateTimerPets stored.
		if(timerPets.containsKey(placeInList))
		{
			return timerPets.get(placeInList);
		}

		return null;
	}

	public Set<TransientType> getTransientEffects()
	{
		// Passing false returns every recorded transient type, expired or not.
		return getTransientEffects(false);
	}
	
	/**
	 * Keeps items with a positive inventory count whose definition is transmutable, without an
	 * existence check. They are sorted by lastModified ascending through the difference, so 100
	 * against 250 gives -150 and the older item comes first.
	 */
	public ImmutableList<PlayerItem> getTransmutableItems() {
		List<PlayerItem> itemList = new ArrayList<PlayerItem>();
		synchronized (items)
		{
			for (Map.Entry<Item.Type, Map<Integer, PlayerItem>> entry : items.entrySet())
				for (PlayerItem playerItem : entry.getValue().values())
				{
					Item item = techTree.getItem(playerItem.id);
					if (playerItem.getInventoryCount() > 0 && item.isTransmutable())
					{
						itemList.add(playerItem);
					}
				}
		}

		Collections.sort(itemList, new Comparator<PlayerItem>()
				{
			public int compare(PlayerItem o1, PlayerItem o2) {
				return (int) (o1.lastModified - o2.lastModified);
			}
		});
		
		return ImmutableList.copyOf(itemList);
	}
	
	
	public Set<Item.Type> getTypes() {
		// Returns the live key set of the type map.
		return items.keySet();
	}
	
	// This gets the amount of unique items we have of the item in question
	// in other words, we ignore the stack counts of the item
	public int getUniqueItemCount(Item.Type type)
	{
		// Counts each cached entry that exists now once, whatever its stack size, so a stack of 5
		// counts 1; a null type counts across all types.
		Integer currentPetCount = 0;
		int serverTime = SquidApplication.sharedApplication.getCurrentServerTime();
		if (type == null)
		{
			for (Map<Integer, PlayerItem> map : items.values())
			{
				for (PlayerItem item : map.values())
				{
					if (item.existsAt(serverTime))
					{
						currentPetCount++;
					}
				}
			}
		}
		else
		{
			Map<Integer, PlayerItem> typedItems = items.get(type);
			if (typedItems != null)
			{
				for (PlayerItem item : typedItems.values())
				{
					if (item.existsAt(serverTime))
					{
						currentPetCount++;
					}
				}
			}
		}

		return currentPetCount;

	}

	public HashSet<Integer> getUnreadItems()
	{
		// Returns the internal set, not a copy.
		return unreadItems;
	}

	public Map<Integer, UserBuyItemCount> getUserBuyItemCounts()
	{
		return userBuyItemCounts;
	}

	public UserCompanionSkin getUserPetSkin(int id)
	{
		if(companionSkins.containsKey(CompanionType.PET.value) && companionSkins.get(CompanionType.PET.value).containsKey(id))
		{
			return companionSkins.get(CompanionType.PET.value).get(id);
		}

		return null;
	}

	public Collection<UserCompanionSkin> getUserSkins(int companionType)
	{
		// Expects updateCompanionSkins to have stored skins for this companion type; returns the
		// live values view.
		return companionSkins.get(companionType).values();
	}

	/**
	 * Keeps the owned skins of the type whose tech-tree skin definition lists the companion id;
	 * the map key is the skinId set by updateCompanionSkins.
	 */
	public List<UserCompanionSkin> getUserSkinsForCompanion(int companionType, int companionId)
	{
		List<UserCompanionSkin> skinsForCompanion = new ArrayList<UserCompanionSkin>();
		for(Map.Entry<Integer, UserCompanionSkin> cs : companionSkins.get(companionType).entrySet())
		{
			if(techTree.getCompanionSkin(cs.getKey()).companionIds.contains(companionId))
			{
				skinsForCompanion.add(cs.getValue());
			}
		}

		return skinsForCompanion;
	}

	/**
	 * Uses the same owned/not-owned and location-fit rules as canDeconstructEquipmentInLocation,
	 * without the deconstruct requirement, and returns every match rather than stopping at the
	 * first.
	 */
	public List<Item> getValidEquipmentItemsByLocation(int location, boolean includeNotOwned) {
		Map<Integer, PlayerItem> equippableItems;

		if (Item.EquipmentLocation.fromInt(location) == Item.EquipmentLocation.AVATAR) {
			equippableItems = items.get(Item.Type.AVATAR);
		} else {
			equippableItems = items.get(Item.Type.EQUIPMENT);
		}

		List<Item> itemList = new ArrayList<Item>();

		if (equippableItems == null) {
			return itemList;
		}

		int serverTime = SquidApplication.sharedApplication.getCurrentServerTime();

		for (PlayerItem item : equippableItems.values()) {
			if (!item.existsAt(serverTime)) {
				continue;
			}
			Item eqp = techTree.getItem(item.id);
			boolean ownedEquipment = false;
			if (item.getInventoryCount() > 0) {
				ownedEquipment = true;
			}
			if (checkIfIsValidEquipmentForLocation(eqp, location)) {
				if (!ownedEquipment && !includeNotOwned) {
					continue;
				}
				itemList.add(eqp);
			}
		}
		return itemList;
	}

	/**
	 * Test to see if the player has the item.
	 * @param itemId Id of item
	 * @return boolean
	 */
	public boolean hasItem(int itemId)
	{
		// True for any cached entry, even with zero count or not existing at the current server
		// time.
		return (getItem(itemId) != null);
	}
	
	public boolean hasNewAvatars() {
		Map<Integer, PlayerItem> avatars = items.get(Item.Type.AVATAR);
		if (avatars == null) {
			return false;
		} else {
			int serverTime = SquidApplication.sharedApplication.getCurrentServerTime();
			for (PlayerItem avatar : avatars.values()) {
				// An avatar is new when it exists now and its id is in the unread set filled by
				// updateUnreadItems.
				if (avatar.existsAt(serverTime) && unreadItems.contains(avatar.id)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * For every existing equipment item and every configured equipment location, checks whether
	 * the item changed after that location was last checked and fits there.
	 */
	public boolean hasNewEquipment() {
		Map<Integer, PlayerItem> equipment = items.get(Item.Type.EQUIPMENT);
		int serverTime = SquidApplication.sharedApplication.getCurrentServerTime();
		if (equipment == null) {
			return false;
		}
		for (PlayerItem item : equipment.values()) {
			if (!item.existsAt(serverTime)) {
				continue;
			}
			Item eqp = techTree.getItem(item.id);
			if (eqp == null) {
				continue;
			}
			for (EquipmentLocationConfig slot : techTree.getEquipmentLocationConfigs().values()) {
				long equipLocationLastChecked = 0;

				// This scan matches on location alone, ignoring the world, and takes the first
				// match; with no match the time stays 0, so any fitting item counts.
				for (EquipmentSlot equipSlot : equipmentSlots) {
					if (equipSlot.location == slot.location) {
						equipLocationLastChecked = equipSlot.lastChecked;
						break;
					}
				}

				if (item.lastModified > equipLocationLastChecked) {
					if (checkIfIsValidEquipmentForLocation(eqp, slot.location)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public boolean lowLandBucketsExist()
	{
		return lowlandEquipmentBuckets != null;
	}
	
	/**
	 * Positions with no loaded MaxSlot default to one slot.
	 */
	public int maxSlotsAtLocation(TimerBox.TimerBoxPosition location)
	{
		if(maxSlots.containsKey(location.value))
		{
			return maxSlots.get(location.value).maxSlots;
		}
		return 1;
	}

	/**
	 * Returns the bonus of the next bucket above the stat. Example: keys 0, 10, 20 with values
	 * 0.0, 0.05, 0.1 and a stat of 12 give bucket 20 and 0.1. Null is returned when buckets aren't
	 * loaded or the stat is at or above the top key.
	 */
	public Double nextLowlandBonus(long myWallStat)
	{
		if(lowlandEquipmentBuckets == null || nextLowlandBonusBucket(myWallStat) == null)
		{
			return null;
		}

		return lowlandEquipmentBuckets.get(nextLowlandBonusBucket(myWallStat));
	}

	/**
	 * Returns the smallest bucket key strictly above myWallStat. Example: keys 0, 10, 20 and stat
	 * 10 give 20; stat 5 gives 10. It returns null if no larger key exists, and must not be
	 * called before buckets are loaded.
	 */
	public Long nextLowlandBonusBucket(long myWallStat)
	{
		if(lowlandEquipmentBuckets.containsKey(myWallStat))
		{
				// tailMap includes its argument, so bumping an exact match by one makes the lookup
				// strictly greater.
				myWallStat += 1;
		}

		if(lowlandEquipmentBuckets.tailMap(myWallStat).isEmpty())
		{
			return null;
		}

		return lowlandEquipmentBuckets.tailMap(myWallStat).firstKey();
	}
	
	/**
	 * True while fewer pet timers are running than the PET position allows; with no MaxSlot
	 * loaded, that allowance is 1.
	 */
	public boolean openPetFeedSlots() {
		Integer currentPets = getAllTimerItemsAtLocation(TimerBox.TimerBoxPosition.PET).size();
		if(currentPets < maxSlotsAtLocation(TimerBox.TimerBoxPosition.PET)) {
			return true;
		}
		return false;
	}

	public void pinItem(Integer itemId) {
		pinnedItems.add(itemId);
	}
	
	public void removeAllItems() {
		// Only the unread set is cleared; item maps are untouched.
		unreadItems.clear();
	}
	
	public void removeUnreadItem(Integer itemId)
	{
		if(unreadItems.contains(itemId))
		{
			unreadItems.remove(itemId);
		}

	}
	
	@Override
	public void responseHookTriggered(JSONObject data)
		throws JSONException
	{
		try {
			update(data);
		} catch(ModelException e) {
			
			// The hook signature allows only JSONException, so the model error is rewrapped; only
			// its message carries over.
			throw new JSONException(e.getMessage());
		} 
	}
	
	/**
	 * Returns the bonus of the bucket the given value falls into,
	 * or null if no buckets are loaded.
	 * @param numWallLandTiles
	 * @return bucket bonus
	 */
	public Double toLowlandBonus(long numWallLandTiles)
	{
		// Maps a tile count to the bonus of the bucket at or below it. Example: keys 0, 10, 20
		// turn 15 into bucket 10 and 10 into bucket 10, while -5 falls below every key and returns
		// key 0's value, or null if 0 isn't a key.
		if(lowlandEquipmentBuckets == null)
		{
			return null;
		}

		return lowlandEquipmentBuckets.get(toLowlandBonusBucket(numWallLandTiles));
	}

	public Long toLowlandBonusBucket(long numWallLandTiles)
	{
		if(lowlandEquipmentBuckets.containsKey(numWallLandTiles))
		{
			return numWallLandTiles;
		}

		// headMap excludes its argument; the exact-match case is handled above.
		if(!lowlandEquipmentBuckets.headMap(numWallLandTiles).isEmpty())
		{
			return lowlandEquipmentBuckets.headMap(numWallLandTiles).lastKey();
		}

		// the bucket is outside the boundaries
		return Long.valueOf(0);
	}
	
	/**
	 * Collects items with a positive inventory count whose definition is tradeable, without an
	 * existence check; the HashSet doesn't keep any order.
	 */
	public Collection<PlayerItem> tradeableItems() {
		HashSet<PlayerItem> tradeableItems = new HashSet<>();
		for (Map.Entry<Item.Type, Map<Integer, PlayerItem>> entry : items.entrySet())
		{
			for (Map.Entry<Integer, PlayerItem> typedEntry : entry.getValue().entrySet())
			{
				int itemId = typedEntry.getKey();
				PlayerItem playerItem = typedEntry.getValue();
				if (playerItem.getInventoryCount() > 0 && techTree.getItem(itemId).tradeable)
				{
					tradeableItems.add(playerItem);
				}
			}
		}
		
		
		return tradeableItems;
	}
	
	public void unpinItem(Integer itemId)
	{
		if (pinnedItems.contains(itemId))
		{
			pinnedItems.remove(itemId);
		}
	}
	
	/**
	 * Replaces the items of every type contained in the JSON inventory structure.
	 * @param json JSON item inventory structure
	 */
	public void update(JSONObject json) throws JSONException, ModelException 
	{
		// Two iterators are taken because the second is used up by the peek at the first value.
		Iterator<String> it = json.keys();
		Iterator<String> it2 = json.keys();
		
		// If the first value the key iterator yields is a JSONObject, the whole payload is ignored
		// and nothing changes.
		if (it2.hasNext()) {
			if (json.get(it2.next()) instanceof JSONObject) {
				return;
			}
		}
		
		// Each key is a numeric item-type string. Its array fully replaces that type's item map
		// and transient map, while types absent from the payload keep their old data.
		while(it.hasNext()) {
			String type = it.next();
			
			// A non-numeric key makes Integer.valueOf throw NumberFormatException and ends the
			// update partway.
			Item.Type itemType = Item.Type.fromInt(Integer.valueOf(type));
			JSONArray jsonArray = json.getJSONArray(type);
			
			Map<Integer, PlayerItem> newItemMap = Maps.newHashMap();
			Map<TransientType, Long> newTransientMap = Maps.newHashMap();
			JSONObject obj;
			
			for (int i = 0; i < jsonArray.length(); i++) {
				obj = jsonArray.getJSONObject(i);
				int itemId = obj.getInt("id");
				Item item = techTree.getItem(itemId);
				// Ids unknown to the tech tree are dropped, which keeps later definition lookups
				// on cached items non-null.
				if (item != null) {
					PlayerItem playerItem = Model.create(PlayerItem.class, obj);
					// A repeated id in one array is merged into the first entry through
					// PlayerItem.update rather than replacing it.
					if (newItemMap.containsKey(itemId)) {
						newItemMap.get(itemId).update(playerItem);
					} else {
						newItemMap.put(itemId, playerItem);
					}
					
					for (TransientType transientType : item.transientEffects) {
						// Keeps the latest expireDate per transient type among this array's items.
						if (!newTransientMap.containsKey(transientType) || newTransientMap.get(transientType) == null || newTransientMap.get(transientType) <= playerItem.expireDate) {
							newTransientMap.put(transientType, playerItem.expireDate);
						}
					}
				}
			}
			// The new maps are built before locking, so each lock is held only for a single put.
			synchronized (transientEffects) {
				transientEffects.put(itemType, newTransientMap);
			}
			
			synchronized (items) {
				items.put(itemType, newItemMap);
			}
			// Observable notifies only after setChanged, so an empty payload produces no
			// notification.
			setChanged();
		}
		notifyObservers();
		
	}
	
	/**
	 * Merges skins by companion type and skin id without clearing, so a re-sent skin replaces the
	 * earlier object.
	 */
	public void updateCompanionSkins(JSONArray companionSkinsArray) throws JSONException, ModelException
	{
		synchronized(companionSkins) {
			for(int i = 0; i < companionSkinsArray.length(); i++) {
				UserCompanionSkin ucs = Model.create(UserCompanionSkin.class, companionSkinsArray.getJSONObject(i));
				int companionSkinType = ucs.companionTypeId;
				if(!companionSkins.containsKey(companionSkinType)) {
					companionSkins.put(companionSkinType, Maps.<Integer, UserCompanionSkin> newHashMap());
				}
				companionSkins.get(companionSkinType).put(ucs.skinId, ucs);
			}
		}
	}

	/**
	 * Merges by companion type and companion_id; companions absent from the array are kept.
	 */
	public void updateCompanions(JSONArray companions) throws JSONException, ModelException
	{
		synchronized(userCompanions) {
			for(int i = 0; i < companions.length(); i++) {
				UserCompanion c = Model.create(UserCompanion.class, companions.getJSONObject(i));
				int companionType = c.companionTypeId;
				if(!userCompanions.containsKey(companionType)) {
					userCompanions.put(companionType, Maps.<Integer, UserCompanion> newHashMap());
				}
				userCompanions.get(companionType).put(c.companion_id, c);
			}
		}
	}
	
	/**
	 * Appends every slot without checking for existing world/location pairs, so later scans can
	 * meet more than one: getNewEquipmentForSlot uses the last match, and hasNewEquipment uses the
	 * first match by location.
	 */
	public void updateEquipmentLocation(JSONArray array) throws JSONException, ModelException
	{
		synchronized (equipmentSlots) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				EquipmentSlot equipmentSlot = Model.create(EquipmentSlot.class, obj);
				equipmentSlots.add(equipmentSlot);
			}
		}
	}
	
	/**
	 * Updates the lastChecked of the first slot with the same world and location, or appends the
	 * given object when none matches.
	 */
	public void updateEquipmentLocationLatest(EquipmentSlot equipmentLocation)
	{
		synchronized (equipmentSlots) {
			boolean foundSlot = false;
	
			for (EquipmentSlot equipmentSlot : equipmentSlots) {
				if (equipmentSlot.world == equipmentLocation.world &&
						equipmentSlot.location == equipmentLocation.location) {
					equipmentSlot.lastChecked = equipmentLocation.lastChecked;
					foundSlot = true;
					break;
				}
			}
			if (!foundSlot) {
				equipmentSlots.add(equipmentLocation);
			}
		}
	}

	
	public void updateInventory(InventoryUpdate update) 
	{
		// Java monitors are re-entrant, so the per-item updateInventory calls take this lock again
		// without blocking; holding it keeps the batch together.
		synchronized (items)
		{
			for (PlayerItem item : update.userItemUpdates)
			{
				updateInventory(item);
			}
		}
	}
	
	public void updateLowlandStatsBuckets(JSONObject jsonLowstats) throws JSONException, ModelException
	{
		// The unchecked cast requires buildMap to return a SortedMap at runtime; otherwise a
		// ClassCastException is thrown here.
		lowlandEquipmentBuckets = (SortedMap<Long, Double>) JSONObjects.buildMap(jsonLowstats, null, Long.class, Double.class);
	}
	
	public void updateMaxSlots(JSONArray array) throws JSONException, ModelException
	{
		synchronized (maxSlots) {
			// The MaxSlot table is replaced, so positions missing from the new array fall back to
			// 1.
			maxSlots.clear();
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
	
				MaxSlot newSlot = Model.create(MaxSlot.class, obj);
				maxSlots.put(newSlot.position, newSlot);
			}
		}
	}
	
	public void updatePinnedItems(JSONArray array) throws JSONException
	{
		synchronized (pinnedItems)
		{
			pinnedItems.clear();
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject obj = array.getJSONObject(i);
				// Pinned ids are read from the counter_unit_id field and replace the whole set.
				Integer counterUnitId = obj.getInt("counter_unit_id");
				pinnedItems.add(counterUnitId);
			}
		}
	}
	
	/**
	 * With clear set, the new array replaces all boxes. Otherwise boxes are appended, so sending
	 * the same box twice leaves two entries in its position list.
	 */
	public void updateTimerBoxes(JSONArray array, boolean clear) throws JSONException, ModelException
	{
		synchronized(timerBoxes) {
			if(clear)
			{
				timerBoxes.clear();
			}

			for(int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);

				// the model contains the item ID, the item position (timerbox, pet), and the slot number

				TimerBox newBox = Model.create(TimerBox.class, obj);

				// boxes are stored by itemID -> TimerBoxPosition -> list of boxes

				Map<Integer, List<TimerBox>> itemIDMap = Maps.newHashMap();
				// The fresh map and list are used only when the item id or position is new;
				// otherwise the existing ones are changed in place, and putting them back changes
				// nothing.
				List<TimerBox> timerBoxList = new ArrayList<TimerBox>();

				if(timerBoxes.containsKey(newBox.timerBoxItemId))
				{
					itemIDMap = timerBoxes.get(newBox.timerBoxItemId);
					if(timerBoxes.get(newBox.timerBoxItemId).containsKey(newBox.position))
					{
						timerBoxList = itemIDMap.get(newBox.position);
					}
				}

				timerBoxList.add(newBox);
				itemIDMap.put(newBox.position, timerBoxList);
				timerBoxes.put(newBox.timerBoxItemId, itemIDMap);
			}
		}

	}
	
	public void updateTimerPets(JSONArray array) throws JSONException, ModelException
	{
		// timer pets are stored by timer box item id
		synchronized(timerPets) {
			// new data coming in, clear out old data
			timerPets.clear();

			for(int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				TimerBox newPet = Model.create(TimerBox.class, obj);

				// A later entry with the same timerBoxItemId overwrites an earlier one.
				timerPets.put(newPet.timerBoxItemId, newPet);
			}
		}
	}

	public void updateUnreadItems(JSONArray array) throws JSONException
	{
		synchronized (unreadItems)
		{
			unreadItems.clear();
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject obj = array.getJSONObject(i);
				// The set is replaced with the unit_id of each entry.
				Integer itemId = obj.getInt("unit_id");
				unreadItems.add(itemId);
			}
		}
	}
	
	public void updateUserBuyItemCounts(JSONArray array) throws JSONException, ModelException
	{
		synchronized(userBuyItemCounts) {
			for(int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				UserBuyItemCount userBuyCount = Model.create(UserBuyItemCount.class, obj);
				userBuyItemCounts.put(userBuyCount.itemId, userBuyCount);
			}
		}
	}
	
	
	/**
	 * Decrements the count by one with a floor of 0; at 0 the entry leaves its typed map, so
	 * getItem and hasItem stop finding it. Example: count 3 becomes 2, and count 1 is removed. A
	 * missing item changes nothing, and no notification is sent.
	 */
	public void useItem(int itemId)
	{
		PlayerItem playerItem = getItem(itemId);
		if (playerItem != null)
		{
			playerItem.setCount(Math.max(playerItem.getCount() - 1, 0),
					0, 0);
			if (playerItem.getCount() == 0)
			{
				items.get(techTree.getItem(playerItem.id).getType()).remove(Integer.valueOf(playerItem.id));
			}
			setChanged();
		}
		notifyObservers();
	}
	
	/**
	 * Applies one decrement per list entry, so repeated ids decrement repeatedly. Example: [7, 7]
	 * with count 2 removes item 7; a third 7 would find nothing. Observers are notified once for
	 * the whole batch.
	 */
	public void useItems(List<Integer> itemIds)
	{
		if (itemIds == null) {
			return;
		}
		for (Integer itemId : itemIds)
		{
			PlayerItem playerItem = getItem(itemId);
			if (playerItem != null)
			{
				playerItem.setCount(Math.max(playerItem.getCount() - 1, 0),
						0, 0);
				if (playerItem.getCount() == 0)
				{
					items.get(techTree.getItem(playerItem.id).getType()).remove(Integer.valueOf(playerItem.id));
				}
				setChanged();
			}
		}
		notifyObservers();
	}
	
	
	public Set<TransientType> getTransientEffects(boolean onlyActive)
	{
		ATAApplication app = SquidApplication.sharedApplication;
		Set<TransientType> effects = Sets.newHashSet();
		for (Map<TransientType, Long> map : transientEffects.values()) {
			for (Map.Entry<TransientType, Long> entry: map.entrySet()) {
				// An effect is active while its expiry is at or after the current server time.
				// Example: expiry 1000 is included at 999 and 1000, and excluded at 1001.
				if (!onlyActive || entry.getValue() >= app.getCurrentServerTime()) {
					effects.add(entry.getKey());
				}
			}
		}
		return effects;
	}
	
	/**
	 * Adds or updates a single item.
	 * @param obj structure of the item
	 */
	public void updateItem(JSONObject obj) throws JSONException, ModelException
	{
		Item item = techTree.getItem(obj.getInt("id"));
		
		Item.Type type = item.getType();
		
		PlayerItem newItem = Model.create(PlayerItem.class, obj);
		
		synchronized (items) {
			if (!items.containsKey(type)) {
				items.put(type, Maps.<Integer, PlayerItem>newHashMap());
			}
			setChanged();
			int id = obj.getInt("id");
			if (items.get(type).containsKey(id)) {
				items.get(type).get(id).update(newItem);
			} else {
				items.get(type).put(id, newItem);
			}
		}
		if (item.transientEffects != null) {
			synchronized (transientEffects) {
				if (!transientEffects.containsKey(type)) {
					transientEffects.put(type, Maps.<TransientType, Long>newHashMap());
				}
				for (TransientType transientType : item.transientEffects) {
					// Unlike update, stored expiries are only raised here, never lowered.
					if (!transientEffects.get(type).containsKey(transientType) || transientEffects.get(type).get(transientType) <= newItem.expireDate) {
						transientEffects.get(type).put(transientType, newItem.expireDate);
					}
				}
			}
		}
		
		notifyObservers();
	}
	
	/**
	 * Returns an existing item.
	 * @param itemType Type of the item to obtain
	 * @param id Id of the item to obtain
	 */
	public PlayerItem getItem(Item.Type itemType, int id) {
		// The map has no entry for types never received, so that case returns null.
		synchronized (items) {
			if(items.containsKey(itemType))
			{
				return items.get(itemType).get(id);
			}
			else
			{
				return null;
			}
		}
		
	}
	
	public long getMostRecentModifiedEquipTime(int world, int location) {
		long mostRecentModified = 1;
		Map<Integer, PlayerItem> equipment = items.get(Item.Type.EQUIPMENT);
		if (equipment != null) {
			for (PlayerItem item : equipment.values()) {
				// Zero-count items are skipped only when they couldn't raise the maximum. A
				// zero-count item newer than the current maximum still reaches the location check;
				// for example, with the maximum at 1 and a fitting item modified at 500, the
				// result becomes 500.
				if (item.getCount() == 0 && mostRecentModified >= item.lastModified) {
					continue;
				}
				if (checkIfIsValidEquipmentForLocation(techTree.getItem(item.id), location)
						&& item.lastModified > mostRecentModified) {
					mostRecentModified = item.lastModified;
				}
			}
		}
		return mostRecentModified;
	}

	/**
	 * Adds or updates an item in the inventory.
	 * @param item PlayerItem
	 */
	public void updateInventory(PlayerItem item) {
		synchronized(items)
		{
			Item techItem = techTree.getItem(item.id);
			Item.Type type = techItem.getType();

			if (!items.containsKey(type))
			{
				items.put(type, Maps.<Integer, PlayerItem> newHashMap());
			}
			setChanged();

			if (items.get(type).containsKey(item.id))
			{
				items.get(type).get(item.id).update(item);
			}
			else
			{
				items.get(type).put(item.id, item);
			}
			notifyObservers();

			SquidApplication.sharedApplication.userManager.getUnreadItemsFromServer(null);

		}

	}
	
	/**
	 * Returns all items of a certain sort type that the user possesses.
	 * @param sortType sort type
	 * @return item map
	 * @see #getItems(Item.Type)
	 */
	public ImmutableMap<Item, PlayerItem> getItems(Item.SortType sortType)
	{
		ImmutableMap.Builder<Item, PlayerItem> result = ImmutableMap.builder();
		synchronized (items)
		{
			int serverTime = SquidApplication.sharedApplication.getCurrentServerTime();
			for (Map.Entry<Item.Type, Map<Integer, PlayerItem>> entry : items.entrySet())
			{
				for (PlayerItem playerItem : entry.getValue().values())
				{
					Item item = techTree.getItem(playerItem.id);
					if (item.getSortType() == sortType)
					{
						if (playerItem.existsAt(serverTime))
						{
							result.put(item, playerItem);
						}
					}
				}
			}
		}
		return result.buildKeepingLast();
	}
	
	/**
	 * Returns all items of a certain type that the user possesses
	 * and that allow any of the given actions.
	 * @param actions applicable actions
	 * @return item map
	 * @see #getItems(Item.Type)
	 */
	public ImmutableMap<Item, PlayerItem> getItems(Item.Type type, int actions)
	{
		Collection<PlayerItem> typedItems;
		synchronized (items)
		{
			if (items.containsKey(type))
			{
				typedItems = items.get(type).values();
			}
			else
			{
				typedItems = Collections.emptySet();
			}
		}

		ImmutableMap.Builder<Item, PlayerItem> result = ImmutableMap.builder();
		int serverTime = SquidApplication.sharedApplication.getCurrentServerTime();
		for (PlayerItem item : typedItems)
		{
			if ((techTree.getItem(item.id).applicableActions & actions) != 0)
			{
				if (item.existsAt(serverTime))
				{
					result.put(techTree.getItem(item.id), item);
				}
			}
		}
		return result.buildKeepingLast();
	}
}
