package ata.squid.pimd.chat;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import ata.squid.pimd.AppHarness;
import ata.squid.pimd.R;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * Public chat (J19): the home screen's mini chat opens the public chat; a message typed and sent
 * goes to the server stand-in and shows in the chat list.
 */
public class PublicChatJobTest extends AppHarness {

	@Test
	public void messageSentFromThePublicChatShowsInTheList() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap mini_chat");
		host.play("wait 2000");
		host.play("type chat_text_entry_view Hello club");
		host.play("tap chat_send_button");
		host.play("wait 2000");
		assertEquals(PublicChatActivity.class, host.current().getClass());
		TextView text = host.current().findViewById(R.id.chat_item_text);
		assertEquals("Hello club", text.getText().toString());
	}
}
