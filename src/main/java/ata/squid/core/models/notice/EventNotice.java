/*
 * A notice for event updates: a fixed title, the message from its data as text, and an intent that
 * opens the hunt event for the first updated event id.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.hunt_event.UserEventProgress;
import ata.squid.pimd.R;

import java.util.List;

public class EventNotice extends Notice {

	public static class Data extends Model {
		/**
		 * Read from the update_event_ids key rather than from the field's own name.
		 */
		@JsonModel.JsonKey("update_event_ids")
		public List<Integer> updateEventsIds;
		public List<UserEventProgress> eventsProgress;
		public String message;
	}

	protected Data data;

	@Override
	public int getIcon() {
		return ata.squid.common.R.drawable.news_reward;
	}

	@Override
	public String getDescription() {
		return data.message;
	}

	@Override
	public CharSequence getTitle() {
		return ActivityUtils.tr(R.string.notice_event);
	}

	@Override
	public Intent getIntent(Context context) {
		// Returns null unless eventsProgress is present and at least one id exists; only the first
		// id is used, e.g. [7, 9] opens event 7.
		return data.eventsProgress != null && data.updateEventsIds != null && !data.updateEventsIds.isEmpty()
				? SquidApplication.sharedApplication.openHuntEvent(data.updateEventsIds.get(0))
				: null;
	}
}
