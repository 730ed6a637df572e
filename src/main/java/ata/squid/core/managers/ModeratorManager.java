/*
 * Sends moderator actions and player reports to the server, and limits reports on the client. The
 * moderator calls pass their arguments straight through. Only getMessages uses the reply body,
 * saving the quick messages in the ModeratorMessagesStore; the others return null. The three
 * report methods first ask canReportUser, which enforces a ten-minute wait per reported user and
 * caps of five reports per ten minutes and twenty per day across all users. When blocked, they
 * report success without contacting the server. A successful report is recorded by addUserReport,
 * which also saves the global timestamps to default SharedPreferences so the caps carry over to a
 * new instance; the per-user map lives only in memory.
 */
package ata.squid.core.managers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import ata.core.activity.Injector;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.chat.Message;
import ata.squid.core.stores.ModeratorMessagesStore;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModeratorManager extends BaseRemoteManager {

    public static String ACTION_REPORT_USER = "report_user";
    public static String ACTION_CLEAR_STATUS = "clear_status";
    public static String ACTION_DISABLE_MESSAGING = "disable_messaging";

    /**When a user is iteratively reported we need to cap the amount of requests we allow.
     * 10 minutes = 600 seconds**/
    private HashMap<Integer, Integer> usersReported;
    private static final String GLOBAL_REPORT_CACHE = "GlobalReportCache";
    /**
     * Times of successful reports, in the order addUserReport appended them; loaded from and saved
     * to the GLOBAL_REPORT_CACHE preference as a JSON array.
     */
    private LinkedList<Integer> reportGlobalTimes;
    private SharedPreferences preferences;

    private final ModeratorMessagesStore moderatorMessagesStore;

    public ModeratorManager(Client client, ModeratorMessagesStore moderatorMessagesStore) {
        super(client);
        this.moderatorMessagesStore = moderatorMessagesStore;

        usersReported = new HashMap<Integer, Integer>();

        reportGlobalTimes = new LinkedList<Integer>();
        preferences = PreferenceManager.getDefaultSharedPreferences(SquidApplication.sharedApplication);
        // If the cached string cannot be parsed, the error is logged and any times read before the
        // bad entry stay loaded.
        String reportGlobalCache = preferences.getString(GLOBAL_REPORT_CACHE, null);
        if (reportGlobalCache != null) {
            try {
                JSONArray eventArr = new JSONArray(reportGlobalCache);
                for (int i = 0; i < eventArr.length(); i++) {
                    reportGlobalTimes.add(eventArr.getInt(i));
                }
            } catch (JSONException e) {
                DebugLog.e(Injector.getTag(), e.getMessage());
            }
        }
    }

    public void getMessages(final String action, RemoteClient.Callback<Map<String, String>> cb) {
        Bundle b = new Bundle();
        b.putString("action", action);
        b.putBoolean("ordered", true);
        client.performRemoteCall("game/moderator/get_quick_messages/", b,
                new ChainCallback<Map<String, String>>(cb) {
                    @Override
                    public Map<String, String> chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
                        // Each element of "array" is a two-item row, read as key then text. The
                        // LinkedHashMap keeps the rows' order; a repeated key takes the later text
                        // but keeps its first position. The map is stored for the action before
                        // the caller receives it.
                        JSONArray a = response.getJSONArray("array");
                        Map<String, String> answer = Maps.newLinkedHashMap();
                        for (int i = 0; i < a.length(); i++) {
                            JSONArray row = a.getJSONArray(i);
                            answer.put(row.getString(0), row.getString(1));
                        }
                        moderatorMessagesStore.setQuickMessagesForAction(action, answer);
                        return answer;
                    }
                });
    }

    public void clearStatus(int userId, String comment, RemoteClient.Callback<Void> callback) {
        Bundle b = new Bundle();
        b.putInt("target_user_id", userId);
        b.putString("comment", comment);
        client.performRemoteCall("game/moderator/clear_status/", b, new ChainCallback<Void>(callback) {
            @Override
            public Void chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
                // The reply body is ignored, and the caller receives null on success.
                return null;
            }
        });
    }

    public void disableUserMessaging(int userId, String commentEmailedToUser, String commentForModerator,
            String originalLocationType, int location, String originalMessage, Integer chatRegion,
            RemoteClient.Callback<Void> callback) {
        Bundle b = new Bundle();
        b.putInt("disabled_user_id", userId);
        b.putString("comment", commentEmailedToUser);
        b.putString("internal_comment", commentForModerator);
        b.putString("original_location_type", originalLocationType);
        b.putInt("original_location_id", location);
        b.putString("original_message", originalMessage);
        // The region is sent only when one is given; a null leaves the key out entirely.
        if (chatRegion != null) {
            b.putInt("chat_region", chatRegion);
        }
        client.performRemoteCall("game/moderator/disable_messaging/", b, new ChainCallback<Void>(callback) {
            @Override
            public Void chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
                return null;
            }
        });
    }

    public void warnUserMessaging(int userId, String commentEmailedToUser, String commentForModerator,
            String originalLocationType, int location, String originalMessage, Integer chatRegion,
            RemoteClient.Callback<Void> callback) {
        Bundle b = new Bundle();
        // Same request shape as disableUserMessaging, except that the target id goes under
        // warn_user_id.
        b.putInt("warn_user_id", userId);
        b.putString("comment", commentEmailedToUser);
        b.putString("internal_comment", commentForModerator);
        b.putString("original_location_type", originalLocationType);
        b.putInt("original_location_id", location);
        b.putString("original_message", originalMessage);
        if (chatRegion != null) {
            b.putInt("chat_region", chatRegion);
        }
        client.performRemoteCall("game/moderator/warn_user/", b, new ChainCallback<Void>(callback) {
            @Override
            public Void chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
                return null;
            }
        });
    }

    public void deleteComment(int wallId, int commentId, RemoteClient.Callback<Void> callback) {
        Bundle b = new Bundle();
        // The wall owner's id is sent under the key target_user_id.
        b.putInt("target_user_id", wallId);
        b.putInt("comment_id", commentId);
        client.performRemoteCall("game/moderator/delete_comment/", b, new ChainCallback<Void>(callback) {
            @Override
            public Void chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
                return null;
            }
        });
    }

    public void reportUser(final int reportUserId, String notes, RemoteClient.Callback<Void> callback) {
        // does nothing if we're unable to send a message, but reports a success
        if (!canReportUser(reportUserId)) {
            try {
                callback.onSuccess(null);
                return;
            } catch (RemoteClient.FriendlyException e) { }
        }

        Bundle data = new Bundle();
        data.putInt("report_user_id", reportUserId);
        data.putString("comment", notes);
        // The report is recorded only on a successful reply, so failed requests do not count
        // toward the limits.
        client.performRemoteCall("game/user/report_inappropriate", data, new ChainCallback<Void>(callback) {
            @Override
            public Void chain(JSONObject resp) throws JSONException, RemoteClient.FriendlyException {
                addUserReport(reportUserId, Utility.getLocalTime());
                return null;
            }
        });
    }

    public void reportMessage(final int reportUserId, final int commentId, List<Message> context, RemoteClient.Callback<Void> callback) {
        // does nothing if we're unable to send a message, but reports a success
        if (!canReportUser(reportUserId)) {
            try {
                callback.onSuccess(null);
                return;
            } catch (RemoteClient.FriendlyException e) { }
        }
        ArrayList<String> contextStrings = new ArrayList<String>();

        // Each message becomes "[(userId) username] text", with ">>>>>> " in front of the one
        // whose id equals commentId. Example: id 42, userId 7, username "x", text "hi" and
        // commentId 42 give ">>>>>> [(7) x] hi".
        for (int c = 0; c < context.size(); ++c) {
            Message msg = context.get(c);
            String marker = (msg.id == commentId) ? ">>>>>> " : "";
            String contextString =
                    String.format("%s[(%d) %s] %s", marker, msg.userId, msg.username, msg.text);
            contextStrings.add(contextString);
        }

        Bundle data = new Bundle();
        data.putStringArrayList("context", contextStrings);
        data.putInt("report_user_id", reportUserId);
        data.putInt("reported_message_id", commentId);

        client.performRemoteCall("game/user/report_message", data, new ChainCallback<Void>(callback) {
            @Override
            public Void chain(JSONObject resp) throws JSONException, RemoteClient.FriendlyException {
                addUserReport(reportUserId, Utility.getLocalTime());
                return null;
            }
        });
    }

    public void reportWallPost(final int wallId, final int userId, final int commentId, RemoteClient.Callback<Void> callback) {
        // does nothing if we're unable to send a message, but reports a success
        if (!canReportUser(userId)) {
            try {
                callback.onSuccess(null);
                return;
            } catch (RemoteClient.FriendlyException e) { }
        }
        Bundle b = new Bundle();
        b.putInt("wall_user_id", wallId);
        b.putInt("post_user_id", userId);
        b.putInt("comment_id", commentId);
        client.performRemoteCall("game/user/report_wall_post", b, new ChainCallback<Void>(callback) {
            @Override
            public Void chain(JSONObject resp) throws JSONException, RemoteClient.FriendlyException {
                addUserReport(userId, Utility.getLocalTime());
                return null;
            }
        });
    }

    /**
     * Uses a strict comparison, so a report made exactly at since is not counted. Example: times
     * {100, 400, 700} with since 400 give 1.
     */
    private int countGlobalReportsSince(int since) {
        int count = 0;
        for (int o : reportGlobalTimes) {
            if (o > since) {
                count++;
            }
        }
        return count;
    }

    /**
     * The caller supplies the time; the report methods pass Utility.getLocalTime. The whole global
     * list is rewritten to preferences with apply, which saves asynchronously, and usersReported
     * is not saved.
     */
    public void addUserReport(int userId, int time) {
        usersReported.put(userId, time);
        reportGlobalTimes.add(time);
        JSONArray arr = new JSONArray(reportGlobalTimes);
        preferences.edit().putString(GLOBAL_REPORT_CACHE, arr.toString()).apply();
    }

    /**
     * Also changes state: it removes an expired per-user entry and prunes old global times in
     * memory. The pruned list is saved only on the next addUserReport.
     */
    public boolean canReportUser(int userId) {
        int localTime = Utility.getLocalTime();

        // if you've already reported this user, you need to wait to report them again
        if (usersReported.containsKey(userId)) {
            int reportTime = usersReported.get(userId);
            // Example: a report at 1000 blocks the user at 1500, a gap of 500; at 1601 the gap is
            // 601, so the entry is dropped and the global limits decide.
            if (localTime - reportTime > 600) {
                usersReported.remove(userId);
            } else {
                return false;
            }
        }

        // iterate over old reports; if they timed out, prune them
        Iterator<Integer> it = reportGlobalTimes.iterator();
        while (it.hasNext()) {
            int timeReport = it.next();
            // Drops times more than a day (86400 seconds) old, leaving only those the daily cap
            // can count.
            if (timeReport + 86400 < localTime) {
                it.remove();
            }
        }

        // don't spam the backend with reports
        int reportCountShort = countGlobalReportsSince(localTime - 600);
        int reportCountLong = countGlobalReportsSince(localTime - 86400);

        // Example: five reports within the last 600 seconds block the next one, even when the
        // day's total is under 20.
        if (reportCountShort >= 5 || reportCountLong >= 20) {
            return false;
        }
        return true;
    }
}
