/*
 * Abstract base for reward inbox entries, holding the headline, message and reward item list they
 * share.
 */
package ata.squid.core.models.rewards;

import ata.core.meta.Model;

import java.util.List;

public abstract class UserRewardInbox extends Model {
    public String headline;
    public String message;
    public List<UserRewardInboxItem> rewardItems;
}
