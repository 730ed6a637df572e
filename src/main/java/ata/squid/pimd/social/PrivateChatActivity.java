/*
 * Private one-to-one chat screen built on a shared chat activity, adding a sticker menu, sticker
 * autocomplete, a trading mode and its own message rendering. onLogin adds an options action to
 * the action bar, orders the sticker list with owned stickers ahead of unowned ones, wires the
 * menu buttons and finally sets up autocomplete, which fills the dropdown with every sticker name.
 * The trading flag is set by showKeyboardReplacement and cleared by hideKeyboardReplacement. While
 * it is set, text changes and the send button no longer act as chat and serve the item search
 * instead. The nested adapter draws the block-user header row, bot, own and incoming bubbles, game
 * results and trade outcomes, and remembers per conversation, in shared preferences, the newest
 * message already animated.
 */
package ata.squid.pimd.social;

import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActionBar;
import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.core.meta.ModelException;
import ata.squid.common.chat.AutoCompleteDataSource;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.social.PrivateChatCommonActivity;
import ata.squid.common.trade.TradingCommonFragment;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.common.widget.SquidTokenAutoCompleteTextView;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.social.PrivateMessage;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.trade.Trade;
import ata.squid.core.models.trade.TradeUpdate;
import ata.squid.pimd.R;
import ata.squid.pimd.chat.AutoCompleteArrayAdapter;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.trade.TradingFragment;
import ata.squid.pimd.widget.AvatarImageView;
import ata.squid.util.AutoCompleteMultiTokenizer;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class PrivateChatActivity extends PrivateChatCommonActivity implements PrivateChatMenuDialogFragment.BlockUserListener, ActivityNavigator, StickerMenuRecyclerViewAdapter.ItemClickListener {
    /**
     * Tag under which getTradingFragment looks up the trading fragment in the support fragment
     * manager.
     */
    protected static final String TRADING_FRAGMENT_TAG = "TradingFragment";
    /**
     * Format pattern for the shared preference key holding the id of the newest animated message
     * in a conversation; %d is the other user's id, so each conversation keeps its own marker.
     * Game messages with a larger id play their animation once, then store their id here.
     */
    public static final String LAST_ANIMATED_PRIVATE_MESSAGE_ID_KEY = "last_animated_private_message_id_%d";

    /**
     * While trading, the entry field is used for item search, so the base class's chat handling of
     * text changes is skipped.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        // Text changes are only handled while not trading.
        if (!trading) {
            super.afterTextChanged(editable);
        }
    }

    /**
     * Block state reported through getCommentsBlocked; only updateCommentsBlocked writes it.
     */
    protected boolean commentsBlocked = false;


    ImageView chatMenuButton;
    FrameLayout stickerPopupBackground;
    RelativeLayout stickerMenuButton;
    LinearLayout private_chat_menu;
    RecyclerView stickerPopup;
    StickerMenuRecyclerViewAdapter stickerMenuAdapter;

    /**
     * View type for the header row added by layOutChatHeader; the nested adapter's getView
     * compares against it to inflate the block-user bubble instead of a message.
     */
    private static final int TYPE_BLOCK_USER_BUBBLE = 6;

    /**
     * Sticker entries shown in the popup grid, filled in onLogin with owned items before unowned
     * ones and handed to the popup adapter.
     */
    private List<StickerInfo> stickers = new ArrayList<>();

    /**
     * Each call builds a new adapter; setupAutoComplete installs one on the entry field and
     * rebuildAutoLookupDataSource fills it.
     */
    public ArrayAdapter<AutoCompleteDataSource> getAutoCompleteAdapter() {
        return new AutoCompleteArrayAdapter(this, R.layout.auto_complete_item, R.id.auto_complete_text_view);
    }

    @Override
    public boolean getCommentsBlocked() {
        return commentsBlocked;
    }

    /**
     * Looks the fragment up by tag on first access and caches it in tradingFragment; the lookup
     * yields null while no fragment with that tag is attached, so callers can still get null.
     */
    @Override
    public final TradingCommonFragment getTradingFragment() {
        if (tradingFragment == null) {
            tradingFragment = (TradingFragment)getSupportFragmentManager().findFragmentByTag(TRADING_FRAGMENT_TAG);
        }

        return tradingFragment;
    }

    /**
     * Leaves trading mode: clears the flag, re-enables sending and clears the search hint before
     * the base class hides the replacement panel; the counterpart of showKeyboardReplacement.
     */
    @Override
    public void hideKeyboardReplacement() {
        trading = false;
        setSendButtonEnabled(true);

        // Clear the item search hint.
        chatEntry.setHint("");

        super.hideKeyboardReplacement();
    }

    /**
     * Builds the top of the chat: with more than 20 messages in history a loading header comes
     * first (21 messages give loading header then block bubble, 20 give only the block bubble),
     * and the block-user bubble row is added in every case.
     */
    @Override
    public void layOutChatHeader() {
        if (history.getHistorySize() > 20) {
            chatLayout.add(CellInfo.loadingHeader());
        }
        chatLayout.add(new CellInfo(TYPE_BLOCK_USER_BUBBLE, 0, false));
    }

    @Override
    public PrivateChatAdapter makePrivateChatAdapter() {
        return new PrivateChatPIMDAdapter();
    }

    /**
     * Opens the block confirmation for the other user; the fragment gets the user id as an
     * argument and this activity as callback, so the BlockUserListener calls arrive here.
     */
    public void onBlockUserBubbleClicked(View v) {
        PrivateChatMenuDialogFragment fragment = PrivateChatMenuDialogFragment.newInstance();
        Bundle extras = new Bundle();
        extras.putInt("other_user_id", otherUserId);
        fragment.setArguments(extras);
        fragment.callback = this;
        fragment.showBlockUserDialog(this);
    }

    /**
     * Handles taps in the sticker grid: a sticker missing from the inventory only shows a toast,
     * while an owned one is sent by name and the popup closes, with the menu icon reset from the
     * arrow to the plain button.
     */
    @Override
    public void onItemClick(View view, int position) {
        if(!core.accountStore.getInventory().hasItem(stickerMenuAdapter.getItem(position).stickerId)) {

            ActivityUtils.makeToast(getApplicationContext(), R.string.sticker_not_owned, Toast.LENGTH_SHORT).show();
        } else {
            sendChatStickerMessage(stickerMenuAdapter.getItem(position).name);
            stickerPopupBackground.setVisibility(View.GONE);
            chatMenuButton.setImageResource(R.drawable.chat_menu_btn);
        }
    }

    /**
     * After the base login, adds the options action, builds the sticker list and wires the menu
     * views; setupAutoComplete runs last and works on the chatEntry field of the base class.
     */
    @Override
    public void onLogin() throws ModelException {
        super.onLogin();

        if (actionBar != null) {
            actionBar.addAction(new ActionBar.Action() {
                @Override
                public int getDrawable() {
                    return R.drawable.actionbar_options;
                }

                @Override
                public int getLayout() {
                    return R.layout.actionbar_item_raw;
                }

                @Override
                public void performAction(View view) {
                    // The options dialog receives both the other user's id and name as arguments;
                    // unlike the block bubble path, no callback is set on it.
                    PrivateChatMenuDialogFragment fragment = PrivateChatMenuDialogFragment.newInstance();
                    Bundle extras = new Bundle();
                    extras.putInt("other_user_id", otherUserId);
                    extras.putString("other_user_name", otherUsername);
                    fragment.setArguments(extras);

                    // show throws IllegalStateException once the fragment manager has saved its
                    // state; the exception is swallowed, so the tap then does nothing.
                    try {
                        fragment.show(getSupportFragmentManager(), PrivateChatMenuDialogFragment.class.getName());
                    } catch (IllegalStateException e) {
                        // ignored
                    }
                }

                // Nothing to set up on the view; the drawable and layout above describe the
                // action.
                @Override
                public void setView(View v) {

                }
            });
        }

        // Initialize sticker menu popup, owned stickers first
        ArrayList<StickerInfo> ownedStickerInfo = new ArrayList<>();
        // Two lists keep owned stickers ahead of unowned ones in the grid while keeping tech tree
        // order within each group; only the first sticker name of each item is used here, while
        // autocomplete lists every name.
        ArrayList<StickerInfo> unownedStickerInfo = new ArrayList<>();
        for (Item item : core.techTree.getItemsOfType(Item.Type.STICKER)) {
            if (item != null && item.stickerNames != null) {
                if(SquidApplication.sharedApplication.accountStore.getInventory().hasItem(item.id)) {
                    ownedStickerInfo.add(new StickerInfo(item.stickerNames.get(0), item.id));
                } else {
                    unownedStickerInfo.add(new StickerInfo(item.stickerNames.get(0), item.id));
                }
            }
        }

        stickers.addAll(ownedStickerInfo);
        stickers.addAll(unownedStickerInfo);

        // Set up the sticker menu views
        stickerMenuButton = (RelativeLayout)findViewById(R.id.private_chat_sticker_button);
        private_chat_menu = (LinearLayout)findViewById(R.id.private_chat_menu);
        chatMenuButton = findImageViewById(R.id.chat_menu_button);
        stickerPopup = (RecyclerView)findViewById(R.id.sticker_popup);
        // Three columns, so seven stickers fill rows of 3, 3 and 1.
        stickerPopup.setLayoutManager(new GridLayoutManager(stickerPopup.getContext(), 3));
        stickerMenuAdapter = new StickerMenuRecyclerViewAdapter(this, stickers);
        stickerMenuAdapter.setClickListener(this);
        stickerPopup.setAdapter(stickerMenuAdapter);

        // Tapping the background outside the sticker grid dismisses it and restores the plain menu
        // icon.
        stickerPopupBackground = (FrameLayout)findViewById(R.id.private_chat_sticker_popup_background);
        stickerPopupBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatMenuButton.setImageResource(R.drawable.chat_menu_btn);
                stickerPopupBackground.setVisibility(View.GONE);
                chatMenuButton.setImageResource(R.drawable.chat_menu_btn);
            }
        });

        // One button closes whatever is open, in this order: the menu, then the sticker popup,
        // then an open trading panel (which also leaves trading mode). Only when none of them is
        // open does it show the menu. The icon is reset to the plain button first in every case.
        chatMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatMenuButton.setImageResource(R.drawable.chat_menu_btn);
                if(private_chat_menu.getVisibility() == View.VISIBLE){
                    private_chat_menu.setVisibility(View.GONE);
                } else if (stickerPopupBackground.getVisibility() == View.VISIBLE) {
                    stickerPopupBackground.setVisibility(View.GONE);
                } else if (tradingFragment != null && tradingFragment.isOpen()) {
                    hideKeyboardReplacement();
                } else {
                    private_chat_menu.setVisibility(View.VISIBLE);
                }
            }
        });

        // Opening stickers swaps the menu for the popup and turns the menu button into its arrow
        // icon, which every close path sets back.
        stickerMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stickerPopupBackground.setVisibility(View.VISIBLE);
                private_chat_menu.setVisibility(View.GONE);
                chatMenuButton.setImageResource(R.drawable.chat_menu_btn_arrow);
            }
        });

        setupAutoComplete();
    }

    /**
     * Both menu buttons play the shared click effect, then navigate with this activity as context.
     */
    public void onPetsButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showOwnPets(this);
    }

    public void onRoomButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showRoom(this);
    }

    /**
     * Adds one dropdown entry per sticker name, so an item with three names adds three entries,
     * each tagged with the "/s " prefix and the item id. The adapter is read back from the entry
     * field, so setupAutoComplete must install it before this runs.
     */
    public void rebuildAutoLookupDataSource() {
        // add stickers to the list of autocomplete items
        ArrayAdapter<AutoCompleteDataSource> adapter = (ArrayAdapter<AutoCompleteDataSource>) chatEntry.getAdapter();
        for (Item item : core.techTree.getItemsOfType(Item.Type.STICKER)) {
            if (item != null && item.stickerNames != null) {
                // want each sticker name to be an item in the autocomplete dropdown
                for (String stickerName : item.stickerNames) {
                    adapter.add(new AutoCompleteDataSource(1,
                            stickerName,
                            "/s ",
                            item.id));
                }
            }
        }

        // sort the dropdown items
        adapter.sort(new Comparator<AutoCompleteDataSource>() {
            @Override
            public int compare(AutoCompleteDataSource o1, AutoCompleteDataSource o2) {
                // Orders entries by their text ignoring case, so "Cat" sorts before "dog" and
                // "cat" lands next to "Cat".
                return String.CASE_INSENSITIVE_ORDER.compare(o1.toString(),o2.toString());
            }
        });
    }

    /**
     * While trading, the send button closes the search keyboard instead of sending the typed
     * search text.
     */
    @Override
    public void sendChatMessage() {
        if (trading) {
            hideKeyboard();
        } else {
            super.sendChatMessage();
        }
    }

    /**
     * A sticker travels as an ordinary private message whose text is the "/s " command followed by
     * the sticker name. On success each returned message is added to history as sent, and the
     * history write is deferred rather than done at once.
     */
    public void sendChatStickerMessage(String messageText) {
        messageText = "/s " + messageText;
        core.privateChatManager.sendPrivateMessage(history.getId(), messageText, new ProgressCallback<ImmutableList<PrivateMessage>>(ActivityUtils.tr(R.string.private_chat_sending)) {
            @Override
            public void onResult(ImmutableList<PrivateMessage> result) {
                for (PrivateMessage msg : result) {
                    history.addSentMessage(msg);
                }
                deferHistoryWrite();
            }
        });
    }

    /**
     * Sets up the entry field for sticker autocomplete. Characters other than letters, digits,
     * underscore, hyphen, space and slash are excluded, tokens start after the "/s " prefix, and
     * suggestions appear from the first typed character. The cast requires the layout to supply a
     * SquidTokenAutoCompleteTextView, and the adapter must be set before
     * rebuildAutoLookupDataSource reads it back.
     */
    public void setupAutoComplete() {
        SquidTokenAutoCompleteTextView chatEntry = (SquidTokenAutoCompleteTextView) this.chatEntry;

        ArrayAdapter<AutoCompleteDataSource> adapter = getAutoCompleteAdapter();
        adapter.setNotifyOnChange(true);
        chatEntry.setExcludeRegex("[^a-zA-Z0-9_\\- /]");
        chatEntry.setTokenizer(new AutoCompleteMultiTokenizer(null, Arrays.asList("/s ")));
        chatEntry.setThreshold(1);
        chatEntry.setAdapter(adapter);

        // Short message text with auto-correction.
        chatEntry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);

        rebuildAutoLookupDataSource();
    }

    /**
     * Instead of an empty-state message, attaches the chat adapter stacked from the bottom; the
     * identity check keeps it from being set twice, and the method returns true in every case.
     */
    @Override
    public boolean setupEmptyMessage() {
        if (chatList.getAdapter() != adapter) {
            chatList.setStackFromBottom(true);
            chatList.setAdapter(adapter);
        }
        return true;
    }

    /**
     * Enters trading mode after the base class shows the replacement panel: the flag diverts text
     * handling and sending, and the entry field is emptied and turned into an item search.
     */
    @Override
    public void showKeyboardReplacement() {
        super.showKeyboardReplacement();

        trading = true;
        setSendButtonEnabled(false);

        // Adjust the hint text accordingly.
        chatEntry.setHint("Search for items");
        chatEntry.setText("");
    }

    @Override
    public void updateCommentsBlocked(boolean commentsBlocked) {
        this.commentsBlocked = commentsBlocked;
    }

    @Override
    public TradingFragment createTradingFragment() {
        return new TradingFragment();
    }

    /**
     * Adapter for this screen. It adds the block-user header view type and the arrow, right
     * avatar, image and grid views to the holder, and draws bot, game and trade messages its own
     * way.
     */
    public class PrivateChatPIMDAdapter extends PrivateChatAdapter {
        private PrivateChatPIMDAdapter() {
            super();
        }

        /**
         * Inflates the bubble only when no view is recycled; a recycled view keeps the span set
         * when it was inflated, so it is not rebuilt.
         */
        private View getBlockUserHeaderView(View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.private_chat_block_user_bubble, parent, false /* attachToRoot */);
                setBlockUserClickableSpan(convertView);
            }
            return convertView;
        }

        /**
         * Makes the prompt tappable from the "Block user" phrase to the end of the string;
         * LinkMovementMethod is what lets the ClickableSpan receive taps.
         */
        private void setBlockUserClickableSpan(View blockUserBubble) {
            TextView blockUserPromptTextView = blockUserBubble.findViewById(R.id.private_chat_block_user_bubble_prompt);
            String blockUserPromptText = getString(R.string.private_chat_block_user_bubble_prompt);
            SpannableString blockUserPromptSpan = new SpannableString(blockUserPromptText);
            ClickableSpan blockUserClickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    onBlockUserBubbleClicked(view);
                }
            };
            int blockUserPromptStartIndex = blockUserPromptText.indexOf("Block user");
            blockUserPromptSpan.setSpan(blockUserClickableSpan, blockUserPromptStartIndex, blockUserPromptText.length(), 0 /* flags */);
            blockUserPromptTextView.setText(blockUserPromptSpan);
            blockUserPromptTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        /**
         * Resets what a recycled row may carry from its previous message (image, background,
         * listener, grid, username) back to a text bubble with the white left arrow, before
         * getChatView applies the new message.
         */
        public void clearContent(ChatViewHolder holder) {
            holder.text.setVisibility(View.VISIBLE);
            holder.username.setVisibility(View.GONE);
            holder.image.setVisibility(View.GONE);
            holder.image.setImageDrawable(null);
            holder.image.setBackground(null);
            holder.image.setOnClickListener(null);
            holder.gridView.setVisibility(View.GONE);
            holder.arrowLeft.setImageResource(ata.squid.common.R.drawable.chat_bubble_white_left);
        }

        /**
         * Extends the base holder with the views this row layout adds, found by their ids in the
         * layout.
         */
        @Override
        public ChatViewHolder createViewHolder(View convertView) {
            ChatViewHolder viewHolder = super.createViewHolder(convertView);
            viewHolder.arrowLeft = (ImageView) convertView.findViewById(R.id.pm_arrow_left);
            viewHolder.arrowRight = (ImageView) convertView.findViewById(R.id.pm_arrow_right);
            viewHolder.avatarRight = (ImageView) convertView.findViewById(R.id.pm_avatar_right);

            viewHolder.image = (ImageView) convertView.findViewById(R.id.pm_image);
            viewHolder.gridView = (RecyclerView) convertView.findViewById(R.id.pm_grid);
            return viewHolder;
        }

        @Override
        public View getChatView(final PrivateMessage privateMessage, boolean clicked, View convertView, ViewGroup parent) {
            convertView = super.getChatView(privateMessage, clicked, convertView, parent);
            final ChatViewHolder holder = (ChatViewHolder) convertView.getTag();

            // The branches below change this same params object, and it is set back on the view at
            // the end so the new gravity takes effect.
            FrameLayout.LayoutParams backgroundLayoutParams = (FrameLayout.LayoutParams) holder.background.getLayoutParams();
            clearContent(holder);

            ((AvatarImageView) holder.avatarLeft).setUserId(privateMessage.otherUserId);
            ((AvatarImageView) holder.avatarRight).setUserId(core.accountStore.getPlayer().userId);
            // Bot messages are centered purple bubbles showing the bot's name with no arrows;
            // INVISIBLE keeps the avatars' space while GONE removes the arrows entirely.
            if (privateMessage.isBotMessageType()) {
                holder.username.setVisibility(View.VISIBLE);
                holder.username.setText(privateMessage.botName);

                holder.arrowLeft.setVisibility(View.GONE);
                holder.arrowRight.setVisibility(View.GONE);
                holder.avatarLeft.setVisibility(View.INVISIBLE);
                holder.avatarRight.setVisibility(View.INVISIBLE);

                holder.arrowLeft.setImageResource(ata.squid.common.R.drawable.chat_bubble_purple_left);
                holder.avatarLeft.setImageResource(ata.squid.common.R.drawable.avatar_unknown_thumbnail);
                holder.background.setBackgroundResource(ata.squid.common.R.drawable.chat_bubble_purple);
                backgroundLayoutParams.gravity = Gravity.CENTER;

                // Bottle messages carry the sender's user id
                if (privateMessage.type == PrivateMessage.TYPE_SPIN_BOTTLE){
                    try {
                        // The bottle message's info is parsed as the sender's user id, and tapping
                        // the text opens that profile; a non-numeric value only logs an error and
                        // attaches no listener.
                        int otherUserId = Integer.valueOf(privateMessage.info);
                        holder.text.setOnClickListener(v -> {
                            ViewProfileCommonActivity.startProfileActivity(PrivateChatActivity.this, otherUserId);
                        });
                    } catch (NumberFormatException e) {
                        Log.e("private_chat", "Wrong bottle message format");
                    }
                }
            } else if (privateMessage.ownMessage) {
                // Own messages sit on the right with the right arrow; all other non-bot messages
                // sit on the left.
                holder.arrowLeft.setVisibility(View.GONE);
                holder.arrowRight.setVisibility(View.VISIBLE);
                backgroundLayoutParams.gravity = Gravity.RIGHT;
            } else {
                holder.arrowLeft.setVisibility(View.VISIBLE);
                holder.arrowRight.setVisibility(View.GONE);
                backgroundLayoutParams.gravity = Gravity.LEFT;
            }

            // Bot messages skip the media branches, except TYPE_TAROT, which still renders its card
            // grid.
            if (!privateMessage.isBotMessageType() || privateMessage.type == PrivateMessage.TYPE_TAROT) {
                // Rock, paper, scissors
                if (privateMessage.type == PrivateMessage.TYPE_ROCK_PAPER_SCISSORS && privateMessage.info != null) {
                    // The hand animates only when this message id exceeds the stored marker for
                    // the conversation. With marker 40, message 42 animates and moves the marker
                    // to 42; after that, id 42 and older show the still image. An info value other
                    // than rock, paper or scissors sets no background.
                    holder.text.setVisibility(View.GONE);
                    holder.image.setVisibility(View.VISIBLE);

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrivateChatActivity.this);
                    String animatedMessageKey = String.format(LAST_ANIMATED_PRIVATE_MESSAGE_ID_KEY, privateMessage.otherUserId);
                    long prevAnimatedMessageId = prefs.getLong(animatedMessageKey, 0);

                    if (prevAnimatedMessageId < privateMessage.msgId) {
                        if (privateMessage.info.equals("rock"))
                            holder.image.setBackgroundResource(R.drawable.rock_paper_scissors_animation_rock);
                        else if (privateMessage.info.equals("paper"))
                            holder.image.setBackgroundResource(R.drawable.rock_paper_scissors_animation_paper);
                        else if (privateMessage.info.equals("scissors"))
                            holder.image.setBackgroundResource(R.drawable.rock_paper_scissors_animation_scissors);

                        // Animate sequence.
                        AnimationDrawable animation = (AnimationDrawable) holder.image.getBackground();
                        animation.start();

                        // Storing the id right after starting the animation keeps a later redraw
                        // of the same row from animating it again.
                        prefs.edit().putLong(animatedMessageKey, privateMessage.msgId).apply();
                    } else {
                        if (privateMessage.info.equals("rock"))
                            holder.image.setBackgroundResource(ata.squid.common.R.drawable.rock);
                        else if (privateMessage.info.equals("paper"))
                            holder.image.setBackgroundResource(ata.squid.common.R.drawable.paper);
                        else if (privateMessage.info.equals("scissors"))
                            holder.image.setBackgroundResource(ata.squid.common.R.drawable.scissors);
                    }
                }

                // Item picture
                if (privateMessage.type == PrivateMessage.TYPE_STICKER && privateMessage.info != null) {
                    // info is parsed as an integer item id; the image is loaded from the media
                    // store, and tapping it opens that item's details dialog.
                    holder.text.setVisibility(View.GONE);
                    holder.image.setVisibility(View.VISIBLE);

                    int petId = Integer.valueOf(privateMessage.info);
                    core.mediaStore.fetchItemImage(petId, false, holder.image);

                    holder.image.setOnClickListener(v -> ItemDetailsCommonDialog.showItemDetails(petId,
                            false, false, getSupportFragmentManager()));
                }

                // Card games
                if ((privateMessage.type == PrivateMessage.TYPE_CARD || privateMessage.type == PrivateMessage.TYPE_TAROT) &&
                        privateMessage.info != null) {
                    holder.gridView.setVisibility(View.VISIBLE);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrivateChatActivity.this);
                    String animatedMessageKey = String.format(LAST_ANIMATED_PRIVATE_MESSAGE_ID_KEY, privateMessage.otherUserId);
                    long prevAnimatedMessageId = prefs.getLong(animatedMessageKey, 0);

                    // One grid column per semicolon-separated entry in info, so "a;b;c" lays out
                    // three cards in a single row.
                    int spancount = privateMessage.info.split(";").length;
                    holder.gridView.setLayoutManager(new GridLayoutManager(holder.gridView.getContext(), spancount));

                    // Same once-only rule as rock, paper, scissors, using the same
                    // per-conversation marker, so the card adapters are asked to animate only for
                    // messages newer than it.
                    if (prevAnimatedMessageId < privateMessage.msgId) {
                        // Animated
                        if (privateMessage.type == PrivateMessage.TYPE_CARD) {
                            holder.gridView.setAdapter(new ChatGames.PlayingCardRecyclerAdapter(privateMessage.info, true));
                        } else {
                            holder.gridView.setAdapter(new ChatGames.TarotCardRecyclerAdapter(privateMessage.info, true, getSupportFragmentManager()));
                        }

                        prefs.edit().putLong(animatedMessageKey, privateMessage.msgId).apply();
                    } else {
                        // Not animated
                        if (privateMessage.type == PrivateMessage.TYPE_CARD) {
                            holder.gridView.setAdapter(new ChatGames.PlayingCardRecyclerAdapter(privateMessage.info, false));
                        } else {
                            holder.gridView.setAdapter(new ChatGames.TarotCardRecyclerAdapter(privateMessage.info, false, getSupportFragmentManager()));
                        }
                    }
                    holder.text.setVisibility(View.GONE);
                }
            }

            // Reapplies the params so the gravity chosen above takes effect.
            holder.background.setLayoutParams(backgroundLayoutParams);

            // Text size in pixels from the dimension resource; a message made of a single emoji is
            // drawn at twice that size.
            float textSize = getResources().getDimensionPixelSize(R.dimen.chat_private_size);
            if (Emoji.isSingleEmojiString(privateMessage.text)) {
                holder.text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 2);
            } else {
                holder.text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }

            // Reads back the text the base rendering already set and replaces it with the
            // ChatGames parse for this message type.
            holder.text.setText(ChatGames.parseMessage(holder.text.getText().toString(), privateMessage.type));
            return convertView;
        }

        @Override
        public View getTradeUpdateConclusion(PrivateMessage privateMessage, View convertView, ViewGroup parent) {
            convertView = super.getTradeUpdateConclusion(privateMessage, convertView, parent);

            int tradeId = privateMessage.getTradeUpdateId();
            TradeUpdate tu = getTradeUpdate(tradeId);

            int resId = tu.newStatus != Trade.STATUS_COMPLETED ? R.drawable.icon_trade_failed : R.drawable.icon_trade_succeeded;
            boolean showAvatars = tu.newStatus == Trade.STATUS_COMPLETED;

            String statusMessage = null;
            // A status not listed here leaves statusMessage null, which is then set as the text.
            switch (tu.newStatus) {
                case Trade.STATUS_CANCELED_BY_INITIALIZER:
                case Trade.STATUS_CANCELED_BY_RECEIVER:
                    statusMessage = "Trade Canceled";
                    break;
                case Trade.STATUS_REJECTED_BY_RECEIVER:
                case Trade.STATUS_REJECTED_BY_INITIALIZER:
                    statusMessage = "Trade Declined";
                    break;
                case Trade.STATUS_FAILED_MISSING_ITEMS:
                    statusMessage = "Trade Ended!\nSome items are missing!";
                    break;
                case Trade.STATUS_COMPLETED:
                    statusMessage = "Trade Complete!\nYou are the best business partner!";
                    break;
                case Trade.STATUS_FAILED_TIMEOUT:
                    statusMessage = "Trade Ended!\nTrades must be completed within 24 hours.";
                    break;
                case Trade.STATUS_FAILED_NOT_ENOUGH_ROOM:
                    statusMessage = "Trade Ended!\nSomeone doesn't have enough room in their Showcase!";
                    break;
                case Trade.STATUS_FAILED_UNKNOWN:
                    statusMessage = "Trade Ended!\nSomething went wrong...";
                    break;
            }

            // Update view holder.
            ChatViewHolder holder = (ChatViewHolder) convertView.getTag();

            ((AvatarImageView) holder.avatarLeft).setUserId(privateMessage.otherUserId);
            ((AvatarImageView) holder.avatarRight).setUserId(core.accountStore.getPlayer().userId);
            holder.icon.setImageResource(resId);
            if (showAvatars) {
                holder.avatarLeft.setVisibility(View.VISIBLE);
                holder.avatarRight.setVisibility(View.VISIBLE);
                // The other user's avatar is fetched only when known, while the player's own
                // avatar is fetched every time.
                if (null != otherAvatar) {
                    core.mediaStore.fetchAvatarImage(otherAvatar, true, holder.avatarLeft);
                }
                core.mediaStore.fetchAvatarImage(myAvatar, true, holder.avatarRight);
            } else {
                holder.avatarLeft.setVisibility(View.GONE);
                holder.avatarRight.setVisibility(View.GONE);
            }
            holder.text.setText(statusMessage);

            return convertView;
        }

        @Override
        public View getTradeUpdateItems(PrivateMessage privateMessage, boolean useYellowBubble, View msgView, ViewGroup parent) {
            // Only assigns user ids to the avatar views; the item rows come from the base class.
            msgView = super.getTradeUpdateItems(privateMessage, useYellowBubble, msgView, parent);

            // Update view holder.
            ChatViewHolder holder = (ChatViewHolder)msgView.getTag();

            ((AvatarImageView) holder.avatarLeft).setUserId(privateMessage.otherUserId);
            ((AvatarImageView) holder.avatarRight).setUserId(core.accountStore.getPlayer().userId);

            return msgView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows of TYPE_BLOCK_USER_BUBBLE bypass the base rendering; every other row goes to
            // the base adapter.
            int itemViewType = getItemViewType(position);

            if (itemViewType == TYPE_BLOCK_USER_BUBBLE) {
                return getBlockUserHeaderView(convertView, parent);
            } else {
                return super.getView(position, convertView, parent);
            }
        }

        @Override
        public int getMessageBackground(boolean clicked) {
            // Clicked bubbles are highlighted yellow; all others are white.
            if (clicked) {
                return ata.squid.common.R.drawable.chat_bubble_yellow;
            } else {
                return ata.squid.common.R.drawable.chat_bubble_white;
            }
        }
    }
}
