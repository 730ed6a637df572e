/*
 * Each test first runs openSocialHub, which starts a returning player, launches the app, records
 * the home screen's user name in me and opens the social hub. The tests then drive the screens
 * through host.play commands and check what they show; me is later read as a post's author and as
 * part of a group title. The row helpers find a view by its exact text, climb to the nearest
 * ancestor holding a given id and click that view, so a button is taken from the row of the named
 * friend.
 */
package ata.squid.pimd.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.squid.pimd.AppHarness;
import ata.squid.pimd.R;
import ata.squid.pimd.profile.ViewProfileActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.driver.StartDriver;

/**
 * The social hub from the action bar's social action: friends, followers and the inbox, the
 * wall, gifts, private and group conversations; the player search from the
 * battle list.
 */
public class SocialJobTest extends AppHarness {

	/** The player's own name as home shows it (a test before may have named the returning player). */
	private String me;

	/**
	 * Every test calls this first, because it sets me and leaves the hub as the current activity.
	 */
	private void openSocialHub() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		// The name is read on home, before the social action leaves it, so later checks match
		// whatever name the player has at this point.
		me = ((TextView) host.current().findViewById(R.id.home_username)).getText().toString();
		host.play("tap actionbar_social");
		host.play("wait 2000");
		// The ad terms, if they are still due, can come up over the hub, so they are passed before
		// the activity is checked.
		continueAdTerms();
		assertEquals(SocialActivity.class, host.current().getClass());
	}

	/** The view with that id in the list row that shows the text. */
	private View inRow(String text, int id) {
		// If no view shows exactly that text, find returns null and the next line throws a
		// NullPointerException, which fails the test.
		View row = find(host.current().getWindow().getDecorView(), text);
		// The loop climbs from the matched text through its parents, and the first ancestor whose
		// subtree holds the id counts as the row; with Bruno, the gift button comes from Bruno's
		// row and not from Carla's.
		while (row.findViewById(id) == null) {
			row = (View) row.getParent();
		}
		return row.findViewById(id);
	}

	private void tapInRow(String text, int id) {
		// The click goes straight to the view rather than through a command, and the wait lets the
		// screen it opens settle.
		inRow(text, id).performClick();
		host.play("wait 1500");
	}

	/**
	 * The search is depth first in child order, and the first text that matches exactly and
	 * case-sensitively wins; the result is null when nothing matches.
	 */
	private static View find(View root, String text) {
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void friendsFollowersInboxAndPlayerSearch() {
		openSocialHub();
		host.play("tap social_tab_friends_button");
		assertTrue(shows("Bruno"));
		assertTrue(shows("Carla"));
		// Filtering by "Bru" keeps Bruno and drops Carla, which the next check confirms.
		host.play("type social_friends_search_bar Bru");
		assertFalse(shows("Carla"));
		host.play("tap social_friends_tab_followers");
		assertTrue(shows("Dana"));
		host.play("tap social_tab_inbox_button");
		assertEquals("See you at the party", ((TextView) host.current().findViewById(R.id.inbox_item_message)).getText().toString());

		// Back leaves the hub for home, which holds the Battle list entry the search starts from.
		host.play("back");
		host.play("tap Battle list");
		host.play("tap battle_search_button");
		host.play("type search_player_key Robin Ally");
		host.play("tap Search players");
		host.play("wait 1500");
		assertEquals(ViewProfileActivity.class, host.current().getClass());
		assertTrue(shows("Robin Ally"));
	}

	@Test
	public void wallPostShowsWithItsAuthor() {
		openSocialHub();
		assertTrue(shows("Welcome to campus!"));
		// an empty post is not sent: Post stays disabled until there is text
		assertFalse(host.current().findViewById(R.id.wall_send_button).isEnabled());
		host.play("type wall_text_entry_view Hello wall");
		host.play("tap wall_send_button");
		host.play("wait 1000");
		// Both reads go through the new post's row, so the author and the date belong to "Hello
		// wall" and not to the earlier welcome post.
		assertEquals(me, ((TextView) inRow("Hello wall", R.id.wall_post_username)).getText().toString());
		assertEquals("just now", ((TextView) inRow("Hello wall", R.id.wall_post_date)).getText().toString());
	}

	@Test
	public void giftRequestsShowAndAGiftIsSent() {
		openSocialHub();
		host.play("tap social_tab_gifts_button");
		assertTrue(shows("A gift for you"));
		host.play("tap gift_item_accept");
		assertTrue(shows("No gifts yet."));
		assertFalse(shows("A gift for you"));
		host.play("tap social_tab_friends_button");
		tapInRow("Bruno", R.id.friend_list_gift_button);
		assertEquals(SendGiftActivity.class, host.current().getClass());
		// The player starts with 10 and has 9 after one gift, while the send screen stays on top.
		assertEquals("10", ((TextView) host.current().findViewById(R.id.send_gift_nobility)).getText().toString());
		host.play("tap Energy Refill");
		// a message over 90 characters holds Send back
		host.play("type send_gift_detail_message " + "x".repeat(91));
		assertFalse(host.current().findViewById(R.id.send_gift_detail_send).isEnabled());
		host.play("type send_gift_detail_message For you");
		host.play("tap send_gift_detail_send");
		host.play("wait 1000");
		assertEquals(SendGiftActivity.class, host.current().getClass());
		assertEquals("9", ((TextView) host.current().findViewById(R.id.send_gift_nobility)).getText().toString());
	}

	@Test
	public void privateThenGroupConversation() {
		openSocialHub();
		host.play("tap social_tab_inbox_button");
		host.play("tap inbox_item_username");
		assertEquals(PrivateChatActivity.class, host.current().getClass());
		assertTrue(shows("See you at the party"));
		assertTrue(shows("Bring snacks"));
		host.play("type private_chat_entry Hi Bruno");
		host.play("tap private_chat_send_button");
		host.play("type private_chat_entry See you there");
		host.play("tap private_chat_send_button");
		assertTrue(shows("Hi Bruno"));
		assertTrue(shows("See you there"));

		host.play("back");
		host.play("tap New conversation");
		// no friend picked: nothing is created
		host.play("tap new_conversation_confirm_button");
		assertTrue(shows("The conversation could not be created."));
		host.play("tap ok");
		// Each checkbox is clicked within its friend's row, which picks both friends for the
		// group.
		tapInRow("Bruno", R.id.friend_list_edit_checkbox);
		tapInRow("Carla", R.id.friend_list_edit_checkbox);
		host.play("tap new_conversation_confirm_button");
		host.play("wait 1500");
		assertEquals(GroupChatActivity.class, host.current().getClass());
		// The title lists the picked friends and then the player's own name.
		assertTrue(shows("Bruno, Carla, " + me));
		assertTrue(shows("Group hug!"));
		host.play("type private_chat_entry Hi both");
		host.play("tap private_chat_send_button");
		host.play("type private_chat_entry Study at eight?");
		host.play("tap private_chat_send_button");
		assertTrue(shows("Hi both"));
		assertTrue(shows("Study at eight?"));
	}

	@Test
	public void newConversationShowsFriendsReloadedOnOpening() {
		openSocialHub();
		// the friend list the hub loaded goes stale: New conversation loads it again
		ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
		host.play("tap social_tab_inbox_button");
		host.play("tap New conversation");
		// The wait gives the friend list that New conversation requests time to arrive before
		// Bruno is looked for.
		host.play("wait 1500");
		assertTrue(shows("Bruno"));
	}
}
