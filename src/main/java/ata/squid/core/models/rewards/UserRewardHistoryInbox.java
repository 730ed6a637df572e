/*
 * Records a reward inbox entry together with the date it was collected; dateString is optional in
 * JSON.
 */
package ata.squid.core.models.rewards;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.util.Date;

public class UserRewardHistoryInbox extends Model {

    public UserOneTimeRewardInbox rewardInboxResult;
    public Date dateCollected;

    @JsonModel.Optional
    public String dateString;

    public UserRewardHistoryInbox(){}

    /**
     * Builds an entry that carries only dateString, with no reward or date set.
     */
    public UserRewardHistoryInbox(String dateString){
        this.dateString = dateString;
    }
    /**
     * Any inbox subtype is wrapped as a one-time copy, so headline, message and items are kept but
     * subtype ids and dates are not.
     */
    public UserRewardHistoryInbox(UserRewardInbox item, Date dateCollected){
        this.rewardInboxResult = new UserOneTimeRewardInbox(item);
        this.dateCollected = dateCollected;
    }

}
