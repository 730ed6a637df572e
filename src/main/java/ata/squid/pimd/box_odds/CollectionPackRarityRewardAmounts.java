/*
 * One reward range: a rarity code and the smallest and largest amount.
 */
package ata.squid.pimd.box_odds;

import ata.core.meta.Model;

public class CollectionPackRarityRewardAmounts extends Model {

    int rarity;
    int minAmount;
    int maxAmount;
}
