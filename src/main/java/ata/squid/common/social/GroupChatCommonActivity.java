/*
 * Shows one group chat. It takes the group id, other user ids and fallback title texts from the
 * intent or saved state. On login it fetches the group members, builds the subclass adapter, then
 * starts a recent-history fetch, a store observer and a periodic poll. Every source of messages
 * (first fetch, poll, pushed store updates, older-history loads) feeds one shared
 * GroupChatHistory. Each change rebuilds the flat chatLayout list of CellInfo rows that the
 * adapter serves to the list view. processNewMessage, the scroll loader and the context menu read
 * history directly, so they rely on a history response having set it first.
 */
package ata.squid.common.social;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActionBar;
import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.common.ModelListView;
import ata.common.NoResultsAdapter;
import ata.common.TokenAutoCompleteTextView;
import ata.core.ATAApplication;
import ata.core.activity.Injector;
import ata.core.activity.ObserverActivity;
import ata.core.clients.PollingConnection;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.core.models.social.GroupChat;
import ata.squid.core.models.social.GroupChatHistory;
import ata.squid.core.stores.GroupChatStore;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * A class to represent the extensible group chat framework.
 */
public abstract class GroupChatCommonActivity extends BaseActivity implements TextWatcher, AbsListView.OnScrollListener {
  /**
   * Intent extra keys; onSaveInstanceState and onRestoreInstanceState use the same literal strings
   * as bundle keys, so intent and bundle values share names.
   */
  public static final String DEFAULT_GROUP_NAME_IDENTIFIER = "default_group_name";
  public static final String DEFAULT_GROUP_TITLE_STATUS_IDENTIFIER = "default_group_title_status";
  /**
   * Text looked for in the oldest held message; when present, the chat's start is already loaded
   * and no loading header is added.
   */
  public static final String BEGINNING_OF_CHAT_IDENTIFIER = "created a group";

  /**
   * Shared message store, null until the first recent-history response; after that,
   * processGetGroupChatRecentHistoryResponse merges into it instead of replacing it.
   */
  protected GroupChatHistory history;

  /**
   * Key under which the draft in chatEntry is saved in onPause and loaded again in
   * setupGroupChatUI.
   */
  static final String CHAT_ENTRY_IDENTIFIER = "chat_entry";

  /**
   * A loading header is only considered above this size, e.g. 21 held messages whose oldest lacks
   * the start marker get one, 20 never do.
   */
  static final int CHAT_HEADER_THRESHOLD = 20;
  /**
   * charsLeft shows only below this remainder; if the limit were 300, typing 250 characters leaves
   * 50 and shows it, typing 150 leaves 150 and hides it.
   */
  static final int SHOW_CHARS_LEFT_UNDER = 100;

  @Injector.InjectView(R.id.private_chat_list_view) ModelListView chatList;
  @Injector.InjectView(R.id.private_chat_send_panel) ViewGroup sendPanel;
  @Injector.InjectView(R.id.private_chat_trade_button) RelativeLayout tradeButton;
  @Injector.InjectView(R.id.private_chat_chars_left) TextView charsLeft;
  @Injector.InjectView(R.id.private_chat_progress_bar) protected View progressBar;
  @Injector.InjectView(R.id.private_chat_send_button) View sendButton;
  @Injector.InjectView(R.id.private_chat_entry) protected TokenAutoCompleteTextView chatEntry;

  /**
   * Zero and null mean unset; onCreate only reads the intent for fields still unset or empty.
   */
  protected int groupId;
  protected List<Integer> otherUserIds;
  /**
   * Filled by processMemberData from the member fetch; onLogin replaces it with a fresh list on
   * each login.
   */
  public List<GuildMember> participants = new ArrayList<>();
  protected String defaultGroupName;
  protected String defaultGroupTitleStatus;

  protected PlayerAvatar myAvatar;
  /**
   * Avatars per user id, filled from member profiles and, for senders not yet known, from the
   * avatar id carried on a message.
   */
  protected Map<Integer, PlayerAvatar> otherAvatarsByOtherUserIds = new TreeMap<Integer, PlayerAvatar>();
  protected Map<Integer, String> otherUsernamesByOtherUserIds = new TreeMap<Integer, String>();
  /**
   * The observer registered for each member, kept by user id; a duplicate id replaces the earlier
   * entry.
   */
  protected Map<Integer, BaseObserves<GuildMember>> profileLoadedEventsByOtherUserIds = new TreeMap<Integer, BaseObserves<GuildMember>>();

  /**
   * Poll connection created in pollGroupChat; paused in onPause and when a subscription takes over
   * delivery.
   */
  protected PollingConnection gcConnection;

  /**
   * Guards processNewMessage so the title status view is switched to horizontal scrolling only
   * once.
   */
  private boolean isHorizontallyScrolling = false;

