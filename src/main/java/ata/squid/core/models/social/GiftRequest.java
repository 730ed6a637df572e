/*
 * Describes one gift request from another player, with their id and name, the requested item, a
 * message, online state, follow and friend flags, and avatar data.
 */
package ata.squid.core.models.social;

import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.models.player.PlayerAvatar;

import org.json.JSONObject;

public class GiftRequest extends Model {

    public int giftId;
    public int userId;
    public String username;
    public int itemId;
    public String message;
    public int isOnline;
    public boolean isFollowed;
    public boolean isFriend;
    public PlayerAvatar userData;

    /**
     * Adds nothing to the inherited JSON loading.
     */
    @Override
    public void loadFromJSON(JSONObject json) throws ModelException {
        super.loadFromJSON(json);
    }
}
