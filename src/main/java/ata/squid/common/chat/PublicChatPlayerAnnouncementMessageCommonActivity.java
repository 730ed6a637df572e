/*
 * Composes a paid world announcement. After login it reads the expected price and uptime from the
 * launching intent's extras. Sending asks for confirmation and then passes the text, price and
 * uptime to the message manager. On a successful result it sets RESULT_SEND_ANNOUNCEMENT so the
 * calling activity can tell a post went out, then continues the base callback handling.
 */
package ata.squid.common.chat;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.PostMessageActivity;
import ata.squid.common.R;

public class PublicChatPlayerAnnouncementMessageCommonActivity extends PostMessageActivity {
    /**
     * RESULT_FIRST_USER is the first result code Android leaves for apps, so this value cannot
     * clash with RESULT_OK or RESULT_CANCELED.
     */
    public static int RESULT_SEND_ANNOUNCEMENT = Activity.RESULT_FIRST_USER;
	private int expectedPrice;
	private int expectedUptime;
	
    @Override
    public CharSequence getMessageTitle() {
        return ActivityUtils.tr(R.string.chat_public_world_announcement_confirm);
    }
    
    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
    	super.onLogin();
    	
		// The intent must carry extras; a missing key reads as 0 through getInt's default.
		Bundle bundle = getIntent().getExtras();

		expectedPrice = bundle.getInt("expected_price");
		expectedUptime = bundle.getInt("expected_uptime");
		
		setTitle(R.string.chat_player_announcement_title);
        if (findViewById(R.id.post_message_send) instanceof TextView) {
            ((TextView) findViewById(R.id.post_message_send)).setText("Post");
        }
    }


	@Override
	public void sendMessage(final String msg) {
        ActivityUtils.showConfirmationDialog(
                this,
                ActivityUtils.tr(R.string.chat_public_world_announcement_dialog),
                R.string.chat_public_world_announcement_confirm,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Skipped when ActivityManager reports an automated test monkey, so no
                        // paid announcement goes out during such runs.
                        if (!ActivityManager.isUserAMonkey()) {
                            core.messageManager.
									sendGlobalPlayerAnnouncement(msg,
										expectedPrice,
										expectedUptime,
										new SendMessageCallback<Void>(ActivityUtils.tr(R.string.chat_player_announcement_publishing)) {
                                            @Override
                                            public void onResult(Void result) throws RemoteClient.FriendlyException {
                                                // Set before super.onResult so the result code is
                                                // already in place if that handling ends the
                                                // activity.
                                                setResult(RESULT_SEND_ANNOUNCEMENT);
                                                super.onResult(result);
                                            }
                                        }
                            );
                        }
                    }
                });

    }


}
