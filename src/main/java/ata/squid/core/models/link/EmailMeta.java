/*
 * An email address with consent and verification flags, built from JSON through create.
 */
package ata.squid.core.models.link;

import ata.core.meta.Model;
import ata.core.meta.ModelException;

import org.json.JSONObject;

public class EmailMeta extends Model {
	public String email;
	public Boolean consented = null;
	public Boolean verified = null;

	public static EmailMeta create(JSONObject json) throws ModelException {
		EmailMeta emailMeta = new EmailMeta();
		emailMeta.loadFromJSON(json);
		return emailMeta;
	}

	public Boolean getConsent() {
		// Unset consent counts as no consent, so null gives false.
		return consented != null ? consented : false;
	}
}
