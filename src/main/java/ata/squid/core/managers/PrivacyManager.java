/*
 * Tracks which users the player has blocked from comments, keeping a local set of user ids beside
 * the server's list. The constructor fetches the blocked list at once, fills the set from the
 * reply, and then has the public chat store purge blocked users. Setting or clearing a block
 * updates the set right away, without waiting for the server's reply.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.settings.BlockedPacket;

import java.util.HashSet;
import java.util.Set;

public class PrivacyManager extends BaseRemoteManager {
	public static final int PAGE_SIZE = 30;
	
	/**
	 * Public and mutable, and filled from a network callback, so it can be empty just after
	 * construction until the first fetch returns.
	 */
	public Set<Integer> blockedUsers = new HashSet<Integer>();
	
	public PrivacyManager(Client client) {
		super(client);
		updateClientBlockedList();
	}

	private void updateClientBlockedList() {
		// Clearing before the request drops stale ids; if the fetch fails, the set stays empty.
		blockedUsers.clear();
		commentsGetBlockedUsers(new RemoteClient.Callback<BlockedPacket>() {
			@Override
			public void onSuccess(BlockedPacket response) throws RemoteClient.FriendlyException {
				for (Player player : response.users) blockedUsers.add(player.userId);
				SquidApplication.sharedApplication.publicChatStore.purgeBlockedUsers();
			}
			
			@Override
			public void onFailure(RemoteClient.Failure failure) {}
		});
	}
	
	/**
	 * offset and limit select one page of the blocked list.
	 */
	public void commentsGetBlockedUsers(int pageSize, int offset, RemoteClient.Callback<BlockedPacket> callback) {
		Bundle bundle = new Bundle();
		bundle.putInt("offset", offset);
		bundle.putInt("limit", pageSize);
		client.performRemoteCall("game/privacy/comments/get_blocked_users/", bundle,
			new BaseRemoteManager.ModelCallback<BlockedPacket>(callback, BlockedPacket.class));
	}
	
	public void commentsSetBlockedUser(int userId, boolean blocked,
			RemoteClient.Callback<Void> callback) {
		Bundle bundle = new Bundle();
		bundle.putInt("from_user_id", userId);
		bundle.putBoolean("blocked", blocked);
		client.performRemoteCall("game/privacy/comments/set_blocked_user/",
			bundle, new BaseRemoteManager.VoidCallback(callback));
		// The set changes before the server answers and is not rolled back if the call fails; only
		// blocking triggers a chat purge, while unblocking just removes the id.
		if (blocked) {
			blockedUsers.add(userId);
			SquidApplication.sharedApplication.publicChatStore.purgeBlockedUsers();
		} else {
			blockedUsers.remove(userId);
		}
	}
	
	/**
	 * Sends an empty bundle with no offset or limit; the constructor uses this form to fill the
	 * set.
	 */
	public void commentsGetBlockedUsers(RemoteClient.Callback<BlockedPacket> callback) {
		Bundle bundle = new Bundle();
		client.performRemoteCall("game/privacy/comments/get_blocked_users/", bundle,
			new BaseRemoteManager.ModelCallback<BlockedPacket>(callback, BlockedPacket.class));
	}
}
