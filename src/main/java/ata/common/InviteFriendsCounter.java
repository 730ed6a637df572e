/*
 * Gives Counter its prompt: fire shows a confirmation dialog titled with the invite string, and
 * each of the dialog's two buttons reports the outcome back to Counter.
 */
package ata.common;

import android.app.Activity;
import android.view.View;

import ata.squid.common.social.InviteContactsCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.pimd.R;

/**
 * After a number of sessions, asks the user to invite friends from the phone's contacts.
 * Accepting counts as success() and opens the contacts screen; declining counts as failure().
 */
public class InviteFriendsCounter extends Counter {
	private static final int INVITE_FRIENDS_COUNT = 10;

	public InviteFriendsCounter(SquidApplication core) {
		super(core, INVITE_FRIENDS_COUNT);
	}

	@Override
	public void fire(final Activity activity) {
		ActivityUtils.showConfirmationDialog(activity, activity.getString(R.string.social_invite_friends_title), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The outcome is reported to Counter before the contacts screen is started.
				success();
				activity.startActivity(ActivityUtils.appIntent(InviteContactsCommonActivity.class));
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				failure();
			}
		});
	}
}
