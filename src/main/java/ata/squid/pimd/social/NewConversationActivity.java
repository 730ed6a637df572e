/*
 * Lets the user pick friends from a searchable, checkable friend list, then opens a private chat,
 * creates a new group chat, or adds the picked users to the existing group named in the launching
 * intent. onResume reads the intent extras, builds the adapter over the shared FriendList, and
 * wires the buttons and the search bar. The friend-list observer and the search handler both
 * refresh the adapter, then show either it or an empty-state message. checkedItems holds the
 * selection shared by row clicks and the confirm button, while otherUserIdsSet and searchQuery
 * decide which rows are hidden.
 */
package ata.squid.pimd.social;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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
import ata.squid.common.social.GroupChatCommonActivity;
import ata.squid.common.social.PrivateChatCommonActivity;
import ata.squid.common.widget.UserNameTextView;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.social.FriendList;
import ata.squid.core.models.social.Group;
import ata.squid.core.models.social.Relationship;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Activity for starting new conversations or inviting friends to an existing group chat.
 */
public class NewConversationActivity extends BaseActivity implements ActivityNavigator {

  @Injector.InjectView(R.id.new_conversation_cancel_button)
  protected View cancelButton;

  @Injector.InjectView(R.id.new_conversation_confirm_button)
  protected View confirmButton;

  @Injector.InjectView(R.id.search_bar)
  protected EditText searchBar;

  @Injector.InjectView(R.id.friend_list_for_group_chat_view)
  protected ModelListView friendListView;

  /**
   * User ids of the ticked friends; row clicks toggle entries and the confirm button reads the set
   * to pick its action.
   */
  protected HashSet<Integer> checkedItems = new HashSet<>();
  protected FriendList friendList;
  protected FriendListAdapter friendAdapter;
  /**
   * Taken from the "group_id" extra; 0 means no existing group, which also turns off the
   * mark-as-read call in onPause.
   */
  private int groupId;
  private List<Integer> otherUserIds;
  private boolean groupExists = false;

  /**
   * Set by the list refreshes so processSearchQuery can tell an empty friend list, or one with
   * every friend already hidden, apart from a search with no matches.
   */
  private boolean noFriends = false;
  private boolean noFriendsAvailable = false;
  private String searchQuery = "";
  /**
   * Ids from the "other_user_ids" extra; the adapter never shows these friends, whatever the
   * search.
   */
  private HashSet<Integer> otherUserIdsSet = new HashSet<>();

  /**
   * Filters the adapter with the new lowercase query, then picks what the list shows. The
   * no-friends messages win over "nothing found", so an empty list never reads as a failed search.
   */
  private void processSearchQuery(String query) {
    if (searchQuery != query) {
      searchQuery = query;
      friendAdapter.updateContents();

      if (noFriends) {
        friendListView.setAdapter(new NoResultsAdapter(this, getString(R.string.social_no_friends)));
      } else if (noFriendsAvailable) {
        friendListView.setAdapter(new NoResultsAdapter(this, getString(R.string.social_no_friends_to_add)));
      } else if (friendAdapter.getCount() == 0) {
        friendListView.setAdapter(new NoResultsAdapter(getApplicationContext(), getString(R.string.social_no_friends_found)));
      } else {
        friendListView.setAdapter(friendAdapter);
      }

      // Runs after the adapter choice, so the list view refreshes with whichever adapter was just
      // set.
      friendListView.update(friendList);
    }
  }

  /**
   * Registers the observer, runs it once right away, then repeats its case split but always
   * re-attaches friendAdapter in the non-empty case. This covers onResume having just cleared the
   * adapter.
   */
  private void updateFriendListView() {
    observe(friendList, friendListChanged);
    friendListChanged.onUpdate(friendList, null);

    if (friendList.relationships.isEmpty()) {
      friendListView.setAdapter(new NoResultsAdapter(this, getString(R.string.social_no_friends)));
      noFriends = true;
      noFriendsAvailable = true;
    } else if (friendAdapter.getCount() == 0) {
      friendListView.setAdapter(new NoResultsAdapter(this, getString(R.string.social_no_friends_to_add)));
      noFriends = false;
      noFriendsAvailable = true;
    } else {
      friendListView.setAdapter(friendAdapter);
      noFriends = false;
      noFriendsAvailable = false;
    }

    friendListView.update(friendList);
  }

