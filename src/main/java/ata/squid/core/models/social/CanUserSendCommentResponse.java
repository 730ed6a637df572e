package ata.squid.core.models.social;

import ata.core.meta.Model;

/**
 * Server answer on whether the user may post a comment.
 */
public class CanUserSendCommentResponse extends Model {

    public boolean canSendComment;

}
