/*
 * Lets the user spend support-vote tokens on friends' dorm battle entries in one competition
 * instance. The shared friend list drives the screen: the adapter binds each friend, fetches that
 * friend's entry once per user id into an entry map, and selects the first friend whose fetch
 * returns a non-null entry. Selecting a friend renders their dorm in a fragment and swaps the
 * row's vote or invite button. onLogin has to run before rows are bound, because it sets the
 * competition instance that the entry fetches and votes read. The token count label is refreshed
 * after a successful vote, at login and in onDismiss.
 */
package ata.squid.pimd.competition;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.common.ModelListView;
import ata.common.NoResultsAdapter;
import ata.core.activity.Injector;
import ata.core.activity.ObserverActivity;
import ata.core.clients.RemoteClient;
import ata.core.meta.ModelException;
import ata.core.meta.SharedModel;
import ata.squid.common.BaseActivity;
import ata.squid.common.competition.CompetitionUtils;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.social.PrivateChatCommonActivity;
import ata.squid.common.widget.UserNameTextView;
import ata.squid.core.models.competition.CompetitionInstance;
import ata.squid.core.models.competition.CompetitionRandomizedProperty;
import ata.squid.core.models.dorm_battle.DormBattleEntry;
import ata.squid.core.models.social.FriendList;
import ata.squid.core.models.social.Relationship;
import ata.squid.pimd.R;
import ata.squid.pimd.widget.VoteTokenDialog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class DormBattleSupportVoteActivity extends BaseActivity implements DialogInterface.OnDismissListener {
  /**
   * Key for both the launching intent extra and the saved state bundle; onCreate falls back to 0
   * when the extra is absent.
   */
  public static final String COMPETITION_INSTANCE_ID_KEY = "competition_instance_id";

  @Injector.InjectView(R.id.support_voting_token_button)
  protected RelativeLayout likeTokenButton;

  @Injector.InjectView(R.id.support_voting_amount)
  protected TextView supportVoteAmount;

  @Injector.InjectView(R.id.default_dorm_image)
  protected ImageView defaultDormImage;

  @Injector.InjectView(R.id.support_voting_friend_list_view)
  protected ModelListView friendListView;

  @Injector.InjectView(R.id.support_voting_theme_text)
  TextView themeText;

  private CompetitionInstance competitionInstance;
  private int competitionInstanceId;
  /**
   * Stores whatever each entry fetch returned, possibly null; every reader tests get(...) != null,
   * so a missing key and a null entry are treated alike as "no entry".
   */
  private Map<Integer, DormBattleEntry> dormBattleEntryMap = new HashMap<>();
  /**
   * User ids whose entry fetch has started. An id is added before the request and never removed,
   * so each friend is fetched at most once per activity instance, however often the row is
   * rebound.
   */
  private Set<Integer> fetchedUserSet = new HashSet<>();
  private FriendList friendList;
  private FriendListAdapter friendAdapter;
  private boolean noFriends;
  /**
   * -1 means nothing is selected yet; setSelectedViews compares it with each row position to
   * choose the highlight.
   */
  private int selectedPosition = -1;
  private Relationship selectedFriend;
  private int supportVoteTokenId;

  protected ObserverActivity.Observes<FriendList> friendListChanged = new BaseObserves<FriendList>() {
    @Override
    public void onUpdate(FriendList list, Object callback_data) {
      // Captured before updateContents so the branches below can tell whether the previous
      // contents were empty.
      boolean lastListEmpty = friendAdapter.getCount() == 0;

      friendAdapter.updateContents();

      // An empty relationship list shows the no-friends placeholder and sets noFriends, so a later
      // non-empty update restores the real adapter.
      if (list.relationships.isEmpty()) {
        friendListView.setAdapter(new NoResultsAdapter(DormBattleSupportVoteActivity.this, getString(R.string.social_no_friends)));
        noFriends = true;

      } else if (friendAdapter.getCount() == 0) {
        friendListView.setAdapter(new NoResultsAdapter(DormBattleSupportVoteActivity.this, getString(R.string.social_no_friends_found)));
        noFriends = false;

      } else if (noFriends || lastListEmpty) {
        friendListView.setAdapter(friendAdapter);
        noFriends = false;
      }

      friendListView.update(list);
    }
  };

  private void giveSupportVote(int userId) {
    // Checks the locally known token count; with zero tokens no request is sent and the purchase
    // dialog opens instead.
    if (CompetitionUtils.getTokenAmount(supportVoteTokenId) > 0) {
      core.dormBattleManager.giveSupportVote(userId, competitionInstance.instanceId, new ProgressCallback<JSONObject>(ActivityUtils.tr(R.string._loading)) {
        @Override
        public void onResult(JSONObject result) throws RemoteClient.FriendlyException {
          ActivityUtils.makePrettyToast(DormBattleSupportVoteActivity.this, ActivityUtils.tr(R.string.competition_like_sent_toast), Toast.LENGTH_SHORT).show();
          // Re-reads the token count into the label after the server accepts the vote.
          CompetitionUtils.updateTokenAmount(supportVoteTokenId, supportVoteAmount);
        }
      });
    } else {
      showMoreTokenDialog();
    }
  }

  private void showEntry() {
    // Does nothing until a friend is selected and that friend's cached entry is non-null, so the
    // default dorm image stays visible until then.
    if (selectedFriend != null && dormBattleEntryMap.get(selectedFriend.userId) != null) {
      defaultDormImage.setVisibility(View.GONE);
      likeTokenButton.setVisibility(View.VISIBLE);
      DormBattleEntry entry = dormBattleEntryMap.get(selectedFriend.userId);
      // The entry's equipment locations are turned into the config map that the dorm fragment
      // renders.
      Map<Integer, Integer> configMap = core.roomManager.convertFromLocationToConfigMapping(entry.equipmentLocation, 1);
      DormBattleFragment dormBattleFragment = DormBattleFragment.newInstance(configMap, false, true);
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.replace(R.id.support_voting_dorm, dormBattleFragment, null);
      // commitAllowingStateLoss lets this commit even when called from a network callback after
      // the activity state has been saved.
      transaction.commitAllowingStateLoss();
    }
  }

  private void showMoreTokenDialog() {
    // Reads the token id straight from the manager; after onLogin this equals supportVoteTokenId.
    VoteTokenDialog dialog = VoteTokenDialog.newInstance(core.dormBattleManager.supportVoteTokenId, ata.squid.common.R.drawable.popup_title_more_like);
    dialog.show(getSupportFragmentManager(), VoteTokenDialog.class.getName());
  }

  public class FriendListAdapter extends Injector.InjectorAdapter<FriendHolder, Relationship> {
    private FriendList mFriendList;

    public FriendListAdapter(FriendList friendList) {
      super(DormBattleSupportVoteActivity.this, R.layout.friend_list_item, FriendHolder.class, friendList.relationships);
      this.mFriendList = friendList;
    }

    @Override
    public int getCount() {
      // Counts from the shared list itself, so the count follows the list as it pages in more
      // relationships.
      return mFriendList.relationships.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Binding a row that the list says is near its loaded end starts a background page load; new
      // rows arrive later through friendListChanged.
      if (mFriendList.needToLoadMoreForIndex(position)) {
        mFriendList.loadMoreFromServer(false, false);
      }
      return super.getView(position, convertView, parent);
    }

    public void updateContents() {
      super.updateContents(mFriendList.relationships);
      notifyDataSetChanged();
    }

    @Override
    public void bindView(final int position, final Relationship friend, View convertView, ViewGroup parent, FriendHolder holder) {
      // Friend rows on this screen show none of the gift, wall or edit controls.
      holder.giftButton.setVisibility(View.GONE);
      holder.wallButton.setVisibility(View.GONE);
      holder.editContainer.setVisibility(View.GONE);

      holder.username.setUserId(friend.userId);
      holder.username.setText(friend.username);

      String statusMessage = friend.statusMessage;
      if (statusMessage != null) {
        holder.statusMessage.setText(Emoji.convertImageEmojiIfNeeded(statusMessage));
        holder.statusMessage.setVisibility(View.VISIBLE);
      } else {
        holder.statusMessage.setText(R.string.social_followers_empty_status_message);
      }

      initializeAdapterListeners(position, friend, holder);

      // On the first bind for a user both action buttons stay hidden while the entry loads; later
      // binds go through setSelectedViews. For example, if a friend's fetch fails, the map gains
      // no key, so the next rebind shows the invite button.
      if (!fetchedUserSet.contains(friend.userId)) {
        fetchedUserSet.add(friend.userId);

        holder.likeButton.setVisibility(View.GONE);
        holder.inviteButton.setVisibility(View.GONE);

        core.dormBattleManager.getEntry(friend.userId, competitionInstance.instanceId, new RemoteClient.Callback<DormBattleEntry>() {
          @Override
          public void onFailure(RemoteClient.Failure failure) {
            notifyDataSetChanged();
          }

          @Override
          public void onSuccess(DormBattleEntry entry) throws RemoteClient.FriendlyException {
            dormBattleEntryMap.put(friend.userId, entry);

            // Redrawing rebinds this row through setSelectedViews, which now finds the cached
            // result.
            notifyDataSetChanged();

            // The first non-null entry to arrive becomes the selection when nothing is selected
            // yet. If friends at positions 0 and 1 load and only position 1 has an entry,
            // selectedPosition becomes 1 and that dorm is shown.
            if (entry != null && selectedFriend == null) {
              selectedPosition = position;
              selectedFriend = friend;
              showEntry();
              notifyDataSetChanged();
            }
          }
        });
      } else {
        setSelectedViews(friend.userId, position, holder);
      }
    }


    /**
     * Loads the avatar and wires every click handler on each bind, so handlers always refer to the
     * friend currently bound to this recycled row.
     */
    private void initializeAdapterListeners(final int position, final Relationship friend, FriendHolder holder) {
      core.mediaStore.fetchAvatarImage(friend.avatarType, friend.avatarId, friend.superpowerExpireDate, true, holder.avatar);

      holder.avatar.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ViewProfileCommonActivity.startProfileActivity(DormBattleSupportVoteActivity.this, friend.userId);
        }
      });

      holder.friendItemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Friends without a cached non-null entry can't be selected.
          if (dormBattleEntryMap.get(friend.userId) != null) {
            selectedFriend = friend;
            selectedPosition = position;
            showEntry();
            notifyDataSetChanged();
          }
        }
      });

      holder.likeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          giveSupportVote(friend.userId);
        }
      });

      holder.inviteButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Intent intent = PrivateChatCommonActivity.chat(friend.userId, friend.username, friend.getPlayerAvatar(),
              ActivityUtils.tr(R.string.competition_invite_message).toString());
          // chat() may return null, in which case the tap does nothing.
          if (intent != null) {
            startActivity(intent);
          }
        }
      });
    }

    private void setSelectedViews(int userId, int position, FriendHolder holder) {
      // A friend with a cached entry gets the vote button; anyone else gets the invite button.
      if (dormBattleEntryMap.get(userId) != null) {
        holder.likeButton.setVisibility(View.VISIBLE);
        holder.inviteButton.setVisibility(View.GONE);
      } else {
        holder.likeButton.setVisibility(View.GONE);
        holder.inviteButton.setVisibility(View.VISIBLE);
      }

      // Highlight follows the stored position, not the user id.
      if (position == selectedPosition) {
        holder.friendItemView.setBackgroundResource(ata.squid.common.R.drawable.chat_bubble_purple);
      } else {
        holder.friendItemView.setBackgroundResource(ata.squid.common.R.drawable.chat_bubble_white);
      }
    }
  }

  public FriendListAdapter getFriendListAdapter(FriendList friendList) {
    return new FriendListAdapter(friendList);
  }

  /**
   * View holder whose fields Injector fills from the friend_list_item layout given to the adapter
   * constructor.
   */
  public static class FriendHolder {
    @Injector.InjectView(R.id.friend_list_item_view) public LinearLayout friendItemView;
    @Injector.InjectView(R.id.friend_list_edit_container) public ViewGroup editContainer;
    @Injector.InjectView(R.id.friend_list_avatar) public ImageView avatar;
    @Injector.InjectView(R.id.friend_list_gift_button) public TextView giftButton;
    @Injector.InjectView(R.id.friend_list_wall_button) public View wallButton;
    @Injector.InjectView(R.id.friend_list_username) public UserNameTextView username;
    @Injector.InjectView(R.id.friend_list_status_message) public TextView statusMessage;
    @Injector.InjectView(R.id.friend_list_like_button) public ImageView likeButton;
    @Injector.InjectView(R.id.friend_list_invite_button) public TextView inviteButton;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    competitionInstanceId = getIntent().getIntExtra(COMPETITION_INSTANCE_ID_KEY, 0);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putInt(COMPETITION_INSTANCE_ID_KEY, competitionInstanceId);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onRestoreInstanceState(Bundle savedState) {
    // A restored id overwrites the one read from the intent in onCreate.
    competitionInstanceId = savedState.getInt(COMPETITION_INSTANCE_ID_KEY);
    super.onRestoreInstanceState(savedState);
  }

  @Override
  public void onLogin() {
    // The instance is looked up by id here; giveSupportVote, entry fetches and the theme text all
    // read it afterwards.
    competitionInstance = core.competitionStore.competitionInstances.get(competitionInstanceId);
    supportVoteTokenId = core.dormBattleManager.supportVoteTokenId;

    // The layout is set before any injected view is used below.
    setContentViewWithChatShell(R.layout.competition_support_voting);
    setTitle(ActivityUtils.tr(R.string.competition_dorm_battle_support_title));

    CompetitionUtils.updateTokenAmount(supportVoteTokenId, supportVoteAmount);

    try {
      friendList = SharedModel.get(FriendList.class, 3);
    } catch (ModelException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
    // Loads from the server when the cached list is stale or has no relationships.
    if (friendList.isStale() || friendList.relationships.size() == 0) {
      friendList.loadFromServer();
    }

    likeTokenButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showMoreTokenDialog();
      }
    });

    friendAdapter = getFriendListAdapter(friendList);

    friendListView.setAdapter(friendAdapter);
    // The observer is registered and then called once by hand, so the placeholder logic applies to
    // the current contents without waiting for a change.
    observe(friendList, friendListChanged);
    friendListChanged.onUpdate(friendList, null);

    CompetitionRandomizedProperty randomizedProperty = core.competitionManager.getRandomizedPropertyForInstance(competitionInstance);
    themeText.setText(CompetitionUtils.formatRandomizedTheme(randomizedProperty));

    // On a first login nothing is selected and this does nothing; if onLogin runs again with a
    // friend still selected, the dorm is drawn into the new layout.
    showEntry();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // Refreshes the count after the token dialog closes, in case tokens were gained there.
    CompetitionUtils.updateTokenAmount(supportVoteTokenId, supportVoteAmount);
  }
}