  /**
   * Joins up to the first three usernames with ", " and trims the trailing separator. For members
   * A, B, C, D it gives "A, B, C". The list must hold at least one member, because the trim always
   * removes two characters.
   */
  public String getDefaultGroupName(List<GuildMember> members) {
    String members_string = "";
    String comma_space = ", ";
    int group_name_size = 3;

    // include at most the first three names
    int iter = -1;
    while (++iter < members.size() && iter < group_name_size) {
      members_string += members.get(iter).username + comma_space;
    }
    members_string = members_string.substring(0, members_string.length()-comma_space.length());

    return members_string;
  }

  /**
   * Pairs with getDefaultGroupName for the overflow count: 5 members give "and 2 others", and 3 or
   * fewer give an empty string.
   */
  public String getDefaultTitleStatus(int group_size) {
    String group_member_string = "";
    int group_name_size = 3;

    if (group_size <= group_name_size) return group_member_string;
    group_member_string = "and " + Integer.toString(group_size - group_name_size) + " others";

    return group_member_string;
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentViewWithBareActionBarShell(R.layout.new_conversation);
  }

  @Override
  public void onPause() {
    // Marks the group chat read only when an existing group was passed in. Both callbacks ignore
    // the outcome, so pausing never waits on the server.
    if (this.groupId != 0) {

      this.core.groupChatManager.markGroupChatsAsRead(new ArrayList<>(Arrays.asList(groupId)), new RemoteClient.Callback<Void>() {
         @Override
          public void onSuccess(Void result) {
          }

         @Override
         public void onFailure(RemoteClient.Failure e) {
          }
      });
    }

    super.onPause();
  }

  public void onPetsButtonClicked(View v) {
    hamburgerMenuButtonClickEffect(v);
    showOwnPets(NewConversationActivity.this);
  }

