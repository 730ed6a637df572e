/*
 * Model of a user's part in a campaign: link and redemption flags, optional dates, game ids and a
 * token.
 */
package ata.squid.core.models.cross_promo;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.util.Date;

public class ActiveCrossPromoCampaign extends Model {
  public int campaignId;
  @JsonModel.Optional
  public int gameId;
  public boolean linked;
  @JsonModel.Optional
  public Date linkedDate;
  @JsonModel.Optional
  public int outgoingGameId;
  public boolean redeemed;
  @JsonModel.Optional
  public Date redeemedDate;
  @JsonModel.Optional
  public String token;
}
