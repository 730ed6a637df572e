/*
 * Screen for entering a guild member's title, built on PostMessageActivity. onLogin reads the
 * guild id, member id and name from intent extras, and sendMessage sends the entered text through
 * setMemberTitle. On success it writes the returned title into the result as "title", sets
 * RESULT_OK, shows a toast and finishes; GuildMemberManageCommonActivity reads that extra.
 */
package ata.squid.common.guild;

import android.app.Activity;
import android.content.Intent;
import android.os.BaseBundle;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.squid.common.PostMessageActivity;
import ata.squid.common.R;
import ata.squid.common.SearchCommonActivity;
import ata.squid.core.models.guild.GuildMember;

public abstract class GuildMemberTitleCommonActivity extends PostMessageActivity {

	int guildId;
	int guildMemberId;
	String guildMemberName;

	@Override
	public CharSequence getMessageTitle() {
		return ActivityUtils.tr(R.string.guild_member_manage_change_title_dialog_title, guildMemberName);
	}

	@Override
	public void onLogin() throws FriendlyException {
		setTitle(R.string.guild_title_change_title);
		Intent intent = getIntent();
		BaseBundle extras = intent.getExtras();
		guildId = extras.getInt("guild_id");
		guildMemberId = extras.getInt("guild_member_id");
		guildMemberName = extras.getString("guild_member_name");

		super.onLogin();
	}

	@Override
	public boolean onSearchRequested() {
		Intent intent = ActivityUtils.appIntent(SearchCommonActivity.class);
		intent.putExtra("context", 1);
		startActivity(intent);

		// The search screen is started here directly, and false is returned to the caller.
		return false;
	}

	@Override
	public void sendMessage(String message) {
		CharSequence progressMessage = ActivityUtils.tr(R.string.guild_member_manage_changing_title);

		core.guildManager.setMemberTitle(guildId, guildMemberId, message, new ProgressCallback<GuildMember>(progressMessage) {
			@Override
			public void onResult(GuildMember result) {
				// The launching intent is reused as the result data, so its original extras go
				// back along with the added "title".
				final Intent intent = getIntent();
				intent.putExtra("title", result.title);
				setResult(Activity.RESULT_OK, intent);
				CharSequence message;
				// A null title from the server means it was cleared; otherwise the new title goes
				// into the toast with any emoji converted to images.
				if (result.title != null) {
					message = Emoji.convertImageEmojiIfNeeded(ActivityUtils.trPlain(R.string.guild_title_change_result, result.title));
				} else {
					message = getResources().getString(R.string.guild_title_change_cleared);
				}
				ActivityUtils.makeToast(GuildMemberTitleCommonActivity.this, message, Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}

}
