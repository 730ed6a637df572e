/*
 * Holds one chance value and the reward ranges that come with it; its JSON loading only defers to
 * the base Model.
 */
package ata.squid.pimd.box_odds;

import ata.core.meta.Model;
import ata.core.meta.ModelException;

import java.util.List;

import org.json.JSONObject;

public class CollectionPackOddsGrouping extends Model {

    double odds;
    List<CollectionPackRarityRewardAmounts> contents;

    @Override
    public synchronized void loadFromJSON(JSONObject json) throws ModelException {
        super.loadFromJSON(json);
    }
}
