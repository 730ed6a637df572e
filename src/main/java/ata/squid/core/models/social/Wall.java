/*
 * Remote shared model of a user's comment wall, fetched by user id with a limit of 50 posts. Local
 * inserts and deletes edit the post list while holding its lock, then call notifyObservers after
 * releasing it. A static helper builds the intent that opens the wall screen.
 */
package ata.squid.core.models.social;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.RemoteSharedModel;
import ata.squid.common.social.WallCommonActivity;

import java.util.ArrayList;
import java.util.List;

public class Wall extends RemoteSharedModel {
	@JsonModel.JsonKey("array")
	public List<WallPost> posts = new ArrayList<>();
	
	@Override
	public String getRemotePath() {
		return "game/message/get_comments/";
	}

	@Override
	public String getRemoteIdParameter() {
		return "comment_user_id";
	}

	@Override
	public Bundle extraGetParameters() {
		Bundle bundle = super.extraGetParameters();
		bundle.putInt("limit", 50);
		
		return bundle;
	}
	
	/**
	 * New posts go to the front of the list, index 0.
	 */
	public void insertPost(WallPost post) {
		synchronized (posts) {
			posts.add(0, post);
			setChanged();
		}
		notifyObservers();
	}
	
	public static Intent viewWall(Context context, int userId, String username, boolean showProfileButton) {
		Intent intent = ActivityUtils.appIntent(WallCommonActivity.class);

		intent.putExtra("user_id", userId);
		if (username != null)
			intent.putExtra("username", username);
		intent.putExtra("show_profile_button", showProfileButton);
		
		return intent;
	}

	/**
	 * Removes only the first post whose id matches and then stops; with no match the list is left
	 * unchanged.
	 */
	public void deletePost(final int postDeletedId) {
		synchronized (posts) {
			for (int i = 0, l = posts.size(); i < l; i++) {
				if (posts.get(i).id == postDeletedId) {
					posts.remove(i);
					setChanged();
					break;
				}
			}
		}
	
		notifyObservers();
	}
}
