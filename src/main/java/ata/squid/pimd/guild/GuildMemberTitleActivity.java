/*
 * Reuses the shared guild member title screen and, after the shared login step, relabels its send
 * button with the change-title text.
 */
package ata.squid.pimd.guild;

import android.widget.TextView;

import ata.core.clients.RemoteClient;
import ata.squid.common.guild.GuildMemberTitleCommonActivity;
import ata.squid.pimd.R;

public class GuildMemberTitleActivity extends GuildMemberTitleCommonActivity {

	@Override
	public void onLogin() throws RemoteClient.FriendlyException {
		super.onLogin();
		((TextView) sendButton).setText(R.string.guild_member_manage_change_title_button);
	}
}
