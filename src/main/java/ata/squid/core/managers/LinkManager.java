package ata.squid.core.managers;

import android.os.Bundle;

import ata.common.ActivityUtils;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.JSONObjects;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.squid.core.models.link.LinkedDevice;
import ata.squid.core.models.link.LinkedDevicesInfo;
import ata.squid.core.models.link.MagicLinkResult;
import ata.squid.core.models.link.VerificationCodeInfo;
import ata.squid.core.models.player.Player;
import ata.squid.pimd.R;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage linking
 */
public class LinkManager extends BaseRemoteManager {
    /**
     * Social links
     */
    public static final int FACEBOOK = 0;

    /**
     * Email/password links
     */
    public static final int ATA = 1;

    public LinkManager(Client client) {
        super(client);
    }

    public void ataChangeEmail(String oldEmail, String password, String newEmail, RemoteClient.Callback<Void> callback) {
        Bundle params = new Bundle();
        params.putString("old_email", oldEmail);
        params.putString("password", password);
        params.putString("new_email", newEmail);
        client.performRemoteCall("game/link/ata_change_email/", params, new VoidCallback(callback));
    }

    public void ataChangePassword(String username, String password, String newPassword, RemoteClient.Callback<Void> callback) {
        Bundle params = new Bundle();
        params.putString("username", username);
        params.putString("password", password);
        params.putString("new_password", newPassword);
        client.performRemoteCall("game/link/ata_change_password/", params, new VoidCallback(callback));
    }

    public void ataCreateAccount(String username, String password, RemoteClient.Callback<Void> callback) {
        Bundle params = new Bundle();
        params.putString("username", username);
        params.putString("password", password);
        client.performRemoteCall("game/link/ata_create_account/", params, new VoidCallback(callback));
    }

