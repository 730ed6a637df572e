/*
 * PublicChatChannelActivity builds the chat tabs and header buttons. getTabFragments, getTabKey
 * and setupTabButtons each read the subscribed channel list by position, so tab, button and key
 * stay aligned only while that list is unchanged between these calls. Header buttons are kept by
 * channel key in NavigationTabButtonSelector. updateTabButtons selects one button and scrolls the
 * header to it, and guildUnreadChanged writes unread badges onto the guild tabs. The entry field
 * toggles between regular and party (guild ad) styling, and a counter appears as the text nears
 * the length limit.
 */
package ata.squid.pimd.chat;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import ata.common.NavigationTabButton;
import ata.common.PagedHorizontalScrollView;
import ata.core.activity.Injector;
import ata.core.activity.ObserverActivity;
import ata.squid.common.BaseActivity;
import ata.squid.common.chat.PublicChatChannelCommonActivity;
import ata.squid.common.chat.PublicChatTabCommonFragment;
import ata.squid.common.widget.SquidTokenAutoCompleteTextView;
import ata.squid.core.models.chat.ChatChannel;
import ata.squid.core.models.guild.GuildMember.GuildMemberRole;
import ata.squid.core.stores.PublicChatStore;
import ata.squid.pimd.R;
import ata.squid.pimd.content_settings.ContentSettingsUtil;
import ata.squid.pimd.widget.ClubAnnouncementDialog;

import com.qwerjk.better_text.MagicTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Public chat with one tab per subscribed chat channel, followed by the channel selection tab
 * when some channel can be followed or left.
 */
public class PublicChatChannelActivity extends PublicChatChannelCommonActivity {
    /**
     * Label for every tab position past the subscribed channels, which can only be the selection
     * tab.
     */
    private static final String CHAT_SELECTION_TAB_NAME = "Channels";

    /**
     * Created in setupTabButtons; updateTabButtons and guildUnreadChanged read it, so they need
     * setupTabButtons to have run.
     */
    private NavigationTabButtonSelector buttonSelector;

    @Injector.InjectView(R.id.chat_text_counter)
    public MagicTextView chatTextCounter;

    @Injector.InjectView(R.id.chat_header_scroll_view)
    public PagedHorizontalScrollView chatHeaderScrollView;

    ImageButton chatButton;
    ImageView chatTextBackground;
    ImageView avatarView;
    SquidTokenAutoCompleteTextView textView;

    /**
     * Set true by setupTabButtons and cleared by the next updateTabButtons, which therefore posts
     * only its first scroll.
     */
    private boolean navBarFirstLoad = false;

    /**
     * Guild and clan channels get dedicated fragments and every other type gets the global one;
     * the selection tab is appended last, so its position equals the subscribed count.
     */
    private List<TabFactory> getTabFragments() {
        List<TabFactory> tabFragmentList = new ArrayList<>();
        for (ChatChannel channel : core.publicChatStore.chatChannelSettings.getSubscribedChatChannels()) {
            // A fresh Bundle per channel, so each tab carries its own channel id along with the
            // shared moderator flag.
            Bundle extras = new Bundle();
            extras.putBoolean(PublicChatTabCommonFragment.ARG_IS_MODERATOR, isModerator);
            extras.putInt(PublicChatTabCommonFragment.ARG_CHAT_CHANNEL_ID, channel.chatChannelId);
            switch (channel.channelType) {
                case CHATCHANNEL_GUILD:
                    tabFragmentList.add(new TabFactory(PublicChatTabFragment.GuildChatTabFragment.class, extras));
                    break;
                case CHATCHANNEL_CLAN:
                    tabFragmentList.add(new TabFactory(PublicChatTabFragment.AllyChatTabFragment.class, extras));
                    break;
                default:
                    tabFragmentList.add(new TabFactory(PublicChatTabFragment.GlobalChatTabFragment.class, extras));
                    break;
            }
        }
        if (core.publicChatStore.chatChannelSettings.shouldShowChatChannelSelection()) {
            tabFragmentList.add(new TabFactory(ChatChannelSelectionTabFragment.class));
        }
        return tabFragmentList;
    }

    /**
     * The button key of a tab: the channel id, or CHAT_SELECTION_CHAT_CHANNEL for the selection tab.
     */
    private int getTabKey(int position) {
        List<ChatChannel> channels = core.publicChatStore.chatChannelSettings.getSubscribedChatChannels();
        // With two subscribed channels, positions 0 and 1 return their channel ids and position 2
        // returns CHAT_SELECTION_CHAT_CHANNEL; any larger position also maps to the selection key.
        if (position < channels.size())
            return channels.get(position).chatChannelId;
        return CHAT_SELECTION_CHAT_CHANNEL;
    }

