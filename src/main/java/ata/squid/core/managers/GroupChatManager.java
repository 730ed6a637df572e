/*
 * Wraps the group chat remote endpoints: each public method packs its arguments into a Bundle
 * under the shared key constants and hands it to client.performRemoteCall with a callback that
 * turns the JSON reply into a model, a raw JSONObject or a bare success. Two inner
 * RatePollingConnection subclasses poll on ATAApplication.WORKERS, one for chat history and one
 * for the unread count. UnreadMessagePoll remembers the newest message id it has seen and feeds it
 * back into the parameters of its next request. The static chat method builds the Intent that
 * opens GroupChatCommonActivity, reusing the same user-id and group-id keys as the requests.
 */
package ata.squid.core.managers;

import android.content.Intent;
import android.os.Bundle;

import ata.common.ActivityUtils;
import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RatePollingConnection;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.common.social.GroupChatCommonActivity;
import ata.squid.core.models.social.Group;
import ata.squid.core.models.social.GroupChat;
import ata.squid.core.models.social.GroupChatHistory;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupChatManager extends BaseRemoteManager {
    public static final int MESSAGE_GROUP_PERIOD = 10*60;

    /**
     * Page size for older history: getGroupChatRecentHistoryBeforeId sends it under LIMIT_KEY, so
     * each older page asks for 30 messages.
     */
    public static final int HISTORY_PAGINATION = 30;

    /**
     * The request methods put their arguments under these exact strings, and chat reuses two of
     * them as Intent extras, so changing a value changes every request and the extras
     * GroupChatCommonActivity receives.
     */
    public static final String OTHER_USER_IDS_KEY = "other_user_ids";
    public static final String GROUP_ID_KEY = "group_id";
    public static final String NEW_GROUP_NAME_KEY = "new_name";
    public static final String MESSAGE_KEY = "message";
    public static final String LAST_ID_KEY = "last_id";
    public static final String FIRST_ID_KEY = "first_id";
    public static final String LIMIT_KEY = "limit";
    public static final String GROUP_ID_LIST_KEY = "group_id_list";
    public static final String WAS_KICKED_KEY = "was_kicked";

    public GroupChatManager(Client client) { super(client); }

    public void createNewGroup(ArrayList<Integer> userIds, RemoteClient.Callback<Group> callback) {
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList(OTHER_USER_IDS_KEY, userIds);
        client.performRemoteCall("game/message/create_new_group", bundle, new ChainCallback<Group>(callback) {
            public Group chain(JSONObject content) throws ModelException {
                // chain converts the reply JSON into a Group with Model.create, so a reply that
                // does not fit the Group model surfaces as a ModelException.
                return Model.create(Group.class, content);
            }
        });
    }

    public void sendGroupMessage(int groupId, String message, RemoteClient.Callback<ImmutableList<GroupChat>> callback) {
        Bundle bundle = new Bundle();
        bundle.putInt(GROUP_ID_KEY, groupId);
        bundle.putString(MESSAGE_KEY, message);

        // The reply is parsed as a list of GroupChat models and delivered to the caller as an
        // ImmutableList.
        client.performRemoteCall("game/message/send_group_message/", bundle, new ModelListCallback<GroupChat>(callback, GroupChat.class));
    }

    public void getGroupChatRecentHistory(int groupId, RemoteClient.Callback<GroupChatHistory> callback) {
        Bundle bundle = new Bundle();
        // No first_id, last_id or limit is sent, so this asks for the latest history; the paged
        // method and UnreadMessagePoll use the same path and differ only in those extra keys.
        bundle.putInt(GROUP_ID_KEY, groupId);

        client.performRemoteCall("game/message/get_group_chat_recent_history/", bundle, new ChainCallback<GroupChatHistory>(callback) {
            @Override public GroupChatHistory chain(JSONObject result) throws ModelException {
                return Model.create(GroupChatHistory.class, result);
            }
        });
    }

    // Loads one page of history older than the given message id.
    public void getGroupChatRecentHistoryBeforeId(int groupId, int firstId, RemoteClient.Callback<GroupChatHistory> callback) {
        Bundle bundle = new Bundle();
        bundle.putInt(GROUP_ID_KEY, groupId);
        // firstId is the oldest message already shown; together with LIMIT_KEY, the same endpoint
        // as getGroupChatRecentHistory is asked for 30 messages before it.
        bundle.putInt(FIRST_ID_KEY, firstId);
        bundle.putInt(LIMIT_KEY, HISTORY_PAGINATION);

        client.performRemoteCall("game/message/get_group_chat_recent_history/", bundle, new ChainCallback<GroupChatHistory>(callback) {
            @Override public GroupChatHistory chain(JSONObject result) throws ModelException {
                return Model.create(GroupChatHistory.class, result);
            }
        });
    }

    public UnreadMessagePoll makePoll(int pollRateMS, Bundle requestBundle,
            RemoteClient.Callback<GroupChatHistory> callback) {
        // Returns a new poll bound to this manager's client; requestBundle goes to its constructor
        // as the request parameters, which updateParameters later extends with last_id.
        return new UnreadMessagePoll(pollRateMS, requestBundle, callback);
    }

    public UnreadCountPoll makeUnreadPoll(int pollRateMS, Bundle requestBundle,
            RemoteClient.Callback<Integer> callback) {
        return new UnreadCountPoll(pollRateMS, requestBundle, callback);
    }

    public class UnreadMessagePoll extends RatePollingConnection {
        /**
         * Newest message id seen so far; 0 means none yet, so no last_id is sent until a poll
         * returns a non-empty history.
         */
        long lastId = 0;
        RemoteClient.Callback<GroupChatHistory> callback;

        public UnreadMessagePoll(int pollRateMS, Bundle requestBundle,
                RemoteClient.Callback<GroupChatHistory> callback) {
            super(GroupChatManager.this.client, pollRateMS, requestBundle, ATAApplication.WORKERS);
            this.callback = callback;
        }

        @Override
        public String getRemotePath() {
            return "game/message/get_group_chat_recent_history/";
        }

        @Override
        public void onPollResult(JSONObject jsonResult) throws ModelException {
            GroupChatHistory chatHistory =
                    Model.create(GroupChatHistory.class, jsonResult);

            // A null result or an empty history leaves lastId unchanged, so the next request still
            // carries the previous id; after a reply ending at msgId 57, an empty reply keeps 57.
            if (chatHistory != null) {
                if (chatHistory.history != null && !chatHistory.history.isEmpty()) {
                    lastId = chatHistory.history.last().msgId;
                }
            }

            // A FriendlyException raised by the callback while handling the result is turned into
            // onFailure with the failure it builds, instead of leaving onPollResult.
            try {
                callback.onSuccess(chatHistory);
            } catch (RemoteClient.FriendlyException fe) {
                callback.onFailure(fe.makeFailure());
            }
        }

        @Override
        public Bundle updateParameters(Bundle params, JSONObject callback) {
            // last_id is added only once a message has been seen, so the first request goes out
            // with requestBundle as given; the long value is narrowed to int for the Bundle.
            if(lastId != 0) {
                params.putInt(LAST_ID_KEY, (int)lastId);
            }

            return params;
        }
    }

    public class UnreadCountPoll extends RatePollingConnection {
        RemoteClient.Callback<Integer> callback;
        public UnreadCountPoll(int pollRateMS, Bundle requestBundle, RemoteClient.Callback<Integer> callback) {
            super(GroupChatManager.this.client, pollRateMS, requestBundle, ATAApplication.WORKERS);
            this.callback = callback;
        }

        @Override
        public String getRemotePath() {
            return "game/message/get_message_unread_count/";
        }

        @Override
        public void onPollResult(JSONObject jsonResult) throws ModelException, JSONException {
            try {
                // The count is read from the reply's "int" field; a missing or non-integer value
                // throws JSONException, which leaves this method without reaching the callback.
                int unreadCount = jsonResult.getInt("int");
                callback.onSuccess(unreadCount);
            } catch (RemoteClient.FriendlyException fe) {
                // Unlike UnreadMessagePoll, a callback exception is reported with a fixed message
                // rather than the exception's own failure.
                callback.onFailure(new RemoteClient.Failure("Error updating message count."));
            }
        }

        @Override
        public Bundle updateParameters(Bundle params, JSONObject callback) {
            // No state carries between polls, so every request sends the same parameters.
            return params;
        }
    }

    public void clearGroupChats(ArrayList<Integer> groupToClear, RemoteClient.Callback<Void> callback) {
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList(GROUP_ID_LIST_KEY, groupToClear);

        // Adapts the JSONObject reply to a Void callback: the reply body is ignored and success is
        // reported with null, while failures are forwarded unchanged; the member, mark-as-read and
        // rename methods below use the same pattern.
        client.performRemoteCall("game/message/clear_multiple_group_chats/", bundle, new RemoteClient.Callback<JSONObject>() {
            public void onFailure(RemoteClient.Failure error) {
                callback.onFailure(error);
            }

            public void onSuccess(JSONObject content) throws RemoteClient.FriendlyException {
                callback.onSuccess(null);
            }
        });
    }

    public void getGroupName(int groupId, RemoteClient.Callback<JSONObject> callback) {
        Bundle bundle = new Bundle();
        bundle.putInt(GROUP_ID_KEY, groupId);

        client.performRemoteCall("game/message/get_group_name/", bundle, new ChainCallback<JSONObject>(callback) {
            public JSONObject chain(JSONObject result) {
                // Passes the reply through unparsed, so callers read the group name fields from
                // the JSON themselves.
                return result;
            }
        });
    }

    public void addGroupMembers(ArrayList<Integer> otherIds, int groupId, RemoteClient.Callback<Void> callback) {
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList(OTHER_USER_IDS_KEY, otherIds);
        bundle.putInt(GROUP_ID_KEY, groupId);

        client.performRemoteCall("game/message/add_group_members", bundle, new RemoteClient.Callback<JSONObject>() {
            public void onFailure(RemoteClient.Failure error) {
                callback.onFailure(error);
            }

            public void onSuccess(JSONObject content) throws RemoteClient.FriendlyException {
                callback.onSuccess(null);
            }
        });
    }

    public void markGroupChatsAsRead(ArrayList<Integer> groupChatsToMark, RemoteClient.Callback<Void> callback) {
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList(GROUP_ID_LIST_KEY, groupChatsToMark);

        client.performRemoteCall("game/message/mark_group_chats_as_read/", bundle, new RemoteClient.Callback<JSONObject>() {
            public void onFailure(RemoteClient.Failure error) {
                callback.onFailure(error);
            }

            public void onSuccess(JSONObject content) throws RemoteClient.FriendlyException {
                callback.onSuccess(null);
            }
        });
    }

    public void removeGroupMembers(ArrayList<Integer> otherIds, int groupId, boolean wasKicked, RemoteClient.Callback<Void> callback) {
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList(OTHER_USER_IDS_KEY, otherIds);
        bundle.putInt(GROUP_ID_KEY, groupId);
        bundle.putBoolean(WAS_KICKED_KEY, wasKicked);

        client.performRemoteCall("game/message/remove_group_members/", bundle, new RemoteClient.Callback<JSONObject>() {
            public void onFailure(RemoteClient.Failure error) {
                callback.onFailure(error);
            }

            public void onSuccess(JSONObject content) throws RemoteClient.FriendlyException {
                callback.onSuccess(null);
            }
        });
    }

    public void changeGroupName(int groupId, String newGroupName, RemoteClient.Callback<Void> callback) {
        Bundle bundle = new Bundle();
        bundle.putInt(GROUP_ID_KEY, groupId);
        bundle.putString(NEW_GROUP_NAME_KEY, newGroupName);

        client.performRemoteCall("game/message/change_group_name/", bundle, new RemoteClient.Callback<JSONObject>() {
            public void onFailure(RemoteClient.Failure error) {
                callback.onFailure(error);
            }

            public void onSuccess(JSONObject content) throws RemoteClient.FriendlyException {
                callback.onSuccess(null);
            }
        });
    }

    // Builds an intent that opens the group chat screen for the given users and group.
    public static Intent chat(List<Integer> userIds, int groupId) {
        Intent intent = ActivityUtils.appIntent(GroupChatCommonActivity.class);
        // The cast requires an ArrayList; any other List implementation throws ClassCastException
        // here.
        intent.putIntegerArrayListExtra(GroupChatManager.OTHER_USER_IDS_KEY, (ArrayList<Integer>) userIds);
        intent.putExtra(GroupChatManager.GROUP_ID_KEY, groupId);
        return intent;
    }
}
