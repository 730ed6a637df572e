/*
 * Shows a comment notice whose title names the writer and whose avatar is theirs. Tapping opens
 * the current player's own wall rather than the writer's profile. It is hidden while social
 * features are disabled in content settings.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.core.models.social.Wall;
import ata.squid.pimd.R;
import ata.squid.pimd.content_settings.ContentSettingsUtil;

public class NewCommentNotice extends Notice {
	public static class Data extends Model {
		public String message;
		public String username;
		@JsonModel.Optional
		public PlayerAvatar playerAvatar;
	}

	protected Data data;
	
	@Override
	public String getDescription() {
		return data.message;
	}
	
	@Override
	public int getIcon() {
		return ata.squid.common.R.drawable.news_comments;
	}

	@Override
	public CharSequence getTitle() {
		return ActivityUtils.tr(R.string.notice_wall_message, data.username);
	}
	
	@Override
	public Intent getIntent(Context context) {
		// The player comes from the shared application's account store, so the wall opened belongs
		// to that player, not to data.username.
		Player player = SquidApplication.sharedApplication.accountStore.getPlayer();
		return Wall.viewWall(context, player.userId, player.username, false);
	}
	
	@Override
	public PlayerAvatar getAvatar() {
		return data.playerAvatar;
	}
	
	@Override
	public boolean hidden() {
		return ContentSettingsUtil.getSocialFeaturesDisabled();
	}
}
