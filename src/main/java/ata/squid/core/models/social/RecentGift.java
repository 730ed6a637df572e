/*
 * Plain data model for one gift: sender and recipient ids, sender avatar, message and item.
 */
package ata.squid.core.models.social;

import ata.core.meta.Model;

public class RecentGift extends Model {
	public int userId;
	public int toUserId;
	public String username;
	public int avatarType;
	public int avatarId;
	public String message;
	public int timestamp;
	public int itemId;
}
