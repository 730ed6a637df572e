package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.squid.pimd.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fallback notice whose data is a raw string, shown under a generic title with no intent.
 */
public class GeneralNotice extends Notice {
	public String data;

	@Override
	public int getIcon() {
		return ata.squid.common.R.drawable.news_general;
	}

	@Override
	public CharSequence getTitle() {
		return ActivityUtils.tr(R.string.notice_generic);
	}

	@Override
	public String getDescription() {
		// Parses data as JSON and returns its message; e.g. {"message":"Hi"} gives Hi, while plain
		// text or JSON without a message key returns data unchanged.
		try {
			JSONObject json = new JSONObject(data);
			if (json.has("message")) {
				return json.getString("message");
			} else {
				return this.data;
			}
		} catch (JSONException e) {
			return data;
		}
	}
	@Override
	public Intent getIntent(Context context) {
		return null;
	}
}
