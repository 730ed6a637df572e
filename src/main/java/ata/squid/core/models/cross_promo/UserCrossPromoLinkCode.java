/*
 * Model tying a link code to a user, a game and a campaign id.
 */
package ata.squid.core.models.cross_promo;

import ata.core.meta.Model;

public class UserCrossPromoLinkCode extends Model {
  public String linkCode;
  public int userId;
  public int gameId;
  public int campaignId;
}
