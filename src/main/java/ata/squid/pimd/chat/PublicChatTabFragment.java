/*
 * Shows the public chat tabs (alliance, guild and global) and draws each chat message in them. The
 * abstract fragment adds to the shared base a content warning that can hide the history and, for
 * some channels, asks for an age before the user may continue. Three nested fragments differ only
 * in the observer, UI behaviour and adapter they create, and in what the warning button does. The
 * adapter picks one of four cell layouts per message and fills it. Rock-paper-scissors and card
 * games play their animation once per guild: the id of the newest animated message is saved in
 * default shared preferences under a per-guild key, and older or repeated binds show the static
 * result.
 */
package ata.squid.pimd.chat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.core.activity.Injector;
import ata.core.util.Utility;
import ata.squid.common.chat.PublicChatTabCommonFragment;
import ata.squid.common.guild.GuildNewestCommonActivity;
import ata.squid.common.guild.GuildProfileCommonActivity;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.rewards.RewardsCommonActivity;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.common.widget.UserNameTextView;
import ata.squid.core.models.chat.ChatChannel;
import ata.squid.core.models.chat.ClubAnnouncementMessage;
import ata.squid.core.models.chat.Message;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.HomeActivity;
import ata.squid.pimd.R;
import ata.squid.pimd.social.ChatGames;
import ata.squid.pimd.widget.CircleAvatarIconWithBadge;

import com.google.common.collect.Lists;

/**
 * Public chat tab UI for PIMD.
 */
public abstract class PublicChatTabFragment extends PublicChatTabCommonFragment {
    /**
     * Format for the shared-preferences key holding the highest game message id already animated
     * in a guild, one key per guild id: guild 42 gives "last_animated_id_guild_42".
     * Rock-paper-scissors and card messages share this one counter.
     */
    public static final String LAST_ANIMATED_GUILD_MESSAGE_ID_KEY = "last_animated_id_guild_%d";

    /**
     * Age entry field. onResume shows it only when the channel's warning takes input and the user
     * has adult content enabled.
     */
    @Injector.InjectView(R.id.chat_warning_input)
    public EditText chatWarningInput;

    /**
     * Extra warning image. It is shown and loaded only when the channel names a non-empty second
     * warning image.
     */
    @Injector.InjectView(R.id.chat_second_warning_icon)
    public ImageView chatSecondWarningIcon;

