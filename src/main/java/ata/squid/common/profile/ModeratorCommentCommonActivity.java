/*
 * Lets a moderator choose a preset comment to go with an action against a target user, or switch
 * to writing a custom one. The action and target come from the starting intent. The presets are
 * fetched for that action as a map from label to value, and the labels are listed. Tapping a label
 * asks for confirmation, then sends the mapped value with either a disable-messaging or a
 * clear-status request; a successful clear sets RESULT_CLEAR_STATUS before closing. Results from
 * the custom-message screen are translated into this screen's own result.
 */
package ata.squid.common.profile;

import android.app.ActivityManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.core.clients.RemoteClient;
import ata.squid.core.managers.ModeratorManager;
import ata.core.meta.ModelException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ModeratorCommentCommonActivity extends BaseActivity {
	/**
	 * Result code reported to the caller after a status clear, whether done here or on the
	 * custom-message screen, which signals the same event with its own code, 1.
	 */
	public static int RESULT_CLEAR_STATUS = 3;
	/**
	 * Request code used when starting the custom-message screen.
	 */
	public static int CLEAR_STATUS = 1;
	@Injector.InjectView(R.id.view_profile_moderator_comment_custom_msg_button)
	View customMsgButton;

	@Injector.InjectView(R.id.view_profile_moderator_commment_list)
	ListView moderatorCommentList;

	private int targetUserId;
	private String action;

	/**
	 * Keys are the labels shown in the list and values are what gets sent. Both fields are filled
	 * before the adapter is created, so the adapter never sees them unset, and the list follows
	 * the map's key order.
	 */
	private Map<String, String> commentsMap;
	private List<String> comments;

	@Override
	public void onLogin() throws RemoteClient.FriendlyException {
		setContentViewWithChatShell(R.layout.view_profile_moderator_comment);
		setTitle(R.string.moderator_comment_title);
		targetUserId = getIntent().getExtras().getInt("target_user_id");
		action = getIntent().getExtras().getString("action");

		customMsgButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent customModeratorMsgIntent = ActivityUtils.appIntent(ModeratorCommentCustomMessageCommonActivity.class);
				customModeratorMsgIntent.putExtra("target_user_id", targetUserId);
				customModeratorMsgIntent.putExtra("action", action);
				startActivityForResult(customModeratorMsgIntent, CLEAR_STATUS);

			}
		});

		// The list has no adapter, and so shows nothing, until the presets arrive.
		core.moderatorManager.getMessages(action, new ProgressCallback<Map<String, String>>(ActivityUtils.tr(R.string.moderator_loading_comments),true){
			@Override
			protected void onResult(Map<String, String> result) throws ModelException {
				commentsMap = result;
				comments = new ArrayList<String>(commentsMap.keySet());
				moderatorCommentList.setAdapter(new ModeratorCommentAdapter());
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Custom clear status (1) becomes RESULT_CLEAR_STATUS (3) here before closing. A mute
		// closes without setting a result, so the caller gets RESULT_CANCELED. Any other code,
		// such as backing out, keeps this screen open.
		if (requestCode == CLEAR_STATUS) {
			if (resultCode == ModeratorCommentCustomMessageCommonActivity.RESULT_CLEAR_STATUS) {
				setResult(RESULT_CLEAR_STATUS);
				finish();
			} else if (resultCode == ModeratorCommentCustomMessageCommonActivity.RESULT_MUTE_PLAYER) {
				finish();
			}
		}
	}

	private class ModeratorCommentAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return comments.size();
		}

		@Override
		public String getItem(int position) {
			return comments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so the text and click listener are reset on every call to match
			// the current position.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.marketplace_select_dropdown_item, parent, false);
				convertView.setClickable(true);
			}
			((TextView) convertView.findViewById(R.id.marketplace_select_item_count)).setText(getItem(position));

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The label is turned into the value to send only when the row is tapped.
					final String commentValue = commentsMap.get(getItem(position));

					// An action that is neither of the two handled ones makes taps do nothing.
					if (action.equals(ModeratorManager.ACTION_DISABLE_MESSAGING)) {
						ActivityUtils.showConfirmationDialog(ModeratorCommentCommonActivity.this, ActivityUtils.tr(R.string.view_profile_moderator_comment_confirm_disable_desc),
								R.string.view_profile_moderator_comment_confirm_disable_msg, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Under the monkey test tool, confirming never sends a
										// real moderation request.
										if (ActivityManager.isUserAMonkey()) return;
										core.moderatorManager.disableUserMessaging(
											targetUserId,
											commentValue,
											new ProgressCallback<Void>(ActivityUtils.tr(R.string.moderator_disabling_messaging)) {
												@Override
												protected void onResult(Void result) throws RemoteClient.FriendlyException {
													// A disable-messaging success closes without a
													// result, unlike a status clear.
													finish();
												}
											});
									}
								});
					} else if (action.equals(ModeratorManager.ACTION_CLEAR_STATUS)) {
						ActivityUtils.showConfirmationDialog(ModeratorCommentCommonActivity.this, ActivityUtils.tr(R.string.view_profile_moderator_comment_confirm_clear_desc),
								R.string.view_profile_moderator_comment_confirm_clear_status, new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												if (ActivityManager.isUserAMonkey()) return;
												core.moderatorManager.clearStatus(targetUserId,
													commentValue,
													new ProgressCallback<Void>(ActivityUtils.tr(R.string.moderator_clearing_status)) {
														@Override
														protected void onResult(Void result) throws RemoteClient.FriendlyException {
															setResult(RESULT_CLEAR_STATUS);
															finish();
														}
													});
											}
										});
					}
				}
			});

			return convertView;

		}

	}

}
