/*
 * Lets the user resolve an account conflict while linking login credentials to this account. The
 * intent supplies a map from keys to lists of candidate players, plus the link type; the ATA type
 * also supplies a username and password. Only the first key's players are shown. The signed-in
 * player goes in slot one and any other player in slot two, each keep button tagged with that
 * player's userId. A tap builds a logins map from each key's first player, swaps in the tapped
 * userId for the shown key and, after confirmation, sends the link. A single candidate is linked
 * at once. Facebook links directly, while ATA opens the code verification screen.
 */
package ata.squid.common.link;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.HomeCommonActivity;
import ata.squid.common.R;
import ata.squid.common.link.verification.LinkVerificationCommonActivity;
import ata.squid.common.widget.UserNameTextView;
import ata.squid.core.managers.LinkManager;
import ata.squid.core.models.link.VerificationCodeInfo;
import ata.squid.core.models.player.Player;

import com.facebook.AccessToken;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LinkSelectionCommonActivity extends BaseActivity {

  @Injector.InjectView(R.id.link_user_view_1)
  View userOneView;

  @Injector.InjectView(R.id.link_username_1)
  UserNameTextView usernameOne;

  @Injector.InjectView(R.id.link_avatar_1)
  ImageView avatarOne;

  @Injector.InjectView(R.id.link_keep_user_1)
  View userOneButton;

  @Injector.InjectView(R.id.link_user_view_2)
  View userTwoView;

  @Injector.InjectView(R.id.link_username_2)
  UserNameTextView usernameTwo;

  @Injector.InjectView(R.id.link_avatar_2)
  ImageView avatarTwo;

  @Injector.InjectView(R.id.link_keep_user_2)
  View userTwoButton;

  /**
   * Defaults to FACEBOOK when the extra is absent; attemptLink starts a request only for FACEBOOK
   * or ATA.
   */
  private int linkType;
  /**
   * Username and password are filled only for the ATA link type.
   */
  protected String username;
  protected String password;


  @Override
  public void onLogin() throws RemoteClient.FriendlyException {
    setContentViewWithActionBarShell(R.layout.link);
    setTitle(R.string.link_selection_title);

    // Each key's string form becomes a key of the logins map sent to the server.
    final HashMap<Integer, ArrayList<Player>> selections = (HashMap<Integer, ArrayList<Player>>)getIntent().getSerializableExtra("selections");

    linkType = getIntent().getIntExtra("linkType", LinkManager.FACEBOOK);
    if(linkType == LinkManager.ATA) {
      username = getIntent().getStringExtra("username");
      password = getIntent().getStringExtra("password");
    }

    // Both slots stay hidden unless a player in the list fills them.
    userOneView.setVisibility(View.GONE);
    userTwoView.setVisibility(View.GONE);

    // Only the first conflict is offered for selection
    final Integer key = selections.keySet().iterator().next();
    final ArrayList<Player> userList = selections.get(key);

    for(Player player : userList) {

      // The player matching the signed-in account fills slot one and any other player fills slot
      // two; a later non-matching player overwrites an earlier one.
      if(player.userId == core.accountStore.getPlayer().userId) {
        userOneView.setVisibility(View.VISIBLE);
        usernameOne.setText(player.username);
        core.mediaStore.fetchAvatarImage(player.avatarType, player.avatarId, player.superpowerExpireDate, true, avatarOne);
        // The userId tag is read back by the click listener as the chosen account for the shown
        // key.
        userOneButton.setTag(player.userId);
      }
      else {
        userTwoView.setVisibility(View.VISIBLE);
        usernameTwo.setText(player.username);
        core.mediaStore.fetchAvatarImage(player.avatarType, player.avatarId, player.superpowerExpireDate, true, avatarTwo);
        userTwoButton.setTag(player.userId);
      }
    }

    // Credentials didn't link to any other players
    if(userList.size() == 1) {
      // A tree map orders the keys as strings, so keys 10 and 2 come out as "10" then "2".
      final Map<String, Object> logins = Maps.newTreeMap();
      for (final Map.Entry<Integer, ArrayList<Player>> entry : selections.entrySet()) {
        logins.put(entry.getKey().toString(), entry.getValue().get(0).userId);
      }
      attemptLink(logins);
    }

    final View.OnClickListener selectionClickListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        final Map<String, Object> logins = Maps.newTreeMap();

        for (final Map.Entry<Integer, ArrayList<Player>> entry : selections.entrySet()) {
          logins.put(entry.getKey().toString(), entry.getValue().get(0).userId);
        }

        // Swaps the first player's id for the tapped one: with selections {3: [A, B]}, tapping
        // slot two tagged with B's id sends {"3": B's userId}.
        logins.put(key.toString(), v.getTag());

        ActivityUtils.showConfirmationDialog(LinkSelectionCommonActivity.this,
                                             "By linking your accounts, your other account will no longer be accessible. Continue?",
                                             R.string._link,
                                             new View.OnClickListener() {

                                               @Override
                                               public void onClick(View v) {
                                                 attemptLink(logins);
                                               }
                                             });
      }
    };

    userOneButton.setOnClickListener(selectionClickListener);
    userTwoButton.setOnClickListener(selectionClickListener);
  }

  public void attemptLink(Map<String, Object> logins) {
    // On success, shows a toast, unbinds the polling service if it is bound, and returns to the
    // home screen with CLEAR_TOP and NEW_TASK.
    final ProgressCallback<Void> callback = new ProgressCallback<Void>(ActivityUtils.tr(R.string.link_selection_linking)) {

      @Override
      public void onResult(Void result) throws RemoteClient.FriendlyException {
        ActivityUtils.makeToast(LinkSelectionCommonActivity.this, "Your account is now linked to the web.", Toast.LENGTH_LONG).show();
        if (pollingServiceConnection != null) {
          unbindService(pollingServiceConnection);
          // Nulling the field after unbinding keeps a second success from unbinding again.
          pollingServiceConnection = null;
        }

        Intent i = ActivityUtils.appIntent(HomeCommonActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
      }
    };

    if(linkType == LinkManager.FACEBOOK) {
      // Sends the current Facebook access token along with the chosen logins.
      core.linkManager.facebookLinkUsers(AccessToken.getCurrentAccessToken().getToken(), logins, callback);
    } else if(linkType == LinkManager.ATA) {
      // For ATA the link only starts here: the result carries a request token and code expiry for
      // the verification screen.
      core.ataAccountManager.initiateLinkUsers(username, password, logins, new ProgressCallback<VerificationCodeInfo>("Loading..." ) {
        @Override
        public void onResult(VerificationCodeInfo result) {
          Intent i = ActivityUtils.appIntent(LinkVerificationCommonActivity.class);
          i.putExtra("ATA_VERIFICATION_REQUEST_AUTH_TOKEN", result.requestAuthToken);
          i.putExtra("ATA_VERIFICATION_CODE_EXPIRATION", result.codeExpirationTime);

          startActivity(i);
          // Finishing removes the selection screen, so back doesn't return to it.
          finish();
        }
      });
    }
  }
}
