/*
 * Server reply holding one-time inbox entries under long keys and repeat entries under int keys.
 */
package ata.squid.core.models.rewards;

import ata.core.meta.Model;

import java.util.Map;

public class UserRewardPacket extends Model {
    public Map<Long, UserOneTimeRewardInbox> userRewardInboxResults;
    public Map<Integer, UserRepeatRewardInbox> userRepeatRewardInboxResults;
}