    @Override
    public boolean canSendGuildAd() {
        // Guild ads need the parent's permission and a role other than guest, pending or none.
        if (super.canSendGuildAd() && playerRole != GuildMemberRole.PIMD_GUEST
                && playerRole != GuildMemberRole.PENDING && playerRole != GuildMemberRole.NONE_VALUE) {
            return true;
        }
        return false;
    }

    @Override
    public boolean showChatWarnings() {
        return true;
    }

    @Override
    public void findChatButton() {
        chatButton = (ImageButton)findViewById(R.id.chat_send_button);
    }

    @Override
    public TabPager getTabFragmentAdapter() {
        return new TabPager(getTabFragments());
    }

    /**
     * Chat entry and send button follow the channel; the entry stays off while social features are
     * disabled, as onLogin leaves it.
     */
    @Override
    public void setChatEnabled(boolean enabled) {
        // The send button follows only the enabled flag, while the entry also stays off when
        // social features are disabled.
        chatEntry.setEnabled(enabled && !ContentSettingsUtil.getSocialFeaturesDisabled());
        sendButton.setEnabled(enabled);
    }

    @Override
    public void onLogin() {
        super.onLogin();
        setTitle("Chat");

        // Instantiate our variables.
        textView = (SquidTokenAutoCompleteTextView) findViewById(R.id.chat_text_entry_view);
        chatTextBackground = (ImageView)findViewById(R.id.chat_text_background);
        avatarView = (ImageView) findViewById(R.id.chat_avatar_icon);

        // Continue common initialization.
        super.initialize();

        // Create our observer that updates the unread badge counter when the guild message unread counter changes.
        observe(core.publicChatStore.getGuildUnreadObserver(),guildUnreadChanged);
        // Called once right away, so the badges show the current unread count before any change is
        // observed.
        guildUnreadChanged.onUpdate(core.publicChatStore.getGuildUnreadObserver(), null);

        // Update the text counter based on the chat entry text.
        updateTextCounter(chatEntry.getText());

        // Update the text chat counter on text changes.
        chatEntry.addTextChangedListener(new TextWatcher()  {
            @Override
            public void afterTextChanged(Editable s) {
                updateTextCounter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {};

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {};
        });
    }

    @Override
    public void setParty() {
        chatButton.setImageResource(R.drawable.chat_ad_button);
        // Switching to party mode clears the typed text and loads the guild's avatar, with the
        // club placeholder until it arrives.
        textView.setText("");
        textView.setHintTextColor(getResources().getColor(R.color.darker_gray_text));
        textView.setTextColor(getResources().getColor(R.color.white));
        chatTextBackground.setImageResource(R.drawable.chat_text_club_ad_bg);
        core.mediaStore.fetchGroupAvatarImage(core.accountStore.getGuildInfo().guildAvatarId, ata.squid.common.R.drawable.placeholder_clubavatar, avatarView);
        super.setParty();
    }

    @Override
    public void setRegular() {
        chatButton.setImageResource(R.drawable.chat_send_button);
        textView.setText("");
        // With social features disabled, the hint explains why the entry is off instead of
        // inviting input.
        if (ContentSettingsUtil.getSocialFeaturesDisabled()) {
            textView.setHint(R.string.social_features_disabled_short);
        } else {
            textView.setHint(R.string.chat_input_hint);
        }
        textView.setHintTextColor(getResources().getColor(R.color.darker_gray_text));
        textView.setTextColor(getResources().getColor(R.color.black));
        chatTextBackground.setImageResource(R.drawable.chat_text_normal_bg);
        core.mediaStore.fetchAvatarImage(core.accountStore.getPlayer().getPlayerAvatar(), true, avatarView);
        super.setRegular();
    }

    @Override
    public void setupTabButtons() {
        navBarFirstLoad = true;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Each header button is a third of the screen width, so three tabs are visible; a 1080 px
        // wide screen gives 360 px buttons and pages.
        int width = metrics.widthPixels / 3;

        buttonSelector = new NavigationTabButtonSelector();
        chatHeaderScrollView.setPageWidth(width);

        // The count comes from the pager's adapter, so header buttons match the fragments built by
        // getTabFragments.
        int tabCount = viewPager.getAdapter().getCount();
        chatHeaderScrollView.setNumPages(tabCount);
        chatHeader.setPadding(0, 0, 0, 0);

        List<ChatChannel> channels = core.publicChatStore.chatChannelSettings.getSubscribedChatChannels();
        for (int i = 0; i < tabCount; i++) {
            NavigationTabButton button = new NavigationTabButton(this);
            // Positions past the channel list get the selection tab label, matching the order used
            // in getTabFragments.
            button.setText(i < channels.size() ? channels.get(i).name : CHAT_SELECTION_TAB_NAME);
            button.setBadgeValue(0);
            button.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));

            // A per-iteration copy of i, so each button opens its own page.
            final int chatTab = i;
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    viewPager.setCurrentItem(chatTab);
                }
            });

            chatHeader.addView(button);
            // Buttons are stored by key, so two tabs sharing a key would leave only the last
            // button in the selector.
            buttonSelector.addButton(getTabKey(i), button);
        }
    }

    @Override
    public void updateGuildUnreadBadge() {
        guildUnreadChanged.onUpdate(core.publicChatStore.getGuildUnreadObserver(), null);
    }

    @Override
    public void updateTabButtons() {
        int index = viewPager.getCurrentItem();
        buttonSelector.selectButtonWithKey(getTabKey(index));

        // Scrolling to the page before the selected tab leaves it in the middle of the three
        // visible; selecting tab 3 scrolls to page 2, so tabs 2, 3 and 4 show.
        final int destinationPage = index - 1;

        if (navBarFirstLoad) {
            // On the first update the scroll is queued on the view, so it runs after the buttons
            // just added have been laid out.
            chatHeaderScrollView.post(new Runnable() {
                public void run() {
                    chatHeaderScrollView.smoothScrollToPage(destinationPage);
                }
            });
        }
        else {
            chatHeaderScrollView.smoothScrollToPage(destinationPage);
        }
        navBarFirstLoad = false;
    }

    public void updateTextCounter(Editable text) {
        // numChars is the number of characters left; the counter appears only when that falls
        // below CHAT_COUNTER_THRESHOLD, and then shows typed count over MAX_CHAT_LENGTH.
        int numChars = MAX_CHAT_LENGTH - text.length();
        int ctrVisibility = View.GONE;
        if (numChars < CHAT_COUNTER_THRESHOLD) {
            ctrVisibility = View.VISIBLE;
            chatTextCounter.setText(String.format("%d/%d", text.length(), MAX_CHAT_LENGTH));
        }

        chatTextCounter.setVisibility(ctrVisibility);
    }

    @Override
    public ClubAnnouncementDialog showClubAnnouncementDialog(Activity activityContext, CharSequence message, View.OnClickListener acceptOnClickListener, View.OnClickListener rejectOnClickListener) {
        ClubAnnouncementDialog result = new ClubAnnouncementDialog(activityContext);
        // Builds the screen's own dialog type, then hands it to the shared overload for content
        // and listeners.
        showClubAnnouncementDialog(result, activityContext, message, acceptOnClickListener, rejectOnClickListener);
        return result;
    }

    @Override
    public boolean hideBarOnLandscape() {
        return false;
    }

    /**
     * The unread count goes on the guild channel's tab, and reads 0 while that tab is shown.
     */
    private ObserverActivity.Observes<PublicChatStore.UnreadGuildMessages> guildUnreadChanged = new BaseActivity.BaseObserves<PublicChatStore.UnreadGuildMessages>() {
        @Override
        public void onUpdate(PublicChatStore.UnreadGuildMessages store, Object metadata) {
            // The current channel is read once per update; its guild tab always shows 0.
            ChatChannel current = getCurrentChatChannel();
            for (int i = 0; i < buttonSelector.buttons.size(); i++) {
                int key = buttonSelector.buttons.keyAt(i);
                // The selection tab and non-guild channels are skipped; every other key must
                // resolve in the tech tree, or reading its type fails.
                if (key == CHAT_SELECTION_CHAT_CHANNEL
                        || core.techTree.getChatChannel(key).channelType != ChatChannel.ChatChannelType.CHATCHANNEL_GUILD)
                    continue;
                if (current != null && current.chatChannelId == key) {
                    buttonSelector.buttons.valueAt(i).setBadgeValue(0);
                }
                else {
                    buttonSelector.buttons.valueAt(i).setBadgeValue(store.getUnreadCount());
                }
            }
        }
    };

    /**
     * Holds the header buttons by tab key; a SparseArray iterates in key order, not tab order.
     */
    public class NavigationTabButtonSelector {
        SparseArray<NavigationTabButton> buttons;

        private NavigationTabButtonSelector() {
            buttons = new SparseArray<NavigationTabButton>();
        }

        public void addButton(int key, NavigationTabButton tab) {
            buttons.put(key, tab);
        }

        public NavigationTabButton getButtonWithKey(int key) {
            return buttons.get(key);
        }

        /**
         * Selects the button whose key matches and deselects all others; an unknown key leaves
         * none selected.
         */
        public void selectButtonWithKey(int key) {
            for (int i = 0; i < buttons.size(); i++) {
                int buttonKey = buttons.keyAt(i);
                NavigationTabButton b = buttons.valueAt(i);
                b.setSelected(buttonKey == key);
            }
        }
    }
}
