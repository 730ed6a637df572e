/*
 * Sends guild, clan, global and club-announcement chat messages to the server and keeps the shared
 * PublicChatStore in step with the replies. Reading works through the highest message id already
 * held for each chat: the inner Poll derives the next request's ids from each poll response, and
 * getChatLastIds derives them from the store's contents for the one-off checkAllChats. Global and
 * club sends also use up speaker items from the player's inventory. The manager is registered
 * under "player_packet" and clears the guild chat when a guild_info block carries guild id 0.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RatePollingConnection;
import ata.core.clients.RemoteClient;
import ata.core.clients.ResponseHooks;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.chat.ChatChannel;
import ata.squid.core.models.chat.ClubAnnouncementMessage;
import ata.squid.core.models.chat.Message;
import ata.squid.core.models.chat.PlayerAnnouncement;
import ata.squid.core.models.chat.Topic;
import ata.squid.core.models.player.GuildInfo;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.stores.PublicChatStore;

import com.google.common.primitives.Ints;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicChatManager extends BaseRemoteManager implements ResponseHooks.Hook {
	/**
	 * Shared store: every success callback and poll result writes into it, and the last-id
	 * builders read from it.
	 */
	private final PublicChatStore store;
	
	/**
	 * Repeating connection to game/poll/chat/. After each response, updateParameters builds the
	 * parameters for the next request.
	 */
	public class Poll extends RatePollingConnection {
		public Poll(int baseRatePerSecond, Bundle baseParams) {
			super(PublicChatManager.this.client, baseRatePerSecond, baseParams, ATAApplication.WORKERS);
		}
		
		@Override
		public Bundle updateParameters(Bundle baseParams, JSONObject response) throws JSONException {
			Bundle newParams = new Bundle();
			if (baseParams != null) {
				newParams.putAll(baseParams);
			}
			
			newParams.putBoolean("receive_group_announcement_enabled", true);
			
			JSONArray clanChat = response.optJSONArray("clan_chat");
			JSONArray guildChat = response.optJSONArray("guild_chat");
			JSONArray globalPlayerAnnouncements = response.optJSONArray("global_player_announcements");
                    
			// The clan id comes only from the last element of this response. With an empty or
			// absent array, any clan id already in baseParams is carried over by the copy.
			if (clanChat != null && clanChat.length() > 0) {
				newParams.putInt("clan_chat_last_id", clanChat.getJSONObject(clanChat.length() - 1).getInt("id"));
			}

			// Global and group-announcement ids are read from the store. A value of 0 means
			// nothing was received yet, and the key is left out.
			int globalMessageLastId = store.getLastReceivedGlobalMessageId();

			if (globalMessageLastId != 0) {
				newParams.putInt("global_messages_last_id", globalMessageLastId);
			}

			int groupAnnouncementLastId = store.getLastReceivedGroupAnnouncementId();

			if (groupAnnouncementLastId != 0) {
				newParams.putInt("group_announcement_messages_last_id", groupAnnouncementLastId);
			}

			int lastId = 0;
			int previousLastId = 0;

			try {
				// If baseParams is null, or lacks the key so get returns null and unboxing fails,
				// the NullPointerException is caught and previousLastId stays 0.
				previousLastId = (Integer) baseParams.get("guild_chat_last_id");
			} catch (NullPointerException e) {
				/*
				 * this catch block can probably
				 * removed if all calls to updated params always put in a last id
				 */
			}

			// without a guild_chat array in the response the last id starts over at 0
			if (guildChat != null) {
				// The id never goes below the previous one. With previous 40, a last guild message
				// with id 37 gives 40 and one with id 45 gives 45. An empty array keeps 40.
				if (guildChat.length() > 0) {
					lastId = Ints.max(guildChat.getJSONObject(guildChat.length() - 1).getInt("id"), previousLastId);
				} else {
					lastId = previousLastId;
				}
			}

			// The guild topic shares the guild id sequence. With lastId 45 and topic id 50, the
			// result is 50.
			if (!response.isNull("guild_topic")) {
				lastId = Ints.max(lastId, response.getJSONObject("guild_topic").getInt("id"));
			}

			// Unlike clan and announcements, this key is always written, even when it is 0.
			newParams.putInt("guild_chat_last_id", lastId);

			// Same rule as clan chat: the id is taken from the response's last element only.
			if (globalPlayerAnnouncements != null && globalPlayerAnnouncements.length() > 0) {
				newParams.putInt("global_player_announcements_last_id", globalPlayerAnnouncements.getJSONObject(globalPlayerAnnouncements.length() - 1).getInt("id"));
			}
			
			return newParams;
		}

		@Override
		public String getRemotePath() {
			return "game/poll/chat/";
		}

		@Override
		public void onPollResult(JSONObject response) throws ModelException {
			// The raw response is handed to the store, which does the parsing.
			store.updateFromPoll(response);
		}

		/**
		 * Removes the guild id from the connection's current parameters, so a following request
		 * does not carry it.
		 */
		public void resetGuildChatPoll() {
			if (currentParams.containsKey("guild_chat_last_id")) {
				currentParams.remove("guild_chat_last_id");
			}
		}
	}
	
	/**
	 * Registering under "player_packet" makes responseHookTriggered run for responses handled
	 * under that key.
	 */
	public PublicChatManager(Client client, PublicChatStore store) {
		super(client);
		this.store = store;

        ResponseHooks.register("player_packet", this);
	}

	/**
	 * One-off clan-only check. It sends the id of the store's last clan message, or 0 when the
	 * store holds none. Failures are ignored.
	 */
	public void checkClanChat() {
		Bundle params = new Bundle();
		int clanChatLastId = 0;

		List<Message> clanChat = store.getClanChat();

		if (clanChat.size() > 0) {
			clanChatLastId = clanChat.get(clanChat.size() - 1).id;
		}

		params.putInt("clan_chat_last_id", clanChatLastId);

		client.performRemoteCall("game/poll/clan_chat/", params, new RemoteClient.Callback<JSONObject>() {

			@Override
			public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
				store.updateFromPoll(result);
			}

			@Override
			public void onFailure(RemoteClient.Failure e) {
			}

		});
	}
	
	/**
	 * One-off request to the same endpoint Poll uses, with ids taken from the store instead of
	 * from a previous response. Failures are ignored.
	 */
	public void checkAllChats() {
		Bundle params = getChatLastIds();

		client.performRemoteCall("game/poll/chat/", params, new RemoteClient.Callback<JSONObject>() {

			@Override
			public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
				store.updateFromPoll(result);
			}

			@Override
			public void onFailure(RemoteClient.Failure e) {
			}

		});
	}
	
	public void sendGuildChat(String message, RemoteClient.Callback<Message> callback) {
		Bundle params = new Bundle();
		params.putString("message", message);
		
		// chain builds the Message from the server's reply and adds it to the store before
		// returning it.
		client.performRemoteCall("game/message/send_guild_chat/", params, new ChainCallback<Message>(callback) {
			@Override
			public Message chain(JSONObject response) throws ModelException {
				Message guildMsg = Model.create(Message.class, response);
				store.addGuildChat(guildMsg);
				return guildMsg;
			}
				
		});
	}

	public void sendClanChat(String message, RemoteClient.Callback<Message> callback) {
		Bundle params = new Bundle();
		params.putString("message", message);

		client.performRemoteCall("game/message/send_clan_chat/", params, new ChainCallback<Message>(callback) {
			@Override
			public Message chain(JSONObject response) throws ModelException {
				Message clanMsg = Model.create(Message.class, response);
				store.addClanChat(clanMsg);
				return clanMsg;
			}
		});
	}

	public void updateGuildTopic(String topic, RemoteClient.Callback<Topic> callback) {
		Bundle params = new Bundle();
		params.putString("topic", topic);

		// The topic is written straight into store.guildTopic, which getChatLastIds then also
		// counts toward guild_chat_last_id.
		client.performRemoteCall("game/message/update_guild_topic/", params, new ChainCallback<Topic>(callback) {
			@Override
			public Topic chain(JSONObject response) throws ModelException {
				Topic newTopic = Topic.create(response);
				store.guildTopic = newTopic;
				return newTopic;
			}
		});
	}
	
	public void sendGlobalMessage(String message, Integer chatChannelId, final RemoteClient.Callback<Message> callback) {
		Bundle params = new Bundle();
		params.putString("message", message);
		
		SquidApplication application = SquidApplication.sharedApplication;
		final ChatChannel channel;
		// A channel is used only when channels are enabled and an id is given. Otherwise no
		// chat_channel_id is sent, and the cost falls back to the store's globalChatCost.
		if (application.chatChannelsEnabled && chatChannelId != null) {
			channel =  application.techTree.getChatChannel(chatChannelId);
			params.putInt("chat_channel_id", chatChannelId);
		} else {
			channel = null;
		}

		client.performRemoteCall("game/message/send_global_message/", params, new ChainCallback<Message>(callback) {
			@Override
			public Message chain(JSONObject response) throws ModelException {
				Message globalMsg = Model.create(Message.class, response);
				
				store.addGlobalChat(globalMsg);
				
				int cost = channel != null ? channel.speakerCost : SquidApplication.sharedApplication.publicChatStore.globalChatCost;
				
				store.updateChatCountryCode(response);
				
				Inventory inventory = SquidApplication.sharedApplication.accountStore.getInventory();
				
				// One speaker item is used per unit of cost, so a cost of 3 calls useItem three
				// times and a cost of 0 calls it none.
				for (int i = 0; i < cost; i++) {
					inventory.useItem(inventory.getSpeakerItemId());
				}
				
				return globalMsg;
			}
		});
	}
	
	/**
	 * Mirrors sendGlobalMessage but adds group_id and falls back to clubAnnouncementCost. The
	 * result goes into the global chat list.
	 */
	public void sendClubAnnouncementMessage(String message, int groupId, Integer chatChannelId, RemoteClient.Callback<ClubAnnouncementMessage> callback) {
		Bundle params = new Bundle();
		
		params.putString("message", message);
		params.putInt("group_id", groupId);

		SquidApplication application = SquidApplication.sharedApplication;
		final ChatChannel channel;
		if (application.chatChannelsEnabled && chatChannelId != null) {
			channel =  application.techTree.getChatChannel(chatChannelId);
			params.putInt("chat_channel_id", chatChannelId);
		} else {
			channel = null;
		}
		
		client.performRemoteCall("game/message/send_group_announcement_message/", params, new ChainCallback<ClubAnnouncementMessage>(callback) {
			@Override
			public ClubAnnouncementMessage chain(JSONObject response) throws ModelException {
				ClubAnnouncementMessage clubAnnouncement = Model.create(ClubAnnouncementMessage.class, response);

				store.addGlobalChat(clubAnnouncement);
				
				int cost = channel != null ? channel.speakerCost : SquidApplication.sharedApplication.publicChatStore.clubAnnouncementCost;
				
				store.updateChatCountryCode(response);
				
				Inventory inventory = SquidApplication.sharedApplication.accountStore.getInventory();
				
				for (int i = 0; i < cost; i++) {
					inventory.useItem(inventory.getSpeakerItemId());
				}
				
				return clubAnnouncement;
			}

		});
	}

	public void resetGuildChat() {
		store.resetGuildChat();
	}

	@Override
	public void responseHookTriggered(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
		// Only a present guild_info whose guildId is 0 clears the guild chat. A nonzero id leaves
		// it as it is.
		if (!response.isNull("guild_info")) {
			GuildInfo guildInfo = Model.create(GuildInfo.class, response.getJSONObject("guild_info"));

			if (guildInfo.guildId == 0) {
				resetGuildChat();
			}
		}
	}
	
	@Override
	public String friendlyName() {
		return "publicChat";
	}

	/**
	 * Builds the same keys as Poll.updateParameters, but from stored messages, and leaves out the
	 * guild key when it is 0.
	 */
	public Bundle getChatLastIds() {
		Bundle bundle = new Bundle();

		int globalMessageLastId = store.getLastReceivedGlobalMessageId();

		if (globalMessageLastId != 0) {
			bundle.putInt("global_messages_last_id", globalMessageLastId);
		}

		int groupAnnouncementLastId = store.getLastReceivedGroupAnnouncementId();

		if (groupAnnouncementLastId != 0) {
			bundle.putInt("group_announcement_messages_last_id", groupAnnouncementLastId);
		}

		int lastId = 0;

		List<Message> guildChat = store.getGuildChat(false);

		if (guildChat != null && guildChat.size() > 0) {
			lastId = guildChat.get(guildChat.size() - 1).id;
		}

		Topic topic = store.guildTopic;

		// Guild messages and topic share one id, so the larger counts. A last message 12 with
		// topic 15 gives 15, and with neither present the key is omitted.
		if (topic != null) {
			lastId = Ints.max(lastId, topic.id);
		}

		if (lastId > 0) {
			bundle.putInt("guild_chat_last_id", lastId);
		}

		List<Message> clanChat = store.getClanChat();

		if (clanChat != null && clanChat.size() > 0) {
			bundle.putInt("clan_chat_last_id", clanChat.get(clanChat.size() - 1).id);
		}

		List<PlayerAnnouncement> globalPlayerAnnouncements = store.getPlayerAnnouncements();

		if (globalPlayerAnnouncements != null && globalPlayerAnnouncements.size() > 0) {
			bundle.putInt("global_player_announcements_last_id", globalPlayerAnnouncements.get(globalPlayerAnnouncements.size() - 1).id);
		}
		
		// Both request paths set this flag; use_chat_channels is added only when channels are
		// enabled.
		bundle.putBoolean("receive_group_announcement_enabled", true);
		
		if (SquidApplication.sharedApplication.chatChannelsEnabled) {
			bundle.putBoolean("use_chat_channels", true);
		}
		
		return bundle;
	}

	/**
	 * Base params exist only when chat channels are enabled, and otherwise are null. Poll copies
	 * them into every new parameter Bundle.
	 */
	public Poll makePoll(int baseRatePerSecond) {
		Bundle baseParams = null;
		if (SquidApplication.sharedApplication.chatChannelsEnabled) {
			baseParams = new Bundle();
			baseParams.putBoolean("use_chat_channels", true);
		}
		
		return new Poll(baseRatePerSecond, baseParams);
	}
}
