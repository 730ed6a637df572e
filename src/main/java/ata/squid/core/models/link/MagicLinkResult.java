/*
 * Result of a magic link action, with user ids, result and action codes, email and game id, every
 * field optional and boxed so it can be null.
 */
package ata.squid.core.models.link;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

public class MagicLinkResult extends Model {

    @JsonModel.Optional
    public Integer from_user_id;
    @JsonModel.Optional
    public Integer to_user_id;
    @JsonModel.Optional
    public Integer result;
    @JsonModel.Optional
    public Integer action;
    @JsonModel.Optional
    public String email;
    @JsonModel.Optional
    public Integer game_id;

}
