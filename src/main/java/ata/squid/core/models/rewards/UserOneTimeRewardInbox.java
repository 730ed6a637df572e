/*
 * A reward inbox entry with a long id and an expiry date.
 */
package ata.squid.core.models.rewards;

import java.util.Date;

public class UserOneTimeRewardInbox extends UserRewardInbox {
    public long userRewardInboxId;
    public Date expireDate;

    public UserOneTimeRewardInbox(){}

    /**
     * Copies only headline, message and the same rewardItems list reference; userRewardInboxId and
     * expireDate keep their defaults.
     */
    public UserOneTimeRewardInbox(UserRewardInbox u){
        headline = u.headline;
        message = u.message;
        rewardItems = u.rewardItems;
    }
}
