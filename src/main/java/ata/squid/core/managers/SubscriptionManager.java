/*
 * Keeps one websocket connection to the game server, sends JSON request frames over it and routes
 * what comes back. Each outgoing request gets a random id and is stored in requestMap, so a
 * response frame (type 1) can find its callback; pushed frames (type 0) are handed to the
 * application's stores and managers. The server can also ask the client to call URIs later. These
 * become RemoteCallback entries in pendingCallbacks, one per uri, run on a Handler and retried
 * with backoff. connect() schedules _connect on a timer, onConnect starts a keep-alive ping, and
 * every disconnect, error or bad frame runs cleanup, which stops the ping and drops the client.
 */
package ata.squid.core.managers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.clients.RemoteOAuthClient;
import ata.core.clients.ResponseHooks;
import ata.core.meta.JSONObjects;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.task.AsyncTask;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.chat.ChatChannel;
import ata.squid.pimd.R;

import com.codebutler.android_websockets.WebSocketClient;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Handle communication with the websocket server and request/callback management
 */
public class SubscriptionManager {
	private static final String TAG = SubscriptionManager.class.getName();
	/**
	 * Bounds in seconds for the retry backoff in handleCallback, which doubles the timeout and
	 * clamps it to 1..180: a timeout of 0 becomes 1, 1 becomes 2, and 128 doubles to 256 and is
	 * cut to 180.
	 */
	protected static final int MinCallbackRetryDelay = 1; //in seconds
	protected static final int MaxCallbackRetryDelay = 3 * 60;
	/**
	 * Ping period in milliseconds, passed to scheduleAtFixedRate in startPing.
	 */
	protected static final int KeepAlivePingRate = 15000;
	/**
	 * Values of the "type" field of an incoming frame: 0 goes to onServerPushed, 1 to
	 * onServerResponse, and any other value is treated as an error that closes the connection.
	 */
	protected static final int ServerDataTypePushed = 0;
	protected static final int ServerDataTypeResponse = 1;

	/**
	 * JSON envelope of one outgoing frame, built by subscribe, unsubscribe,
	 * notifyPrivateChatStatus and sendRequest.
	 */
	public static class RequestMessage {
		public String method;
		public String uri;
		public JSONObject query;
		public Integer id;

		public RequestMessage(String method, String uri, JSONObject query) {
			this.method = method;
			this.uri = uri;
			this.query = query;
			// The id is drawn at random in 0..Integer.MAX_VALUE-1 rather than counted, and it is
			// the key under which sendRequest stores the pending request in requestMap.
			this.id = (int) Math.floor(Math.random() * (double)Integer.MAX_VALUE);
		}

		static public RequestMessage subscribeMessage(String uri, JSONObject query) {
			return new RequestMessage("SUBSCRIBE", uri, query);
		}

		static public RequestMessage postMessage(String uri, JSONObject query) {
			return new RequestMessage("POST", uri, query);
		}

		static public RequestMessage unsubscribeMessage(String uri, JSONObject query) {
			return new RequestMessage("UNSUBSCRIBE", uri, query);
		}

		@Override
		public String toString() {
			try {
				JSONObject msg = new JSONObject();
				msg.put("id", id);
				msg.put("uri", uri);
				msg.put("method", method);
				msg.put("query", query);
				// org.json writes "/" as "\/", so the second replace keeps uris such as
				// "/game/poll/chat/" literal in the frame. On a JSONException the exception text
				// is returned, and send transmits that text as is.
				return msg.toString().replace("\\\\", "\\").replace("\\/", "/");
			} catch (JSONException e) {
				DebugLog.e(TAG, "Convert message to string error", e);
				return e.toString();
			}
		}
	}

	/**
	 * A deferred call the server asked for, or the chat poll built locally. uri, query, timeout
	 * and clientAction are plain fields, while the fields marked NotJson hold the scheduling state
	 * used by updatePendingCallback and handleCallback.
	 */
	public class RemoteCallback extends Model {

		String uri;
		JSONObject query;
		/**
		 * Delay in seconds; every use multiplies it by 1000 for postDelayed.
		 */
		int timeout;
		boolean clientAction;

		@JsonModel.NotJson
		int lastCalledAt;
		@JsonModel.NotJson
		boolean called;
		@JsonModel.NotJson
		Runnable trigger;

		@JsonModel.NotJson
		RemoteClient.Callback responseCallback;

		final float version = 1.0f;

