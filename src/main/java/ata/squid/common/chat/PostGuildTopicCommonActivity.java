/*
 * Lets the user post a guild's topic through the shared post-message screen. After login it sets
 * the title and relabels the send view, caps text at 180 characters and passes the text to the
 * public chat manager's guild-topic update, whose callback shows a progress string. The search key
 * opens the shared search screen with a context extra of 1.
 */
package ata.squid.common.chat;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.PostMessageActivity;
import ata.squid.common.R;
import ata.squid.common.SearchCommonActivity;
import ata.squid.core.models.chat.Topic;

import com.safedk.android.utils.Logger;

public class PostGuildTopicCommonActivity extends PostMessageActivity {

    static final int GUILD_ANNOUNCEMENT_MAX_LENGTH = 180;

    @Override
    public CharSequence getMessageTitle() {
        return ActivityUtils.trPlain(R.string.guild_topic_message_title);
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();
        setTitle(R.string.post_guild_topic_title);
        // The instanceof test is also false for a null lookup, so layouts with no such view, or
        // with a view that is not a TextView, are left as they are.
        if (findViewById(R.id.post_message_send) instanceof TextView) {
            ((TextView) findViewById(R.id.post_message_send)).setText("Post");
        }
    }
    
    @Override
    public boolean onSearchRequested() {
        Intent i = ActivityUtils.appIntent(SearchCommonActivity.class);
        i.putExtra("context", 1);
        startActivityLogged(this, i);
        return false;
        
    }

    @Override
    public void sendMessage(String msg) {
        // The callback is built with the translated "updating" string, which it shows while the
        // request runs.
        core.publicChatManager.updateGuildTopic(msg, new SendMessageCallback<Topic>(ActivityUtils.trPlain(R.string.post_guild_topic_updating)));
    }

    // Logs the call and starts the activity, skipping a null intent.
    public static void startActivityLogged(Context context, Intent intent) {
        // The log line is written before the null check, so it is written even when nothing is
        // started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    @Override
    public int getMaxMessageLength() {
        return GUILD_ANNOUNCEMENT_MAX_LENGTH;
    }
}