    /**
     * Closes the soft keyboard tied to the given view's window. The focus listener set in onResume
     * calls it whenever the age field loses focus.
     */
    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)
            getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onResume() {
        // The base resume runs first, so chatChannelId and the injected warning views are ready
        // before the warning state is applied.
        super.onResume();

        // if we're supposed to show the warning, listen for whether they have entered a valid age
        if (chatChannelId != null) {
            // The channel is looked up again on each resume. The steps below run only when
            // shouldWarn approves it, so channels without a warning keep their normal history.
            ChatChannel channel = core.techTree.getChatChannel(chatChannelId);
            if (shouldWarn(channel)) {
                // Both null and the empty string count as no image, which leaves the icon in its
                // layout default state.
                if (channel.secondWarningImage() != null && !channel.secondWarningImage().isEmpty()) {
                    chatSecondWarningIcon.setVisibility(View.VISIBLE);
                    core.mediaStore.fetchChatChannelImage(channel.secondWarningImage(), chatSecondWarningIcon);
                }
                if (channel.warningHasInput) {
                    // if the user has adult content enabled, they must enter their age to continue
                    if (core.contentSettingsStore.getUserContentSettings().viewAdultContentEnabled) {
                        chatWarningInput.setVisibility(View.VISIBLE);
                        chatWarningButton.setEnabled(false);
                    } else {
                        // otherwise hide the button and show the override notice
                        chatWarningButton.setVisibility(View.GONE);
                        chatWarningText.setText(R.string.chat_channel_warning_override);
                    }
                }

                // Losing focus closes the keyboard. onTabDisappear clears focus, so moving to
                // another tab also hides the keyboard.
                chatWarningInput.setOnFocusChangeListener((view, hasFocus) -> {
                    if (!hasFocus) {
                        hideKeyboard(view);
                    }
                });

                // With age input, the button starts enabled only when the field already holds
                // non-blank text. The watcher below keeps it in step as the user types.
                chatWarningButton.setEnabled(!channel.warningHasInput
                        || !TextUtils.isEmpty(chatWarningInput.getText().toString().trim()));
                chatWarningInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Only non-blank text enables the button: "   " trims to empty and keeps
                        // it disabled, while "1" enables it. The number itself is checked later,
                        // in the button handler.
                        chatWarningButton.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
                    }
                });

                // The history stays hidden, with no empty-list placeholder, while the warning is
                // up. The warning button handlers turn the empty view back on.
                chatHistory.setShowEmptyView(false);
                chatHistory.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onTabDisappear() {
        // Clearing focus fires the focus listener set in onResume, which hides the keyboard. The
        // null check covers a tab that disappears before its views were injected.
        super.onTabDisappear();
        if (chatWarningInput != null) {
            chatWarningInput.clearFocus();
        }
    }

    /*
     * Alliance chat fragment.
     */

    public static class AllyChatTabFragment extends PublicChatTabFragment {
        /**
         * Alliance tab. It only supplies the alliance observer, behaviour and the shared adapter,
         * and keeps the inherited warning button action.
         */
        @Override
        public ChatObserver createChatObserver() {
            return new AllyChatObserver();
        }

        @Override
        public TabUIBehaviour createTabUIBehaviour() {
            return new AllyChatBehaviour();
        }

        @Override
        public PublicChatCommonAdapter createPublicChatAdapter() {
            return new PublicChatAdapter();
        }
    }

    /*
     * Guild chat fragment.
     */

    public static class GuildChatTabFragment extends PublicChatTabFragment {
        @Override
        public ChatObserver createChatObserver() {
            return new GuildChatObserver();
        }

        @Override
        public TabUIBehaviour createTabUIBehaviour() {
            return new GuildChatBehaviour();
        }

        @Override
        public PublicChatCommonAdapter createPublicChatAdapter() {
            return new PublicChatAdapter();
        }

        /**
         * The guild tab's warning button does not acknowledge the warning. It opens the
         * newest-clubs screen and lets the history show its empty view again.
         */
        @Override
        public void onClickWarningButton() {
            startActivity(ActivityUtils.appIntent(GuildNewestCommonActivity.class));
            chatHistory.setShowEmptyView(true);
        }
    }

    /*
     * Global chat fragment.
     */

    public static class GlobalChatTabFragment extends PublicChatTabFragment {
        @Override
        public ChatObserver createChatObserver() {
            return new GlobalChatObserver();
        }

        @Override
        public TabUIBehaviour createTabUIBehaviour() {
            return new GlobalChatBehaviour();
        }

        @Override
        public PublicChatCommonAdapter createPublicChatAdapter() {
            return new PublicChatAdapter();
        }

        /**
         * With age input, the entered text is read as a whole number and compared with the
         * user_min_age resource. If the minimum were 18, "17" shows the age dialog and clears the
         * field, while "21" stores the acknowledgement and hides the warning. A channel without
         * input is acknowledged at once. In every case the history may show its empty view again.
         */
        @Override
        public void onClickWarningButton() {
            ChatChannel channel = core.techTree.getChatChannel(chatChannelId);
            if (channel.warningHasInput) {
                if (chatWarningInput == null ||
                        Integer.valueOf(chatWarningInput.getText().toString())
                                .intValue() < getResources().getInteger(R.integer.user_min_age)) {
                    // The dialog's button goes to startHomeUnsubscribe, which sends the user home
                    // with this channel marked for unsubscribing.
                    ActivityUtils.topImageAlertDialogInstance(getActivity(),
                            ActivityUtils.tr(R.string.chat_age_warning_title),
                            ActivityUtils.tr(R.string.chat_age_warning_message),
                            ActivityUtils.tr(R.string._ok).toString(),
                            ata.squid.common.R.drawable.icon_18_plus,
                            view -> startHomeUnsubscribe(view));

                    chatWarningInput.getText().clear();
                } else {
                    // Saving the acknowledgement in the chat channel settings is what allows later
                    // resumes to skip the warning for this channel.
                    core.publicChatStore.chatChannelSettings.acknowledgeWarningForChannel(
                            chatChannelId);
                    chatWarningView.setVisibility(View.GONE);
                }
            } else {
                core.publicChatStore.chatChannelSettings.acknowledgeWarningForChannel(chatChannelId);
                chatWarningView.setVisibility(View.GONE);
            }

            chatHistory.setShowEmptyView(true);
        }

        /**
         * Opens HomeActivity with the current channel id in the "unsubscribe_channel" extra. This
         * runs only from the under-age dialog.
         */
        private void startHomeUnsubscribe(View v) {
            Intent intent = new Intent(this.getContext(),
                    HomeActivity.class);
            intent.putExtra("unsubscribe_channel", chatChannelId);
            startActivity(intent);
        }
    }


    /*
     * The View Holders.
     */

    public static class PIMDChatCellViewHolder extends ChatCellViewHolder {
        /**
         * Regular chat cell. It adds an avatar with a badge to the common chat cell fields.
         */
        @Injector.InjectView(R.id.chat_item_avatar_container)
        public CircleAvatarIconWithBadge chatAvatar;
    }

    /**
     * Cell for system update messages, which are recognised by the "**UPDATE**" username. It shows
     * only text and a relative date.
     */
    public static class SystemChatCellViewHolder extends ViewHolder {
        @Injector.InjectView(R.id.chat_item_date)
        public TextView chatDate;
    }

    /**
     * Cell for club purchase notices. It shows the buyer's large avatar, the bought item or club
     * avatar, the name, the text and the date.
     */
    public static class ClubPurchaseChatCellViewHolder extends ViewHolder {
        @Injector.InjectView(R.id.chat_item_date)
        public TextView chatDate;

        @Injector.InjectView(R.id.chat_item_username)
        public UserNameTextView chatUsername;

        @Injector.InjectView(R.id.chat_item_item_image)
        public ImageView chatItemImage;

        @Injector.InjectView(R.id.chat_item_large_avatar)
        public ImageView chatLargeAvatar;
    }

    /*
     * PIMD Chat Adapter
     */

    public class PublicChatAdapter extends PublicChatCommonAdapter {

        /**
         * The layout array and the holder class array are parallel, so entry i of one belongs with
         * entry i of the other. getViewType returns one of these four classes, so changing one
         * array means changing the other in the same order. The list starts empty.
         */
        public PublicChatAdapter() {
            super(PublicChatTabFragment.this.getActivity(),
                    new int[] {
                            R.layout.club_announcement_message,
                            R.layout.club_purchase_message,
                            R.layout.chat_system_message,
                            R.layout.chat_public_item
                    },
                    new Class[] {
                            PublicChatTabCommonFragment.ClubAnnouncementChatCellViewHolder.class,
                            PublicChatTabFragment.ClubPurchaseChatCellViewHolder.class,
                            PublicChatTabFragment.SystemChatCellViewHolder.class,
                            PublicChatTabFragment.PIMDChatCellViewHolder.class
                    },
                    Lists.newArrayList());
        }

        @Override
        public Class<? extends ViewHolder> getViewType(int position) {
            // Positions outside the list, and an empty list, fall back to the regular chat cell
            // rather than throwing.
            if (contentList.isEmpty() || position < 0 || position >= contentList.size()) {
                return PublicChatTabFragment.PIMDChatCellViewHolder.class;
            }

            // The order of the checks decides the cell type. Announcements come first, then the
            // two purchase types, then the "**UPDATE**" username, and everything else is a regular
            // cell. bindView tests in the same order, so its casts match the holder created here.
            if (contentList.get(position) instanceof ClubAnnouncementMessage) {
                return PublicChatTabCommonFragment.ClubAnnouncementChatCellViewHolder.class;
            } else if (contentList.get(position).messageType == Message.GuildMessageType.PURCHASE_REWARD.type ||
                    contentList.get(position).messageType == Message.GuildMessageType.CLUB_AVATAR_PURCHASE.type) {
                return PublicChatTabFragment.ClubPurchaseChatCellViewHolder.class;
            } else if (contentList.get(position).username.equals("**UPDATE**")) {
                return PublicChatTabFragment.SystemChatCellViewHolder.class;
            } else {
                return PublicChatTabFragment.PIMDChatCellViewHolder.class;
            }
        }

        @Override
        public int getDefaultUsernameColor(Message cell) {
            // Item-details messages sit on their own item-details bubble with white text, so their
            // username colour is white as well. Otherwise bot messages and all other messages each
            // get their own fixed value.
            if (cell.messageType == Message.GuildMessageType.ITEM_DETAILS.type) {
                return 0xffffff;
            }
            return cell.isBotMessageType() ? 0x522374 : 0x1a1a1a;
        }

        /**
         * Returns a reused regular cell to plain text: the content image and card grid are hidden
         * and their drawables dropped. A holder last used for a sticker or game message would
         * otherwise keep showing its image or grid.
         */
        public void clearContent(PIMDChatCellViewHolder holder) {
            holder.chatItemContentImage.setVisibility(View.GONE);
            holder.content.setVisibility(View.VISIBLE);
            holder.gridView.setVisibility(View.GONE);
            holder.chatItemContentImage.setImageDrawable(null);
            holder.chatItemContentImage.setBackground(null);
        }

        @Override
        public void bindView(final int position,
                             final Message cell,
                             View view,
                             ViewGroup parent,
                             ViewHolder holder) {
            // The base bind fills the common announcement fields. Here the club avatar is added:
            // the avatar string is read as a number, and a null avatar gets the placeholder.
            // Tapping the row opens the club's profile.
            if (cell instanceof ClubAnnouncementMessage) {
                super.bindView(position, cell, view, parent, holder);
                final PublicChatTabCommonFragment.ClubAnnouncementChatCellViewHolder clubAnnouncementHolder = (PublicChatTabCommonFragment.ClubAnnouncementChatCellViewHolder)holder;
                final ClubAnnouncementMessage clubAnnouncementMessage = (ClubAnnouncementMessage)cell;
                if (clubAnnouncementMessage.guild_avatar != null) {
                    core.mediaStore.fetchGroupAvatarImage(
                            Integer.valueOf(clubAnnouncementMessage.guild_avatar),
                            ata.squid.common.R.drawable.placeholder_clubavatar,
                            clubAnnouncementHolder.guildAvatar);
                } else {
                    clubAnnouncementHolder.guildAvatar.setImageResource(ata.squid.common.R.drawable.placeholder_clubavatar);
                }

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getBaseActivity().startActivity(GuildProfileCommonActivity.viewProfile(v.getContext(), clubAnnouncementMessage.group_id));
                    }
                });
            } else if (cell.messageType == Message.GuildMessageType.PURCHASE_REWARD.type ||
                    cell.messageType == Message.GuildMessageType.CLUB_AVATAR_PURCHASE.type) {
                // Purchase cells skip the base bind and fill every field themselves.
                final PublicChatTabFragment.ClubPurchaseChatCellViewHolder purchaseHolder =
                        (PublicChatTabFragment.ClubPurchaseChatCellViewHolder)holder;
                core.mediaStore.fetchAvatarImage(cell.userData,
                        false,
                        purchaseHolder.chatLargeAvatar);
                // An itemId of 0 means no item, so a fixed drawable is shown. For a club avatar
                // purchase, itemId is loaded as a group avatar id and not as an item image.
                if (cell.itemId != 0) {
                    if (cell.messageType == Message.GuildMessageType.CLUB_AVATAR_PURCHASE.type) {
                        core.mediaStore.fetchGroupAvatarImage(cell.itemId,
                                ata.squid.common.R.drawable.placeholder_clubavatar,
                                purchaseHolder.chatItemImage);
                    } else {
                        core.mediaStore.fetchItemImage(cell.itemId, true, purchaseHolder.chatItemImage);
                    }
                } else {
                    purchaseHolder.chatItemImage.setImageResource(ata.squid.common.R.drawable.animation_pmail0001);
                }

                // Tapping the image opens the rewards screen for reward purchases and the item
                // details dialog for club avatar purchases. Tapping anywhere else on the row opens
                // the buyer's profile.
                if (cell.messageType == Message.GuildMessageType.PURCHASE_REWARD.type) {
                    purchaseHolder.chatItemImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(ActivityUtils.appIntent(RewardsCommonActivity.class));
                        }
                    });
                } else {
                    purchaseHolder.chatItemImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ItemDetailsCommonDialog.showItemDetails(cell.itemId, true, true, false,
                                    getFragmentManager(), true);
                        }
                    });
                }

                purchaseHolder.content.setText(Emoji.convertImageEmojiIfNeeded(cell.text));
                purchaseHolder.chatUsername.setText(cell.username);
                // The age is server time minus the message timestamp, shown as a fuzzy duration in
                // upper case. It uses the server clock, so the device clock plays no part.
                purchaseHolder.chatDate.setText(
                        Utility.formatFuzzyDuration(core.getCurrentServerTime() - cell.timestamp).toUpperCase());
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewProfileCommonActivity.startProfileActivity(v.getContext(), cell.userId);
                    }
                });
            } else if (cell.username.equals("**UPDATE**")) {
                SystemChatCellViewHolder systemChatViewHolder = (SystemChatCellViewHolder)holder;
                systemChatViewHolder.content.setText(Emoji.convertImageEmojiIfNeeded(cell.text));
                systemChatViewHolder.chatDate.setText(
                        Utility.formatFuzzyDuration(core.getCurrentServerTime() - cell.timestamp).toUpperCase());
            } else {
                // Regular message. The base bind sets the common fields and text, then
                // clearContent resets the media views so each branch below shows only what its
                // message type needs.
                super.bindView(position, cell, view, parent, holder);

                PIMDChatCellViewHolder viewHolder = (PIMDChatCellViewHolder)holder;
                clearContent(viewHolder);
                viewHolder.chatAvatar.setupAvatarAndBadge(cell.userId, cell.userData);

                // The bubble is chosen in this order: a pure red username colour (0xff0000) first,
                // then the player's own messages, then bot messages, then the default. The
                // item-details branch below sets its own bubble afterwards and overrides this
                // choice.
                final int color = cell.usernameRgb;
                if (color == 0xff0000) {
                    view.setBackgroundResource(ata.squid.common.R.drawable.chat_bubble_red);
                } else if (cell.userId == core.accountStore.getPlayer().userId) {
                    view.setBackgroundResource(ata.squid.common.R.drawable.chat_bubble_yellow);
                } else if (cell.isBotMessageType()) {
                    view.setBackgroundResource(ata.squid.common.R.drawable.chat_bubble_purple);
                } else {
                    view.setBackgroundResource(ata.squid.common.R.drawable.chat_bubble_white);
                }

                // Item details: avatar items are drawn in the avatar view and other items in the
                // item image view, and the unused view is hidden. Tapping either opens item
                // details for the current player.
                if (cell.messageType == Message.GuildMessageType.ITEM_DETAILS.type) {
                    Item item = core.techTree.getItem(cell.itemId);
                    if (item.getType() == Item.Type.AVATAR) {
                        viewHolder.chatItemImage.setVisibility(View.GONE);
                        core.mediaStore.fetchAvatarImage(3, cell.itemId, 0L, true, viewHolder.chatItemImageAvatar);
                        viewHolder.chatItemImageAvatar.setVisibility(View.VISIBLE);
                        viewHolder.chatItemImageAvatar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ItemDetailsCommonDialog.showItemDetails(
                                        cell.itemId,
                                        core.accountStore.getPlayer().userId,
                                        true,
                                        getFragmentManager());
                            }
                        });
                    } else {
                        viewHolder.chatItemImageAvatar.setVisibility(View.GONE);
                        core.mediaStore.fetchItemImage(cell.itemId, true, viewHolder.chatItemImage);
                        viewHolder.chatItemImage.setVisibility(View.VISIBLE);

                        viewHolder.chatItemImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ItemDetailsCommonDialog.showItemDetails(
                                        cell.itemId,
                                        core.accountStore.getPlayer().userId,
                                        true,
                                        getFragmentManager());
                            }
                        });
                    }
                    // White text suits the dark item-details bubble. The other branch restores the
                    // theme colours, because a reused cell could still hold white text.
                    viewHolder.content.setTextColor(Color.WHITE);
                    viewHolder.chatDate.setTextColor(Color.WHITE);

                    view.setBackgroundResource(ata.squid.common.R.drawable.chat_bubble_item_details);
                } else {
                    // Non-item messages hide both item views and set the normal text colours
                    // before any game or sticker content is added.
                    viewHolder.chatItemImage.setVisibility(View.GONE);
                    viewHolder.chatItemImageAvatar.setVisibility(View.GONE);
                    viewHolder.content.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_text_color));
                    viewHolder.chatDate.setTextColor(ContextCompat.getColor(getActivity(), R.color.very_dark_gray));

                    // A rock-paper-scissors result replaces the text with an image. It animates
                    // only when this message id is higher than the stored one: with 100 stored,
                    // message 105 animates and stores 105, and message 103 then shows the static
                    // image. Scrolling back to 105 also shows it static.
                    if (cell.messageType == Message.GuildMessageType.ROCK_PAPER_SCISSORS.type
                            && cell.info != null) {
                        viewHolder.chatItemContentImage.setVisibility(View.VISIBLE);
                        viewHolder.content.setVisibility(View.GONE);
                        SharedPreferences sharedPreferences = PreferenceManager
                                .getDefaultSharedPreferences(getContext());
                        final String animationId = String.format(LAST_ANIMATED_GUILD_MESSAGE_ID_KEY,
                                core.accountStore.getGuildInfo().guildId);
                        if (sharedPreferences.getInt(animationId, 0) < cell.id) {
                            if (cell.info.equals("rock")) {
                                viewHolder.chatItemContentImage
                                        .setBackgroundResource(R.drawable.rock_paper_scissors_animation_rock);
                            } else if (cell.info.equals("paper")) {
                                viewHolder.chatItemContentImage
                                        .setBackgroundResource(R.drawable.rock_paper_scissors_animation_paper);
                            } else if (cell.info.equals("scissors")) {
                                viewHolder.chatItemContentImage
                                        .setBackgroundResource(R.drawable.rock_paper_scissors_animation_scissors);
                            }

                            AnimationDrawable animationDrawable = (AnimationDrawable) viewHolder.chatItemContentImage
                                    .getBackground();
                            animationDrawable.start();
                            // apply saves the new high-water id in the background, so the next
                            // bind of this message will not animate again.
                            sharedPreferences.edit().putInt(animationId, cell.id).apply();
                        } else {
                            if (cell.info.equals("rock")) {
                                viewHolder.chatItemContentImage.setBackgroundResource(ata.squid.common.R.drawable.rock);
                            } else if (cell.info.equals("paper")) {
                                viewHolder.chatItemContentImage.setBackgroundResource(ata.squid.common.R.drawable.paper);
                            } else if (cell.info.equals("scissors")) {
                                viewHolder.chatItemContentImage.setBackgroundResource(ata.squid.common.R.drawable.scissors);
                            }
                        }
                    }

                    if (cell.messageType == Message.GuildMessageType.STICKER.type) {
                        // Sticker messages carry the item image id as text in info. It is read as
                        // a number, and the image is shown in place of the text.
                        String imageId = cell.info;
                        if (imageId != null) {
                            int integer = Integer.valueOf(imageId);

                            viewHolder.chatItemContentImage.setVisibility(View.VISIBLE);
                            viewHolder.content.setVisibility(View.GONE);

                            core.mediaStore.fetchItemImage(integer, false, viewHolder.chatItemContentImage);
                        }
                    }

                    // Playing-card and tarot messages show their cards in the grid, built from
                    // info. Like rock-paper-scissors, they check the shared per-guild key, and the
                    // adapter receives the animate flag.
                    if (cell.messageType == Message.GuildMessageType.CARD.type
                            || cell.messageType == Message.GuildMessageType.TAROT.type) {
                        if (cell.info != null) {
                            viewHolder.gridView.setVisibility(View.VISIBLE);
                            SharedPreferences sharedPreferences = PreferenceManager
                                    .getDefaultSharedPreferences(getContext());
                            final String animationId = String.format(LAST_ANIMATED_GUILD_MESSAGE_ID_KEY,
                                    core.accountStore.getGuildInfo().guildId);

                            boolean doAnimation = sharedPreferences.getInt(animationId, 0) < cell.id;

                            if (doAnimation) {
                                if (cell.messageType == Message.GuildMessageType.CARD.type) {
                                    viewHolder.gridView.setAdapter(
                                            new ChatGames.PlayingCardRecyclerAdapter(cell.info, true));
                                } else {
                                    viewHolder.gridView.setAdapter(
                                            new ChatGames.TarotCardRecyclerAdapter(cell.info, true, getFragmentManager()));
                                }
                                sharedPreferences.edit().putInt(animationId, cell.id).apply();
                            } else {
                                if (cell.messageType == Message.GuildMessageType.CARD.type) {
                                    viewHolder.gridView.setAdapter(new ChatGames.PlayingCardRecyclerAdapter(cell.info, false));
                                } else {
                                    viewHolder.gridView.setAdapter(new ChatGames.TarotCardRecyclerAdapter(cell.info, false, getFragmentManager()));
                                }
                            }

                            viewHolder.gridView.getAdapter().getItemCount();

                            viewHolder.content.setVisibility(View.GONE);
                        }
                    }
                }

                // The text already set by the base bind is run through ChatGames.parseMessage with
                // this message type, so each type can format its own text.
                viewHolder.content.setText(ChatGames.parseMessage(viewHolder.content.getText().toString(), cell.messageType));

                // Tapping a regular message opens the sender's profile.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewProfileCommonActivity.startProfileActivity(v.getContext(), cell.userId);
                    }
                });
            }
        }
    }
}