		public RemoteCallback(String uri) {
			this(uri, null);
		}

		public RemoteCallback(String uri, JSONObject query) {
			this.uri = uri;
			if (query == null) {
				this.query = new JSONObject();
			} else {
				this.query = query;
			}
			try {
				// Every new query carries this version key. clearQuery replaces the whole object,
				// so queries sent after a success carry only keys merged in since.
				this.query.put("version", version);
			} catch (JSONException e) { }
		}

		public void clearQuery() {
			query = new JSONObject();
		}

		public void updateQuery(Bundle queryBundle) {
			if (queryBundle == null) {
				return;
			}
			try {
				JSONObject queryObj = new JSONObject();

				// Values are copied unconverted. If any put throws, the whole bundle is dropped
				// because updateQuery is never reached.
				for (String key : queryBundle.keySet()) {
					queryObj.put(key, queryBundle.get(key));
				}
				updateQuery(queryObj);
			} catch (JSONException e) { }
		}

		public void updateQuery(Map<String, Object> query) {
			if (query == null) {
				return;
			}
			updateQuery(new JSONObject(query));
		}

		public void updateQuery(BasicNameValuePair queryPair) {
			if (queryPair == null) {
				return;
			}
			try {
				JSONObject queryObj = new JSONObject();
				queryObj.put(queryPair.getName(), queryPair.getValue());
				updateQuery(queryObj);
			} catch (JSONException e) { }
		}

		public void updateQuery(JSONObject newQuery) {
			if (newQuery == null) {
				return;
			}
			try {
				for (Iterator<String> iter = newQuery.keys(); iter.hasNext(); ) {
					String key = iter.next();
					// Merge rule: a key is overwritten unless both the stored and the new value
					// are JSONArrays, in which case each new element is appended. Stored
					// {"ids":[1]} merged with {"ids":[2,3]} gives [1,2,3]; stored {"id":1} merged
					// with {"id":2} gives 2.
					if (!this.query.has(key) || !(this.query.get(key) instanceof JSONArray) || !(newQuery.get(key) instanceof JSONArray)) {
						this.query.put(key, newQuery.get(key));
					} else {
						JSONArray newArray = (JSONArray) newQuery.get(key);
						for (int index = 0; index < newArray.length(); ++index) {
							this.query.accumulate(key, newArray.get(index));
						}
					}
				}
			} catch (JSONException e) { }
		}

		@Override
		public RemoteCallback clone() throws CloneNotSupportedException {
			RemoteCallback clonedCallback = (RemoteCallback)super.clone();
			clonedCallback.uri = new String(uri);
			clonedCallback.timeout = timeout;
			clonedCallback.query = null;
			if (query != null) {
				try {
					// Builds a new top-level JSONObject from every name, so keys added to the
					// clone's query do not appear in the original's.
					clonedCallback.query = new JSONObject(query, (String[])JSONObjects.buildList(query.names(), String.class).toArray(new String[query.length()]));
				} catch (JSONException | ModelException e) { }
			}
			clonedCallback.clientAction = clientAction;

			clonedCallback.lastCalledAt = lastCalledAt;
			clonedCallback.called = called;

			// The clone is not linked to the runnable posted for the original.
			clonedCallback.trigger = null;

			return clonedCallback;
		}
	}

	/**
	 * Held in requestMap under the frame id from the moment it is sent until its response arrives.
	 */
	public class WebsocketRequest {
		public String path;
		public JSONObject query;
		public RemoteClient.Callback<JSONObject> callback;
		public Integer requestId;
	}

	String wsURL = null;
	boolean wsSecure;
	Timer connectTimer = null;
	WebSocketClient wsClient = null;
	Timer pingTimer = null;
	List<BasicNameValuePair> extraHeaders = new ArrayList<>();
	/**
	 * Filled by AsyncTask threads in sendRequest and read on the main looper in onServerResponse,
	 * so every access locks on the map itself.
	 */
	HashMap<Integer, WebsocketRequest> requestMap = null;
	/**
	 * One entry per uri. A later request for the same uri merges into the stored entry instead of
	 * adding a second one.
	 */
	HashMap<String, RemoteCallback> pendingCallbacks = null;
	/**
	 * A Handler created with no argument binds to the constructing thread's Looper, so the manager
	 * must be built on a thread that has one. Every callback trigger runs on that thread.
	 */
	Handler callbackDispatcher = null;
	/**
	 * Set true in onConnect and false in cleanup; pings are sent only while it is true.
	 */
	boolean active = false;

