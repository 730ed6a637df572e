/*
 * Holds the three public chat lists in memory, each guarded by the store's own monitor. Readers
 * always get copies, so they can iterate without the lock. Every write merges under the lock
 * through addAll and then calls notifyChanged outside it, which tells the store's observers and
 * the preview observer. Guild unread state and channel choices are not held in memory: they are
 * read from and written to the default SharedPreferences under keys that include the current
 * player's id, so a player must be logged in before those helpers run. Guild unread observers are
 * notified separately, only when guild messages arrive, are read or are reset.
 */
package ata.squid.core.stores;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.chat.ChatChannel;
import ata.squid.core.models.chat.ClubAnnouncementMessage;
import ata.squid.core.models.chat.Message;
import ata.squid.core.models.chat.PlayerAnnouncement;
import ata.squid.core.models.chat.PublicChatPacket;
import ata.squid.core.models.chat.Topic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Set;

import org.json.JSONObject;

/**
 * Public chat kept on the client: world chat (with group announcements), guild chat, clan chat,
 * their topics and the paid player announcements. Filled by the chat poll, the chat push and the
 * messages the player sends; observers are told after every change.
 */
public class PublicChatStore extends Observable {
    /**
     * Each list keeps at most this many messages, trimmed only while the chat view sits at the
     * bottom so a player reading older messages does not see them disappear.
     */
    private static final int MAX_MESSAGES = 100;

    /**
     * Read or written only while holding the store's monitor; the inner helpers lock
     * PublicChatStore.this for the same reason.
     */
    private final List<Message> globalChat = new ArrayList<Message>();
    private final List<Message> guildChat = new ArrayList<Message>();
    private final List<Message> clanChat = new ArrayList<Message>();

    public final ChatChannelSettings chatChannelSettings = new ChatChannelSettings();
    /**
     * Notified on every notifyChanged, so it refreshes whenever any list changes.
     */
    private final PublicChatPreview preview = new PublicChatPreview();
    /**
     * Unlike the preview, it is notified only when guild messages arrive, are read or are reset,
     * not on every change.
     */
    private final UnreadGuildMessages guildUnread = new UnreadGuildMessages();

    /**
     * Replaced only when a packet carries a guild topic, and set back to null by resetGuildChat.
     */
    public Topic guildTopic;
    // null until a chat packet carries the topics; an empty list means the default topic
    public List<Topic> globalTopics;
    /**
     * Null until the first announcement arrives. After that it is kept sorted by
     * addPlayerAnnouncement and pruned of ended entries by getPlayerAnnouncements.
     */
    public List<PlayerAnnouncement> globalPlayerAnnouncements;

    /**
     * Volatile, so a change made on one thread is seen by addAll on the thread that merges
     * messages. While it is false, lists are not trimmed.
     */
    public volatile boolean viewReachedTheBottom = true;

    /**
     * Stays null until a JSON object carries a non-null chat_country_code.
     */
    public String chatCountryCode;

    public int globalChatCost = 0;
    public int clubAnnouncementCost = 0;
    /**
     * Tells the default zero costs apart from costs the server actually sent as 0.
     */
    public boolean hasLoadedChatCosts = false;

    /**
     * The latest messages for the mini chat preview, newest first.
     */
    public class PublicChatPreview extends Observable {
        private static final int PREVIEW_SIZE = 2;

        /**
         * The three lists are copied under the lock, and the filtering, sorting and cutting happen
         * outside it. With five messages that pass the filter, the two that sort first in reverse
         * order are returned.
         */
        public List<Message> getMessages() {
            List<Message> all = new ArrayList<Message>();
            synchronized (PublicChatStore.this) {
                all.addAll(globalChat);
                all.addAll(guildChat);
                all.addAll(clanChat);
            }
            // Blocked senders and messages that canPreview rejects are both left out of the
            // preview.
            Set<Integer> blocked = SquidApplication.sharedApplication.privacyManager.blockedUsers;
            List<Message> messages = new ArrayList<Message>();
            for (Message message : all) {
                if (!blocked.contains(message.userId) && message.canPreview()) {
                    messages.add(message);
                }
            }
            Collections.sort(messages, Collections.<Message>reverseOrder());
            // The sublist is copied so the caller does not hold a view into the larger filtered
            // list.
            return messages.size() > PREVIEW_SIZE ? new ArrayList<Message>(messages.subList(0, PREVIEW_SIZE)) : messages;
        }

