/*
 * Shows a two-line preview of the latest public chat messages and a badge with the unread guild
 * chat count, inside a layout it inflates into itself. The hosting ObserverActivity takes the
 * observers built by getListener and getUnreadListener and feeds them store updates, and each
 * update writes straight into the views. composePreview turns one message into the text of one
 * line. The previewLoaded flag, shared across updates, keeps the first fill from blinking.
 */
package ata.squid.common.widget;

import android.content.Context;
import android.text.SpannedString;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.core.activity.ObserverActivity;
import ata.core.clients.RemoteClient;
import ata.squid.common.R;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.chat.ChatChannel;
import ata.squid.core.models.chat.Message;
import ata.squid.core.stores.PublicChatStore;

import java.util.List;

public class MiniChatView extends LinearLayout {

    /**
     * Set after the first preview update, so only later updates start the blink animation.
     */
    private boolean previewLoaded = false;
    private TextView minichatPreviewLine1;
    private TextView minichatPreviewLine2;
    private View guildBadge;
    private TextView guildBadgeNumber;

    public MiniChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.mini_chat, this, true);
        minichatPreviewLine1 = (TextView)findViewById(R.id.mini_chat_previews1);
        minichatPreviewLine2 = (TextView)findViewById(R.id.mini_chat_previews2);
        guildBadge = findViewById(R.id.guild_chat_badge);
        // The badge number view may be missing from the inflated layout, and then the field stays
        // null. The local variable shadows the field, which is why the assignment uses this.
        View guildBadgeNumber = findViewById(R.id.guild_chat_badge_number);
        if (guildBadgeNumber != null) {
            this.guildBadgeNumber = (TextView)guildBadgeNumber;
        }
    }

    public ObserverActivity.Observes<PublicChatStore.PublicChatPreview> getListener(ObserverActivity baseActivity) {
        return baseActivity.new Observes<PublicChatStore.PublicChatPreview>() {
            @Override
            public void onUpdate(PublicChatStore.PublicChatPreview preview, Object source) {
                // Update the minichat preview
                List<Message> messages = preview.getMessages();
                // Message 0 goes to the first line and message 1 to the second. With one message
                // the second line shows the empty-chat text, and with none both lines do.
                if (messages.size() > 0) {
                    SpannedString chat = Emoji.convertImageEmojiIfNeeded(composePreview(messages.get(0)));
                    minichatPreviewLine1.setText(chat);
                }
                else {
                    minichatPreviewLine1.setText(R.string.chat_empty_message);
                }
                if (messages.size() >= 2) {
                    SpannedString chat = Emoji.convertImageEmojiIfNeeded(composePreview(messages.get(1)));
                    minichatPreviewLine2.setText(chat);
                }
                else {
                    minichatPreviewLine2.setText(R.string.chat_empty_message);
                }

                // animate chat on new messages
                if (messages.size() > 0 && previewLoaded) {
                    // Reached only when the list is non-empty and an earlier update already filled
                    // the lines. One Animation instance is started on both lines so they blink
                    // together.
                    Animation animation = AnimationUtils.loadAnimation(SquidApplication.sharedApplication, R.anim.blink_text);
                    minichatPreviewLine1.startAnimation(animation);
                    minichatPreviewLine2.startAnimation(animation);
                }
                previewLoaded = true;
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {}
        };
    }

    public ObserverActivity.Observes<PublicChatStore.UnreadGuildMessages> getUnreadListener(ObserverActivity baseActivity) {
        return baseActivity.new Observes<PublicChatStore.UnreadGuildMessages>() {
            @Override
            public void onUpdate(PublicChatStore.UnreadGuildMessages preview, Object source) {
                // Update the guild chat badge
                int count = preview.getUnreadCount();
                // A count of zero or less hides the badge. The number is rewritten only while the
                // badge is shown, so a hidden badge keeps its last value.
                if (count>0) {
                    guildBadge.setVisibility(VISIBLE);
                    guildBadgeNumber.setText(Integer.toString(count));
                } else {
                    guildBadge.setVisibility(GONE);
                }
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {}
        };
    }


    /**
     * Builds "[channel] sender: text". World messages use the localized world label, or the
     * lowercase name of the region's chat channel from the tech tree when chat channels are
     * enabled and one is found. Guild and clan messages use their own labels, and any other
     * channel gives "[] ".
     */
    public String composePreview(Message message) {
        CharSequence channel = "";
        if ( message.channel == Message.Channel.WORLD ) {
            channel = ActivityUtils.trPlain(R.string.chat_channel_desc_world);
            if (SquidApplication.sharedApplication.chatChannelsEnabled) {
                ChatChannel chatChannel = SquidApplication.sharedApplication.techTree.getChatChannelByGlobalChatRegion(message.region);
                if (chatChannel != null) {
                    channel = chatChannel.name.toLowerCase();
                }
            }
        }
        else if ( message.channel == Message.Channel.GUILD ) {
            channel = ActivityUtils.trPlain(R.string.chat_channel_desc_guild);
        }
        else if ( message.channel == Message.Channel.CLAN ) {
            channel = ActivityUtils.trPlain(R.string.chat_channel_desc_clan);
        }

        channel = "[" + channel + "] ";

        // The localized guild label is what is passed to getSenderString. How the sender text uses
        // it is decided inside Message.
        String nonGuildInvitationNoticeGuildName = ActivityUtils.trPlain(R.string.chat_channel_desc_guild).toString();

        return channel + message.getSenderString(nonGuildInvitationNoticeGuildName) + ": " + message.text;
    }

}
