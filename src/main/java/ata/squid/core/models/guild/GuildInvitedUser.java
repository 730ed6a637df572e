/*
 * A Player carrying the invite's id, sender and expiry date.
 */
package ata.squid.core.models.guild;

import ata.squid.core.models.player.Player;

public class GuildInvitedUser extends Player {
    public int inviteId;
    public int fromUserId;
    public String fromUsername;
    public long expireDate;
}
