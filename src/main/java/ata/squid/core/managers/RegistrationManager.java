/*
 * Sends the account-setup requests to the game server: creating a game user, completing the
 * tutorial, and fetching username suggestions and tutorial avatars. The user-creation and tutorial
 * methods each build their request Bundle on a newly started Thread. Each of these requests starts
 * with the same block of OAuth client fields (channel, package name as client id, secret, scope,
 * refresh token, client information and app version) and then adds its own parameters. Tutorial
 * completion sends the shared TechTree's version and passes the server response into that same
 * TechTree. The username and avatar lookups call the client directly on the caller's thread.
 */
package ata.squid.core.managers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.clients.ResponseHooks;
import ata.core.managers.BaseRemoteManager;
import ata.core.media.AssetInvalidationSharedPreferences;
import ata.core.task.AsyncTask;
import ata.core.util.Utility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.UserNameSuggestionResult;
import ata.squid.core.models.tech_tree.TechTree;
import ata.squid.core.models.user.UserSplitTest;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationManager extends BaseRemoteManager {
    /**
     * Shared with the tutorial requests: its version goes out with each completion call, and its
     * update method takes the completion response.
     */
    private final TechTree techTree;
    /**
     * Keeps only the most recently started creation thread; a later call overwrites the reference
     * without stopping or joining the earlier thread.
     */
    private Thread createGameUserThread;
    /**
     * Written by both completeTutorial and completeNewTutorial, so it holds whichever tutorial
     * thread was started last.
     */
    private Thread completeTutorialThread;

    public RegistrationManager(Client client, TechTree techTree) {
        super(client);
        this.techTree = techTree;
    }

    /**
     * Creates a game user with the chosen username.
     */
    public void createGameUser(final String refreshToken, final String username, final RemoteClient.Callback<JSONObject> callback) {
        // Building and sending happen on a new thread, so this method returns at once and the
        // outcome arrives only through the callback.
        createGameUserThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle b = new Bundle();
                // This block of OAuth fields is repeated in all three threaded requests; a change
                // to one request's credentials needs the same change in the other two.
                b.putInt("channel_id", 16);
                b.putString("client_id", SquidApplication.sharedApplication.getPackageName());
                b.putString("client_secret", "CLIENT_SECRET_PLACEHOLDER");
                // Scope goes out as the literal two-character string "[]", not as a Bundle array.
                b.putString("scope", "[]");
                b.putString("refresh_token", refreshToken);
                b.putString("client_information", Utility.getClientInformationMap());
                b.putString("client_version", Utility.getAppVersion());

                b.putString("username", username);
                b.putString("package_name", SquidApplication.sharedApplication.getPackageName());
                b.putString("version_2_return", "true");
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SquidApplication.sharedApplication);
                // The variation is sent only when a value was stored under the split-test key;
                // because contains() is checked first, the VARIATION_CONTROL default only matters
                // if the entry disappears between the two calls.
                if (sp.contains(UserSplitTest.FEATURE_STARTER_AVATAR_SELECTION)) {
                    b.putInt("starter_avatar_variation", sp.getInt(UserSplitTest.FEATURE_STARTER_AVATAR_SELECTION, UserSplitTest.VARIATION_CONTROL));
                }

                // The chain step returns the response unchanged, so the caller gets the raw JSON
                // without local parsing or caching.
                client.performRemoteCall("game/registration/oauth/create_game_user/", b,
                        new ChainCallback<JSONObject>(callback) {
                    @Override
                    public JSONObject chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
                        return response;
                    }
                });
            }
        });
        createGameUserThread.start();
    }

    /**
     * Completes the game user tutorial.
     */
    public void completeTutorial(final String refreshToken, final Integer uncoveredLand1, final Integer buildingId1,
                                 final Integer uncoveredLand2, final Integer buildingId2,
                                 final Integer uncoveredLand3, final Integer buildingId3,
                                 final int itemId, final RemoteClient.Callback<JSONObject> callback) {
        // Master overload: the first land/building pair is always sent, while the second and third
        // pairs are optional and passed as nullable Integers.
        completeTutorialThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle b = new Bundle();
                b.putInt("channel_id", 16);
                b.putString("client_id", SquidApplication.sharedApplication.getPackageName());
                b.putString("client_secret", "CLIENT_SECRET_PLACEHOLDER");
                b.putString("scope", "[]");
                b.putString("refresh_token", refreshToken);
                b.putString("client_information", Utility.getClientInformationMap());
                b.putString("client_version", Utility.getAppVersion());

                b.putString("version", techTree.getVersion());
                b.putString("package_name", SquidApplication.sharedApplication.getPackageName());
                // Unboxed here without a check, so uncoveredLand1 and buildingId1 must not be
                // null.
                b.putInt("uncovered_land1", uncoveredLand1);
                b.putInt("building_id1", buildingId1);
                // Optional second and third buildings are only sent when both values are given
                if (uncoveredLand2 != null && buildingId2 != null) {
                    b.putInt("uncovered_land2", uncoveredLand2);
                    b.putInt("building_id2", buildingId2);
                }
                // Example: uncoveredLand3 = 5 with buildingId3 = null sends neither
                // uncovered_land3 nor building_id3.
                if (uncoveredLand3 != null && buildingId3 != null) {
                    b.putInt("uncovered_land3", uncoveredLand3);
                    b.putInt("building_id3", buildingId3);
                }
                b.putInt("item_id", itemId);

                // Runs before the request goes out, so every hook under these two keys is
                // unregistered before any response to this call can arrive.
                ResponseHooks.unregisterAll("user_items");
                ResponseHooks.unregisterAll("user_item_updates");
                client.performRemoteCall("game/registration/oauth/complete_tutorial/", b,
                        new ChainCallback<JSONObject>(callback) {
                    @Override
                    public JSONObject chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
                        // The tech tree is updated inside the chain step, before the response is
                        // returned for delivery to the caller.
                        techTree.update(response);
                        return response;
                    }
                });
            }
        });
        completeTutorialThread.start();
    }

    /**
     * One-building form: passes nulls for both optional pairs, so only the first pair and the item
     * id are sent.
     */
    public void completeTutorial(final String refreshToken, final int uncoveredLand1, final int buildingId1,
                                 final int itemId, final RemoteClient.Callback<JSONObject> callback) {
        completeTutorial(refreshToken, uncoveredLand1, buildingId1, null, null, null, null, itemId, callback);
    }

    /**
     * Two-building form: only the third pair is null and is therefore left out of the request.
     */
    public void completeTutorial(final String refreshToken, final int uncoveredLand1, final int buildingId1,
                                 final int uncoveredLand2, final int buildingId2, final int itemId,
                                 final RemoteClient.Callback<JSONObject> callback) {
        completeTutorial(refreshToken, uncoveredLand1, buildingId1, uncoveredLand2, buildingId2, null, null, itemId, callback);
    }

    /**
     * Completes the new user experience tutorial and updates the tech tree from the response.
     */
    public void completeNewTutorial(final String refreshToken, final Integer uncoveredLand1, final Integer buildingId1,
                                    final Integer uncoveredLand2, final Integer buildingId2,
                                    final Integer uncoveredLand3, final Integer buildingId3,
                                    final int itemId, final int posterItemId, final RemoteClient.Callback<JSONObject> callback) {
        // Reuses completeTutorialThread, replacing any reference stored by an earlier tutorial
        // call.
        completeTutorialThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle b = new Bundle();
                b.putInt("channel_id", 16);
                b.putString("client_id", SquidApplication.sharedApplication.getPackageName());
                b.putString("client_secret", "CLIENT_SECRET_PLACEHOLDER");
                b.putString("scope", "[]");
                b.putString("refresh_token", refreshToken);
                b.putString("client_information", Utility.getClientInformationMap());
                b.putString("client_version", Utility.getAppVersion());

                b.putString("version", techTree.getVersion());
                b.putString("package_name", SquidApplication.sharedApplication.getPackageName());
                // All six land and building Integers are unboxed unconditionally here. Unlike
                // completeTutorial, every one of them must be non-null.
                b.putInt("uncovered_land1", uncoveredLand1);
                b.putInt("building_id1", buildingId1);
                b.putInt("uncovered_land2", uncoveredLand2);
                b.putInt("building_id2", buildingId2);
                b.putInt("uncovered_land3", uncoveredLand3);
                b.putInt("building_id3", buildingId3);
                b.putInt("item_id", itemId);
                b.putInt("poster_item_id", posterItemId);
                // Marks the request as the new-user flow and reports the last asset invalidation
                // id the app recorded.
                b.putBoolean("new_user_experience", true);
                b.putInt("last_asset_invalidation_id_received", AssetInvalidationSharedPreferences.getLastInvalidationIdReceived());

                ResponseHooks.unregisterAll("user_items");
                ResponseHooks.unregisterAll("user_item_updates");

                // A plain Callback is used here, not a ChainCallback. This lets the tech tree
                // update run inside an AsyncTask rather than on the thread that delivers the
                // response.
                client.performRemoteCall("game/registration/oauth/complete_tutorial/", b,
                        new RemoteClient.Callback<JSONObject>() {
                    @Override
                    public void onSuccess(final JSONObject result) {
                        // SERIAL_EXECUTOR runs its tasks one at a time in submission order, so
                        // overlapping completions cannot update the tech tree at the same time.
                        new AsyncTask<JSONObject, Void, JSONObject>() {
                            // The flag is written in doInBackground and read in onPostExecute,
                            // which can run on a different thread, so it is volatile.
                            private volatile boolean updateFailed;

                            @Override
                            public JSONObject doInBackground(JSONObject... params) {
                                try {
                                    // Makes sure the tech tree database exists before update
                                    // writes into it.
                                    SquidApplication.sharedApplication.ensureTechTreeDbCreated();
                                    techTree.update(params[0]);
                                } catch (RemoteClient.FriendlyException e) {
                                    // If the tech tree update fails, onFailure is called from the
                                    // background thread and onPostExecute does not call
                                    // onSuccess.
                                    updateFailed = true;
                                    callback.onFailure(new RemoteClient.Failure(e.friendlyMessage, e));
                                } catch (JSONException e) {
                                    updateFailed = true;
                                    callback.onFailure(new RemoteClient.Failure(e.getMessage(), e));
                                }
                                // The response is returned even after a failure, but onPostExecute
                                // checks updateFailed first, so the caller never receives both
                                // onFailure and onSuccess.
                                return params[0];
                            }

                            @Override
                            public void onPostExecute(JSONObject result) {
                                if (updateFailed) {
                                    return;
                                }
                                // If the caller's own onSuccess throws a FriendlyException, it is
                                // turned into an onFailure call with the exception's friendly
                                // message.
                                try {
                                    callback.onSuccess(result);
                                } catch (RemoteClient.FriendlyException e) {
                                    callback.onFailure(new RemoteClient.Failure(e.friendlyMessage, e));
                                }
                            }

                        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, result);
                    }

                    // A failed request goes straight to the caller without starting the AsyncTask,
                    // so the tech tree is left unchanged.
                    @Override
                    public void onFailure(RemoteClient.Failure failure) {
                        callback.onFailure(failure);
                    }
                });
            }
        });
        completeTutorialThread.start();
    }

    /**
     * Runs on the caller's thread with no OAuth fields. ModelCallback turns the response into a
     * UserNameSuggestionResult.
     */
    public void getUserNameRecommendation(String givenUsername, int generatedWordLength, int maxSuggestion,
                                          final RemoteClient.Callback<UserNameSuggestionResult> callback) {
        final Bundle b = new Bundle();

        b.putString("given_username", givenUsername);
        b.putInt("generated_word_length", generatedWordLength);
        b.putInt("max_suggestion", maxSuggestion);
        client.performRemoteCall("game/registration/get_username_recommendation/", b, new ModelCallback<UserNameSuggestionResult>(
                callback, UserNameSuggestionResult.class));
    }

    /**
     * avatarVariation is sent as "max_avatars" and fallback_tech_variation as
     * "starter_avatar_variation". The response goes to the callback with no local processing.
     */
    public void getTutorialAvatars(int avatarVariation, int fallback_tech_variation, final RemoteClient.Callback<JSONObject> callback) {
        Bundle b = new Bundle();
        b.putInt("max_avatars", avatarVariation);
        b.putInt("starter_avatar_variation", fallback_tech_variation);
        client.performRemoteCall("game/registration/get_tutorial_avatars/", b, callback);
    }
}