	public SubscriptionManager(RemoteOAuthClient client, String wsUrl, boolean wsSecure) {
		super();
		callbackDispatcher = new Handler();
		this.wsURL = wsUrl;
		this.wsSecure = wsSecure;

		connectTimer = new Timer();
		pingTimer = new Timer();

		// Headers are added only when a client is given; without one, the connection is opened
		// with no headers at all.
		if (client != null) {
			// Set header for authentication
			String authHeader = "Bearer " + client.accessToken;

			extraHeaders.add(new BasicNameValuePair("Authorization", authHeader));

			// Fill up headers.
			extraHeaders.add(new BasicNameValuePair("channel_id", String.valueOf(16)));
			extraHeaders.add(new BasicNameValuePair("game_id", String.valueOf(ATAApplication.sharedApplication.getResources().getInteger(R.integer.game_id))));
			extraHeaders.add(new BasicNameValuePair("client_version", Utility.getAppVersion()));
			extraHeaders.add(new BasicNameValuePair("client_id", ATAApplication.sharedApplication.getPackageName()));
			extraHeaders.add(new BasicNameValuePair("Accept-Language", Locale.getDefault().toString()));
		}

		requestMap = new HashMap<>();
		pendingCallbacks = new HashMap<>();
	}

	/**
	 * A cancelled java.util.Timer cannot be scheduled again, so each start makes a new Timer.
	 */
	private void startPing() {
		// Cancel existing Ping timer
		if (pingTimer != null) {
			pingTimer.purge();
			pingTimer.cancel();
		}

		// Start a new Ping timer
		pingTimer = new Timer();
		TimerTask task = new TimerTask () {
			@Override
			public void run () {
				if (wsClient != null && active) {
					wsClient.sendPing("");
					DebugLog.d(TAG, "[Websocket] Sending ping");
				}
			}
		};
		// The first ping goes out after 1 ms, then one every 15 seconds.
		pingTimer.scheduleAtFixedRate(task, 1, KeepAlivePingRate);
	}

