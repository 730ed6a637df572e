/*
 * A message-posting screen whose typed text is sent as the moderator's comment for the action and
 * target user given in the starting intent. Sending first asks for confirmation, then calls either
 * disable-messaging or clear-status with that text. It sets a result code that the preset-comment
 * screen turns into its own result, then passes control on to the callback's usual completion.
 */
package ata.squid.common.profile;

import android.app.ActivityManager;
import android.os.Bundle;
import android.view.View;

import ata.common.ActivityUtils;
import ata.squid.common.PostMessageActivity;
import ata.squid.common.R;
import ata.core.clients.RemoteClient;
import ata.squid.core.managers.ModeratorManager;

public class ModeratorCommentCustomMessageCommonActivity extends PostMessageActivity {
	/**
	 * Read by the preset-comment screen: 1 means the status was cleared and 4 means the player was
	 * muted.
	 */
	public static int RESULT_CLEAR_STATUS = 1;
	public static int RESULT_MUTE_PLAYER = 4;

	private int targetUserId;
	private String action;

	@Override
	protected void onLogin() throws RemoteClient.FriendlyException {
		// The base screen is set up before the extras are read and the title is set.
		super.onLogin();

		Bundle intentBundle = getIntent().getExtras();

		targetUserId = intentBundle.getInt("target_user_id");
		action = intentBundle.getString("action");
		setTitle(R.string.moderator_custom_comment_title);
	}

	@Override
	protected void sendMessage(final String msg) {
		// Only these two actions are handled; for any other, sending does nothing.
		if (action.equals(ModeratorManager.ACTION_DISABLE_MESSAGING)) {
			ActivityUtils.showConfirmationDialog(this, ActivityUtils.tr(R.string.view_profile_moderator_comment_confirm_disable_desc),
					R.string.view_profile_moderator_comment_confirm_disable_msg, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (ActivityManager.isUserAMonkey()) return;
									core.moderatorManager.disableUserMessaging(
										targetUserId,
										msg,
										new SendMessageCallback<Void>(ActivityUtils.tr(R.string.moderator_disabling_messaging)) {
											@Override
											protected void onResult(Void result) throws RemoteClient.FriendlyException {
												// The result code is set before the base completion
												// runs, so it is already in place if that step
												// closes the screen.
												setResult(RESULT_MUTE_PLAYER);
												super.onResult(result);
											}
										});
								}
							});
		} else if (action.equals(ModeratorManager.ACTION_CLEAR_STATUS)) {
			ActivityUtils.showConfirmationDialog(this, ActivityUtils.tr(R.string.view_profile_moderator_comment_confirm_clear_desc),
					R.string.view_profile_moderator_comment_confirm_clear_status, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Under the monkey test tool, confirming never sends the
									// request.
									if (ActivityManager.isUserAMonkey()) return;
									core.moderatorManager.clearStatus(
										targetUserId,
										msg,
										new SendMessageCallback<Void>(ActivityUtils.tr(R.string.moderator_clearing_status)) {
											@Override
											protected void onResult(Void result) throws RemoteClient.FriendlyException {
												setResult(RESULT_CLEAR_STATUS);
												super.onResult(result);
											}
										});
								}
							});
		}
	}

	@Override
	protected CharSequence getMessageTitle() {
		// The compose header uses the moderator-specific text in place of the base screen's title.
		return ActivityUtils.tr(R.string.moderator_comment_custom_message_title);
	}
}
