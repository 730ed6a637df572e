/*
 * A reward inbox entry with an int id and its next and final collection times.
 */
package ata.squid.core.models.rewards;

import java.util.Date;

public class UserRepeatRewardInbox extends UserRewardInbox {
    public int userRepeatRewardInboxId;
    public Date nextCollectTime;
    public Date finalCollectTime;
}
