/*
 * Runs a one-to-one chat screen: the intent from chat() names the other player, and onLogin wires
 * the entry field, the send and trade buttons, and a PrivateMessageHistory shared model. Whenever
 * that model changes, historyChanged rebuilds chatLayout, a flat list of CellInfo cells, and
 * PrivateChatAdapter turns each cell into a bubble, header or trade view. A main-thread Handler
 * drives two repeating jobs: polling for new messages, and delayed, batched writes of the history
 * to the message cache. Trade messages show only after their TradeUpdate has been fetched into
 * tradeUpdates, and each fetch lays the list out again when it returns.
 */
package ata.squid.common.social;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ata.core.meta.ModelException;
import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.common.ModelListView;
import ata.common.NoResultsAdapter;
import ata.common.TokenAutoCompleteTextView;
import ata.core.activity.Injector;
import ata.core.activity.ObserverActivity;
import ata.core.clients.RemoteClient;
import ata.core.meta.SharedModel;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.trade.TradingCommonFragment;
import ata.squid.core.managers.PrivateChatManager;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.core.models.social.PrivateMessage;
import ata.squid.core.models.social.PrivateMessageHistory;
import ata.squid.core.models.trade.Trade;
import ata.squid.core.models.trade.TradeUpdate;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A one-to-one conversation. The history lives in the private message cache (PrivateChatManager's
 * database) and is refreshed from the server while the screen is open; a trade with the other
 * player is made in the trading panel that replaces the keyboard.
 */
public abstract class PrivateChatCommonActivity extends BaseActivity implements TextWatcher, AbsListView.OnScrollListener {
  /**
   * Prefix of the key the draft is saved under; the other user's id is appended, so user 42's
   * draft lives under "private_chat_entry42" and each conversation keeps its own draft.
   */
  static final String CHAT_ENTRY_IDENTIFIER = "private_chat_entry";
  /**
   * The characters-left counter shows only when fewer than this many characters remain.
   */
  static final int SHOW_CHARS_LEFT_UNDER = 100;

  @Injector.InjectView(R.id.private_chat_list_view) protected ModelListView chatList;
  @Injector.InjectView(R.id.private_chat_send_panel) protected ViewGroup sendPanel;
  @Injector.InjectView(R.id.private_chat_trade_button) protected RelativeLayout tradeButton;
  @Injector.InjectView(R.id.private_chat_chars_left) protected TextView charsLeft;
  @Injector.InjectView(R.id.private_chat_progress_bar) protected View progressBar;
  @Injector.InjectView(R.id.private_chat_send_button) protected View sendButton;
  @Injector.InjectView(R.id.private_chat_entry) protected TokenAutoCompleteTextView chatEntry;
  @Injector.InjectView(R.id.private_chat_trading_container) protected View tradingContainer;

  protected int otherUserId;
  protected String otherUsername;
  protected PlayerAvatar otherAvatar;
  protected PlayerAvatar myAvatar;
  protected String initialMessage;

  /**
   * The shared model for this conversation, keyed by otherUserId; null until onLogin, which is why
   * the Runnables and onPause check it.
   */
  protected PrivateMessageHistory history;
  protected PrivateChatAdapter adapter;
  /**
   * The cells the adapter shows, in order. historyChanged clears and refills it, and the adapter
   * reads it directly for count and items.
   */
  protected final List<CellInfo> chatLayout = new ArrayList<>();

  /**
   * Whether the trading panel is open. It outlives a re-login, so onLogin can reopen the panel in
   * the new layout.
   */
  protected boolean trading = false;
  protected TradingCommonFragment tradingFragment;

  /**
   * Three states per id: absent means not requested yet (or the last fetch failed), present with
   * null means a fetch is in flight, present with a value means it is loaded.
   */
  private final Map<Integer, TradeUpdate> tradeUpdates = new HashMap<>();
  /**
   * Bound to the main looper, so both Runnables below run on the UI thread alongside the views and
   * the history.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Flushes the history to the cache; skipped when there is no cache connection or no history yet.
   */
  private final Runnable writeHistory = new Runnable() {
    @Override
    public void run() {
      PrivateChatManager.DbConnection connection = core.privateChatManager.getDbConnection();
      if (connection != null && history != null) {
        connection.writeHistory(history);
      }
    }
  };