  /**
   * First visible-frame height seen by the layout listener, taken as the height with no keyboard
   * shown.
   */
  private int fullScreenHeight;
  private int keyboardHeight;
  private boolean keyboardVisible;
  private boolean openingKeyboardReplacement;

  /**
   * Created in setupGroupChatUI and null before, which is why observers check it before notifying.
   */
  protected GroupChatAdapter adapter;

  /**
   * Message chosen when a context menu opens on a message text, copied if the Copy item is picked.
   */
  protected GroupChat copyMessage;

  public abstract static class ViewHolder {
  }

  /**
   * createViewHolder here fills only text, bubbleContainer, background, avatarLeft and username;
   * the right-side views stay null unless a subclass sets them, hence the null checks in
   * getChatView.
   */
  public static class ChatViewHolder extends ViewHolder {
    public ImageView avatarLeft;
    public ImageView avatarRight;
    public ImageView arrowLeft;
    public ImageView arrowRight;
    public View bubbleContainer;
    public View background;
    public TextView text;
    public TextView username;
    public ImageView image;
    public ImageView icon;
    public RecyclerView gridView;
  }

  /**
   * Implements ListAdapter directly over chatLayout and keeps its own observer list; the activity
   * calls notifyDataSetObservers after each layout rebuild.
   */
  public abstract class GroupChatAdapter implements ListAdapter, View.OnClickListener {

    /**
     * Matches the three CellInfo type constants 0 to 2 that getItemViewType returns.
     */
    private final int TYPES_COUNT = 3;

    private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

    /**
     * avatarLeft starts with the adapter as click listener, but getChatView replaces it for other
     * users' messages with a profile opener.
     */
    public ChatViewHolder createViewHolder(View view) {
      ChatViewHolder vh = new ChatViewHolder();

      vh.text = (TextView) view.findViewById(R.id.pm_text);
      vh.bubbleContainer = view.findViewById(R.id.pm_bubble_container);
      vh.background = view.findViewById(R.id.pm_background);

      vh.avatarLeft = (ImageView) view.findViewById(R.id.pm_avatar_left);
      vh.avatarLeft.setOnClickListener(this);
      vh.username = (TextView) view.findViewById(R.id.pm_username_left);
      return vh;
    }

    /**
     * The loading header has no bound data, so a recycled view is returned unchanged.
     */
    public View getChatHeaderView(View convertView, ViewGroup parent) {
      return convertView == null
          ? LayoutInflater.from(parent.getContext()).inflate(R.layout.private_chat_loading_header, parent, false)
          : convertView;
    }

