/*
 * Model of a cross-promotion campaign: name, description, date window, active flag, ids and
 * restrictions.
 */
package ata.squid.core.models.cross_promo;

import ata.core.meta.Model;

import java.util.Date;

import org.json.JSONObject;

public class CrossPromoCampaign extends Model {
  public String description;
  public String name;
  public Date startDate;
  public Date endDate;
  public boolean active;
  public int gameId;
  public int id;
  /**
   * Restrictions stay an unparsed JSONObject, so readers pick out keys themselves.
   */
  public JSONObject restrictions;
}
