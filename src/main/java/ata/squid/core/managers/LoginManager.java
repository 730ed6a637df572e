/*
 * Handles sign-in and session-level calls. login sends an OAuth grant through the base client with
 * fixed channel, scope and version fields plus any Bundle extras. On a non-empty reply it blocks
 * on the tech-tree future; when the server reports a newer version it applies the new items,
 * buildings and achievements and saves the tree on a background thread. resumeConnection,
 * resetAccount and logout use the two OAuth clients given by setSessionClients, so those must be
 * set first. resumeConnection reports a failure and logout does nothing when they are missing.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.common.ActivityUtils;
import ata.common.DebugLog;
import ata.squid.core.Utility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.clients.RemoteClient;
import ata.squid.core.clients.RemoteOAuthClient;
import ata.squid.core.models.tech_tree.TechTree;
import ata.squid.pimd.R;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager extends BaseRemoteManager {
    private final static String TAG = LoginManager.class.getCanonicalName();

    private RemoteOAuthClient sessionClient;
    private RemoteOAuthClient secureSessionClient;

    /**
     * Completes when the tech tree has loaded; loginCompleted waits on it.
     */
    private final FutureTask<TechTree> techTree;

    public LoginManager(RemoteClient client, FutureTask<TechTree> techTree) {
        super(client);
        this.techTree = techTree;
    }

    public void setSessionClients(RemoteOAuthClient sessionClient, RemoteOAuthClient secureSessionClient) {
        this.sessionClient = sessionClient;
        this.secureSessionClient = secureSessionClient;
    }

    public void resetAccount(int userId, final RemoteClient.Callback<Void> callback) {
        Map<String, Object> params = Maps.newTreeMap();
        params.put("channel_id", 16);

        secureSessionClient.performRemoteCall("game/registration/oauth/delete_game_user/", params, new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
                // The reply body is dropped, and only success or failure reaches the caller.
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                callback.onFailure(failure);
            }
        });
    }


    public void resumeConnection(final String techTreeVersion, RemoteClient.Callback<Void> callback) {
        Map<String, Object> params = Maps.newTreeMap();
        params.put("version", techTreeVersion);
        params.put("client_version", Utility.getAppVersion());

        // Without a secure client, the caller gets an abort/retry failure at once instead of a
        // request.
        if (secureSessionClient == null) {
            callback.onFailure(new RemoteClient.Failure(ActivityUtils.tr(R.string.error_abort_retry)));
        } else {
            secureSessionClient.performRemoteCall("game/login/android/resume_connection/", params, new VoidCallback(callback));
        }
    }

    public void login(final String grantType, Bundle extras, final String techTreeVersion, final RemoteClient.Callback<JSONObject> callback) {

        Map<String, Object> params = Maps.newTreeMap();
        params.put("client_information", Utility.getClientInformationMap());
        params.put("channel_id", 16);
        params.put("client_version", Utility.getAppVersion());
        params.put("version", techTreeVersion);
        ArrayList<String> scopes = Lists.newArrayList("all");
        // The scope goes out as a JSON array string, here ["all"].
        params.put("scope", (new JSONArray(scopes)).toString());
        params.put("client_id", SquidApplication.sharedApplication.getPackageName());
        params.put("client_secret", "CLIENT_SECRET");
        params.put("grant_type", grantType);

        // Extras are copied last, so a Bundle key equal to a fixed field such as "grant_type"
        // replaces that field's value.
        for (String key : extras.keySet()) {
            params.put(key, extras.get(key));
        }

        client.performRemoteCall("game/login/oauth/", params, new ChainCallback<JSONObject>(callback) {
            @Override
            public JSONObject chain(JSONObject result) throws RemoteClient.FriendlyException, JSONException {
                // When exceptionally there is no techtree to process
                if (result.length() > 0) {
                    loginCompleted(result);
                }

                // An empty reply is still passed on to the caller, without touching the tech tree.
                return result;
            }
        });
    }

    private void loginCompleted(JSONObject result) throws RemoteClient.FriendlyException, JSONException {
        TechTree tt;

        try {
            // Blocks the thread running the callback until the tech-tree future finishes.
            tt = techTree.get();
        } catch (InterruptedException e) {
            throw new RemoteClient.FriendlyException(ActivityUtils.tr(R.string.error_tech_tree_load), e);
        } catch (ExecutionException e) {
            Throwable t = e.getCause();

            // A FriendlyException from loading the tree is rethrown as is, so its own message
            // reaches the user. Any other cause gets the generic tech-tree-load message.
            if (t != null && t instanceof RemoteClient.FriendlyException) {
                throw (RemoteClient.FriendlyException) t;
            } else {
                throw new RemoteClient.FriendlyException(ActivityUtils.tr(R.string.error_tech_tree_load), e);
            }
        }

        processTechTreeUpdates(tt, result);
    }

    public static void processTechTreeUpdates(TechTree tt, JSONObject result) throws RemoteClient.FriendlyException, JSONException {
        // Updates apply only when the reply's version is present and strictly higher than the
        // local one, e.g. local 3.0 and reply 3.5. An equal or lower version leaves the tree
        // untouched.
        if (!result.isNull("version") && Double.valueOf(tt.getVersion()) < result.getDouble("version")) {
            // Each update array is applied only when present, non-null and non-empty.
            if (!result.isNull("new_items") && result.getJSONArray("new_items").length() > 0)
                tt.updateItems(result.getJSONArray("new_items"));
            if (!result.isNull("new_buildings") && result.getJSONArray("new_buildings").length() > 0)
                tt.updateBuildings(result.getJSONArray("new_buildings"));
            if (!result.isNull("new_achievements") && result.getJSONArray("new_achievements").length() > 0)
                tt.updateAchievements(result.getJSONArray("new_achievements"));
            // The version is raised only after all updates have run, so a JSONException partway
            // through leaves the old version number in place.
            tt.setVersion(result.getDouble("version"));

            final TechTree finalTt = tt;
            // Saving to the cache directory runs on its own thread so the callback is not held up;
            // a save failure is only logged.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        finalTt.save(SquidApplication.sharedApplication.getCacheDir());
                    } catch (RemoteClient.FriendlyException e) {
                        DebugLog.wtf(TAG, e);
                    }
                }
            }).start();
        }
    }

    public void logout() {
        if (sessionClient != null) {
            // The VoidCallback wraps no callback, so the outcome of the logout call is discarded.
            sessionClient.performRemoteCall("game/logout/", new VoidCallback(null));
        }
    }
}
