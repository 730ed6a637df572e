/*
 * One wall comment: id, sender, avatar, time and text, with user_id and username mapped to sender
 * fields.
 */
package ata.squid.core.models.social;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.models.player.PlayerAvatar;

public class WallPost extends Model {
	public int id;
	
	@JsonModel.JsonKey("user_id")
	public int senderId;
	@JsonModel.JsonKey("username")
	public String senderUsername;
	
	public PlayerAvatar userData;
	
	public long timestamp;
	
	public String comment;
}
