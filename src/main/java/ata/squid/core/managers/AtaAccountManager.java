/*
 * Sends account requests to the server through the shared client: creating an account, changing
 * the email or password, linking users, fetching linkable players, and creating or cancelling
 * account deletion. Each method packs its arguments into a Bundle under the server's field names
 * and posts it to a fixed endpoint path. Account creation, email change and linking each take two
 * steps. The initiate call returns a VerificationCodeInfo, and the complete call then sends a
 * request_auth_token with the verification code; requestNewVerificationCode takes a
 * request_auth_token. Results reach the caller's callback either as parsed models or as Void.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.common.ActivityUtils;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.managers.RequestBundles;
import ata.core.meta.JSONObjects;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.link.VerificationCodeInfo;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.user.AccountDeletionRequest;
import ata.squid.core.stores.AccountStore;
import ata.squid.pimd.R;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AtaAccountManager extends BaseRemoteManager {
  /**
   * Holds player and deletion-request state; within this class only createAccountDeletionRequest
   * writes to it.
   */
  private final AccountStore accountStore;

  public AtaAccountManager(Client client, AccountStore accountStore) {
    super(client);
    this.accountStore = accountStore;
  }

  public void initiateAccountCreation(String username, String password, boolean agreedToMarketingEmails,
                                      String recaptchaToken,
                                      RemoteClient.Callback<VerificationCodeInfo> callback) {
    Bundle data = new Bundle();
    data.putString("username", username);
    data.putString("password", password);
    data.putBoolean("agreed_to_marketing_emails", agreedToMarketingEmails);
    // The recaptcha token is optional; when it is null the key is left out instead of being sent
    // empty.
    if (recaptchaToken != null) {
      data.putString("recaptcha_token", recaptchaToken);
    }
    // ModelCallback is given VerificationCodeInfo.class so it can build the result from the
    // response.
    client.performRemoteCall("game/link/ata_account/initiate_account_creation/", data, new ModelCallback<VerificationCodeInfo>(callback, VerificationCodeInfo.class));
  }

  public void initiateEmailChange(String oldEmail, String password, String newEmail,
                                  RemoteClient.Callback<VerificationCodeInfo> callback) {
    Bundle data = new Bundle();
    data.putString("old_email", oldEmail);
    data.putString("new_email", newEmail);
    data.putString("password", password);
    client.performRemoteCall("game/link/ata_account/initiate_email_change/", data, new ModelCallback<VerificationCodeInfo>(callback, VerificationCodeInfo.class));
  }

  public void requestNewVerificationCode(String request_auth_token,
                                      RemoteClient.Callback<VerificationCodeInfo> callback) {
    Bundle data = new Bundle();
    data.putString("request_auth_token", request_auth_token);
    client.performRemoteCall("game/link/ata_account/request_new_verification_code/", data, new ModelCallback<VerificationCodeInfo>(callback, VerificationCodeInfo.class));
  }

  public void changePassword(String username, String oldPassword, String newPassword, 
                             RemoteClient.Callback<Void> callback) {
    Bundle data = new Bundle();
    data.putString("username", username);
    // The old password goes under "password", the same key the other calls use for the current
    // password.
    data.putString("password", oldPassword);
    data.putString("new_password", newPassword);
    // RequestBundles.send handles the calls whose callback receives Void.
    RequestBundles.send(callback, client, "game/link/ata_account/change_password/", data);
  }

  public void completeAccountCreation(String request_auth_token, String verification_code,
                                      String recaptchaToken,
                                      RemoteClient.Callback<Void> callback) {
    Bundle data = new Bundle();
    data.putString("request_auth_token", request_auth_token);
    data.putString("verification_code", verification_code);
    if (recaptchaToken != null) {
      data.putString("recaptcha_token", recaptchaToken);
    }
    RequestBundles.send(callback, client, "game/link/ata_account/complete_account_creation/", data);
  }

  public void completeEmailChange(String request_auth_token, String verification_code,
                                  RemoteClient.Callback<Void> callback) {
    Bundle data = new Bundle();
    data.putString("request_auth_token", request_auth_token);
    data.putString("verification_code", verification_code);
    RequestBundles.send(callback, client, "game/link/ata_account/complete_email_change/", data);
  }

  public void initiateLinkUsers(String username, String password, Map<String, Object> userIdToUserSelectionMap,
                                RemoteClient.Callback<VerificationCodeInfo> callback) {
    Bundle data = new Bundle();
    data.putString("username", username);
    data.putString("password", password);
    try {
      // The selection map is sent as one JSON string in a single field.
      data.putString("user_id_selection_map", JSONObjects.convertToJSON(userIdToUserSelectionMap).toString());
    } catch (ModelException e) {
      // If conversion fails, the callback receives a failure that carries the localized
      // linking-unavailable message.
      callback.onFailure(new RemoteClient.Failure(ActivityUtils.tr(R.string.error_linking_unavailable)));
    }
    client.performRemoteCall("game/link/ata_account/initiate_link_users/", data, new ModelCallback<VerificationCodeInfo>(callback, VerificationCodeInfo.class));
  }

  public void completeLinkUsers(String request_auth_token, String verification_code, 
                                RemoteClient.Callback<Void> callback) {
    Bundle data = new Bundle();
    data.putString("request_auth_token", request_auth_token);
    data.putString("verification_code", verification_code);
    RequestBundles.send(callback, client, "game/link/ata_account/complete_link_users/", data);
  }

  public void getSelections(String username, String password,
                            RemoteClient.Callback<ImmutableMap<Integer, ImmutableList<Player>>> callback) {
    Bundle data = new Bundle();
    data.putString("username", username);
    data.putString("password", password);
    // Response keys are user ids as strings, and each maps to a JSON array of players. For
    // example, {"12": [...]} puts 12 into the map with an immutable list of those players. A
    // non-numeric key makes parseInt throw.
    client.performRemoteCall("game/link/ata_account/get_selections/", data, new ChainCallback<ImmutableMap<Integer, ImmutableList<Player>>>(callback) {
      @Override
      public ImmutableMap<Integer, ImmutableList<Player>> chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
        ImmutableMap.Builder<Integer, ImmutableList<Player>> mapBuilder = new ImmutableMap.Builder<>();
        Iterator<?> keys = response.keys();
        while (keys.hasNext()) {
          String key = (String)keys.next();
          mapBuilder.put(Integer.parseInt(key), JSONObjects.buildImmutableList(response.getJSONArray(key), Player.class));
        }
        return mapBuilder.build();
      }
    });
  }
  
  public void createAccountDeletionRequest(int userId, final RemoteClient.Callback<AccountDeletionRequest> callback) {
    Bundle data = new Bundle();
    data.putInt("user_id", userId);
    client.performRemoteCall("game/data_deletion/create_deletion_request/", data, new ModelCallback<AccountDeletionRequest>(callback, AccountDeletionRequest.class) {
      @Override      
      public AccountDeletionRequest chain(JSONObject response) throws ModelException {
        // The parsed request is written to AccountStore during parsing, before it is returned.
        AccountDeletionRequest accountDeletionRequest = super.chain(response);
        accountStore.updateAccountDeletionRequest(accountDeletionRequest);
        return accountDeletionRequest;
      }
    });
  }

  public void cancelAccountDeletionRequest(final RemoteClient.Callback<Void> callback) {
    Bundle data = new Bundle();
    // The user id comes from the store of the application-wide account manager, not from an
    // argument.
    data.putInt("user_id", SquidApplication.sharedApplication.ataAccountManager.accountStore.getPlayer().userId);
    // BooleanCallback is given a localized message to use for a false result.
    client.performRemoteCall("game/data_deletion/cancel_deletion_request/", data, new BooleanCallback(callback, ActivityUtils.tr(R.string.account_deletion_request_cancellation_false_received_message)) {
      @Override
      public Void chain(JSONObject response) throws JSONException, RemoteClient.FriendlyException {
        // A false result is only logged here; super.chain still decides what the callback
        // receives.
        if (!response.getBoolean("boolean")) {
          DebugLog.e("CancelDeletionRequest", "Unexpected: Received FALSE result indicating deleted account tried to cancel an already executed deletion request. JSON: " + response.toString());
        }
        return super.chain(response);
      }
    });
  }
}
