/*
 * Avatar appearance values for a player. Player.getPlayerAvatar fills them through the
 * four-argument constructor, and every field is optional when loading from JSON.
 */
package ata.squid.core.models.player;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

public class PlayerAvatar extends Model {
    @JsonModel.Optional
    public int avatarType;
    @JsonModel.Optional
    public int avatarId;
    @JsonModel.Optional
    public int classId;
    @JsonModel.Optional
    public long superpowerExpireDate;

    /**
     * Leaves every field at zero.
     */
    public PlayerAvatar() {
    }

    public PlayerAvatar(int avatarType, int avatarId, int classId, long superpowerExpireDate) {
        this.avatarType = avatarType;
        this.avatarId = avatarId;
        this.classId = classId;
        this.superpowerExpireDate = superpowerExpireDate;
    }
}
