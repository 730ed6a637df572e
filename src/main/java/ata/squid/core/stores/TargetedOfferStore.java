/*
 * Holds the current targeted offers and sorts them into display groups: corner, marketplace
 * sections and offers that have a user schedule. updateTargetedOfferData rebuilds every group from
 * a server packet and then notifies observers. User-scheduled offers are lent out with
 * acquireUnseenUserScheduledOffer, which removes one from the queue, and are returned with
 * releaseUserScheduledOffer. Ids in erroredOfferInstanceSet stay findable by id but are left out
 * of every display group.
 */
package ata.squid.core.stores;

import ata.core.ATAApplication;
import ata.squid.core.models.targeted_offers.TargetedOfferBundle;
import ata.squid.core.models.targeted_offers.TargetedOfferInstance;
import ata.squid.core.models.targeted_offers.TargetedOfferMarketplaceProperties;
import ata.squid.core.models.targeted_offers.TargetedOfferPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

public class TargetedOfferStore extends Observable {
	public List<TargetedOfferInstance> allInstances;
	public List<TargetedOfferInstance> mollyCornerInstances;
	public List<TargetedOfferInstance> userScheduledOffers;

	private Map<Integer, TargetedOfferInstance> offerInstanceMap;
	public Map<String, List<TargetedOfferInstance>> marketplaceInstancesBySection;

	public Set<Integer> erroredOfferInstanceSet;
	
	public TargetedOfferInstance homeInstance;
	public boolean hasNewInstance;
	
	/**
	 * Compared with the difference between server time and viewedAt, so an offer must wait 86400
	 * seconds between showings.
	 */
	final int MIN_USER_SCHEDULED_OFFER_VIEWED_OFFSET_SECONDS = 24 * 60 * 60;

	public TargetedOfferStore() { 
		allInstances = new ArrayList<>();
		mollyCornerInstances = new ArrayList<>();
		userScheduledOffers = new ArrayList<>();
		offerInstanceMap = new HashMap<>();
		marketplaceInstancesBySection = new HashMap<>();
		erroredOfferInstanceSet = new HashSet<>();
	}
	
	/**
	 * Returns the first active offer, in sorted order, whose last view is old enough, and removes
	 * it from the queue; returns null if none qualifies.
	 */
	public TargetedOfferInstance acquireUnseenUserScheduledOffer() {
		int availableIndex = -1;
		long currentServerTime = ATAApplication.sharedApplication.getCurrentServerTime();
		for (int i = 0; i < userScheduledOffers.size(); i++) {
			TargetedOfferInstance tempInstance = userScheduledOffers.get(i);
			if (tempInstance.isOfferActive() && currentServerTime - tempInstance.viewedAt >= MIN_USER_SCHEDULED_OFFER_VIEWED_OFFSET_SECONDS) {
				availableIndex = i;
				break;
			}
		}
		TargetedOfferInstance toReturn = null;
		if (availableIndex >= 0) {
			toReturn = userScheduledOffers.remove(availableIndex);
		}
		return toReturn;
	}

	public TargetedOfferInstance getHomeInstance() {
		return (homeInstance != null && homeInstance.isOfferActive()) ? homeInstance : null;
	}

	public TargetedOfferInstance getTargetedOfferInstance(int id) {
		if (offerInstanceMap.containsKey(id)) {
			return offerInstanceMap.get(id);
		} else if (homeInstance != null && homeInstance.id == id) {
			return getHomeInstance();
		} else {
			return null;
		}
	}

	public TargetedOfferInstance getTopMollyCornerInstance() {
		return !mollyCornerInstances.isEmpty() ? mollyCornerInstances.get(0) : null;
	}
	
	/**
	 * Offers without a user schedule are ignored. If the queue already holds the same id, for
	 * example after a packet rebuilt it, only the later viewedAt is kept, so no duplicate is
	 * added. Otherwise the offer goes back into the queue in sorted order.
	 */
	public void releaseUserScheduledOffer(TargetedOfferInstance tempInstance) {
		if (!tempInstance.hasUserSchedule) {
			return;
		}
		for (int i = 0; i < userScheduledOffers.size(); i++) {
			TargetedOfferInstance checkInstance = userScheduledOffers.get(i);
			if (checkInstance.id == tempInstance.id) {
				checkInstance.viewedAt = Math.max(checkInstance.viewedAt, tempInstance.viewedAt);
				return;
			}
		}
		userScheduledOffers.add(tempInstance);
		Collections.sort(userScheduledOffers);
	}
	
	public void setHomeInstance(TargetedOfferInstance homeInstance) {
		this.homeInstance = homeInstance;
	}

	/**
	 * A null packet leaves all state unchanged and sends no notification.
	 */
	public void updateTargetedOfferData(TargetedOfferPacket packet) {
		if (packet == null) {
			return;
		}

		this.hasNewInstance = packet.hasNewOffers;
		// The lists are replaced rather than cleared, so lists handed out earlier keep their old
		// contents.
		this.mollyCornerInstances = new ArrayList<>();
		this.userScheduledOffers = new ArrayList<>();

		this.allInstances = new ArrayList<>(packet.targetedOffers);
		this.allInstances.addAll(packet.targetedOffersIap);
		// Sorting before the loop keeps every group list in this same order.
		Collections.sort(allInstances);

		offerInstanceMap = new HashMap<>();
		marketplaceInstancesBySection = new HashMap<>();
		for (TargetedOfferInstance tempInstance : allInstances) {
			offerInstanceMap.put(tempInstance.id, tempInstance);
			Collections.sort(tempInstance.offerBundles);
			Collections.sort(tempInstance.offerBundlesIap);
			for (TargetedOfferBundle tempBundle : tempInstance.offerBundles) {
				Collections.sort(tempBundle.offerBundleItems);
			}
			// Errored offers are still put in the map and sorted above; they are only kept out of
			// the groups below.
			if (erroredOfferInstanceSet.contains(tempInstance.id)) {
				continue;
			}
			// Corner display takes precedence, so such an offer never enters a marketplace
			// section.
			if (tempInstance.displayProperties.displayInMollyCorner()) {
				mollyCornerInstances.add(tempInstance);
			} else if (tempInstance.displayProperties.displayInMarketplace() && tempInstance.displayProperties.marketplaceProperties != null) {
				TargetedOfferMarketplaceProperties marketplaceProperties = tempInstance.displayProperties.marketplaceProperties;
				String sectionName = marketplaceProperties.sectionType;
				List<TargetedOfferInstance> marketplaceList = marketplaceInstancesBySection.get(sectionName);
				if (marketplaceList == null) {
					marketplaceList = new ArrayList<>();
				}
				marketplaceList.add(tempInstance);
				marketplaceInstancesBySection.put(sectionName, marketplaceList);
			}
			if (tempInstance.hasUserSchedule) {
				userScheduledOffers.add(tempInstance);
			}
		}
		Collections.sort(userScheduledOffers);

		// Observers are notified only after every group has been rebuilt.
		setChanged();
		notifyObservers();
	}
}