	/**
	 * Does nothing while wsClient exists, so repeated connect calls never open a second socket.
	 * Only cleanup sets wsClient back to null.
	 */
	public void _connect() throws URISyntaxException {
		if (wsClient != null) {
			// Already connected.
			return;
		}

		String scheme;
		if (wsSecure) {
			scheme = "wss";
		} else {
			scheme = "ws";
		}


		DebugLog.d(TAG, "[Websocket] Connecting with " + scheme + "://" + this.wsURL);

		// wsURL holds everything after the scheme, and wsSecure picks wss or ws. A malformed value
		// throws here and is logged by the timer task in connect.
		URI wsURI = new URI(scheme + "://" + this.wsURL);

		wsClient = new WebSocketClient(wsURI, new WebSocketClient.Listener() {
			@Override
			public void onConnect() {
				active = true;
				DebugLog.d(TAG, "[Websocket] Websocket connected!");
				SquidApplication.sharedApplication.onWebsocketConnected();
				startPing();
			}

			@Override
			public void onMessage(String message) {
				// Listener callbacks arrive on the socket library's thread. Parsing and dispatch
				// are posted to the main looper so stores and request callbacks run on the main
				// thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						try {
							DebugLog.d(TAG, "[Websocket] Receiving message: " + message);
							JSONObject data = new JSONObject(message);
							// Expected frame: {"type": int, "payload": object}. A missing key, bad
							// JSON or any exception thrown by the handlers reaches onError below.
							if (!data.has("type") || !data.has("payload")) {
								throw new IOException("Invalid server data format");
							}
							int dataType = data.getInt("type");
							JSONObject payload = data.getJSONObject("payload");

							if (dataType == ServerDataTypePushed) {
								onServerPushed(payload);
							} else if (dataType == ServerDataTypeResponse) {
								onServerResponse(payload);
							} else {
								throw new IOException("Invalid server data type");
							}
						} catch (Exception e) {
							// onError runs cleanup, so a single malformed frame, or a handler that
							// throws, closes the connection.
							onError(e);
						}
					}
				});
			}

			@Override
			public void onMessage(byte[] data) {
				DebugLog.d(TAG, "[Websocket] Received binary message, not supported, disconnecting...!");
				// Binary frames are not handled; receiving one closes the connection.
				cleanup();
			}

			@Override
			public void onDisconnect(int code, String reason) {
				cleanup();
				DebugLog.d(TAG, "[Websocket] Websocket disconnected!");
			}

			@Override
			public void onError(Exception error) {
				DebugLog.e(TAG, "[Websocket] Error happened on websocket", error);
				cleanup();
			}

		}, extraHeaders);

		wsClient.connect();
	}

	/**
	 * Synchronized because the listener thread, AsyncTask threads and the main thread all call it.
	 * onWebsocketDisconnected fires only when a client existed, so repeated calls notify once.
	 * Entries left in requestMap and triggers already posted on callbackDispatcher are not touched
	 * here.
	 */
	public synchronized void cleanup() {
		active = false;
		if (pingTimer != null) {
			pingTimer.purge();
			pingTimer.cancel();
			pingTimer = null;
		}
		if (wsClient != null) {
			wsClient.disconnect();
			wsClient.disconnect();
			wsClient.mHandlerThread.quit();
			wsClient = null;
			SquidApplication.sharedApplication.onWebsocketDisconnected();
		}
	}

	/**
	 * Connects after a default delay of one second.
	 */
	public void connect() {
		connect(1.0);
	}

	public void connect(double delay) {
		TimerTask task = new TimerTask () {
			@Override
			public void run () {
				try {
					_connect();
				} catch (URISyntaxException e) {
					DebugLog.e(TAG, "Failed to connect to websocket", e);
				}
				connectTimer.purge();
			}
		};

		// The delay is given in seconds: 0.5 becomes 500 ms. connectTimer is never cancelled, so
		// it can take any number of tasks; purge only drops finished ones.
		connectTimer.schedule(task, (long) (delay * 1000));
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Sent without registering its id, so any response to it reaches the "request not found"
	 * branch of onServerResponse.
	 */
	public void notifyPrivateChatStatus(int otherUserId, int status) {
		JSONObject query = new JSONObject();
		try {
			query.put("other_user_id", otherUserId);
			query.put("status", status);
		} catch (JSONException ignore) { }
		send(RequestMessage.postMessage("/game/notify/private_chat_status/", query).toString());
	}

	public class CallbackRunnable implements Runnable {
		public CallbackRunnable(RemoteCallback remoteCallback) {
			this.remoteCallback = remoteCallback;
		}

		/**
		 * Posted on callbackDispatcher. A ModelException from handleCallback is only logged, and
		 * the entry is not rescheduled.
		 */
		public void run() {
			try {
				SubscriptionManager.this.handleCallback(this.remoteCallback);
			} catch (ModelException e) {
				DebugLog.e(TAG, "[Websocket] handleCallback error", e);
			}
		}

		RemoteCallback remoteCallback;
	}

	/**
	 * Sends the entry's uri and query as a request. Both handlers look the entry up again in
	 * pendingCallbacks by uri and do nothing if there is none, so results land on the stored
	 * object rather than on the argument.
	 */
	public void handleCallback(final RemoteCallback callback) throws ModelException {
		RemoteClient.Callback responseCallback = new RemoteClient.Callback<JSONObject>() {
			@Override
			public void onFailure(RemoteClient.Failure error) {
				synchronized (pendingCallbacks) {
					if (!pendingCallbacks.containsKey(callback.uri)) {
						return;
					}

					RemoteCallback remoteCallback = pendingCallbacks.get(callback.uri);
					if (remoteCallback.responseCallback != null) {
						// Notify.
						remoteCallback.responseCallback.onFailure(error);
					} else {
						// Backoff.
						remoteCallback.timeout = Math.min(MaxCallbackRetryDelay, Math.max(MinCallbackRetryDelay, remoteCallback.timeout * 2));
						remoteCallback.trigger = new CallbackRunnable(remoteCallback);
						callbackDispatcher.postDelayed(remoteCallback.trigger, remoteCallback.timeout * 1000);
					}
				}
			}

			@Override
			public void onSuccess(JSONObject data) throws RemoteClient.FriendlyException {
				synchronized (pendingCallbacks) {
					if (!pendingCallbacks.containsKey(callback.uri)) {
						return;
					}

					RemoteCallback remoteCallback = pendingCallbacks.get(callback.uri);
					// A success clears the merged query, records the server time and cancels any
					// pending trigger. It does not schedule another run; the next run comes from a
					// later updatePendingCallback.
					remoteCallback.clearQuery();
					remoteCallback.lastCalledAt = SquidApplication.sharedApplication.getCurrentServerTime();
					remoteCallback.called = true;

					if (remoteCallback.trigger != null) {
						callbackDispatcher.removeCallbacks(remoteCallback.trigger);
						remoteCallback.trigger = null;
					}

					if (remoteCallback.responseCallback != null) {
						remoteCallback.responseCallback.onSuccess(data);
					} else {
						try {
							// With no responseCallback, the response is processed like a pushed
							// payload, so a "callbacks" array in it schedules further calls.
							onServerPushed(data);
						} catch (JSONException e) {
							DebugLog.e(TAG, "Unrecognized callback response!", e);
						}
					}
				}
			}
		};

		sendRequest(callback.uri, callback.query, responseCallback);
	}

	/**
	 * Each element has a "uri" and optionally "query", "timeout" (seconds, default 0, meaning run
	 * right away) and "client_action" (default false).
	 */
	public void onCallbackRequired(JSONArray callbackList) throws JSONException, ModelException {
		for (int i = 0; i < callbackList.length(); ++i) {
			JSONObject callbackJSONObject = callbackList.getJSONObject(i);
			RemoteCallback callback = new RemoteCallback(callbackJSONObject.getString("uri"));
			if (callbackJSONObject.has("query")) {
				callback.updateQuery(callbackJSONObject.getJSONObject("query"));
			}

			callback.timeout = 0;
			if (callbackJSONObject.has("timeout")) {
				callback.timeout = callbackJSONObject.getInt("timeout");
			}

			callback.clientAction = false;
			if (callbackJSONObject.has("client_action")) {
				callback.clientAction = callbackJSONObject.getBoolean("client_action");
			}

			// For the clan chat and quest state uris, a client action is handled locally and
			// skipped with continue. For notices, the last received id is added and a custom
			// result handler is attached before scheduling. Any other uri is scheduled unchanged.
			if (callback.clientAction) {
				final SquidApplication core = SquidApplication.sharedApplication;
				if (callback.uri.equals("/game/poll/clan_chat/")) {
					core.publicChatManager.checkClanChat();
					continue;
				} else if (callback.uri.equals("/game/poll/notices/")) {
					JSONObject query = new JSONObject();
					query.put("notices_last_id", core.newsStore.getLastReceivedNoticeId());
					callback.updateQuery(query);

					callback.responseCallback = new RemoteClient.Callback<JSONObject>() {
						@Override
						public void onSuccess(JSONObject data) throws RemoteClient.FriendlyException {
							try {
								core.newsStore.updateFromPoll(data);
							} catch (JSONException e) { }
						}

						@Override
						public void onFailure(RemoteClient.Failure failure) { }
					};

				} else if (callback.uri.equals("/game/quest/get_user_quest_task_states/")) {
					core.questManager.checkQuestTaskStates();
					continue;
				}
			}

			updatePendingCallback(callback);
		}
	}

	public void onServerPushed(JSONObject payload) throws RemoteClient.FriendlyException, JSONException {
		// ResponseHooks sees every payload first. The keys below are checked independently, so one
		// payload can feed several stores, and "callbacks" is processed last.
		ResponseHooks.dispatch(payload);

		SquidApplication core = SquidApplication.sharedApplication;

		if (payload.has("chat")) {
			JSONObject chatPayload = payload.getJSONObject("chat");

			// Only the first guild_chat entry's group_id is compared with the player's own guild;
			// an empty array makes getJSONObject(0) throw JSONException to the caller. Anything
			// else under "chat" goes to the public chat store, and the chat poll is rescheduled.
			if (chatPayload.has("guild_chat") &&
					chatPayload.getJSONArray("guild_chat").getJSONObject(0).optInt("group_id") != core.accountStore.getGuildInfo().guildId) {
				// group chat from other clans.
				core.groupChatStore.updateGroupChatsReceived(chatPayload.getJSONArray("guild_chat"));
			} else {
				core.publicChatStore.updateFromPoll(chatPayload);
				updatePollChats();
			}
		}

		if (payload.has("notices")) {
			core.newsStore.updateFromPoll(payload);
		}

		if (payload.has("gift")) {
			JSONObject giftPayload = payload.getJSONObject("gift");
			core.privateChatManager.onGiftReceived(giftPayload);
		}

		if (payload.has("private_messages")) {
			JSONObject privateMessagePayload = payload.getJSONObject("private_messages");
			core.privateChatManager.onPrivateMessageReceived(privateMessagePayload);
		}

		if (payload.has("private_chat_status")) {
			JSONObject privateChatStatusPayload = payload.getJSONObject("private_chat_status");
			core.socialStore.updatePrivateChatStatus(privateChatStatusPayload);
		}

		if (payload.has("targeted_offers")) {
			JSONObject targetedOfferPayload = payload.getJSONObject("targeted_offers");
			core.targetedOfferManager.onTargetedOffersReceived(targetedOfferPayload);
		}

		if (payload.has("callbacks")) {
			onCallbackRequired(payload.getJSONArray("callbacks"));
		}
	}

	/**
	 * Matches a response to its request by "id". A non-200 status becomes a ServerFailure carrying
	 * the optional "exception" text. A missing field or bad JSON is logged and the request stays
	 * in requestMap.
	 */
	public void onServerResponse(JSONObject payload) throws RemoteClient.FriendlyException {
		try {
			int statusCode = payload.getInt("status_code");
			int responseId = payload.getInt("id");
			WebsocketRequest request;
			synchronized (requestMap) {
				request = requestMap.get(responseId);
			}
			if (request != null) {
				// request found
				if (statusCode == 200) {
					// Convert response to JSON object.
					Object responseObj = payload.get("response");
					JSONObject response;
					// Callbacks always receive a JSONObject, so a non-object result is wrapped
					// under a key naming its type: 5 becomes {"int":5} and "ok" becomes
					// {"string":"ok"}.
					if (responseObj instanceof Integer) {
						response = new JSONObject().put("int", responseObj);
					} else if (responseObj instanceof Boolean) {
						response = new JSONObject().put("boolean", responseObj);
					} else if (responseObj instanceof JSONArray) {
						response = new JSONObject().put("array", responseObj);
					} else if (responseObj instanceof String) {
						response = new JSONObject().put("string", responseObj);
					} else {
						response = (JSONObject)responseObj;
					}
					request.callback.onSuccess(response);
				} else {
					String exception = null;
					if (payload.has("exception")) {
						exception = payload.getString("exception");
					}
					RemoteClient.ServerFailure serverFailure = new RemoteClient.ServerFailure(exception, payload, statusCode);
					request.callback.onFailure(serverFailure);
				}
				// The entry is removed only after the callback returns.
				synchronized (requestMap) {
					requestMap.remove(responseId);
				}
			} else {
				// request not found.
				DebugLog.d(TAG, "requestMap doesn't expected current response?");
			}
		} catch (JSONException e) {
			DebugLog.d(TAG, "Response data error", e);
		}
	}

	/**
	 * With chat channels disabled, the query is sent empty. Otherwise each global channel
	 * contributes the region id for the chat country code, else its "default" region id, else
	 * nothing. "replace" makes this list take the place of the current one.
	 */
	public void subscribeGlobalChat() {
		JSONObject query = new JSONObject();

		SquidApplication core = SquidApplication.sharedApplication;
		if (core.chatChannelsEnabled) {
			String countryCode = core.publicChatStore.chatCountryCode;

			List<ChatChannel> activeChannels = core.techTree.getAvailableChatChannels();
			List<Integer> openChannels = new ArrayList<>();
			for (ChatChannel currentChannel : activeChannels) {
				// If not global channel, skip it.
				if (currentChannel.channelType != ChatChannel.ChatChannelType.CHATCHANNEL_GLOBAL) {
					continue;
				}

				// If there's no channel for current country, try to connect default channel.
				if (currentChannel.regionsMap.containsKey(countryCode)) {
					openChannels.add(currentChannel.regionsMap.get(countryCode));
				} else if (currentChannel.regionsMap.containsKey("default")) {
					openChannels.add(currentChannel.regionsMap.get("default"));
				}
			}
			try {
				query.put("regions", new JSONArray(openChannels));
				query.put("replace", true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		subscribe("/game/subscribe/global_chat/", query);
	}

	public void unsubscribeGlobalChat() {
		JSONObject query = new JSONObject();

		if (SquidApplication.sharedApplication.chatChannelsEnabled) {
			try {
				// Replacing the region list with an empty one leaves all channels.
				query.put("regions", new JSONArray());
				query.put("replace", true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// With channels enabled, leaving is a subscribe with an empty region list; only the
			// disabled case sends UNSUBSCRIBE.
			subscribe("/game/subscribe/global_chat/", query);
		} else {
			unsubscribe("/game/subscribe/global_chat/", query);
		}
	}

	public void subscribeClanChat() {
		subscribe("/game/subscribe/clan_chat/", null);
	}

	public void unsubscribeClanChat() {
		unsubscribe("/game/subscribe/clan_chat/", null);
	}

	public void subscribeClubAnnouncementChat() {
		subscribe("/game/subscribe/group_announcement_chat/", null);
	}

	public void unsubscribeClubAnnouncementChat() {
		unsubscribe("/game/subscribe/group_announcement_chat/", null);
	}

	public void subscribeGuildChat(int guildId) {
		// A guild id of 0 sends nothing.
		if (guildId == 0) {
			return;
		}
		JSONObject query = new JSONObject();
		try {
			query.put("guild_id", guildId);
		} catch (JSONException ignore) { }
		subscribe("/game/subscribe/guild_chat/", query);
	}

	public void unsubscribeGuildChat(int guildId) {
		if (guildId == 0) {
			return;
		}
		JSONObject query = new JSONObject();
		try {
			query.put("guild_id", guildId);
		} catch (JSONException ignore) { }
		unsubscribe("/game/subscribe/guild_chat/", query);
	}

	public void subscribePrivateChatStatus(int otherUserId) {
		// A user id of 0 sends nothing.
		if (otherUserId == 0) {
			return;
		}
		JSONObject query = new JSONObject();
		try {
			query.put("other_user_id", otherUserId);
		} catch (JSONException ignore) { }
		subscribe("/game/subscribe/private_chat_status/", query);
	}

	public void unsubscribePrivateChatStatus(int otherUserId) {
		if (otherUserId == 0) {
			return;
		}
		JSONObject query = new JSONObject();
		try {
			query.put("other_user_id", otherUserId);
		} catch (JSONException ignore) { }
		unsubscribe("/game/subscribe/private_chat_status/", query);
	}

	public void subscribeGifts() {
		subscribe("/game/subscribe/gift/", null);
	}

	public void unsubscribeGifts() {
		unsubscribe("/game/subscribe/gift/", null);
	}

	public void subscribeQuests() {
		subscribe("/game/subscribe/quest_notifications/", null);
	}

	public void unsubscribeQuests() {
		unsubscribe("/game/subscribe/quest_notifications/", null);
	}

	public void subscribePrivateMessage() {
		subscribe("/game/subscribe/private_messages/", null);
	}

	public void unsubscribePrivateMessage() {
		unsubscribe("/game/subscribe/private_messages/", null);
	}

	public void subscribeNotices() {
		subscribe("/game/subscribe/notices/", null);
	}

	public void unsubscribeNotices() {
		unsubscribe("/game/subscribe/notices/", null);
	}

	/**
	 * Schedules /game/poll/chat/ with the latest chat ids. Each success stores the data and calls
	 * this method again, so polling continues as a chain; a failure closes the connection instead
	 * of retrying.
	 */
	public void updatePollChats() {
		final SquidApplication core = SquidApplication.sharedApplication;

		final RemoteCallback callback = new RemoteCallback("/game/poll/chat/");
		callback.updateQuery(core.publicChatManager.getChatLastIds());
		callback.lastCalledAt = core.getCurrentServerTime();
		callback.called = false;
		// At least 15 seconds: a chatPingRate of 10 gives 15, and 30 gives 30.
		callback.timeout = Ints.max(core.chatPingRate, 15);
		callback.trigger = null;

		callback.responseCallback = new RemoteClient.Callback<JSONObject>() {
			@Override
			public void onFailure(RemoteClient.Failure error) {
				cleanup();
			}

			@Override
			public void onSuccess(JSONObject data) {
				try {
					// Put the data to public_chat_store
					core.publicChatStore.updateFromPoll(data);
					updatePollChats();
				} catch (ModelException e) {
					DebugLog.e(TAG, "[Websocket] poll chat callback response!", e);
				}
			}
		};

		updatePendingCallback(callback);
	}

	/**
	 * Subscriptions are fire-and-forget. With a null query, org.json's put removes the key, so the
	 * frame has no "query" field.
	 */
	public void subscribe(String channel, JSONObject query) {
		RequestMessage message = RequestMessage.subscribeMessage(channel, query);
		message.query = query;
		send(message.toString());
	}

	public void unsubscribe(String channel, JSONObject query) {
		RequestMessage message = RequestMessage.unsubscribeMessage(channel, query);
		message.query = query;
		send(message.toString());
	}

	/**
	 * Merges a new request into the entry for the same uri, or stores it. Example: stored
	 * lastCalledAt 100, timeout 30, called true; a new entry arrives with lastCalledAt 0 and
	 * timeout 15. It is not newer, but called is true, so it reschedules with delay max(100 + 15 -
	 * now, 0); at server time 110 that is 5 seconds. The stored timeout then becomes 15 and called
	 * becomes false.
	 */
	public void updatePendingCallback(RemoteCallback callback) {
		synchronized (pendingCallbacks) {
			if (pendingCallbacks.containsKey(callback.uri)) {
				RemoteCallback stored = pendingCallbacks.get(callback.uri);

				stored.updateQuery(callback.query);

				boolean updated = false;

				if (callback.lastCalledAt > stored.lastCalledAt) {
					stored.lastCalledAt = callback.lastCalledAt;
					stored.called = false;

					updated = true;
				}

				// Reschedules when the stored call already ran, when the new timeout is 0 (run
				// now), or when it is shorter than the stored one.
				if (stored.called || callback.timeout == 0 || callback.timeout < stored.timeout) {
					updated = true;
				}

				if (updated) {
					int delay = Math.max(stored.lastCalledAt + callback.timeout - SquidApplication.sharedApplication.getCurrentServerTime(), 0);
					if (stored.trigger != null) {
						callbackDispatcher.removeCallbacks(stored.trigger);
					}
					// The new trigger runs the stored callback object, so the merged query is sent.
					// The success and failure handlers look up the stored entry by uri, so state
					// updates land on the map entry.
					stored.trigger = new CallbackRunnable(stored);
					callbackDispatcher.postDelayed(stored.trigger, delay * 1000);
				}

				// Applied even when nothing was rescheduled, so a longer timeout takes effect only
				// at the next reschedule.
				stored.called = false;
				stored.timeout = callback.timeout;
			} else {
				// A new uri waits its full timeout from now; lastCalledAt plays no part here.
				pendingCallbacks.put(callback.uri, callback);
				callback.trigger = new CallbackRunnable(callback);
				callbackDispatcher.postDelayed(callback.trigger, callback.timeout * 1000);
			}
		}
	}

	public void sendRequest(String uri, RemoteClient.Callback<JSONObject> callback) {
		sendRequest(uri, (JSONObject)null, callback);
	}

	/**
	 * query must be non-null because keySet is read directly. If a put fails, the keys copied
	 * before the failure are still sent.
	 */
	public void sendRequest(String uri, Bundle query, RemoteClient.Callback<JSONObject> callback) {
		JSONObject queryObj = new JSONObject();
		try {
			for (String key : query.keySet()) {
				queryObj.put(key, query.get(key));
			}
		} catch (JSONException e) { }

		sendRequest(uri, queryObj, callback);
	}

	public void sendRequest(final String uri, final JSONObject query, RemoteClient.Callback<JSONObject> callback) {
		final WebsocketRequest request = new WebsocketRequest();
		request.query = query;
		request.path = uri;
		request.callback = callback;
		try {
			// Registration and send run on a background task. The id is stored before sending so a
			// fast response finds its entry. If sending throws, the entry is removed and the
			// connection closed, but the callback is not notified.
			AsyncTask.execute(() -> {
				RequestMessage message = RequestMessage.postMessage(uri, query);
				try {
					synchronized (requestMap) {
						requestMap.put(message.id, request);
					}
					send(message.toString());
				}  catch (Exception e) {
					synchronized (requestMap) {
						requestMap.remove(message.id);
					}
					cleanup();
					DebugLog.e(TAG, "[Websocket] Sending message error", e);
				}
			});
		} catch (RejectedExecutionException exception) {
			DebugLog.e(TAG, "[Websocket] Sending message rejected", exception);
			cleanup();
			callback.onFailure(new RemoteClient.Failure(exception.getMessage(), exception));
		}
	}

	public void send(String data) {
		try {
			// With no client, the frame is logged and dropped; nothing is queued for a later
			// connection.
			if (wsClient != null) {
				DebugLog.d(TAG, "[Websocket] Sending message: " + data);
				wsClient.send(data);
			} else {
				DebugLog.w(TAG, "[Websocket] Sending message on a closed socket " + data);
			}
		} catch (NullPointerException e) {
		}
	}
}
