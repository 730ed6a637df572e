/*
 * Shows a topic message without letting the user post. The title comes from the message_title
 * extra and is null when the extra is absent. After login the footer is hidden, the length limit
 * is 0 and sendMessage ignores its text.
 */
package ata.squid.common.chat;

import android.view.View;

import ata.core.clients.RemoteClient;
import ata.squid.common.PostMessageActivity;

/**
 * Read-only view of a topic message.
 *
 */
public class ViewTopicCommonActivity extends PostMessageActivity {
    public static final String INTENT_MESSAGE_TITLE = "message_title";

    @Override
    public CharSequence getMessageTitle() {
        if (getIntent().hasExtra(INTENT_MESSAGE_TITLE)) {
            return getIntent().getStringExtra(INTENT_MESSAGE_TITLE);
        } else {
            return null;
        }
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();
        // Hiding the footer removes the posting controls from view, so the screen only shows the
        // message.
        footer.setVisibility(View.GONE);
    }

    @Override
    public int getMaxMessageLength() {
        return MAX_LENGTH;
    }

    static final int MAX_LENGTH = 0;

    /**
     * Does nothing, so any send that reaches it has no effect.
     */
    @Override
    public void sendMessage(String msg) {
    }
}
