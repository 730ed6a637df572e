/*
 * A user's account deletion request in one game, with the request date, the deletion date and
 * whether the deletion happened.
 */
package ata.squid.core.models.user;

import ata.core.meta.Model;

import java.util.Date;

public class AccountDeletionRequest extends Model {
    public int userId;
    public int gameId;
    public boolean deleted;
    public Date requestDate;
    public Date deletionDate;
}