        /**
         * Package-private, so only the store can trigger a preview refresh.
         */
        void changed() {
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Guild messages from other players that arrived after the guild chat was last read.
     */
    public class UnreadGuildMessages extends Observable {
        /**
         * Filled with the player's user id, so each player on the device keeps a separate
         * last-read id.
         */
        private static final String LAST_READ_KEY = "guild_chat_last_read_id_%d";

        public int getUnreadCount() {
            // Reads from preferences first; the list is scanned under the lock afterwards.
            int lastRead = getLastReadId();
            int ownUserId = SquidApplication.sharedApplication.accountStore.getPlayer().userId;
            int count = 0;
            synchronized (PublicChatStore.this) {
                for (Message message : guildChat) {
                    // The player's own messages never count. With last read 10 and messages 9, 11
                    // and 12, where 12 is the player's own, the count is 1.
                    if (message.id > lastRead && message.userId != ownUserId) {
                        count++;
                    }
                }
            }
            return count;
        }

        /**
         * Stores the highest guild message id held. It writes only when that id is larger than the
         * stored one, so the last-read id never moves back, for example after resetGuildChat
         * empties the list and the highest id is 0. Observers are told even when nothing was
         * written.
         */
        public void readGuildChat() {
            int lastId = 0;
            synchronized (PublicChatStore.this) {
                for (Message message : guildChat) {
                    lastId = Math.max(lastId, message.id);
                }
            }
            if (lastId > getLastReadId()) {
                prefs().edit().putInt(key(), lastId).apply();
            }
            changed();
        }

        private int getLastReadId() {
            // Defaults to 0, so before the first read every message with a positive id counts as
            // unread.
            return prefs().getInt(key(), 0);
        }

        private String key() {
            return String.format(LAST_READ_KEY, SquidApplication.sharedApplication.accountStore.getPlayer().userId);
        }

        void changed() {
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Which chat channels the player follows and which channel warnings were acknowledged, kept in
     * the default preferences per player.
     */
    public class ChatChannelSettings {
        /**
         * Both keys take the user id and then the channel id, so user 42 and channel 3 give
         * "chat_channel_subscribed_42_3".
         */
        private static final String SUBSCRIBED_KEY = "chat_channel_subscribed_%d_%d";
        private static final String WARNING_KEY = "chat_channel_warning_acknowledged_%d_%d";

        /**
         * Keeps the tech tree's order of available channels and leaves out those not followed.
         */
        public List<ChatChannel> getSubscribedChatChannels() {
            List<ChatChannel> channels = new ArrayList<ChatChannel>();
            for (ChatChannel channel : SquidApplication.sharedApplication.techTree.getAvailableChatChannels()) {
                if (isSubscribedToChannel(channel.chatChannelId)) {
                    channels.add(channel);
                }
            }
            return channels;
        }

        public boolean isSubscribedToChannel(int chatChannelId) {
            ChatChannel channel = SquidApplication.sharedApplication.techTree.getChatChannel(chatChannelId);
            // alwaysSubscribed overrides any stored choice. Without it, the stored choice wins,
            // and when there is none the channel's default applies.
            if (channel.alwaysSubscribed) {
                return true;
            }
            return prefs().getBoolean(key(SUBSCRIBED_KEY, chatChannelId), channel.defaultSubscribed);
        }

        /**
         * Returns false when the change is refused: a channel that is always followed cannot be
         * left.
         */
        public boolean setChannelSubscriptionStatus(int chatChannelId, boolean subscribed) {
            ChatChannel channel = SquidApplication.sharedApplication.techTree.getChatChannel(chatChannelId);
            if (channel.alwaysSubscribed && !subscribed) {
                return false;
            }
            // notifyChanged is the outer store's method, so the store's observers and the preview
            // are told of the change.
            prefs().edit().putBoolean(key(SUBSCRIBED_KEY, chatChannelId), subscribed).apply();
            notifyChanged();
            return true;
        }

        /**
         * The selection tab is worth showing only when some channel can be followed or left.
         */
        public boolean shouldShowChatChannelSelection() {
            for (ChatChannel channel : SquidApplication.sharedApplication.techTree.getAvailableChatChannels()) {
                if (!channel.alwaysSubscribed) {
                    return true;
                }
            }
            return false;
        }

        public boolean shouldWarnForChannel(int chatChannelId) {
            ChatChannel channel = SquidApplication.sharedApplication.techTree.getChatChannel(chatChannelId);
            // Once the warning is acknowledged, it is never shown again for this player and
            // channel, because nothing in this class clears the acknowledgement.
            return channel.warnOnFirstLoad() && !hasAcknowledgedWarningForChannel(chatChannelId);
        }

        public boolean hasAcknowledgedWarningForChannel(int chatChannelId) {
            return prefs().getBoolean(key(WARNING_KEY, chatChannelId), false);
        }

        public void acknowledgeWarningForChannel(int chatChannelId) {
            prefs().edit().putBoolean(key(WARNING_KEY, chatChannelId), true).apply();
            notifyChanged();
        }

        private String key(String format, int chatChannelId) {
            return String.format(format, SquidApplication.sharedApplication.accountStore.getPlayer().userId, chatChannelId);
        }
    }

    /**
     * All three helpers share the application's default preferences, so the key formats must stay
     * distinct.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(SquidApplication.sharedApplication);
    }

    public PublicChatPreview getPreviewObserver() {
        return preview;
    }

    public UnreadGuildMessages getGuildUnreadObserver() {
        return guildUnread;
    }

    /**
     * Merges one chat packet (poll answer or pushed chat) into the store.
     */
    public void updateFromPoll(JSONObject json) throws ModelException {
        // The packet is parsed before the lock is taken. If parsing throws ModelException, the
        // store is left unchanged and no observer is told.
        PublicChatPacket packet = Model.create(PublicChatPacket.class, json);

        synchronized (this) {
            // A null part means the packet did not carry it, so that list is left as it is. An
            // empty part adds nothing.
            if (packet.globalMessages != null) {
                addAll(globalChat, packet.globalMessages, Message.Channel.WORLD);
            }
            if (packet.groupAnnouncementMessages != null) {
                // Group announcements go into the world list too. addAll tells them apart from
                // world messages by their class.
                addAll(globalChat, packet.groupAnnouncementMessages, Message.Channel.WORLD);
            }
            if (packet.globalTopics != null) {
                // Replaces the whole topic list; an empty list from the server is kept as is.
                globalTopics = packet.globalTopics;
            }
            if (packet.guildChat != null) {
                addAll(guildChat, packet.guildChat, Message.Channel.GUILD);
            }
            if (packet.guildTopic != null) {
                guildTopic = packet.guildTopic;
            }
            if (packet.clanChat != null) {
                addAll(clanChat, packet.clanChat, Message.Channel.CLAN);
            }
            if (packet.globalPlayerAnnouncements != null) {
                for (PlayerAnnouncement announcement : packet.globalPlayerAnnouncements) {
                    addPlayerAnnouncement(announcement);
                }
            }
        }

        // Observers are told after the lock is released, so they run without holding it.
        notifyChanged();
        // Guild unread observers are told only when guild messages actually arrived.
        if (packet.guildChat != null && !packet.guildChat.isEmpty()) {
            guildUnread.changed();
        }
    }

    public void addGlobalChat(Message message) {
        synchronized (this) {
            // Goes through the same dedupe, sort and trim path as polled messages.
            addAll(globalChat, Collections.singletonList(message), Message.Channel.WORLD);
        }
        notifyChanged();
    }

    public void addGuildChat(Message message) {
        synchronized (this) {
            addAll(guildChat, Collections.singletonList(message), Message.Channel.GUILD);
        }
        notifyChanged();
    }

    public void addClanChat(Message message) {
        synchronized (this) {
            addAll(clanChat, Collections.singletonList(message), Message.Channel.CLAN);
        }
        notifyChanged();
    }

    public synchronized List<Message> getGlobalChat() {
        // A copy, so later merges do not change the caller's list.
        return new ArrayList<Message>(globalChat);
    }

    /**
     * World messages of the regions that make up the channel.
     */
    public synchronized List<Message> getGlobalChatForChannel(int chatChannelId) {
        // The channel comes from the tech tree, and a message is kept when its region is one of
        // the values in the channel's regionsMap. A null regionsMap gives an empty list.
        ChatChannel channel = SquidApplication.sharedApplication.techTree.getChatChannel(chatChannelId);
        List<Message> messages = new ArrayList<Message>();
        for (Message message : globalChat) {
            if (channel.regionsMap != null && channel.regionsMap.containsValue(message.region)) {
                messages.add(message);
            }
        }
        return messages;
    }

    /**
     * @param markRead also marks the guild chat as read
     */
    public List<Message> getGuildChat(boolean markRead) {
        List<Message> messages;
        synchronized (this) {
            // The copy is taken first, so marking as read covers at most the messages the caller
            // gets back.
            messages = new ArrayList<Message>(guildChat);
        }
        if (markRead) {
            // readGuildChat takes the store lock itself and notifies guild unread observers.
            guildUnread.readGuildChat();
        }
        return messages;
    }

    public synchronized List<Message> getClanChat() {
        return new ArrayList<Message>(clanChat);
    }

    /**
     * The announcements still running, ordered by id; ended ones are dropped.
     */
    public synchronized List<PlayerAnnouncement> getPlayerAnnouncements() {
        if (globalPlayerAnnouncements == null) {
            // A fresh list, so callers can change it freely.
            return new ArrayList<PlayerAnnouncement>();
        }
        long now = SquidApplication.sharedApplication.getCurrentServerTime();
        List<PlayerAnnouncement> running = new ArrayList<PlayerAnnouncement>();
        for (PlayerAnnouncement announcement : globalPlayerAnnouncements) {
            // An endDate of 0 never ends. An endDate equal to the current server time counts as
            // ended.
            if (announcement.endDate == 0 || announcement.endDate > now) {
                running.add(announcement);
            }
        }
        // Ended announcements are removed from the store itself, not only from the result, so this
        // getter changes stored state.
        globalPlayerAnnouncements = running;
        return new ArrayList<PlayerAnnouncement>(running);
    }

    public void updatePlayerAnnouncement(PlayerAnnouncement announcement) {
        synchronized (this) {
            addPlayerAnnouncement(announcement);
        }
        notifyChanged();
    }

    /**
     * Club announcements share the world list and are skipped here. The result is 0 when no other
     * world message is held.
     */
    public synchronized int getLastReceivedGlobalMessageId() {
        int lastId = 0;
        for (Message message : globalChat) {
            if (!(message instanceof ClubAnnouncementMessage)) {
                lastId = Math.max(lastId, message.id);
            }
        }
        return lastId;
    }

    /**
     * The counterpart of the world id: only club announcements count, and the result is 0 when
     * none is held.
     */
    public synchronized int getLastReceivedGroupAnnouncementId() {
        int lastId = 0;
        for (Message message : globalChat) {
            if (message instanceof ClubAnnouncementMessage) {
                lastId = Math.max(lastId, message.id);
            }
        }
        return lastId;
    }

    /**
     * The stored last-read id in preferences is kept, so guild unread counts continue from it once
     * messages return.
     */
    public void resetGuildChat() {
        synchronized (this) {
            guildChat.clear();
            guildTopic = null;
        }
        notifyChanged();
        guildUnread.changed();
    }

    /**
     * The messages of the list whose senders are not in the blocked set.
     */
    public List<Message> removeBlockedUsers(Set<Integer> blockedUsers, List<Message> messages) {
        // Builds a new list and leaves the input unchanged.
        List<Message> kept = new ArrayList<Message>();
        for (Message message : messages) {
            if (!blockedUsers.contains(message.userId)) {
                kept.add(message);
            }
        }
        return kept;
    }

    /**
     * Drops the stored messages of every player the privacy manager has blocked.
     */
    public void purgeBlockedUsers() {
        Set<Integer> blocked = SquidApplication.sharedApplication.privacyManager.blockedUsers;
        synchronized (this) {
            // The lists are final fields, so each one is cleared and refilled in place instead of
            // being replaced.
            for (List<Message> list : new List[] { globalChat, guildChat, clanChat }) {
                List<Message> kept = removeBlockedUsers(blocked, list);
                list.clear();
                list.addAll(kept);
            }
        }
        notifyChanged();
    }

    /**
     * Takes the chat region's country code from a login packet or a send answer, when present.
     */
    public void updateChatCountryCode(JSONObject json) {
        // A missing or null chat_country_code keeps the previous code. A null json is ignored.
        if (json != null && json.has("chat_country_code") && !json.isNull("chat_country_code")) {
            chatCountryCode = json.optString("chat_country_code");
        }
    }

    /**
     * Takes the speaker costs of world chat and club announcements from the price info answer.
     */
    public void updateChatCosts(JSONObject json) {
        // optInt falls back to the current value, so an answer that has only global_chat_cost
        // leaves clubAnnouncementCost unchanged.
        globalChatCost = json.optInt("global_chat_cost", globalChatCost);
        clubAnnouncementCost = json.optInt("club_announcement_cost", clubAnnouncementCost);
        // Set even when neither key was present, since the answer arrived.
        hasLoadedChatCosts = true;
        notifyChanged();
    }

    /**
     * Adds names from a locked copy of the world list to the caller's set.
     */
    public void addGlobalNamestoSet(Set<String> names) {
        addNames(getGlobalChat(), names);
    }

    public void addGlobalChannelNamesToSet(Set<String> names, int chatChannelId) {
        addNames(getGlobalChatForChannel(chatChannelId), names);
    }

    public void addGuildNamestoSet(Set<String> names) {
        // false, so collecting names does not mark the guild chat as read.
        addNames(getGuildChat(false), names);
    }

    public void addClanNamestoSet(Set<String> names) {
        addNames(getClanChat(), names);
    }

    private static void addNames(List<Message> messages, Set<String> names) {
        for (Message message : messages) {
            // System messages and messages with no username are skipped; the set removes duplicate
            // names.
            if (!message.isSystemMessage() && message.username != null) {
                names.add(message.username);
            }
        }
    }

    /**
     * Adds messages not held yet (same id), keeps the list in time order and trims it.
     */
    private void addAll(List<Message> list, List<? extends Message> messages, Message.Channel channel) {
        // Callers hold the store lock, so the list does not change during the scan.
        for (Message message : messages) {
            // The channel is set on every incoming message, including duplicates that are then
            // dropped.
            message.channel = channel;
            // Message.equals compares ids, but a club announcement and a world message may share
            // an id, so the class must match too.
            boolean held = false;
            for (Message existing : list) {
                if (existing.id == message.id && existing.getClass() == message.getClass()) {
                    held = true;
                    break;
                }
            }
            if (!held) {
                list.add(message);
            }
        }
        // Uses Message's natural order, which the preview reverses to show newest first.
        Collections.sort(list);
        if (viewReachedTheBottom && list.size() > MAX_MESSAGES) {
            // The first entries in sort order are removed. With 130 messages, the first 30 go and
            // 100 remain. When the view is not at the bottom, the list may grow past 100 until a
            // later add happens with the view at the bottom.
            list.subList(0, list.size() - MAX_MESSAGES).clear();
        }
    }

    private void addPlayerAnnouncement(PlayerAnnouncement announcement) {
        if (globalPlayerAnnouncements == null) {
            globalPlayerAnnouncements = new ArrayList<PlayerAnnouncement>();
        }
        // Replaces any announcement equal to the new one (by its equals) with the new copy, then
        // re-sorts the list.
        globalPlayerAnnouncements.remove(announcement);
        globalPlayerAnnouncements.add(announcement);
        Collections.sort(globalPlayerAnnouncements);
    }

    /**
     * Tells the store's observers and then the preview. Guild unread observers are notified
     * separately by the callers that need it.
     */
    private void notifyChanged() {
        setChanged();
        notifyObservers();
        preview.changed();
    }
}