    /**
     * Get info about various choices for linking (like a preview or something)
     *
     * @param username           The account username.
     * @param password           The account password.
     * @param callback           Receives the players listed under each integer key of the response.
     */
    public void ataGetSelections(String username, String password, RemoteClient.Callback<ImmutableMap<Integer, ImmutableList<Player>>> callback) {
        Bundle params = new Bundle();
        params.putString("username", username);
        params.putString("password", password);
        client.performRemoteCall("game/link/ata_get_selections/", params, new ChainCallback<ImmutableMap<Integer, ImmutableList<Player>>>(callback) {
            @Override
            public ImmutableMap<Integer, ImmutableList<Player>> chain(JSONObject json) throws RemoteClient.FriendlyException, JSONException {
                // The result is immutable; the player lists keep the order of the response arrays,
                // but the key order depends on the JSONObject iterator.
                ImmutableMap.Builder<Integer, ImmutableList<Player>> mapBuilder = ImmutableMap.builder();

                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Each key must be a decimal integer, or Integer.parseInt throws
                    // NumberFormatException. A duplicate key cannot come from one JSONObject, so
                    // build() does not fail on it here.
                    mapBuilder.put(Integer.parseInt(key), JSONObjects.buildImmutableList(json.getJSONArray(key), Player.class));
                }

                return mapBuilder.build();
            }
        });
    }

    /**
     * Link users using an account username and password.
     *
     * @param oldSid             The account username.
     * @param password           The account password.
     * @param userIdSelectionMap The chosen users; sent to the server as JSON.
     * @param callback
     */
    public void ataLinkUsers(String oldSid, String password, Map<String, Object> userIdSelectionMap, RemoteClient.Callback<Void> callback) {
        Bundle params = new Bundle();
        params.putString("username", oldSid);
        params.putString("password", password);
        // If the selection map cannot be converted, the callback gets a failure. The remote call
        // below is then not made.
        try {
            params.putString("user_id_selection_map", JSONObjects.convertToJSON(userIdSelectionMap).toString());
        } catch (ModelException e) {
            callback.onFailure(new RemoteClient.Failure(ActivityUtils.tr(R.string.error_linking_unavailable)));
            return;
        }

        client.performRemoteCall("game/link/ata_link_users/", params, new VoidCallback(callback));
    }

    public void ataRequestNewVerificationCode(String requestAuthToken, RemoteClient.Callback<VerificationCodeInfo> callback) {
        Bundle params = new Bundle();
        params.putString("request_auth_token", requestAuthToken);
        client.performRemoteCall("game/link/ata_request_new_verification_code/", params, new ModelCallback<VerificationCodeInfo>(callback, VerificationCodeInfo.class));
    }

    public void checkEmailVerified(String email, RemoteClient.Callback<Boolean> callback) {
        Bundle params = new Bundle();
        params.putString("email", email);
        // RealBooleanCallback turns the response into a Boolean for the callback.
        client.performRemoteCall("game/link/check_email_verified", params, new RealBooleanCallback(callback));
    }

    /**
     * Get info about various choices for linking (like a preview or something)
     *
     * @param accessToken        A Facebook access token.
     * @param callback           Receives the players listed under each integer key of the response.
     */
    public void facebookGetSelections(String accessToken, RemoteClient.Callback<ImmutableMap<Integer, ImmutableList<Player>>> callback) {
        Bundle params = new Bundle();
        params.putString("access_token", accessToken);
        client.performRemoteCall("game/link/facebook_get_selections/", params, new ChainCallback<ImmutableMap<Integer, ImmutableList<Player>>>(callback) {
            @Override
            public ImmutableMap<Integer, ImmutableList<Player>> chain(JSONObject json) throws RemoteClient.FriendlyException, JSONException {

                ImmutableMap.Builder<Integer, ImmutableList<Player>> mapBuilder = ImmutableMap.builder();

                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Parsed the same way as in ataGetSelections: a non-integer key throws, and
                    // each value must be a JSON array of players.
                    mapBuilder.put(Integer.parseInt(key), JSONObjects.buildImmutableList(json.getJSONArray(key), Player.class));
                }

                return mapBuilder.build();
            }
        });
    }


    /**
     * Link users using a Facebook access token.
     *
     * @param accessToken        A Facebook access token.
     * @param userIdSelectionMap The chosen users; sent to the server as JSON.
     * @param callback
     */
    public void facebookLinkUsers(String accessToken, Map<String, Object> userIdSelectionMap, RemoteClient.Callback<Void> callback) {
        Bundle params = new Bundle();
        params.putString("access_token", accessToken);
        // Same as in ataLinkUsers: a conversion failure reports failure, and the call is then
        // not made.
        try {
            params.putString("user_id_selection_map", JSONObjects.convertToJSON(userIdSelectionMap).toString());
        } catch (ModelException e) {
            callback.onFailure(new RemoteClient.Failure(ActivityUtils.tr(R.string.error_linking_unavailable)));
            return;
        }
        client.performRemoteCall("game/link/facebook_link_users/", params, new VoidCallback(callback));
    }

    public void getLinkDisplayInfo(RemoteClient.Callback<ImmutableMap<Integer, String>> callback) {
        client.performRemoteCall("game/link/get_link_display_info/", new ChainCallback<ImmutableMap<Integer, String>>(callback) {
            @Override
            public ImmutableMap<Integer, String> chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
                // The response object is turned into a map of integer keys to strings.
                return JSONObjects.buildImmutableMap(response, String.class);
            }
        });
    }

    public void getLinkedDevicesInfo(RemoteClient.Callback<LinkedDevicesInfo> callback) {
        client.performRemoteCall("game/link/get_linked_devices", new ChainCallback<LinkedDevicesInfo>(callback) {

            @Override
            public LinkedDevicesInfo chain(JSONObject json) throws RemoteClient.FriendlyException, JSONException {
                // "devices", "status_message" and "status_message_state" are all required;
                // getJSONArray, getString and getInt throw JSONException if one is absent.
                JSONArray deviceArray = json.getJSONArray("devices");
                ArrayList<LinkedDevice> devices = new ArrayList<>();
                for (int i = 0; i < deviceArray.length(); i++) {
                    // each device is [channel id, last seen]
                    JSONArray device = deviceArray.getJSONArray(i);
                    // Index 0 is read as an int and index 1 as a long. A shorter entry throws
                    // JSONException and fails the whole response.
                    devices.add(new LinkedDevice(device.getInt(0), device.getLong(1)));
                }
                String statusMessage = json.getString("status_message");
                int statusMessageState = json.getInt("status_message_state");
                return new LinkedDevicesInfo(devices, statusMessage, statusMessageState);
            }
        });
    }

    /**
     * DANGER
     * Removes a device from your account, and logs out that device
     */
    public void removeDevice(int channelId, long lastSeen, RemoteClient.Callback<Void> callback) {
        // The log is written before the request is sent, so it appears even if the call later
        // fails.
        DebugLog.d("REMOVING DEVICE - PLAYER WILL BE LOGGED OUT");
        Bundle params = new Bundle();
        params.putInt("channel_id", channelId);
        // The device is identified by both its channel id and its last-seen value, taken from
        // getLinkedDevicesInfo.
        params.putLong("last_seen", lastSeen);
        client.performRemoteCall("game/link/remove_device/", params, new VoidCallback(callback));
    }

    /**
     * Send a magic link to the given email address.
     *
     * @param email
     * @param refreshToken - the refresh token for the current session
     * @param callback
     */
    public void sendLoginMagicLink(String email, String refreshToken, RemoteClient.Callback<MagicLinkResult> callback) {
        Bundle params = new Bundle();
        params.putString("email", email);
        // The refresh token ties this magic link to the current session; sendMagicLink sends only
        // the email.
        params.putString("refresh_token", refreshToken);
        client.performRemoteCall("game/link/send_login_magic_link", params, new ModelCallback<MagicLinkResult>(callback, MagicLinkResult.class));
    }

    /**
     * Send a magic link to the given email address.
     *
     * @param email
     * @param callback
     */
    public void sendMagicLink(String email, RemoteClient.Callback<MagicLinkResult> callback) {
        Bundle params = new Bundle();
        params.putString("email", email);
        client.performRemoteCall("game/link/send_magic_link", params, new ModelCallback<MagicLinkResult>(callback, MagicLinkResult.class));
    }

    public void verifyMagicLink(String token, String target, RemoteClient.Callback<Integer> callback) {
        Bundle params = new Bundle();
        params.putString("token", token);
        // The "target" parameter is sent only when a target is given; a null target is left out
        // rather than sent empty.
        if (target != null) {
            params.putString("target", target);
        }
        // The server response is delivered to the callback as an Integer.
        client.performRemoteCall("game/link/verify_magic_link", params, new IntegerCallback(callback));
    }
}
