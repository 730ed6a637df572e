/*
 * Models one chat line from the server and answers the chat UI's questions about it: whether it
 * may be previewed, whether it is a bot or system message, and how it sorts. equals compares by id
 * alone, while compareTo orders by timestamp alone. canPreview reads shared SquidApplication
 * state, so its answer depends on the tech tree and the chat settings at the time of the call.
 */
package ata.squid.core.models.chat;

import androidx.annotation.NonNull;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.core.stores.PublicChatStore;

import com.google.common.collect.ComparisonChain;

import java.util.Objects;

public class Message extends Model implements Comparable<Message> {
    public static final String SYSTEM_USERNAME = "**UPDATE**";

    /**
     * These codes are matched against messageType; no constant uses 4.
     */
    public enum GuildMessageType {
        TEXT(0),
        ITEM_DETAILS(1),
        PURCHASE_REWARD(2),
        CLUB_AVATAR_PURCHASE(3),
        ROLL_DICE(5),
        SPIN_BOTTLE(6),
        BOT(7),
        ROCK_PAPER_SCISSORS(8),
        STICKER(9),
        CARD(10),
        TAROT(11),
        ITALIC(12);

        public final int type;

        GuildMessageType(int type) {
            this.type = type;
        }
    }

    public int id;
    public String username;
    public long timestamp;
    public int region;

    @JsonModel.JsonKey("message") public String text;

    @JsonModel.Optional public int userId;
    @JsonModel.Optional public int usernameRgb;

    // Custom fields not present in json
    @JsonModel.NotJson public Channel channel;

    // used similarly to text (above), for chat cards and other things
    @JsonModel.Optional public int messageType;
    @JsonModel.Optional public int itemId;
    @JsonModel.Optional public String info;

    // used for loading in avatars
    @JsonModel.Optional public PlayerAvatar userData;

    public enum Channel {
        WORLD, GUILD, CLAN, PARTY
    }

    public boolean canPreview() {
        // With chat channels disabled, every message may be previewed. Otherwise the answer is
        // false for a PARTY or unset channel, for a channel the tech tree cannot resolve, for a
        // channel that still needs its warning, and for one the player is not subscribed to.
        if (SquidApplication.sharedApplication.chatChannelsEnabled) {
            ChatChannel previewChannel = null;
            if (channel == Channel.WORLD) {
                previewChannel = SquidApplication.sharedApplication.techTree.getChatChannelByGlobalChatRegion(region);
            } else if (channel == Channel.GUILD) {
                previewChannel = SquidApplication.sharedApplication.techTree.getGuildChatChannel();
            } else if (channel == Channel.CLAN) {
                previewChannel = SquidApplication.sharedApplication.techTree.getClanChatChannel();
            }

            PublicChatStore.ChatChannelSettings chatSettings = SquidApplication.sharedApplication.publicChatStore.chatChannelSettings;

            return previewChannel != null &&
                    !chatSettings.shouldWarnForChannel(previewChannel.chatChannelId) &&
                    chatSettings.isSubscribedToChannel(previewChannel.chatChannelId);
        }

        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (!(o instanceof Message)) {
            return false;
        }

        return this.id == ((Message) o).id;
    }

    public String getSenderString(String text) {
        return username;
    }

    /**
     * Spin bottle, bot and tarot messages, codes 6, 7 and 11, count as bot messages.
     */
    public boolean isBotMessageType() {
        return messageType == GuildMessageType.SPIN_BOTTLE.type
                || messageType == GuildMessageType.BOT.type
                || messageType == GuildMessageType.TAROT.type;
    }

    public boolean isSystemMessage() {
        // Any userId of 0 or below marks a system message, and 0 is the Java default for this
        // optional int; a sender named SYSTEM_USERNAME does too.
        return userId <= 0 || Objects.equals(username, SYSTEM_USERNAME);
    }

    @Override
    public int compareTo(@NonNull Message another) {
        // Messages with equal timestamps compare as 0 even when their ids differ.
        return ComparisonChain.start()
                .compare(this.timestamp, another.timestamp)
                .result();
    }
}
