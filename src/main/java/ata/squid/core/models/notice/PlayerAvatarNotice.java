/*
 * Generic base whose payload type carries an optional playerAvatar, so subclasses inherit
 * getAvatar instead of overriding it.
 */
package ata.squid.core.models.notice;

import ata.squid.core.models.player.PlayerAvatar;

public abstract class PlayerAvatarNotice<T extends PlayerAvatarNoticeData> extends Notice {

    protected T data;

    public PlayerAvatar getAvatar() {
        return data.playerAvatar;
    }

}