  @Override
  public void onResume() {
    // If the friend list is stale, try to refresh it. If there are no friends, it's possible that
    // the user actually has friends, and so we refresh it as well.
    try {
      // Throws a RuntimeException if the shared model can't be obtained, since the screen can't
      // work without the friend list.
      friendList = SharedModel.get(FriendList.class, 3);
    } catch (ModelException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }

    if (friendList.isStale() || friendList.relationships.isEmpty()) {
      friendList.loadFromServer();
    }

    // The extras are re-read on every resume, so groupId, otherUserIds and groupExists always
    // match the current intent.
    groupId = this.getIntent().getIntExtra("group_id", 0);
    otherUserIds = this.getIntent().getIntegerArrayListExtra("other_user_ids");

    // When the extra is missing, the set keeps its earlier contents and nothing new is hidden.
    if (otherUserIds != null) {
      otherUserIdsSet = new HashSet<>(otherUserIds);
    }

    groupExists = (groupId > 0);

    // Clearing the adapter lets friendListChanged attach the new adapter, since it only attaches
    // one when friendAdapter is not the one set.
    friendListView.setAdapter(null);
    // The adapter is built after otherUserIdsSet is filled, because its constructor hides rows
    // using that set.
    friendAdapter = this.getFriendListAdapter(friendList);


    super.onResume();

    // A preselected friend from the "first_user_id" extra starts out ticked; ids of 0 or below are
    // ignored.
    int firstUserId = this.getIntent().getIntExtra("first_user_id", 0);
    if (firstUserId > 0) {
      checkedItems.add(firstUserId);
    }

    updateFriendListView();

    // Setup cancel button
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Makes keyboard go down
        if (NewConversationActivity.this.getCurrentFocus() != null) {
          // Hides the soft keyboard before closing, using the token of the focused view's window.
          InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(NewConversationActivity.this.getCurrentFocus().getApplicationWindowToken(),0);
        }
        finish();
      }
    });

    // Setup confirm button
    confirmButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // Create 2 person message
        if (!groupExists && checkedItems.size() == 1) {
          int user_id = checkedItems.iterator().next();
          Relationship relationship = null;
          for (Relationship r : friendList.relationships) {
            if (r.userId == user_id) {
              relationship = r;
              break;
            }
          }
          if (relationship != null) {
            startActivity(PrivateChatCommonActivity.chat(user_id, relationship.username, relationship.getPlayerAvatar(), null));
            finish();
          } else {
            // Shown when the picked id is no longer in the loaded friend list.
            ActivityUtils.showAlertDialog(NewConversationActivity.this, getString(R.string.private_chat_create_failure), "_default");
          }

        // Show error if invalid group message is being created
        } else if (!groupExists && checkedItems.isEmpty()) {
            ActivityUtils.showAlertDialog(NewConversationActivity.this, getString(R.string.private_chat_create_error), "_default");

        // Create new group message and navigate user to it
        } else if (!groupExists) {
          // Two or more picks with no group create one on the server. Its members are then fetched
          // to build the default title, e.g. "A, B, C" plus "and 2 others".
          core.groupChatManager.createNewGroup(new ArrayList<>(checkedItems), new BaseActivity.ProgressCallback<Group>(ActivityUtils.tr(R.string.private_chat_create)) {
            @Override
            public void onResult(final Group newGroup) throws RemoteClient.FriendlyException {
                final int newGroupId = (int) newGroup.groupId;
                core.guildManager.getMembers(newGroupId, new RemoteClient.Callback<ImmutableList<GuildMember>>() {
                  @Override
                  public void onFailure(RemoteClient.Failure e) {
                    // If the member lookup fails, the screen just closes without opening the new
                    // group.
                    finish();
                  }

                  @Override
                  public void onSuccess(ImmutableList<GuildMember> members) throws RemoteClient.FriendlyException {
                    startActivity(GroupChatCommonActivity.chat(new ArrayList<>(checkedItems), newGroupId, getDefaultGroupName(members), getDefaultTitleStatus(members.size())));
                    finish();
                  }
                });

            }
          });

        // Show error if no new members are selected for an existing group
        } else if (groupExists && checkedItems.isEmpty()) {
          ActivityUtils.showAlertDialog(NewConversationActivity.this, getString(R.string.private_chat_add_error), "_default");

        // Add members to existing group
        } else {
          // An existing group with at least one pick: the ids are added, the members are
          // re-fetched, and the screen closes whether or not that fetch succeeds.
          core.groupChatManager.addGroupMembers(new ArrayList<>(checkedItems), groupId, new BaseActivity.ProgressCallback<Void>(ActivityUtils.tr(R.string.private_chat_add)) {
            @Override
            public void onResult(Void nothing) throws RemoteClient.FriendlyException {
              // get updated group members
              core.guildManager.getMembers(groupId, new RemoteClient.Callback<ImmutableList<GuildMember>>() {
                @Override
                public void onFailure(RemoteClient.Failure e) {
                  finish();
                }

                @Override
                public void onSuccess(ImmutableList<GuildMember> members) throws RemoteClient.FriendlyException {
                  finish(); // go back to previous chat activity

                }
              });
            }
          });
        }
      }
    });

    // Setup search bar
    searchBar.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // The query is lowercased here and usernames are lowercased in updateContents, so matching
        // ignores case.
        processSearchQuery(s.toString().toLowerCase());
      }
    });
  }

  public void onRoomButtonClicked(View v) {
    hamburgerMenuButtonClickEffect(v);
    showRoom(NewConversationActivity.this);
  }

  @Override
  public void setupView() {
    // Shows the invite title when an existing group was passed in and the new-conversation title
    // otherwise; nothing is set when there is no action bar.
    if (actionBar != null)
      if (groupExists)
        actionBar.setTitle(R.string.social_invite_friends_title);
      else
        actionBar.setTitle(R.string.social_new_conversation_title);
  }

  @Override
  public void onLogin() throws RemoteClient.FriendlyException {

  }

  /**
   * This observes changes in our friend list
   */
  protected ObserverActivity.Observes<FriendList> friendListChanged = new BaseActivity.BaseObserves<FriendList>() {
    // Runs on every FriendList change, including page loads started by getView. The adapter is
    // re-attached only when it isn't the current one, so a list that already shows it keeps it.
    @Override
    public void onUpdate(FriendList friendList, Object extra) {
      // The adapter stays unchanged when it is already attached. Only the empty cases, or a list
      // showing no adapter or an empty message, swap what the list view shows.
      friendAdapter.updateContents();

      if (friendList.relationships.isEmpty()) {
        friendListView.setAdapter(new NoResultsAdapter(NewConversationActivity.this, getString(R.string.social_no_friends)));
        noFriends = true;
        noFriendsAvailable = true;
      } else if (friendAdapter.getCount() == 0) {
        friendListView.setAdapter(new NoResultsAdapter(NewConversationActivity.this, getString(R.string.social_no_friends_to_add)));
        noFriends = false;
        noFriendsAvailable = true;
      } else if (friendListView.getAdapter() != friendAdapter) {
        friendListView.setAdapter(friendAdapter);
        noFriends = false;
        noFriendsAvailable = false;
      }

      friendListView.update(friendList);
    }
  };

  public FriendListAdapter getFriendListAdapter(FriendList friendList) {
    return new PIMDFriendListAdapter(friendList);
  }

  /**
   * Shows the friend list's relationships while skipping hidden rows. mHiddenPositions holds
   * indexes into the full list, in ascending order, and getCount and getView map visible positions
   * past them.
   */
  public class FriendListAdapter extends Injector.InjectorAdapter<FriendHolder, Relationship> {

    private FriendList mFriendList;
    private List<Integer> mHiddenPositions = new ArrayList<>();

    public FriendListAdapter(FriendList friendList) {
      // At first only friends in otherUserIdsSet are hidden; search filtering is applied later by
      // updateContents.
      super(NewConversationActivity.this, R.layout.friend_list_item, FriendHolder.class, friendList.relationships);
      mFriendList = friendList;
      // populate hidden positions
      for (int i = 0; i < mFriendList.relationships.size(); i++) {
        Relationship relationship = mFriendList.relationships.get(i);
        if (otherUserIdsSet.contains(relationship.userId)) {
            mHiddenPositions.add(i);
        }
      }
    }

    @Override
    public int getCount() {
      // Visible rows equal all relationships minus hidden ones, e.g. 10 friends with 3 hidden give
      // 7.
      return mFriendList.relationships.size() - mHiddenPositions.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      int count = getCount();
      // load more friends when nearing the end of the list
      if (position > count - 30 && !mFriendList.isLoading && !mFriendList.allLoaded) {
        mFriendList.loadMoreFromServer(false, false);
      }
      // Adjust positions to match the underlying list with the hidden positions,
      // since the list doesn't contain items for the hidden positions.
      for (int p : mHiddenPositions) {
        if (p <= position) {
          position++;
        }
      }
      return super.getView(position, convertView, parent);
    }

    @Override
    public void notifyDataSetChanged() {
      super.notifyDataSetChanged();
    }

    /**
     * Reloads the rows, then rebuilds the hidden indexes from the current otherUserIdsSet and
     * searchQuery in ascending order, as getView needs.
     */
    public void updateContents() {
      super.updateContents(mFriendList.relationships);
      // repopulate hidden positions
      // hide all the the positions that should be hidden
      // OR
      // search is active and the friend's username doesn't match.
      mHiddenPositions.clear();
      for (int i = 0; i < mFriendList.relationships.size(); i++) {
        Relationship relationship = mFriendList.relationships.get(i);
        // A friend is hidden when already in the conversation, or when a non-empty query isn't
        // part of their lowercased username.
        boolean hide =  (otherUserIdsSet.contains(relationship.userId) ||
                        (!searchQuery.isEmpty() && !relationship.username.toLowerCase().contains(searchQuery)));
        if (hide) {
          mHiddenPositions.add(i);
        }
      }

      notifyDataSetChanged();
    }

    @Override
    public void bindView(final int position, final Relationship friend, View convertView, ViewGroup parent, FriendHolder holder) {
      // Set username.
      holder.username.setUserId(friend.userId);
      holder.username.setText(friend.username);

      // Set status message.
      if (friend.statusMessage != null) {
        holder.statusMessage.setText(Emoji.convertImageEmojiIfNeeded(friend.statusMessage));
        holder.statusMessage.setVisibility(View.VISIBLE);
      } else {
        // Only the text and color change here, not the visibility. A reused row that was gray
        // keeps its color until a subclass resets it.
        holder.statusMessage.setText(R.string.social_followers_empty_status_message);
        holder.statusMessage.setTextColor(NewConversationActivity.this.getResources().getColor(R.color.gray));
      }

      // Set avatar image and online status.
      core.mediaStore.fetchAvatarImage(friend.avatarType,
          friend.avatarId,
          friend.superpowerExpireDate,
          true,
          holder.avatar);

      // Set the friend's in-game status.
      if (friend.isOnline == Relationship.ONLINE_STATUS_ONLINE) {
        holder.onlineIcon.setImageResource(ata.squid.common.R.drawable.status_online);
      } else {
        holder.onlineIcon.setImageResource(ata.squid.common.R.drawable.status_offline);
      }

      holder.editContainer.setVisibility(View.VISIBLE);
      // The checkbox state comes from checkedItems instead of the view, so recycled rows show the
      // right state.
      holder.editCheckbox.setChecked(checkedItems.contains(friend.userId));

      // The row and the checkbox share one toggle, and the redraw afterward syncs each checkbox
      // with the set.
      View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (checkedItems.contains(friend.userId)) {
            checkedItems.remove(friend.userId);
          } else {
            checkedItems.add(friend.userId);
          }
          notifyDataSetChanged();
        }
      };

      convertView.setOnClickListener(onClickListener);
      holder.editCheckbox.setOnClickListener(onClickListener);
    }
  }

  public static class FriendHolder {
    @Injector.InjectView(R.id.friend_list_avatar)
    public ImageView avatar;
    @Injector.InjectView(R.id.friend_list_username)
    public UserNameTextView username;
    @Injector.InjectView(R.id.friend_list_status_message)
    public TextView statusMessage;
    @Injector.InjectView(R.id.friend_list_item_status)
    public ImageView onlineIcon;

    @Injector.InjectView(R.id.friend_list_edit_container)
    public ViewGroup editContainer;
    @Injector.InjectView(R.id.friend_list_edit_checkbox)
    public CheckBox editCheckbox;
  }

  /**
   * Re-colors status messages that are present, and hides the gift and wall buttons in the shared
   * row layout.
   */
  public class PIMDFriendListAdapter extends FriendListAdapter {
    public PIMDFriendListAdapter(FriendList fl) {
      super(fl);
    }

    @Override
    public void bindView(int position, final Relationship friend, View convertView, ViewGroup parent, FriendHolder holder) {
      super.bindView(position, friend, convertView, parent, holder);
      // Set status message.
      if (friend.statusMessage != null) {
        // Overrides the gray that the base class may have left on a recycled row.
        holder.statusMessage.setTextColor(NewConversationActivity.this.getResources().getColor(R.color.dark_text_color));
      }

      convertView.findViewById(R.id.friend_list_gift_button).setVisibility(View.GONE);
      convertView.findViewById(R.id.friend_list_wall_button).setVisibility(View.GONE);
    }
  }
}
