/*
 * Payload base for PlayerAvatarNotice; playerAvatar is marked Optional, and getAvatar returns
 * whatever it holds, null included.
 */
package ata.squid.core.models.notice;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.models.player.PlayerAvatar;

public class PlayerAvatarNoticeData extends Model {
    @JsonModel.Optional
    protected PlayerAvatar playerAvatar;
}
