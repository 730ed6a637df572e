/*
 * A list of blocked players, with a total count kept as a separate field.
 */
package ata.squid.core.models.settings;

import ata.core.meta.Model;
import ata.squid.core.models.player.Player;

import com.google.common.collect.ImmutableList;

public class BlockedPacket extends Model {

    public int total;
    public ImmutableList<Player> users;

}
