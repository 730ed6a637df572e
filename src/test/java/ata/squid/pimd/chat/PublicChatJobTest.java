/*
 * Opens the public chat from home's mini chat and checks that a polled message is among the chat
 * rows. It then sends two messages and checks that both are there after a wait. messages gathers
 * the text of every shown view with the id chat_item_text, so the checks use contains and do not
 * depend on row order or on other rows.
 */
package ata.squid.pimd.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.squid.pimd.AppHarness;
import ata.squid.pimd.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * Public chat: the home screen's mini chat opens the public chat, which shows another player's
 * message from the chat poll; two messages typed and sent go to the server stand-in and both show
 * in the chat list, whatever else the list holds and in whichever row.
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
		assertTrue(messages().contains("Anyone up for a party?"));
		host.play("type chat_text_entry_view Hello club");
		host.play("tap chat_send_button");
		host.play("type chat_text_entry_view Second message");
		host.play("tap chat_send_button");
		host.play("wait 1000");
		assertTrue(messages().contains("Hello club"));
		assertTrue(messages().contains("Second message"));
	}

	/** The texts of the chat rows on the screen (not the entry field, not the mini chat). */
	private List<String> messages() {
		List<String> texts = new ArrayList<>();
		collect(host.current().getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// Matching on the row id keeps out the entry field and the mini chat; isShown leaves out
		// rows inside a hidden parent.
		if (view.isShown() && view.getId() == R.id.chat_item_text) {
			texts.add(((TextView) view).getText().toString());
		}
		// Children are walked even when the parent matched, and for a view that is not a ViewGroup
		// the loop condition stops at once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}
}
