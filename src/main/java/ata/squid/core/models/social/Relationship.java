/*
 * Model for another user linked to the player, with avatar, strength, optional status, guild,
 * stats and recent gifts; instances sort with online users first, then by name ignoring case.
 */
package ata.squid.core.models.social;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.models.player.PlayerAvatar;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;

public class Relationship extends Model implements Comparable<Relationship> {
	public static final int ONLINE_STATUS_UNKNOWN = 0;
	public static final int ONLINE_STATUS_OFFLINE = 1;
	public static final int ONLINE_STATUS_ONLINE = 2;

	public int userId;
	public String username;
	public int avatarType;
	public int avatarId;
	public int strength;
	@JsonModel.Optional
	public String statusMessage;
	@JsonModel.Optional
	public int guildId;
	public boolean bidirectional;
	@JsonModel.Optional
	public ImmutableList<RecentGift> recentGifts;
	@JsonModel.Optional
	public long combinedStats;
	@JsonModel.Optional
	public long superpowerExpireDate;
	
	@JsonModel.Optional
	public int isOnline;
	
	/**
	 * Builds a new avatar on each call from the stored type, id and superpower expiry.
	 */
	public PlayerAvatar getPlayerAvatar() {
		return new PlayerAvatar(avatarType, avatarId, 0, superpowerExpireDate);
	}
	
	/**
	 * Since false sorts before true, users whose isOnline is ONLINE_STATUS_ONLINE come ahead of
	 * offline or unknown ones; ties fall back to the lowercased username, which must not be null.
	 */
	@Override
	public int compareTo(Relationship other) {
		return ComparisonChain.start()
				.compare(this.isOnline != ONLINE_STATUS_ONLINE, other.isOnline != ONLINE_STATUS_ONLINE) // sort online users first
				.compare(this.username.toLowerCase(), other.username.toLowerCase())
				.result();
	}
}