  /**
   * Polls once, then schedules itself again, so one post keeps it running until onPause removes
   * it. The delay is chatPingRate seconds with a floor of 5: a rate of 2 gives 5 s, and a rate of
   * 30 gives 30 s.
   */
  private final Runnable pollHistory = new Runnable() {
    @Override
    public void run() {
      refreshHistory();
      handler.postDelayed(this, Math.max(core.chatPingRate, 5) * 1000L);
    }
  };

  /**
   * Builds the intent that opens a conversation with a player. The message, when given, is put in
   * the entry field ready to send.
   */
  public static Intent chat(int userId, String username, PlayerAvatar avatar, String message) {
    // The avatar is split into four primitive extras; onCreate rebuilds it only when "avatar_id"
    // is present, so a null avatar here leaves otherAvatar null there.
    Intent intent = ActivityUtils.appIntent(PrivateChatCommonActivity.class);
    intent.putExtra("user_id", userId);
    intent.putExtra("username", username);
    if (avatar != null) {
      intent.putExtra("avatar_type", avatar.avatarType);
      intent.putExtra("avatar_id", avatar.avatarId);
      intent.putExtra("class_id", avatar.classId);
      intent.putExtra("superpower_expire_date", avatar.superpowerExpireDate);
    }
    if (message != null) {
      intent.putExtra("message", message);
    }
    return intent;
  }

  public abstract static class ViewHolder {
  }

  /**
   * createViewHolder fills only text, bubbleContainer, background, avatarLeft, username and icon.
   * The remaining fields stay null unless an override sets them, which is why avatarRight is
   * null-checked before use.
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

  public static class GroupHeaderViewHolder extends ViewHolder {
    public TextView groupStart;
  }

  public static class CellInfo {
    static final int TYPE_MESSAGE = 0;
    static final int TYPE_GROUP_HEADER = 1;
    static final int TYPE_LOADING_HEADER = 2;
    static final int TYPE_TRADE_CONCLUSION = 3;
    static final int TYPE_TRADE_ITEMS = 4;
    // The app may add cell types of its own (up to TYPES_COUNT - 1).
    static final int TYPES_COUNT = 8;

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

  public abstract class PrivateChatAdapter implements ListAdapter {
    /**
     * Kept by hand because ListAdapter has no built-in observer list; notifyDataSetObservers
     * reports changes to these.
     */
    private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

    public ChatViewHolder createViewHolder(View view) {
      ChatViewHolder vh = new ChatViewHolder();
      vh.text = (TextView) view.findViewById(R.id.pm_text);
      vh.bubbleContainer = view.findViewById(R.id.pm_bubble_container);
      vh.background = view.findViewById(R.id.pm_background);
      vh.avatarLeft = (ImageView) view.findViewById(R.id.pm_avatar_left);
      vh.username = (TextView) view.findViewById(R.id.pm_username_left);
      vh.icon = (ImageView) view.findViewById(R.id.pm_icon);
      return vh;
    }

    /**
     * Attaches a fresh holder as the view's tag, so the getTag() casts in the view builders hold
     * for any view made here.
     */
    private View inflateBubble(int layout, ViewGroup parent) {
      View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
      view.setTag(createViewHolder(view));
      return view;
    }

    /**
     * A message bubble: own messages on the right with the player's avatar, the other player's on
     * the left with theirs.
     */
    public View getChatView(final PrivateMessage message, boolean ownMessage, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = inflateBubble(R.layout.private_chat_message, parent);
      }
      ChatViewHolder vh = (ChatViewHolder) convertView.getTag();

