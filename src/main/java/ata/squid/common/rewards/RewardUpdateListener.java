/*
 * Callback that carries the number of rewards still waiting; the rewards tab implements it to show
 * or hide its empty text.
 */
package ata.squid.common.rewards;

/**
 * Told by the RewardManager (and by the inbox adapter after a collect) how many rewards are still
 * waiting to be collected.
 */
public interface RewardUpdateListener {

    void onUncollectedRewardsCountUpdated(int count);
}
