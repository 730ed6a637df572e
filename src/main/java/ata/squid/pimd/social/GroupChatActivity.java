/*
 * Shows a group chat whose adapter styles each bubble by sender and message type, and draws game
 * messages as images or card grids instead of text. Rock-paper-scissors and card messages animate
 * only when their id is above the last animated id stored for their group in the default shared
 * preferences, and that id is then raised. After login it adds an options action and a
 * rename-on-title-tap handler to the action bar, then builds sticker autocomplete for the chat
 * entry. setupAutoComplete must install the adapter before rebuildAutoLookupDataSource reads it
 * back from chatEntry.
 */
package ata.squid.pimd.social;

import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActionBar;
import ata.common.Emoji;
import ata.squid.common.chat.AutoCompleteDataSource;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.social.GroupChatCommonActivity;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.common.widget.SquidTokenAutoCompleteTextView;
import ata.squid.core.models.social.GroupChat;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;
import ata.squid.pimd.chat.AutoCompleteArrayAdapter;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.widget.AvatarImageView;
import ata.squid.util.AutoCompleteMultiTokenizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class GroupChatActivity extends GroupChatCommonActivity implements ActivityNavigator {

    /**
     * The %d is filled with the group id, so group 7 uses "last_animated_group_message_id_7".
     * Rock-paper-scissors and card messages share this one key per group.
     */
    public static final String LAST_ANIMATED_GROUP_MESSAGE_ID_KEY = "last_animated_group_message_id_%d";

    public ArrayAdapter<AutoCompleteDataSource> getAutoCompleteAdapter() {
        // A new adapter is built on each call; setupAutoComplete installs it on the chat entry.
        return new AutoCompleteArrayAdapter(GroupChatActivity.this, R.layout.auto_complete_item, R.id.auto_complete_text_view);
    }

    @Override
    public GroupChatAdapter makeGroupChatAdapter() {
        return new GroupChatPIMDAdapter();
    }

    public class GroupChatPIMDAdapter extends GroupChatAdapter {
        private GroupChatPIMDAdapter() {
            super();
        }

        @Override
        public int getMessageBackground(GroupChat chat) {
            // "**UPDATE**" senders and bot-type messages get purple bubbles; any other message is
            // yellow if it is the user's own, white otherwise.
            if (chat.username.equals("**UPDATE**") || chat.isBotMessageType()) {
                return R.drawable.chat_bubble_purple;
            }

            return chat.ownMessage ? R.drawable.chat_bubble_yellow : R.drawable.chat_bubble_white;
        }

        /**
         * Row views are reused, so this undoes what an earlier message may have set: text shown,
         * image hidden and emptied, grid hidden, left arrow back to white. Arrow visibility,
         * username and gravity are set afterwards by getChatView's branches.
         */
        public void clearContent(ChatViewHolder viewHolder) {
            viewHolder.text.setVisibility(View.VISIBLE);

            viewHolder.image.setVisibility(View.GONE);
            viewHolder.image.setImageDrawable(null);
            viewHolder.image.setBackground(null);
            viewHolder.image.setOnClickListener(null);

            viewHolder.gridView.setVisibility(View.GONE);

            viewHolder.arrowLeft.setImageResource(R.drawable.chat_bubble_white_left);
        }

        @Override
        public ChatViewHolder createViewHolder(View view) {
            // The base holder is built first; this adds the arrow, right avatar, image and grid
            // views used only by this adapter.
            ChatViewHolder viewHolder = super.createViewHolder(view);

            viewHolder.arrowLeft = (ImageView)view.findViewById(R.id.pm_arrow_left);
            viewHolder.arrowRight = (ImageView)view.findViewById(R.id.pm_arrow_right);
            viewHolder.avatarRight = (ImageView)view.findViewById(R.id.pm_avatar_right);
            viewHolder.image = (ImageView)view.findViewById(R.id.pm_image);
            viewHolder.gridView = (RecyclerView)view.findViewById(R.id.pm_grid);

            return viewHolder;
        }

        @Override
        public View getChatView(GroupChat chat, boolean isGroupChatOp, View v, ViewGroup parent) {
            // The base class binds the row and stores its holder as the tag. lp is edited in place
            // by the branches below and only applied at the end.
            v = super.getChatView(chat, isGroupChatOp, v, parent);
            ChatViewHolder viewHolder = (ChatViewHolder)v.getTag();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)viewHolder.background.getLayoutParams();
            clearContent(viewHolder);

            // Own messages put the avatar on the right, others on the left.
            if (chat.ownMessage) {
                AvatarImageView v2 = (AvatarImageView)viewHolder.avatarRight;
                v2.setUserId(chat.userId);
            } else {
                AvatarImageView v2 = (AvatarImageView)viewHolder.avatarLeft;
                v2.setUserId(chat.userId);
            }

            // The first matching case wins: update notices, then spin-the-bottle, then own
            // messages, then everyone else. Update notices leave gravity as it was.
            if (chat.username.equals("**UPDATE**")) {
                viewHolder.arrowLeft.setVisibility(View.GONE);
                viewHolder.arrowRight.setVisibility(View.GONE);
                viewHolder.username.setVisibility(View.GONE);
            } else if (chat.type == GroupChat.TYPE_SPIN_BOTTLE) {
                viewHolder.arrowLeft.setVisibility(View.GONE);
                viewHolder.arrowRight.setVisibility(View.GONE);
                viewHolder.username.setVisibility(View.VISIBLE);
                viewHolder.username.setText(chat.username);

                viewHolder.avatarLeft.setVisibility(View.INVISIBLE);
                viewHolder.avatarRight.setVisibility(View.INVISIBLE);
                lp.gravity = Gravity.CENTER;

                // For spin-the-bottle, info holds the picked user's id and tapping the text opens
                // that profile. A non-numeric value is only logged and no listener is set.
                try {
                    final int otherUserId = Integer.valueOf(chat.info);
                    viewHolder.text.setOnClickListener(v1 -> {
                        ViewProfileCommonActivity.startProfileActivity(GroupChatActivity.this, otherUserId);
                    });
                } catch (NumberFormatException e) {
                    Log.e("group_chat",  "Wrong bottle message format");
                }
            } else if (chat.ownMessage) {
                viewHolder.arrowLeft.setVisibility(View.GONE);
                viewHolder.arrowRight.setVisibility(View.VISIBLE);
                viewHolder.username.setVisibility(View.GONE);
                lp.gravity = Gravity.RIGHT;
            } else {
                viewHolder.arrowLeft.setVisibility(View.VISIBLE);
                viewHolder.arrowRight.setVisibility(View.GONE);
                viewHolder.username.setVisibility(View.VISIBLE);
                viewHolder.username.setText(chat.username);
                lp.gravity = Gravity.LEFT;
            }

            // Applied after clearContent reset the arrow to white, so TYPE_BOT and TYPE_TAROT get a
            // purple left arrow; the right arrow is untouched.
            if (chat.type == GroupChat.TYPE_BOT || chat.type == GroupChat.TYPE_TAROT) {
                viewHolder.arrowLeft.setImageResource(R.drawable.chat_bubble_purple_left);
            }

            if (chat.type == GroupChat.TYPE_ROCK_PAPER_SCISSORS && chat.info != null) {
                viewHolder.text.setVisibility(View.GONE);
                viewHolder.image.setVisibility(View.VISIBLE);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GroupChatActivity.this);
                String groupLastAnimatedMsgKey = String.format(LAST_ANIMATED_GROUP_MESSAGE_ID_KEY, chat.groupId);
                // A missing key reads as 0, so a group's first game message with a positive id
                // animates. Example: stored 40, message 41 animates and stores 41; rebinding 41
                // later gives 40 < 41 false... rather 41 < 41 false, so it shows the still image.
                long lastAnimatedMsgId = prefs.getLong(groupLastAnimatedMsgKey, 0);

                if (lastAnimatedMsgId < chat.msgId) {
                    if (chat.info.equals("rock")) {
                        viewHolder.image.setBackgroundResource(R.drawable.rock_paper_scissors_animation_rock);
                    } else if (chat.info.equals("paper")) {
                        viewHolder.image.setBackgroundResource(R.drawable.rock_paper_scissors_animation_paper);
                    } else if (chat.info.equals("scissors")) {
                        viewHolder.image.setBackgroundResource(R.drawable.rock_paper_scissors_animation_scissors);
                    }
                    ((AnimationDrawable)viewHolder.image.getBackground()).start();
                    // Recording the id makes later rebinds of this message, and any older one,
                    // show the still image. apply() writes asynchronously.
                    prefs.edit().putLong(groupLastAnimatedMsgKey, chat.msgId).apply();
                } else {
                    if (chat.info.equals("rock")) {
                        viewHolder.image.setBackgroundResource(R.drawable.rock);
                    } else if (chat.info.equals("paper")) {
                        viewHolder.image.setBackgroundResource(R.drawable.paper);
                    } else if (chat.info.equals("scissors")) {
                        viewHolder.image.setBackgroundResource(R.drawable.scissors);
                    }
                }
            }

            // For stickers, info is an item id; the image is fetched from the media store and
            // tapping it opens that item's details.
            if (chat.type == GroupChat.TYPE_STICKER && chat.info != null) {
                viewHolder.text.setVisibility(View.GONE);
                viewHolder.image.setVisibility(View.VISIBLE);

                // Unlike TYPE_SPIN_BOTTLE, a non-numeric info value here is not caught and throws out
                // of getChatView.
                final int itemId = Integer.valueOf(chat.info);
                core.mediaStore.fetchItemImage(itemId, false, viewHolder.image);

                viewHolder.image.setOnClickListener(view -> {
                    ItemDetailsCommonDialog.showItemDetails(itemId, false, false, getSupportFragmentManager());
                });
            }

            // For cards and tarot, info is a semicolon-separated list of cards.
            if ((chat.type == GroupChat.TYPE_CARD || chat.type == GroupChat.TYPE_TAROT) && chat.info != null) {
                viewHolder.gridView.setVisibility(View.VISIBLE);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GroupChatActivity.this);
                String groupLastAnimatedMsgKey = String.format(LAST_ANIMATED_GROUP_MESSAGE_ID_KEY, chat.groupId);
                long lastAnimatedMsgId = prefs.getLong(groupLastAnimatedMsgKey, 0);

                // One column per card, so "a;b;c" makes a grid of three columns and one row.
                viewHolder.gridView.setLayoutManager(new GridLayoutManager(GroupChatActivity.this.getBaseContext(), chat.info.split(";").length));

                // The adapters get true only on a first display, when the id is above the stored
                // one. Their id is then stored under the same key rock-paper-scissors uses.
                if (lastAnimatedMsgId < chat.msgId) {
                    if (chat.type == GroupChat.TYPE_CARD) {
                        viewHolder.gridView.setAdapter(new ChatGames.PlayingCardRecyclerAdapter(chat.info, true));
                    } else {
                        viewHolder.gridView.setAdapter(new ChatGames.TarotCardRecyclerAdapter(chat.info, true, getSupportFragmentManager()));
                    }
                    prefs.edit().putLong(groupLastAnimatedMsgKey, chat.msgId).apply();
                } else {
                    if (chat.type == GroupChat.TYPE_CARD) {
                        viewHolder.gridView.setAdapter(new ChatGames.PlayingCardRecyclerAdapter(chat.info, false));
                    } else {
                        viewHolder.gridView.setAdapter(new ChatGames.TarotCardRecyclerAdapter(chat.info, false, getSupportFragmentManager()));
                    }
                }

                // The text is hidden so only the card grid shows.
                viewHolder.text.setVisibility(View.GONE);
            }

            // Reapplies the gravity chosen by the sender branches.
            viewHolder.background.setLayoutParams(lp);

            // A message that is one emoji is drawn at twice the size, e.g. a 16px dimension gives
            // 32px.
            float textSize = getResources().getDimensionPixelSize(R.dimen.chat_private_size);
            if (Emoji.isSingleEmojiString(chat.text)) {
                viewHolder.text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 2);
            } else {
                viewHolder.text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }

            // Reads the text already bound by the base class, not chat.text, and rewrites it
            // through ChatGames.parseMessage for this message type.
            viewHolder.text.setText(ChatGames.parseMessage(viewHolder.text.getText().toString(), chat.type));

            return v;
        }

        @Override
        public void onClick(View v) {

        }
    }

    @Override
    public void onLogin() {
        // The action bar may be null, in which case only the autocomplete setup runs.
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
                public void setView(View view) {

                }

                @Override
                public void performAction(View view) {
                    // The menu dialog gets the group id, a copy of the other user ids and the
                    // default name and title status.
                    GroupChatMenuDialogFragment dialog = GroupChatMenuDialogFragment.newInstance();
                    Bundle args = new Bundle();
                    args.putInt("group_id", groupId);
                    args.putIntegerArrayList("other_user_ids", new ArrayList<Integer>(otherUserIds));
                    args.putString("default_group_name", defaultGroupName);
                    args.putString("default_group_title_status", defaultGroupTitleStatus);
                    dialog.setArguments(args);

                    // show can throw IllegalStateException, for instance after the activity state
                    // is saved; it is caught and printed so the tap does not crash.
                    try {
                        dialog.show(getSupportFragmentManager(), GroupChatMenuDialogFragment.class.getName());
                    } catch (IllegalStateException ise) {
                        ise.printStackTrace();
                    }
                }
            });

            actionBar.setOnTitleClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the title opens the rename dialog for this group.
                    RenameConversationDialogFragment  dialogFragment = RenameConversationDialogFragment.newInstance();
                    Bundle args = new Bundle();
                    args.putInt("group_id", groupId);
                    dialogFragment.setArguments(args);

                    try {
                        dialogFragment.show(getSupportFragmentManager(), RenameConversationDialogFragment.class.getName());
                    } catch (IllegalStateException ise) {
                        ise.printStackTrace();
                    }
                }
            });
        }

        setupAutoComplete();
    }

    public void onPetsButtonClicked(View v) {
        // Both hamburger buttons run the shared click effect before opening their screen.
        hamburgerMenuButtonClickEffect(v);
        showOwnPets(this);
    }
    public void onRoomButtonClicked(View v) {
        hamburgerMenuButtonClickEffect(v);
        showRoom(this);
    }

    /**
     * Appends one token per sticker name, with type 1, the "/s " prefix and the item id, skipping
     * null items and items without names. Nothing is cleared first, so a second call adds every
     * name again.
     */
    public void rebuildAutoLookupDataSource() {
        ArrayAdapter<AutoCompleteDataSource> tokens = (ArrayAdapter<AutoCompleteDataSource>) chatEntry.getAdapter();
        for (Item item : core.techTree.getItemsOfType(Item.Type.STICKER)) {
            if (item == null || item.stickerNames == null) {
                continue;
            }

            for (String itemName : item.stickerNames) {
                tokens.add(new AutoCompleteDataSource(1, itemName, "/s ", item.id));
            }
        }

        // Sort tokens case-insensitively by their text.
        tokens.sort(new Comparator<AutoCompleteDataSource>() {
            @Override
            public int compare(AutoCompleteDataSource lhs, AutoCompleteDataSource rhs) {
                // Because setupAutoComplete turns notify-on-change on, each add and this sort
                // refresh the suggestion list.
                return String.CASE_INSENSITIVE_ORDER.compare(lhs.toString(), rhs.toString());
            }
        });
    }

    public void setupAutoComplete() {
        // chatEntry must be a SquidTokenAutoCompleteTextView or this cast throws.
        SquidTokenAutoCompleteTextView squidChatEntry = (SquidTokenAutoCompleteTextView)chatEntry;
        ArrayAdapter<AutoCompleteDataSource> tokens = getAutoCompleteAdapter();
        tokens.setNotifyOnChange(true);

        // The pattern matches any character other than letters, digits, underscore, hyphen, space
        // and slash.
        squidChatEntry.setExcludeRegex("[^a-zA-Z0-9_\\- /]");
        // "/s " is the trigger prefix, the same one given to every sticker token.
        squidChatEntry.setTokenizer(new AutoCompleteMultiTokenizer(null, Arrays.asList("/s ")));
        // With a threshold of 1, suggestions appear after one typed character.
        squidChatEntry.setThreshold(1);
        squidChatEntry.setAdapter(tokens);
        squidChatEntry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
        // Runs last because it reads the adapter back from chatEntry.
        rebuildAutoLookupDataSource();
    }
}
