package ata.squid.pimd.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ata.squid.pimd.AppHarness;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * Public chat (J19): the home screen's mini chat opens the public chat, which shows another player's
 * message from the chat poll; two messages typed and sent go to the server stand-in and both show
 * in the chat list.
 */
public class PublicChatJobTest extends AppHarness {

	@Test
	public void messagesSentAndPolledShowInTheList() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap mini_chat");
		host.play("wait 2000");
		assertEquals(PublicChatActivity.class, host.current().getClass());
		assertTrue(shows("Anyone up for a party?"));
		host.play("type chat_text_entry_view Hello club");
		host.play("tap chat_send_button");
		host.play("type chat_text_entry_view Second message");
		host.play("tap chat_send_button");
		host.play("wait 1000");
		assertTrue(shows("Hello club"));
		assertTrue(shows("Second message"));
	}
}
