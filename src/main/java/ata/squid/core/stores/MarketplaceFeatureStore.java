/*
 * Keeps the marketplace sections and the features shown in each, and drops features as their end
 * dates pass. setMarketplaceSections must run first, because setMarketplaceFeatures ignores its
 * input until sections exist. setMarketplaceFeatures then puts each feature into the list for its
 * section type, sorts the sections that ask for it and runs the expiration check. The check prunes
 * expired features from flagged sections, records the remaining end dates and schedules a Timer
 * that re-runs the check at the next expiry. Observers hear of each new feature set and of every
 * pruning.
 */
package ata.squid.core.stores;

import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.store.LargeFeatureEssentials;
import ata.squid.core.models.store.MarketplaceFeature;
import ata.squid.core.models.store.MarketplaceSection;

import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class MarketplaceFeatureStore extends Observable {
    /**
     * Null until setMarketplaceSections runs, just as marketplaceFeatures is null until
     * setMarketplaceFeatures runs; hasLoadedSections and hasLoadedFeatures test exactly this.
     */
    private List<MarketplaceSection> marketplaceSections = null;
    private Map<String, List<MarketplaceFeature>> marketplaceFeatures = null;
    /**
     * End dates of the live features in expiring sections, rebuilt by each expiration check and
     * read through getMarketplaceFeatureEndDate.
     */
    private HashMap<Integer, Long> marketplaceFeatureEndDates;
    private Timer marketplaceFeatureTimer;
    private Set<String> expiringSections;
    private LargeFeatureEssentials largeFeatureEssentialsInfo = new LargeFeatureEssentials();
    private Boolean vipLoungeFeature = false;

    /**
     * Scans only the sections in expiringSections; a feature with endDate 0 never expires and is
     * kept without a timer. End dates and server time are in seconds: endDate 1000 at server time
     * 940 leaves 60, which becomes a 60,000 ms timer if it is the smallest.
     */
    private void checkMarketplaceFeatureExpiration() {
        if(expiringSections.isEmpty()) {
            return;
        }

        // Any pending timer is dropped so that only one scheduled check exists at a time.
        if (marketplaceFeatureTimer != null) {
            marketplaceFeatureTimer.cancel();
            marketplaceFeatureTimer.purge();
            marketplaceFeatureTimer = null;
        }
        HashMap<Integer, Long> marketplaceFeatureEndDates = new HashMap<>();

        long minRemainingTime = Long.MAX_VALUE;
        boolean willUdateUI = false;
        for(String sectionType : expiringSections) {
            List<MarketplaceFeature> features = this.marketplaceFeatures.get(sectionType);
            if(features != null) {
                List<MarketplaceFeature> nonExpiredFeatures = new ArrayList<>();
                for (MarketplaceFeature feature : features) {
                    if (feature.endDate != 0) {
                        long remainingTime = feature.endDate - SquidApplication.sharedApplication.getCurrentServerTime();
                        if (remainingTime > 0) {
                            marketplaceFeatureEndDates.put(feature.itemId, feature.endDate);
                            nonExpiredFeatures.add(feature);
                            if (minRemainingTime > remainingTime) {
                                minRemainingTime = remainingTime;
                            }
                        }
                    } else {
                        nonExpiredFeatures.add(feature);
                    }
                }

                // List equality compares elements in order, so the section's list is replaced and
                // a UI update queued only when something was actually removed.
                if(!nonExpiredFeatures.equals(features)) {
                    willUdateUI = true;
                    marketplaceFeatures.put(sectionType, nonExpiredFeatures);
                }
            }
        }

        if(willUdateUI) {
            // The timer calls this method on its own thread, so the notification is posted to the
            // main looper instead.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    setChanged();
                    notifyObservers();
                }
            });
        }

        this.marketplaceFeatureEndDates = marketplaceFeatureEndDates;
        // Long.MAX_VALUE means no timed feature is left, so no new timer is scheduled.
        if(minRemainingTime != Long.MAX_VALUE) {
            marketplaceFeatureTimer = new Timer();
            marketplaceFeatureTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkMarketplaceFeatureExpiration();
                }
            }, minRemainingTime * DateUtils.SECOND_IN_MILLIS);
        }
    }

    public List<MarketplaceFeature> getEssentialFeatures() {
        return marketplaceFeatures.get(MarketplaceFeature.Type.ITEM_ESSENTIAL.getName());
    }

    public LargeFeatureEssentials getLargeFeatureEssentialsInfo() {
        return largeFeatureEssentialsInfo;
    }

    public long getMarketplaceFeatureEndDate(int marketplaceFeatureId) {
        if(marketplaceFeatureEndDates != null) {
            Long endDate = marketplaceFeatureEndDates.get(marketplaceFeatureId);
            if (endDate != null) {
                return endDate;
            }
        }

        // -1 means no end date is recorded: the id is unknown, its endDate is 0, its section is
        // not checked for expiry, or it has already expired.
        return -1;
    }

    public Map<String, List<MarketplaceFeature>> getMarketplaceFeatures() {
        return marketplaceFeatures;
    }

    public List<MarketplaceSection> getMarketplaceSections() {
        int now = SquidApplication.sharedApplication.getCurrentServerTime();
        // Collections2.filter returns a live view, so the result is copied into a new list. Bounds
        // are strict and 0 means unbounded: with startDate 100 and endDate 200 a section is active
        // at 150 but not at 100 or 200.
        return new ArrayList<>(Collections2.filter(marketplaceSections, (marketplaceSection) -> {
            boolean isActive = marketplaceSection.active;
            if (marketplaceSection.startDate != 0) {
                isActive = isActive && (now - marketplaceSection.startDate > 0);
            }
            if (marketplaceSection.endDate != 0) {
                isActive = isActive && (marketplaceSection.endDate - now > 0);
            }
            return isActive;
        }));
    }

    public List<MarketplaceFeature> getTabbedLargeFeatures() {
        return marketplaceFeatures.get(MarketplaceFeature.Type.TABBED_FEATURE.getName());
    }

    public Boolean getVipLoungeFeature() {
        return vipLoungeFeature;
    }

    public boolean hasLoadedFeatures() {
        return marketplaceFeatures != null;
    }

    public boolean hasLoadedSections() {
        return marketplaceSections != null;
    }

    public void setMarketplaceFeatures(List<MarketplaceFeature> marketplaceFeature) {
        // Features that arrive before sections are dropped, since the lists are keyed by section
        // type.
        if(!hasLoadedSections()) {
            return;
        }

        marketplaceFeatures = new HashMap<>();
        expiringSections = new HashSet<>();

        for(int i = 0; i < marketplaceSections.size(); i++) {
            MarketplaceSection section = marketplaceSections.get(i);
            // Every section gets an empty list, so below, a feature whose type matches no section
            // is discarded.
            marketplaceFeatures.put(section.type, new ArrayList<>());

            if(section.expirationCheck) {
                expiringSections.add(section.type);
            }
        }

        for(MarketplaceFeature marketplaceFeatureData : marketplaceFeature) {
            // The essentials entry only fills largeFeatureEssentialsInfo and is not added to any
            // list.
            if(marketplaceFeatureData.type.equals(MarketplaceFeature.Type.ESSENTIALS.getName())) {
                largeFeatureEssentialsInfo.posterName = marketplaceFeatureData.posterImageId;
                largeFeatureEssentialsInfo.titleOverride = marketplaceFeatureData.titleOverride;
                largeFeatureEssentialsInfo.endDate = marketplaceFeatureData.endDate;
            }
            else if(marketplaceFeatureData.type.equals("vip_lounge")) {
                vipLoungeFeature = true;
                continue;
            }
            else if(marketplaceFeatureData.type.equals(MarketplaceFeature.Type.ITEM.getName())) {
                // A plain item goes to the essential list, the recommended list, both or neither,
                // according to its flags; it is never stored under its own type.
                if(marketplaceFeatureData.essential) {
                    List<MarketplaceFeature> largeFeatures = marketplaceFeatures.get(MarketplaceFeature.Type.ITEM_ESSENTIAL.getName());
                    if(largeFeatures != null) {
                        largeFeatures.add(marketplaceFeatureData);
                    }
                }

                if(marketplaceFeatureData.recommended) {
                    List<MarketplaceFeature> largeFeatures = marketplaceFeatures.get(MarketplaceFeature.Type.ITEM_RECOMMENDED.getName());
                    if(largeFeatures != null) {
                        largeFeatures.add(marketplaceFeatureData);
                    }
                }
            }
            else {
                List<MarketplaceFeature> marketplaceFeatures = this.marketplaceFeatures.get(marketplaceFeatureData.type);
                if(marketplaceFeatures != null) {
                    marketplaceFeatures.add(marketplaceFeatureData);
                }
            }
        }

        for(MarketplaceSection section : marketplaceSections) {
            if(section.sortType != null && section.sortType.equals(MarketplaceSection.SortType.FEATURE.getName())) {
                // Sorts by descending sortRank: for ranks 5 and 2 the comparator gives 2 - 5 = -3,
                // so the rank-5 feature comes first.
                Collections.sort(marketplaceFeatures.get(section.type), new Comparator<MarketplaceFeature>() {
                    @Override
                    public int compare(MarketplaceFeature featureOne, MarketplaceFeature featureTwo) {
                        return featureTwo.sortRank - featureOne.sortRank;
                    }
                });
            }
        }

        // The timer is cancelled here because the expiration check returns before touching it when
        // no section is flagged, which would leave an old timer running against the new lists.
        if (marketplaceFeatureTimer != null) {
            marketplaceFeatureTimer.cancel();
            marketplaceFeatureTimer.purge();
            marketplaceFeatureTimer = null;
        }

        checkMarketplaceFeatureExpiration();

        setChanged();
        // This notification runs on the caller's thread, unlike the one the expiration check
        // posts.
        notifyObservers(marketplaceFeatures);
    }

    public void setMarketplaceSections(ImmutableMap<Integer, MarketplaceSection> marketplaceSections) {
        // Sections are copied and sorted by descending sortRank; the feature lists are not
        // rebuilt, so features must be set again to follow new sections.
        this.marketplaceSections = new ArrayList<>(marketplaceSections.values());
        Collections.sort(this.marketplaceSections, new Comparator<MarketplaceSection>() {
            @Override
            public int compare(MarketplaceSection sectionOne, MarketplaceSection sectionTwo) {
                return sectionTwo.sortRank - sectionOne.sortRank;
            }
        });
    }
}