    /**
     * Picks avatar placement by message kind: update messages show none, own messages use the
     * right avatar, others use the left one. omitUsername is true when the previous row in the
     * same group had the same sender, so a run shows a single avatar.
     */
    public View getChatView(final GroupChat message, boolean omitUsername, View convertView, ViewGroup parent) {
      ChatViewHolder vh;

      if (convertView == null) {
        convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.private_chat_message, parent, false);

        vh = createViewHolder(convertView);

        // Long press on the text opens the context menu; the msgId tag set below is what
        // onCreateContextMenu reads to find the message.
        registerForContextMenu(vh.text);

        convertView.setTag(vh);
      } else {
        vh = (ChatViewHolder) convertView.getTag();
      }
      // Update messages show no avatar on either side. The right avatar is hidden only when the
      // layout provides it.
      if (message.username.equals("**UPDATE**")) {
        vh.avatarLeft.setVisibility(View.INVISIBLE);
        if (vh.avatarRight != null) {
          vh.avatarRight.setVisibility(View.INVISIBLE);
        }
      } else if (message.ownMessage) {
        vh.avatarLeft.setVisibility(View.INVISIBLE);

        if (!omitUsername) {
          if (vh.avatarRight != null) {
            vh.avatarRight.setVisibility(View.VISIBLE);
            // The placeholder is set first because a recycled row may still show another user's
            // image until the fetch fills it.
            vh.avatarRight.setImageResource(R.drawable.avatar_unknown_thumbnail);

            if (myAvatar != null) {
              core.mediaStore.fetchAvatarImage(myAvatar, true, vh.avatarRight);
            }
          }
        } else if (vh.arrowRight != null) {
          vh.avatarRight.setVisibility(View.INVISIBLE);
        }

      } else {
        if (vh.avatarRight != null) {
          vh.avatarRight.setVisibility(View.INVISIBLE);
        }

        if (!omitUsername) {
          vh.avatarLeft.setVisibility(View.VISIBLE);
          vh.avatarLeft.setImageResource(R.drawable.avatar_unknown_thumbnail);

          // Cached avatars are fetched directly; otherwise a nonzero avatarId on the message
          // builds and caches a PlayerAvatar so later rows reuse it, and avatarId 0 leaves the
          // placeholder.
          if (otherAvatarsByOtherUserIds.containsKey(message.userId)) {
            core.mediaStore.fetchAvatarImage(otherAvatarsByOtherUserIds.get(message.userId), true, vh.avatarLeft);
          } else {
            if (message.avatarId != 0) {
              otherAvatarsByOtherUserIds.put(message.userId, new PlayerAvatar(1, message.avatarId, message.avatarId, 0));
              core.mediaStore.fetchAvatarImage(otherAvatarsByOtherUserIds.get(message.userId), true, vh.avatarLeft);
            }
          }

          // Set on each bind so a recycled row opens the profile of the current message's sender,
          // not an earlier one.
          vh.avatarLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              ViewProfileCommonActivity.startProfileActivity(GroupChatCommonActivity.this, message.userId);
            }
          });

        } else {
          vh.avatarLeft.setVisibility(View.INVISIBLE);
        }
      }

      vh.background.setBackgroundResource(getMessageBackground(message));
      // Unsupported message types show a fixed string instead of their text.
      CharSequence text = message.isSupportedMessageType() ? Emoji.convertImageEmojiIfNeeded(message.text)
                                                           : getString(R.string.private_chat_unknown_type);

      vh.text.setText(TextUtils.concat(text, " "));
      // Read back in onCreateContextMenu as a Long to look the message up in history.idMap.
      vh.text.setTag(message.msgId);

      return convertView;
    }

    public abstract int getMessageBackground(final GroupChat message);

    /**
     * The timestamp is converted from server time to local time before being formatted for the
     * group header.
     */
    public View getGroupHeaderView(long timestamp, View convertView, ViewGroup parent) {
      GroupHeaderViewHolder vh;

      if (convertView == null) {
        convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.private_chat_header, parent, false);

        vh = new GroupHeaderViewHolder();
        vh.groupStart = (TextView) convertView.findViewById(R.id.pm_timestamp);
        convertView.setTag(vh);
      } else {
        vh = (GroupHeaderViewHolder) convertView.getTag();
      }

      vh.groupStart.setText(Utility.formatConversationTimestamp(core.getLocalTimeFromServerTime(timestamp)));

      return convertView;
    }

    @Override
    public int getCount() {
      // Counts rows, not messages: group headers and the loading header are included.
      return chatLayout.size();
    }

    @Override
    public CellInfo getItem(int position) {
      return chatLayout.get(position);
    }

    @Override
    public long getItemId(int position) {
      // The id is the cell's value: msgId for messages, group start for headers, 0 for the loading
      // header.
      return getItem(position).value;
    }

    @Override
    public int getItemViewType(int position) {
      return getItem(position).type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final CellInfo cellInfo = getItem(position);
      int type = getItemViewType(position);

      switch (type) {
        case CellInfo.TYPE_MESSAGE:
          long msgId = cellInfo.value;
          // The cell was built from the same history, so its msgId is looked up in history.idMap.
          GroupChat message = history.idMap.get(msgId);
          return getChatView(message, cellInfo.omitUsername, convertView, parent);
        case CellInfo.TYPE_GROUP_HEADER:
          long groupStart = cellInfo.value;
          return getGroupHeaderView(groupStart, convertView, parent);
        case CellInfo.TYPE_LOADING_HEADER:
          return getChatHeaderView(convertView, parent);
      }

      // Reached only for a type outside the three constants.
      return null;
    }

    @Override
    public int getViewTypeCount() {
      return TYPES_COUNT;
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }

    @Override
    public boolean isEmpty() {
      return chatLayout.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
      observers.add(dataSetObserver);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
      observers.remove(dataSetObserver);
    }

    /**
     * Calls onChanged on each registered observer in registration order.
     */
    public void notifyDataSetObservers() {
      for (DataSetObserver obs : observers) {
        obs.onChanged();
      }
    }

    @Override
    public boolean areAllItemsEnabled() {
      return true;
    }

    @Override
    public boolean isEnabled(int position) {
      return true;
    }

    @Override
    public void onClick(View view) {
      view.getId();
    }
  }

  public static class GroupHeaderViewHolder extends ViewHolder {
    public TextView groupStart;
  }

  /**
   * One row of chatLayout; the meaning of value depends on type, as the three factory methods
   * show.
   */
  public static class CellInfo {
    static final int TYPE_MESSAGE = 0;
    static final int TYPE_GROUP_HEADER = 1;
    static final int TYPE_LOADING_HEADER = 2;

    public final int type;
    public final long value;
    public final boolean omitUsername;

    public CellInfo(int type, long value, boolean omitUsername) {
      this.type = type;
      this.value = value;
      this.omitUsername = omitUsername;
    }

    public static CellInfo message(long msgId, boolean omitUsername) {
      return new CellInfo(TYPE_MESSAGE, msgId, omitUsername);
    }

    public static CellInfo groupHeader(long groupStart) {
      return new CellInfo(TYPE_GROUP_HEADER, groupStart, false);
    }

    public static CellInfo loadingHeader() {
      return new CellInfo(TYPE_LOADING_HEADER, 0, false);
    }
  }

  /**
   * Rebuilt wholesale by historyChanged; the adapter reads it directly by position, so it must be
   * rebuilt before notifying observers.
   */
  protected final List<CellInfo> chatLayout = new ArrayList<>();

  /**
   * Builds the intent that opens a group chat.
   */
  public static Intent chat(List<Integer> otherUserIds, int groupId, String defaultGroupName, String defaultGroupTitleStatus) {
    // otherUserIds is cast to ArrayList, so a caller passing another List type gets a
    // ClassCastException here.
    Intent intent = ActivityUtils.appIntent(GroupChatCommonActivity.class);
    intent.putIntegerArrayListExtra("other_user_ids", (ArrayList<Integer>) otherUserIds);
    intent.putExtra("group_id", groupId);
    intent.putExtra(DEFAULT_GROUP_NAME_IDENTIFIER, defaultGroupName);
    intent.putExtra(DEFAULT_GROUP_TITLE_STATUS_IDENTIFIER, defaultGroupTitleStatus);

    return intent;
  }

  /**
   * Starts data flow in three steps: a one-off recent-history fetch whose failure is ignored, a
   * store observer for pushed messages, and the poll, which does report failures.
   */
  private void initializeGroupChatConnection() {
    core.groupChatManager.getGroupChatRecentHistory(
      groupId,
      new RemoteClient.Callback<GroupChatHistory>() {
        @Override
        public void onSuccess(GroupChatHistory groupChatHistory) throws RemoteClient.FriendlyException {
          processGetGroupChatRecentHistoryResponse(groupChatHistory);
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {}
      }
    );

    observe(core.groupChatStore, groupChatStoreChanged);

    pollGroupChat();
  }

  /**
   * Each poll asks for at most 30 messages for this group at the application's chat ping rate.
   */
  private void pollGroupChat() {
    Bundle params = new Bundle();
    params.putInt("group_id", groupId);
    params.putInt("limit", 30);

    gcConnection = core.groupChatManager.makePoll(
      SquidApplication.sharedApplication.chatPingRate,
      params,
      new RemoteClient.Callback<GroupChatHistory>() {
        @Override
        public void onSuccess(GroupChatHistory groupChatHistory) throws RemoteClient.FriendlyException {
          processGetGroupChatRecentHistoryResponse(groupChatHistory);

          // With an active subscription, the group is subscribed and polling paused, so later
          // messages arrive through groupChatStoreChanged; otherwise the poll is restarted for its
          // next round.
          if (core.subscriptionManager.isActive()) {
            core.subscriptionManager.subscribeGuildChat(groupId);
            gcConnection.pause();
          } else {
            gcConnection.restart(ATAApplication.WORKERS);
          }

          progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
          ActivityUtils.showAlertDialog(
            GroupChatCommonActivity.this,
            getString(R.string.private_chat_load_error),
            "_default"
          );

          progressBar.setVisibility(View.GONE);
        }
      }
    );

    // Starts the first round; later rounds are restarted from onSuccess.
    gcConnection.restart(ATAApplication.WORKERS);
  }

  /**
   * The first response sets history and the title. Later ones go through processNewMessage message
   * by message, followed by a single rebuild. A later null or empty response changes nothing.
   */
  private void processGetGroupChatRecentHistoryResponse(GroupChatHistory groupChatHistory) {
    if (history == null) {
      setGroupChatHistory(groupChatHistory);
      setTitleAndTitleStatus(history);
    } else if (groupChatHistory != null
               && groupChatHistory.history != null
               && !groupChatHistory.history.isEmpty()) {

      for (GroupChat message : groupChatHistory.history) {
        processNewMessage(message);
      }
      historyChanged.onUpdate(history, null);
    }
  }

  /**
   * Sends only non-empty text, and only once a history with a nonzero group id exists; otherwise
   * an alert is shown. On success every returned message is added to history as sent.
   */
  private void sendChatMessage() {
    String text = chatEntry.getText().toString();
    if (text != null && !text.isEmpty()) {
      if (history != null && history.groupId != 0) {
        core.groupChatManager.sendGroupMessage(
          history.groupId,
          text,
          new ProgressCallback<ImmutableList<GroupChat>>(ActivityUtils.tr(R.string.private_chat_sending)) {
            @Override
            public void onResult(ImmutableList<GroupChat> result) {
              for (GroupChat message : result) {
                history.addSentMessage(message);
              }

              // Clearing the entry fires afterTextChanged, which disables the send button again.
              chatEntry.setText("");

              progressBar.setVisibility(View.GONE);
            }
          }
        );
      } else {
        ActivityUtils.showAlertDialog(
          this,
          getString(R.string.private_chat_send_error),
          "_default"
        );
      }
    }
  }

  /**
   * Remainder is the resource limit minus the text length. The length filter set in
   * setupGroupChatUI keeps it at zero or above.
   */
  private void updateCharsLeft(String text) {
    int charsLeftCount = getResources().getInteger(R.integer.private_chat_message_max_length) - text.length();

    if (charsLeftCount < SHOW_CHARS_LEFT_UNDER) {
      charsLeft.setVisibility(View.VISIBLE);
      charsLeft.setText(getResources().getString(R.string.private_chat_characters_left, charsLeftCount));
    } else {
      charsLeft.setVisibility(View.GONE);
    }
  }

  /**
   * Marks this group read without waiting for the reply; the result callbacks do nothing, so back
   * navigation is never delayed.
   */
  @Override
  public boolean handleBackPress() {
    core.groupChatManager.markGroupChatsAsRead(new ArrayList<Integer>(Arrays.asList(groupId)), new RemoteClient.Callback<Void>() {
      @Override
      public void onSuccess(Void result) throws RemoteClient.FriendlyException {}

      @Override
      public void onFailure(RemoteClient.Failure failure) {}
    });

    return super.handleBackPress();
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The Copy item is added with id 0, so it is matched by comparing its title with the Copy
    // string.
    if (item.getTitle().toString().equals(ActivityUtils.tr(R.string.private_chat_copy_title).toString())) {
      if (copyMessage != null) {
        ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(copyMessage.text);
      } else {
        ActivityUtils.makeToast(this, R.string.private_chat_copy_fail, Toast.LENGTH_SHORT).show();
      }
      
      return true;
    }

    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Measures the keyboard from the visible frame: the first height seen counts as full screen,
    // and any smaller height means the keyboard is open.
    final View rootView = getWindow().getDecorView();
    rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      public void onGlobalLayout() {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);

        int height = r.height();

        if (fullScreenHeight == 0) {
          fullScreenHeight = height;
        }

        keyboardVisible = height < fullScreenHeight;

        if (keyboardVisible) {
          // E.g. a first height of 1800 and a later 1000 give keyboardHeight 800; the listener
          // then removes itself, so later keyboard changes are not tracked.
          keyboardHeight = fullScreenHeight - height;
          rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

          if (openingKeyboardReplacement) {
            openingKeyboardReplacement = false;
          }
        }
      }
    });

    Intent intent = getIntent();
    // Intent values are used only for fields not already set.
    if (otherUserIds == null || otherUserIds.isEmpty()) {
      otherUserIds = intent.getIntegerArrayListExtra("other_user_ids");
    }
    if (groupId == 0) {
      groupId = intent.getIntExtra("group_id", 0);
    }

    if (defaultGroupName == null || defaultGroupName.isEmpty()) {
      defaultGroupName = intent.getStringExtra(DEFAULT_GROUP_NAME_IDENTIFIER);
    }
    if (defaultGroupTitleStatus == null || defaultGroupTitleStatus.isEmpty()) {
      defaultGroupTitleStatus = intent.getStringExtra(DEFAULT_GROUP_TITLE_STATUS_IDENTIFIER);
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    // copyMessage is looked up from the long-pressed view's msgId tag, and the Copy item is
    // offered only when that tag is a Long.
    if (v.findViewById(R.id.pm_text) != null) {
      Object tagObject = v.getTag();
      
      synchronized (history) {
        copyMessage = history.idMap.get((Long) tagObject);
      }
      
      if (tagObject != null && (tagObject instanceof Long)) {
        menu.add(0, 0, 0, R.string.private_chat_copy_title);
      }
    }
  }

  @Override
  public void setupActionBarActions(ActionBar actionBar) {

  }

  @Override
  public void onDestroy() {
    // Unsubscribes only while the websocket is connected.
    if (SquidApplication.websocketConnected) {
      core.subscriptionManager.unsubscribeGuildChat(groupId);
    }

    super.onDestroy();
  }

  @Override
  public void onLogin() {
    // Inflates the layout and disables the entry while members load; both the success and failure
    // paths of the member fetch end in setupGroupChatUI, so the chat opens either way.
    setContentViewWithActionBarShell(R.layout.private_chat);

    chatList.setOnScrollListener(this);
    chatList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);

    myAvatar = core.accountStore.getPlayer().getPlayerAvatar();
    participants = new ArrayList();
    
    updateCharsLeft(chatEntry.getText().toString());

    chatEntry.setEnabled(false);
    progressBar.setVisibility(View.VISIBLE);
    
    core.guildManager.getMembers(groupId, new RemoteClient.Callback<ImmutableList<GuildMember>>() {
      @Override
      public void onSuccess(ImmutableList<GuildMember> guildMembers) throws RemoteClient.FriendlyException {
        processMemberData(guildMembers);
      }

      @Override
      public void onFailure(RemoteClient.Failure failure) {
        setupGroupChatUI();
      }
    });

    // Only when history survived from an earlier login; otherwise the first history response sets
    // the title.
    if (history != null) {
      setTitleAndTitleStatus(history);
    }
  }

  /**
   * For each member, registers an observer that caches the member's avatar and refreshes the list,
   * then calls it once so the avatar is cached at once. Also records the username and participant.
   * A duplicate user id replaces map entries but is appended to participants twice.
   */
  public void processMemberData(List<GuildMember> members) {
    for (final GuildMember guildMember: members) {
      BaseObserves<GuildMember> profileLoadedFromFetch = new BaseObserves<GuildMember>() {
        @Override
        public void onUpdate(GuildMember guildMember, Object arg) {
          otherAvatarsByOtherUserIds.put(guildMember.userId, guildMember.getPlayerAvatar());

          if (adapter != null) {
            adapter.notifyDataSetObservers();
          }
        }
      };

      observe(guildMember, profileLoadedFromFetch);
      profileLoadedFromFetch.onUpdate(guildMember);
      
      profileLoadedEventsByOtherUserIds.put(guildMember.userId, profileLoadedFromFetch);

      otherUsernamesByOtherUserIds.put(guildMember.userId, guildMember.username);
      
      participants.add(guildMember);
    }
    
    setupGroupChatUI();
  }

  /**
   * Builds the adapter, restores the draft, installs length and emoji filters and text listeners,
   * then starts the history fetch, store observer and poll.
   */
  public void setupGroupChatUI() {
    adapter = makeGroupChatAdapter();

    sendPanel.setVisibility(View.VISIBLE);
    
    loadEditTextState(chatEntry, CHAT_ENTRY_IDENTIFIER);
    // Called by hand because this watcher is registered only on the next line, so the send button
    // must match the restored draft now.
    afterTextChanged(chatEntry.getText());

    chatEntry.addTextChangedListener(this);
    chatEntry.requestFocus();
    chatEntry.setFilters(new InputFilter[]{
        new InputFilter.LengthFilter(getResources().getInteger(R.integer.private_chat_message_max_length)),
        Emoji.emojiInputFilterIfNeeded
    });
    // The keyboard's Done action sends the message, like sendChat.
    chatEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if(actionId == EditorInfo.IME_ACTION_DONE){
          sendChatMessage();
          return true;
        }
        return false;
      }
    });
    
    // Keeps the characters-left counter in step with each edit.
    chatEntry.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged (final CharSequence s, int start, int before, int count) {}

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void afterTextChanged(Editable s) {
        updateCharsLeft(s.toString());
      }
    });

    tradeButton.setVisibility(View.GONE);

    // give the chat entry field a 4dp left margin
    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)chatEntry.getLayoutParams();
    params.setMargins(
        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,  getResources().getDisplayMetrics()), params.topMargin, params.rightMargin, params.bottomMargin);
    chatEntry.setLayoutParams(params);

    // Stays visible until a history response or pushed store messages hide it.
    progressBar.setVisibility(View.VISIBLE);
    chatEntry.setEnabled(true);

    initializeGroupChatConnection();
  }

  // Rebuilds the list cells: optional loading header, a header per group start, then the messages
  protected ObserverActivity.Observes<GroupChatHistory> historyChanged = new BaseObserves<GroupChatHistory>() {
    @Override
    public void onUpdate(GroupChatHistory history, Object arg) {
      // An empty history shows the no-results adapter and stops here, leaving chatLayout
      // untouched.
      if (!setupEmptyMessage()) {
        return;
      }

      chatLayout.clear();

      // E.g. 25 messages whose oldest lacks the start marker get a loading header at row 0;
      // onScroll fetches older messages when that row is visible.
      if (history.history.size() > CHAT_HEADER_THRESHOLD && !history.history.first().text.contains(BEGINNING_OF_CHAT_IDENTIFIER)) {
        chatLayout.add(CellInfo.loadingHeader());
      }

      // Starting at -1 makes the first message open a header, and the sender resets to 0 at each
      // header, so the first message of every group shows its avatar.
      long currentGroupStart = -1;
      int currentUserId = 0;
      for (GroupChat gc : history.history) {
        long groupStart = gc.groupStart;

        if (groupStart != currentGroupStart) {
          currentGroupStart = groupStart;
          currentUserId = 0;
          chatLayout.add(CellInfo.groupHeader(currentGroupStart));
        }

        // Own messages map to ownUserId, so senders A, A, B in one group give omitUsername false,
        // true, false.
        int userId = gc.ownMessage ? ownUserId : gc.userId;
        boolean omitUsername = userId == currentUserId;

        currentUserId = userId;

        chatLayout.add(CellInfo.message(gc.msgId, omitUsername));
      }

      if (adapter != null) {
        adapter.notifyDataSetObservers();
      }
    }
  };

  /**
   * Reads the set for this group from the "group_chats_received" map passed as arg, merges each
   * message, and rebuilds once; any other arg is ignored.
   */
  protected ObserverActivity.Observes<GroupChatStore> groupChatStoreChanged = new BaseObserves<GroupChatStore>() {
    @Override
    public void onUpdate(GroupChatStore store, Object arg) {
      if (arg instanceof HashMap && ((HashMap) arg).containsKey("group_chats_received")) {
        HashMap groupChatsReceivedHashMap = (HashMap) ((HashMap) arg).get("group_chats_received");
        if (groupChatsReceivedHashMap.containsKey(groupId)) {
          Set<GroupChat> messageSet = (SortedSet<GroupChat>) groupChatsReceivedHashMap.get(groupId);
          if (messageSet != null && !messageSet.isEmpty()) {
            progressBar.setVisibility(View.GONE);
            for (GroupChat message : messageSet) {
              processNewMessage(message);
            }

            historyChanged.onUpdate(history, null);
          }
        }
      }
    }
  };

  /**
   * Adds the message to history. For an update message it also fetches the group name and retitles
   * the screen.
   */
  public void processNewMessage(GroupChat message) {
    if (actionBar.mTitleStatusView != null && !isHorizontallyScrolling) {
      actionBar.mTitleStatusView.setHorizontallyScrolling(true);
      isHorizontallyScrolling = true;
    }

    history.addMessage(message, true);
    if (message.username.equals("**UPDATE**")) {
      core.groupChatManager.getGroupName(message.groupId, new RemoteClient.Callback<JSONObject>() {
        @Override
        public void onSuccess(JSONObject object) throws RemoteClient.FriendlyException {
          String groupChatName = object.optString("string");
          if (groupChatName != null && groupChatName.length() > 2) {
            // A name longer than two characters has its first and last characters stripped, e.g.
            // seven characters leave the middle five. Shorter names fall back to a title built
            // from members.
            String newGroupChatName = groupChatName.substring(1, groupChatName.length() - 1);
            setTitle(newGroupChatName);
            // member count in title status
            core.guildManager.getMembers(message.groupId, new RemoteClient.Callback<ImmutableList<GuildMember>>() {
              @Override
              public void onSuccess(ImmutableList<GuildMember> guildMembers) throws RemoteClient.FriendlyException {
                // The title status then joins the default member-based name with its "and N
                // others" suffix.
                defaultGroupName = getDefaultGroupName(guildMembers);
                defaultGroupTitleStatus = getDefaultTitleStatus(guildMembers.size());
                setTitleStatus(getDetailedGroupTitleStatus(defaultGroupName,defaultGroupTitleStatus));
              }

              @Override
              public void onFailure(RemoteClient.Failure failure) {
                setTitleStatus("");
              }
            });
          } else {
            core.guildManager.getMembers(message.groupId, new RemoteClient.Callback<ImmutableList<GuildMember>>() {
              @Override
              public void onSuccess(ImmutableList<GuildMember> guildMembers) throws RemoteClient.FriendlyException {
                setTitle(getDefaultGroupName(guildMembers));
                setTitleStatus(getDefaultTitleStatus(guildMembers.size()));
              }

              @Override
              public void onFailure(RemoteClient.Failure failure) {

              }
            });
          }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
        }
      });
    }
  }

  public abstract GroupChatAdapter makeGroupChatAdapter();

  @Override
  public void onPause() {
    // The draft is saved only when other user ids are known; the poll is paused until setup
    // restarts it.
    if (otherUserIds != null && !otherUserIds.isEmpty()) {
      saveEditTextState(chatEntry, CHAT_ENTRY_IDENTIFIER);
    }

    if (gcConnection != null) {
      gcConnection.pause();
    }

    super.onPause();
  }

  @Override
  public void onRestoreInstanceState(Bundle bundle) {
    // The keyboard height is restored only if it was saved, which happens only when it was
    // positive.
    if (bundle.containsKey("keyboard_height")) {
      keyboardHeight = bundle.getInt("keyboard_height");
    }
    otherUserIds = bundle.getIntegerArrayList("other_user_ids");
    groupId = bundle.getInt("group_id", 0);
    defaultGroupName = bundle.getString("default_group_name");
    defaultGroupTitleStatus = bundle.getString("default_group_title_status");

    super.onRestoreInstanceState(bundle);
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    if (keyboardHeight > 0) {
      bundle.putInt("keyboard_height", keyboardHeight);
    }
    // Copies otherUserIds into a new ArrayList, so a null list throws NullPointerException here.
    bundle.putIntegerArrayList("other_user_ids", new ArrayList<Integer>(otherUserIds));
    bundle.putInt("group_id", groupId);
    bundle.putString("default_group_name", defaultGroupName);
    bundle.putString("default_group_title_status", defaultGroupTitleStatus);

    super.onSaveInstanceState(bundle);
  }

  public void sendChat(View view) {
    sendChatMessage();
  }

  @Override
  public void afterTextChanged(Editable s) {
    // Send is enabled only while the entry holds text.
    sendButton.setEnabled(s.length() != 0);
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
  }

  // Loads older messages once the loading header scrolls into view, keeping the scroll position
  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // Acts only when row 0 is visible and is the loading header; all other scroll events return
    // early.
    if (visibleItemCount <= 0 || firstVisibleItem != 0) {
      return;
    }

    Object item = view.getItemAtPosition(0);
    if (!(item instanceof CellInfo) || ((CellInfo) item).type != CellInfo.TYPE_LOADING_HEADER) {
      return;
    }

    // Asks for messages older than the oldest held one, with its msgId cast to int.
    core.groupChatManager.getGroupChatRecentHistoryBeforeId(
      groupId,
      (int) history.history.first().msgId,
      new RemoteClient.Callback<GroupChatHistory>() {
        @Override
        public void onSuccess(GroupChatHistory groupChatHistory) throws RemoteClient.FriendlyException {
          // Position, row count and the top row's bottom edge are saved before merging, so the
          // view can be restored after rows are inserted above.
          final int fvpSave = view.getFirstVisiblePosition();
          final int countBefore = adapter.getCount();
          final View topView = view.getChildAt(0);
          final int offset = topView != null ? topView.getBottom() : 0;

          if (groupChatHistory != null
              && groupChatHistory.history != null
              && !groupChatHistory.history.isEmpty()) {

            for (GroupChat message : groupChatHistory.history) {
              // Messages already held are skipped, so overlapping pages add no duplicates.
              if (!history.history.contains(message)) {
                history.addMessage(message, true);
              }
            }

            historyChanged.onUpdate(history, null);

            // E.g. first visible 0, 30 rows before and 45 after gives position 0 + 15 + 1 = 16,
            // placed at the saved offset from the top.
            view.setSelectionFromTop(fvpSave + adapter.getCount() - countBefore + 1, offset);
          }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
          ActivityUtils.showAlertDialog(
            GroupChatCommonActivity.this,
            getString(R.string.private_chat_load_error),
            "_default"
          );
        }
      }
    );
  }

  public GroupChatHistory getHistory() {
    return history;
  }

  /**
   * Hides the progress bar, stores the history, observes it, and rebuilds the layout once right
   * away.
   */
  public void setGroupChatHistory(GroupChatHistory groupChatHistory) {
    progressBar.setVisibility(View.GONE);
    history = groupChatHistory;

    observe(history, historyChanged);
    historyChanged.onUpdate(history,null);
  }

  public void setTitleAndTitleStatus(GroupChatHistory groupChatHistory) {
    // With a server group name, the title is that name and the status combines the default name
    // and status; otherwise the defaults fill both.
    if (groupChatHistory != null && groupChatHistory.groupName != null && !groupChatHistory.groupName.isEmpty()) {
      setTitle(groupChatHistory.groupName);
      setTitleStatus(getDetailedGroupTitleStatus(defaultGroupName,defaultGroupTitleStatus));
    } else {
      setTitle(defaultGroupName);
      setTitleStatus(defaultGroupTitleStatus);
    }
  }

  /**
   * Joins up to the first three usernames with ", ", e.g. A, B, C, D gives "A, B, C"; an empty
   * list gives an empty string.
   */
  public String getDefaultGroupName(List<GuildMember> participants) {
    String defaultGroupName = "";
    for (int i = 0; i < participants.size() && i < 3; i++) {
      defaultGroupName += participants.get(i).username + ", ";
    }
    if (defaultGroupName.length() < 2) {
      return "";
    }
    defaultGroupName = defaultGroupName.substring(0, defaultGroupName.length() - 2);
    return defaultGroupName;
  }

  public String getDefaultTitleStatus(int size) {
    // E.g. size 5 gives "and 2 others", covering members past the three named; fewer than 4 gives
    // an empty string.
    if (size < 4) {
      return "";
    }
    return "and " + Integer.toString(size - 3) + " others";
  }

  public String getDetailedGroupTitleStatus(String title, String titleStatus) {
    // E.g. "A, B, C" with "and 2 others" gives "A, B, C and 2 others"; an empty or null status
    // returns the title alone.
    if (titleStatus == null || titleStatus.isEmpty()) {
      return title;
    }
    return title + " " + titleStatus;
  }

  public boolean setupEmptyMessage() {
    // Returns false for an empty history after installing the no-results adapter once. Otherwise
    // it installs the chat adapter, stacked from the bottom, only when it is not already set, and
    // returns true.
    ListAdapter listAdapter = chatList.getAdapter();
    if (history.history.isEmpty()) {
      if (listAdapter == null || !(listAdapter instanceof NoResultsAdapter)) {
        chatList.setAdapter(new NoResultsAdapter(this, ActivityUtils.tr(R.string.private_chat_empty)));
      }
      chatList.setStackFromBottom(false);
      return false;
    }

    if (listAdapter != adapter) {
      chatList.setStackFromBottom(true);
      chatList.setAdapter(adapter);
    }
    
    return true;
  }
}
