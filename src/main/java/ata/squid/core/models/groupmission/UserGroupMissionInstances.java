/*
 * Holds a user's optional global and group mission instances; update reloads both from a JSON
 * object through the inherited loader.
 */
package ata.squid.core.models.groupmission;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserGroupMissionInstances extends Model {
  @JsonModel.Optional
  public GroupMissionInstance globalInstance;
  @JsonModel.Optional
  public GroupMissionInstance groupInstance;

  public void update(JSONObject obj) throws JSONException, ModelException {
    this.loadFromJSON(obj);
  }
}
