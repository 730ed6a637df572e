/*
 * Holds recommended avatar ids and per-key equipment id lists, where null means not yet loaded;
 * each setter stores the given reference and notifies Observable observers with no argument, so
 * observers re-read through the getters.
 */
package ata.squid.core.stores;

import java.util.List;
import java.util.Map;
import java.util.Observable;

public class RecommenderStore extends Observable {
    private List<Integer> recommendedAvatars = null;
    private Map<Integer, List<Integer>> recommendedEquipments = null;

    public List<Integer> getRecommendedAvatars() {
        return this.recommendedAvatars;
    }

    public Map<Integer, List<Integer>> getRecommendedEquipments() {
        return this.recommendedEquipments;
    }

    /**
     * True once setRecommendedAvatars has received a non-null list; passing null puts it back to
     * not loaded.
     */
    public boolean hasLoadedRecommendedAvatars() {
        return recommendedAvatars != null;
    }

    public boolean hasLoadedRecommendedEquipments() {
        return recommendedEquipments != null;
    }

    public void setRecommendedAvatars(List<Integer> recommendedAvatars) {
        this.recommendedAvatars = recommendedAvatars;
        setChanged();
        notifyObservers();
    }

    public void setRecommendedEquipments(Map<Integer, List<Integer>> recommendedEquipments) {
        this.recommendedEquipments = recommendedEquipments;
        setChanged();
        notifyObservers();
    }
}