      // The placeholder is set before each fetch so a recycled bubble never shows the previous
      // row's avatar while the new one loads.
      if (ownMessage) {
        vh.avatarLeft.setVisibility(View.INVISIBLE);
        if (vh.avatarRight != null) {
          vh.avatarRight.setVisibility(View.VISIBLE);
          vh.avatarRight.setImageResource(R.drawable.avatar_unknown_thumbnail);
          if (myAvatar != null) {
            core.mediaStore.fetchAvatarImage(myAvatar, true, vh.avatarRight);
          }
        }
      } else {
        if (vh.avatarRight != null) {
          vh.avatarRight.setVisibility(View.INVISIBLE);
        }
        vh.avatarLeft.setVisibility(View.VISIBLE);
        vh.avatarLeft.setImageResource(R.drawable.avatar_unknown_thumbnail);
        if (otherAvatar != null) {
          core.mediaStore.fetchAvatarImage(otherAvatar, true, vh.avatarLeft);
        }
        vh.avatarLeft.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            ViewProfileCommonActivity.startProfileActivity(PrivateChatCommonActivity.this, otherUserId);
          }
        });
      }

      vh.background.setBackgroundResource(getMessageBackground(ownMessage));
      // Unsupported message types and messages without text show a generic string instead of their
      // content.
      CharSequence text = message.isSupportedMessageType() && message.text != null
          ? Emoji.convertImageEmojiIfNeeded(message.text)
          : getString(R.string.private_chat_unknown_type);
      vh.text.setText(text);
      return convertView;
    }

    public abstract int getMessageBackground(boolean ownMessage);

    /**
     * How a trade ended; the app fills in the icon, text and avatars.
     */
    public View getTradeUpdateConclusion(PrivateMessage message, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = inflateBubble(R.layout.private_chat_trade_conclusion, parent);
      }
      return convertView;
    }

    /**
     * An offer or counteroffer in a running trade.
     */
    public View getTradeUpdateItems(PrivateMessage message, boolean useYellowBubble, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = inflateBubble(R.layout.private_chat_message, parent);
      }
      ChatViewHolder vh = (ChatViewHolder) convertView.getTag();
      // May be null while the update is being fetched; getTradeUpdate then starts the fetch if
      // none is running.
      TradeUpdate update = getTradeUpdate(message.getTradeUpdateId());
      // useYellowBubble mirrors the own-message layout: own updates sit on the right and the other
      // player's on the left.
      vh.avatarLeft.setVisibility(useYellowBubble ? View.INVISIBLE : View.VISIBLE);
      if (vh.avatarRight != null) {
        vh.avatarRight.setVisibility(useYellowBubble ? View.VISIBLE : View.INVISIBLE);
      }
      vh.background.setBackgroundResource(getMessageBackground(useYellowBubble));
      // Only a status of pending initializer acceptance reads as a counteroffer; any other status,
      // or an update that has not arrived yet, reads as an offer.
      vh.text.setText(update != null && update.newStatus == Trade.STATUS_PENDING_INITIALIZER_ACCEPTANCE
          ? R.string.private_chat_trade_counteroffer : R.string.private_chat_trade_offer);
      return convertView;
    }

    public View getChatHeaderView(View convertView, ViewGroup parent) {
      return convertView == null
          ? LayoutInflater.from(parent.getContext()).inflate(R.layout.private_chat_loading_header, parent, false)
          : convertView;
    }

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
    public View getView(int position, View convertView, ViewGroup parent) {
      // Dispatches on the cell type. Message and trade cells hold a msgId in value, which is
      // looked up in history.idMap; a group header holds its timestamp.
      CellInfo cellInfo = getItem(position);
      switch (cellInfo.type) {
        case CellInfo.TYPE_MESSAGE: {
          PrivateMessage message = history.idMap.get(cellInfo.value);
          return getChatView(message, message.ownMessage, convertView, parent);
        }
        case CellInfo.TYPE_TRADE_CONCLUSION:
          return getTradeUpdateConclusion(history.idMap.get(cellInfo.value), convertView, parent);
        case CellInfo.TYPE_TRADE_ITEMS: {
          PrivateMessage message = history.idMap.get(cellInfo.value);
          return getTradeUpdateItems(message, message.ownMessage, convertView, parent);
        }
        case CellInfo.TYPE_GROUP_HEADER:
          return getGroupHeaderView(cellInfo.value, convertView, parent);
        // The loading header, and any cell type not handled above, gets the loading header layout.
        default:
          return getChatHeaderView(convertView, parent);
      }
    }

    @Override
    public int getCount() {
      return chatLayout.size();
    }

    @Override
    public CellInfo getItem(int position) {
      return chatLayout.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Returns the cell's value: a msgId for message and trade cells, a timestamp for group
      // headers and 0 for the loading header. Ids can therefore repeat across types, which is why
      // stable ids are not claimed.
      return getItem(position).value;
    }

    @Override
    public int getItemViewType(int position) {
      return getItem(position).type;
    }

    @Override
    public int getViewTypeCount() {
      // ListView recycles views per type and needs every getItemViewType result to lie in 0 to
      // this count minus one.
      return CellInfo.TYPES_COUNT;
    }

    @Override
    public boolean hasStableIds() {
      return false;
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

    public void notifyDataSetObservers() {
      // Iterates over a copy so an observer can unregister itself during onChanged without
      // breaking the loop.
      for (DataSetObserver obs : new ArrayList<>(observers)) {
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
  }

  public abstract PrivateChatAdapter makePrivateChatAdapter();

  /**
   * Cells shown above the messages (for example a loading header when older messages exist).
   */
  public abstract void layOutChatHeader();

  /**
   * Puts the chat adapter (or an empty message) on the list; false when there is nothing to lay
   * out.
   */
  public abstract boolean setupEmptyMessage();

  public abstract TradingCommonFragment getTradingFragment();

  public abstract TradingCommonFragment createTradingFragment();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    // A missing extra gives user id 0 and a null username; the title is then left unchanged in
    // onLogin.
    otherUserId = intent.getIntExtra("user_id", 0);
    otherUsername = intent.getStringExtra("username");
    if (intent.hasExtra("avatar_id")) {
      otherAvatar = new PlayerAvatar(intent.getIntExtra("avatar_type", 0), intent.getIntExtra("avatar_id", 0),
          intent.getIntExtra("class_id", 0), intent.getLongExtra("superpower_expire_date", 0));
    }
    initialMessage = intent.getStringExtra("message");
  }

  @Override
  public void onLogin() throws ModelException {
    setContentViewWithActionBarShell(R.layout.private_chat);
    if (otherUsername != null) {
      setTitle(otherUsername);
    }

    // Used by getChatView for the right-hand avatar on own messages.
    myAvatar = core.accountStore.getPlayer().getPlayerAvatar();

    chatList.setOnScrollListener(this);
    // Normal transcript mode scrolls to new rows only when the list is already at the bottom, so
    // reading older messages is not interrupted by new arrivals.
    chatList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
    adapter = makePrivateChatAdapter();

    sendPanel.setVisibility(View.VISIBLE);
    // A saved draft for this conversation wins; the message from the intent is used only when
    // there is no draft.
    if (!loadEditTextState(chatEntry, CHAT_ENTRY_IDENTIFIER + otherUserId) && initialMessage != null) {
      chatEntry.setText(initialMessage);
    }
    chatEntry.setFilters(new InputFilter[]{
        new InputFilter.LengthFilter(getResources().getInteger(R.integer.private_chat_message_max_length)),
        Emoji.emojiInputFilterIfNeeded
    });
    // onLogin runs again on each login, so the watcher is removed first to avoid registering it
    // twice.
    chatEntry.removeTextChangedListener(this);
    chatEntry.addTextChangedListener(this);
    // Brings the send button and the counter in line with the restored or prefilled text, since
    // setting text before the watcher is attached does not notify it.
    afterTextChanged(chatEntry.getText());
    chatEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          sendChatMessage();
          return true;
        }
        return false;
      }
    });
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sendChatMessage();
      }
    });
    tradeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (trading) {
          hideKeyboardReplacement();
        } else {
          showKeyboardReplacement();
        }
      }
    });

    // historyChanged runs once at once so the screen shows whatever the model already holds; the
    // cache read is started afterwards.
    history = SharedModel.getPlaceholder(PrivateMessageHistory.class, otherUserId);
    observe(history, historyChanged);
    historyChanged.onUpdate(history, null);

    PrivateChatManager.DbConnection connection = core.privateChatManager.getDbConnection();
    if (connection != null) {
      // false asks for the current messages, not for older history (onScroll passes true for
      // that).
      connection.readHistory(history, false);
    }
    // Removing first keeps repeated logins from starting a second polling chain; post runs the
    // first poll right away.
    handler.removeCallbacks(pollHistory);
    handler.post(pollHistory);
    // the screen is laid out again at each login (back from the amount picker): an open trading
    // panel stays open
    if (trading) {
      showKeyboardReplacement();
    }
  }

  /**
   * Asks the server for messages newer than the last one received.
   */
  private void refreshHistory() {
    // With a cache connection, the poll goes through the manager, which keeps the cache in step;
    // without one, the history loads straight from the server.
    PrivateChatManager.DbConnection connection = core.privateChatManager.getDbConnection();
    if (connection != null) {
      connection.pollForNewMessages(history);
    } else {
      history.loadFromServer();
    }
  }

  /**
   * Writes the history to the message cache a little later, so several changes are written once.
   */
  public void deferHistoryWrite() {
    // Each call cancels the pending write and restarts the delay, so a burst of changes ends in
    // one write HISTORY_FLUSH_DELAY seconds after the last change.
    handler.removeCallbacks(writeHistory);
    handler.postDelayed(writeHistory, PrivateChatManager.HISTORY_FLUSH_DELAY * 1000L);
  }

  /**
   * The trade update a trade message stands for, or null while it is being fetched; the list is
   * laid out again when it arrives.
   */
  public TradeUpdate getTradeUpdate(int tradeUpdateId) {
    // Storing null before the request marks the fetch as running, so the many layout passes that
    // ask for it meanwhile do not start more requests.
    if (!tradeUpdates.containsKey(tradeUpdateId)) {
      tradeUpdates.put(tradeUpdateId, null);
      core.tradeManager.getTradeUpdate(tradeUpdateId, new RemoteClient.Callback<TradeUpdate>() {
        @Override
        public void onSuccess(TradeUpdate result) {
          // The re-layout runs historyChanged, which calls back in here; the key is now present,
          // so the stored update is returned with no new fetch.
          tradeUpdates.put(tradeUpdateId, result);
          historyChanged.onUpdate(history, null);
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
          // Removing the key, rather than leaving null, lets the next layout try the fetch again.
          tradeUpdates.remove(tradeUpdateId);
        }
      });
    }
    return tradeUpdates.get(tradeUpdateId);
  }

  /**
   * Any status other than the two pending ones counts as finished, so the update is shown as a
   * conclusion cell rather than an offer.
   */
  private static boolean isConclusion(TradeUpdate update) {
    return update.newStatus != Trade.STATUS_PENDING_RECEIVER_DECISION
        && update.newStatus != Trade.STATUS_PENDING_INITIALIZER_ACCEPTANCE;
  }

  // Rebuilds the list cells: the app's header cells, a header per group start, then the messages
  protected ObserverActivity.Observes<PrivateMessageHistory> historyChanged = new BaseObserves<PrivateMessageHistory>() {
    @Override
    public void onUpdate(PrivateMessageHistory history, Object arg) {
      // A dirty history schedules a cache write; the delay merges this with other changes.
      if (history.dirty) {
        deferHistoryWrite();
      }
      progressBar.setVisibility(history.isPresentable() ? View.GONE : View.VISIBLE);

      // When the subclass has nothing to lay out, the previous cells stay as they are and
      // observers are not told.
      if (!setupEmptyMessage()) {
        return;
      }

      chatLayout.clear();
      layOutChatHeader();

      // The sentinel -1 makes the first message open a group (unless its groupStart is itself -1),
      // and each group gets its own header.
      long currentGroupStart = -1;
      Boolean previousOwn = null;
      for (Object item : history.getHistorySnapshot()) {
        PrivateMessage message = (PrivateMessage) item;
        if (message.groupStart != currentGroupStart) {
          currentGroupStart = message.groupStart;
          // A new group restarts the sender run, so the first message after a header always shows
          // its username.
          previousOwn = null;
          chatLayout.add(CellInfo.groupHeader(currentGroupStart));
        }

        if (message.type == PrivateMessage.TYPE_TRADE_UPDATE) {
          TradeUpdate update = getTradeUpdate(message.getTradeUpdateId());
          // Trade updates that have not arrived get no cell now; the fetch's success triggers
          // another layout that adds one.
          if (update != null) {
            chatLayout.add(new CellInfo(isConclusion(update) ? CellInfo.TYPE_TRADE_CONCLUSION : CellInfo.TYPE_TRADE_ITEMS,
                message.msgId, false));
          }
          // A trade cell breaks the sender run, so the next text message shows its username again.
          previousOwn = null;
          continue;
        }

        // The username is omitted when the same side sent the message before this one in the
        // group. For example, own, own, other gives false, true, false.
        boolean omitUsername = previousOwn != null && previousOwn == message.ownMessage;
        previousOwn = message.ownMessage;
        chatLayout.add(CellInfo.message(message.msgId, omitUsername));
      }

      if (adapter != null) {
        adapter.notifyDataSetObservers();
      }
    }
  };

  public void sendChatMessage() {
    String text = chatEntry.getText().toString();
    if (text.isEmpty()) {
      return;
    }
    // Disabled while the request runs so the same text cannot be sent twice. On success, clearing
    // the entry disables it again through afterTextChanged.
    setSendButtonEnabled(false);
    core.privateChatManager.sendPrivateMessage(otherUserId, text,
        new ProgressCallback<ImmutableList<PrivateMessage>>(ActivityUtils.tr(R.string.private_chat_sending)) {
          @Override
          public void onResult(ImmutableList<PrivateMessage> result) {
            // The server may return several messages for one send; each is added to the history in
            // order.
            for (PrivateMessage message : result) {
              history.addSentMessage(message);
            }
            // Cleared only once the server has the message, so a failed send keeps the draft.
            chatEntry.setText("");
            deferHistoryWrite();
          }

          @Override
          public void onFailure(RemoteClient.Failure failure) {
            super.onFailure(failure);
            // Re-enabled only if text is still there, matching what afterTextChanged would set.
            setSendButtonEnabled(chatEntry.getText().length() != 0);
          }
        });
  }

  public void setSendButtonEnabled(boolean enabled) {
    sendButton.setEnabled(enabled);
  }

  private void updateCharsLeft(String text) {
    // Counts the entry's chars against the same limit as its LengthFilter. With a limit of 500 and
    // 450 chars typed, 50 remain; 50 is under 100, so the counter shows 50.
    int charsLeftCount = getResources().getInteger(R.integer.private_chat_message_max_length) - text.length();
    if (charsLeftCount < SHOW_CHARS_LEFT_UNDER) {
      charsLeft.setVisibility(View.VISIBLE);
      charsLeft.setText(getResources().getString(R.string.private_chat_characters_left, charsLeftCount));
    } else {
      charsLeft.setVisibility(View.GONE);
    }
  }

  public void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) {
      imm.hideSoftInputFromWindow(chatEntry.getWindowToken(), 0);
    }
  }

  /**
   * Opens the trading panel in place of the keyboard.
   */
  public void showKeyboardReplacement() {
    // The keyboard is hidden first because the panel takes its place on screen.
    hideKeyboard();
    // Reuses a panel fragment that already exists, so an offer under way survives closing and
    // reopening.
    tradingFragment = getTradingFragment();
    if (tradingFragment == null) {
      tradingFragment = createTradingFragment();
      Bundle arguments = new Bundle();
      arguments.putInt(TradingCommonFragment.ARG_OTHER_USER_ID, otherUserId);
      arguments.putString(TradingCommonFragment.ARG_OTHER_USER_NAME, otherUsername);
      // The arguments tell the panel who the trade partner is.
      tradingFragment.setArguments(arguments);
      // Committed now so the panel's view exists before the container is shown. Allowing state
      // loss lets this run from onLogin even after state was saved.
      getSupportFragmentManager().beginTransaction()
          .add(R.id.private_chat_trading_container, tradingFragment, tradingFragment.getClass().getSimpleName())
          .commitNowAllowingStateLoss();
    } else if (tradingFragment.getView() == null || tradingFragment.getView().getParent() != tradingContainer) {
      // each login lays the screen out again: the panel, with its offer, goes into the new container
      getSupportFragmentManager().beginTransaction().remove(tradingFragment).commitNowAllowingStateLoss();
      // The fragment is re-added under the same tag so later lookups still find it.
      getSupportFragmentManager().beginTransaction()
          .add(R.id.private_chat_trading_container, tradingFragment, tradingFragment.getClass().getSimpleName())
          .commitNowAllowingStateLoss();
    }
    tradingContainer.setVisibility(View.VISIBLE);
    trading = true;
  }

  /**
   * Closes the trading panel.
   */
  public void hideKeyboardReplacement() {
    // Only hides the container; the fragment stays attached, so its offer is still there on the
    // next open.
    tradingContainer.setVisibility(View.GONE);
    trading = false;
  }

  @Override
  public boolean handleBackPress() {
    // Back closes an open trading panel before it leaves the screen.
    if (trading) {
      hideKeyboardReplacement();
      return true;
    }
    return super.handleBackPress();
  }

  @Override
  public void onPause() {
    // Stops polling while the screen is not shown; onLogin starts it again.
    handler.removeCallbacks(pollHistory);
    if (chatEntry != null) {
      saveEditTextState(chatEntry, CHAT_ENTRY_IDENTIFIER + otherUserId);
    }
    if (history != null) {
      // Leaving the conversation marks it read and writes the cache at once.
      handler.removeCallbacks(writeHistory);
      writeHistory.run();
      // The result is ignored either way; the read mark is not retried here.
      core.privateChatManager.markPrivateMessagesAsRead(new ArrayList<Integer>(Arrays.asList(otherUserId)),
          new RemoteClient.Callback<Void>() {
            @Override
            public void onSuccess(Void result) {}

            @Override
            public void onFailure(RemoteClient.Failure failure) {}
          });
    }
    super.onPause();
  }

  @Override
  public void afterTextChanged(Editable s) {
    // An empty entry keeps the send button off, which matches the early return in sendChatMessage.
    setSendButtonEnabled(s.length() != 0);
    updateCharsLeft(s.toString());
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

  // Reads older messages from the cache once the loading header scrolls into view
  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // Fires on every scroll step, so it returns early unless the top row is in view.
    if (visibleItemCount <= 0 || firstVisibleItem != 0) {
      return;
    }
    Object item = view.getItemAtPosition(0);
    // Only a loading header at the top asks for older messages. Layouts without one never load
    // more.
    if (!(item instanceof CellInfo) || ((CellInfo) item).type != CellInfo.TYPE_LOADING_HEADER) {
      return;
    }
    PrivateChatManager.DbConnection connection = core.privateChatManager.getDbConnection();
    // The flag keeps repeated scroll events from starting overlapping reads of older history.
    if (connection != null && !connection.currentlyReadingPastHistory) {
      connection.readHistory(history, true);
    }
  }
}
