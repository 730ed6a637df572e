/*
 * A chat partner's status code: 0 unknown, 1 idle, 2 typing.
 */
package ata.squid.core.models.social;

import ata.core.meta.Model;

public class PrivateChatUserStatus extends Model {

    public static final int UNKNOWN = 0;
    public static final int IDLE = 1;
    public static final int TYPING = 2;

    public int status;
}
