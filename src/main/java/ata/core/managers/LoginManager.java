/*
 * Sends account and session requests: login, logout, install reporting, connection resume,
 * marketing consent and account reset. login() builds an OAuth request on a new thread and times
 * it with a Firebase Performance trace. It then routes the login packet through
 * updateTechTreeAndCompleteLogin, which updates the tech tree in the background before handing the
 * packet to the caller. Requests made before login use the base client, while the later calls use
 * clients supplied through setSessionClients. resumeConnection fails with ABORT_RETRY if none is
 * set, and resetAccount calls secureSessionClient directly, so setSessionClients must be called
 * first.
 */
package ata.core.managers;

import android.os.Bundle;

import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.clients.RemoteClient.Callback;
import ata.core.clients.RemoteClient.Failure;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.media.AssetInvalidationSharedPreferences;
import ata.core.task.AsyncTask;
import ata.core.util.AbstractTechTree;
import ata.core.util.DebugLog;
import ata.core.util.ErrorMessage;
import ata.core.util.Utility;

import com.google.common.collect.Lists;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager extends BaseRemoteManager {
    private final static String TAG = LoginManager.class.getName();

    /**
     * A Future, so get() blocks the calling thread until the tech tree is available. That is why
     * it is only read inside doInBackground.
     */
    private final Future<AbstractTechTree> techTree;

    private Client sessionClient;
    private Client secureSessionClient;
    /**
     * Only the most recent login thread is referenced. logout() drops this reference but does not
     * interrupt a running login.
     */
    private Thread loginThread;

    private Trace retrieveLoginPacketTrace;
    /**
     * These fields are shared by all logins on this manager. Each login replaces the trace and
     * clears the flag, and the first success or failure stops it once.
     */
    private boolean retrieveLoginPacketTraceDone = false;

    public LoginManager(Client client, Future<AbstractTechTree> techTree) {
        super(client);
        this.techTree = techTree;
    }

    /**
     * An empty response skips the tech tree update and is passed straight to the callback.
     */
    private void updateTechTreeAndCompleteLogin(final JSONObject response, final RemoteClient.Callback<JSONObject> callback) throws RemoteClient.FriendlyException {
        // update tech tree on another thread then chain callback
        if (response.length() > 0) {
            // A non-empty packet is applied to the tech tree on AsyncTask.SERIAL_EXECUTOR. Only
            // after that does onPostExecute report to the caller, so the callback sees an updated
            // tree or a failure.
            new AsyncTask<JSONObject, Void, JSONObject>() {
                // Written in doInBackground and read in onPostExecute. At most one error is kept
                // per packet, and it replaces success.
                private RemoteClient.FriendlyException backgroundError;

                @Override
                public JSONObject doInBackground(JSONObject... params) {
                    try {
                        techTree.get().update(params[0]);
                    } catch (RemoteClient.FriendlyException e) {
                        backgroundError = e;
                    } catch (JSONException e) {
                        backgroundError = new RemoteClient.FriendlyException(ErrorMessage.TECH_TREE_LOAD.getMessage(), e);
                    } catch (InterruptedException e) {
                        DebugLog.e(ErrorMessage.TECH_TREE_LOAD.getMessage().toString(), e);
                        backgroundError = new RemoteClient.FriendlyException(ErrorMessage.TECH_TREE_LOAD.getMessage(), e);
                    } catch (ExecutionException e) {
                        // If loading the tech tree itself failed with a FriendlyException, that
                        // exception is passed on so the caller sees its message. Any other cause
                        // is wrapped in the generic TECH_TREE_LOAD message.
                        Throwable cause = e.getCause();
                        DebugLog.e(ErrorMessage.TECH_TREE_LOAD.getMessage().toString(), e);
                        if (cause instanceof RemoteClient.FriendlyException) {
                            backgroundError = (RemoteClient.FriendlyException) cause;
                        } else {
                            backgroundError = new RemoteClient.FriendlyException(ErrorMessage.TECH_TREE_LOAD.getMessage(), e);
                        }
                    }
                    // Returns the packet unchanged, so the caller receives the same JSON that was
                    // applied to the tree.
                    return params[0];
                }

                @Override
                public void onPostExecute(JSONObject json) {
                    if (backgroundError != null) {
                        callback.onFailure(backgroundError.makeFailure());
                    } else {
                        // A FriendlyException thrown by the caller's own onSuccess() is turned
                        // into a failure and delivered back to the same callback's onFailure().
                        try {
                            callback.onSuccess(json);
                        } catch (RemoteClient.FriendlyException e) {
                            callback.onFailure(e.makeFailure());
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, response);
        } else {
            // Empty packet: there is no tech tree work, so the callback runs immediately on the
            // current thread with the same error handling.
            try {
                callback.onSuccess(response);
            } catch (RemoteClient.FriendlyException e) {
                callback.onFailure(e.makeFailure());
            }
        }
    }

    //#region getAtaIdLoginMethods

    public void getAtaIdLoginMethods(String username, final RemoteClient.Callback<JSONObject> callback) {
        Bundle params = RequestBundles.of("username", username);

        // Passes both the response and any failure through to the caller unchanged.
        client.performRemoteCall("game/login/get_ataid_login_methods", params, new Callback<JSONObject>() {
            @Override
            public void onSuccess(final JSONObject response) throws RemoteClient.FriendlyException {
                callback.onSuccess(response);
            }

            @Override
            public void onFailure(Failure failure) {
                callback.onFailure(failure);
            }
        });
    }

    //#endregion

    public void login(final String grantType, final Bundle loginCredentials, final String version, final Callback<JSONObject> callback) {
        // Each call starts a new thread, so building the request and starting the trace happen off
        // the calling thread.
        loginThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle params = new Bundle();
                params.putString("client_information", Utility.getClientInformationMap());
                // Channel 16 is also sent by reportInstall and resetAccount.
                params.putInt("channel_id", 16);
                params.putString("client_version", Utility.getAppVersion());
                params.putString("version", version);
                // The scope is sent as the JSON array text ["all"].
                JSONArray scopes = new JSONArray(Lists.newArrayList("all"));
                params.putString("scope", scopes.toString());

                params.putString("client_id", ATAApplication.sharedApplication.getPackageName());
                params.putString("client_secret", "YOUR_CLIENT_SECRET");
                params.putString("grant_type", grantType);
                // Added after the fixed fields, so a credential with the same key overrides them.
                // For example, a "version" entry in loginCredentials replaces the version
                // argument.
                params.putAll(loginCredentials);
                params.putInt("last_asset_invalidation_id_received", AssetInvalidationSharedPreferences.getLastInvalidationIdReceived());

                retrieveLoginPacketTrace = FirebasePerformance.getInstance().newTrace("Retrieve login packet");
                retrieveLoginPacketTraceDone = false;
                retrieveLoginPacketTrace.start();

                client.performRemoteCall("game/login/oauth/", params, new Callback<JSONObject>() {
                    @Override
                    public void onSuccess(final JSONObject loginPacket) throws RemoteClient.FriendlyException {
                        if (!retrieveLoginPacketTraceDone) {
                            retrieveLoginPacketTrace.stop();
                            retrieveLoginPacketTraceDone = true;
                        }
                        // The trace is stopped before the tech tree update, so the measured time
                        // covers only the network round trip.
                        updateTechTreeAndCompleteLogin(loginPacket, callback);
                    }

                    @Override
                    public void onFailure(final Failure failure) {
                        if (!retrieveLoginPacketTraceDone) {
                            retrieveLoginPacketTrace.stop();
                            retrieveLoginPacketTraceDone = true;
                        }
                        callback.onFailure(failure);
                    }
                });
            }
        });

        loginThread.start();
    }

    public void logout() {
        loginThread = null;

        if (sessionClient != null) {
            // With a null callback, VoidCallback discards the reply. When no session client is
            // set, logout only clears the thread reference.
            sessionClient.performRemoteCall("game/logout/", new VoidCallback(null));
        }
    }

    public void reportInstall() {
        // Runs on the shared worker pool with no delay. The result and any failure are only
        // logged.
        ATAApplication.WORKERS.schedule(new Runnable() {
            @Override
            public void run() {
                Bundle params = new Bundle();
                params.putString("client_information", Utility.getClientInformationMap());
                params.putInt("channel_id", 16);
                params.putString("client_id", ATAApplication.sharedApplication.getPackageName());

                client.performRemoteCall("game/login/report_install", params, new Callback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) throws FriendlyException {
                        DebugLog.d(response.toString());
                    }

                    @Override
                    public void onFailure(Failure failure) {
                        DebugLog.w(failure.makeException());
                    }
                });
            }
        }, 0, TimeUnit.SECONDS);
    }

    //#region reset

    public void resetAccount(final Callback<Void> callback) {
        // Passing a null password leaves the password parameter out of the request.
        resetAccount(null, callback);
    }

    //#endregion

    public void resumeConnection(String apiVersion, Callback<Void> callback) {
        Bundle params = RequestBundles.of("version", apiVersion);
        params.putString("client_version", Utility.getAppVersion());

        // Without a session client the request is never sent, and the caller gets an ABORT_RETRY
        // failure straight away.
        if (sessionClient == null) {
            callback.onFailure(new Failure(ErrorMessage.ABORT_RETRY.getMessage()));
        } else {
            RequestBundles.send(callback, sessionClient, "game/login/android/resume_connection/", params);
        }
    }

    public void setSessionClients(Client sessionClient, Client sessionSecureClient) {
        this.sessionClient = sessionClient;
        this.secureSessionClient = sessionSecureClient;
    }

    //#region marketing consent

    public void updateMarketingConsent(String email, boolean emailpermission, Callback<Void> callback) {
        Bundle params = new Bundle();
        params.putString("email", email);
        params.putBoolean("consented", emailpermission);

        // Uses sessionClient directly, so setSessionClients must have been called first.
        RequestBundles.send(callback, sessionClient, "game/login/update_marketing_consent", params);
    }

    //#endregion

    //#region reset account

    public void resetAccount(String password, final Callback<Void> callback) {
        Bundle params = new Bundle();
        // A null password is simply not sent, which is how the one-argument overload resets
        // without a password.
        if (password != null) {
            params.putString("password", password);
        }
        params.putInt("channel_id", 16);
        secureSessionClient.performRemoteCall("game/registration/oauth/delete_game_user/", params, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) throws FriendlyException {
                // The response body is ignored, and the caller only receives null on success.
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(Failure failure) {
                callback.onFailure(failure);
            }
        });
    }

    //#endregion
}
