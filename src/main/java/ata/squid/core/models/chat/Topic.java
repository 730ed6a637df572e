/*
 * A chat topic identified by its id; create builds one from JSON and passes on any ModelException,
 * and equals compares ids only. Its defaults of 0 and an empty string hold until loadFromJSON
 * fills the fields.
 */
package ata.squid.core.models.chat;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;

import org.json.JSONObject;

public class Topic extends Model {
    public int id = 0;

    @JsonModel.JsonKey("topic")
    public String text = "";

    public static Topic create(JSONObject json) throws ModelException {
        Topic ret = new Topic();
        ret.loadFromJSON(json);
        return ret;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (!(o instanceof Topic)) {
            return false;
        }

        return this.id == ((Topic) o).id;
    }
}
