package ata.squid.pimd.guild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import ata.squid.pimd.AppHarness;
import ata.squid.pimd.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.driver.StartDriver;

/**
 * Clubs from the home screen's "Club" button: a player without a club sees the non-member panel;
 * Find clubs lists clubs to view and join, and the joined club's members; Create club
 * buys a club whose president saves its description, promotes a member and gives them a title,
 * renames the club and stops applications; its settings dialogs show the club after a rotation;
 * the bought club's applicants and pending invites; a club's events, a war declared on it, the
 * wars to come and its history.
 */
public class GuildJobTest extends AppHarness {

	/** The player's own name as home shows it (a test before may have named the returning player). */
	private String me;

	private void openClub() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		me = ((TextView) host.current().findViewById(R.id.home_username)).getText().toString();
		host.play("tap Club");
		host.play("wait 2000");
		assertEquals(GuildProfileActivity.class, host.current().getClass());
		continueAdTerms();
	}

	/** Create club, from its screen: the player buys Study Buddies and sees its profile. */
	private void buyClub() {
		host.play("type guild_create_name Study Buddies");
		host.play("type guild_create_description We study together.");
		host.play("tap guild_create_button_gold");
		assertEquals(GuildProfileActivity.class, host.current().getClass());
	}

	/** The view with that id in the list row that shows the text. */
	private View inRow(String text, int id) {
		View row = find(host.current().getWindow().getDecorView(), text);
		while (row.findViewById(id) == null) {
			row = (View) row.getParent();
		}
		return row.findViewById(id);
	}

	/** The view with that id in the dialog shown over the screen. */
	private static View inDialog(int id) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog.findViewById(id) != null) {
				return dialog.findViewById(id);
			}
		}
		return null;
	}

	private static View find(View root, String text) {
		if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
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
	public void playerWithoutAGuildSeesTheNonMemberPanel() {
		openClub();
		assertEquals(View.VISIBLE, host.current().findViewById(R.id.guild_profile_non_member_panel).getVisibility());
		assertEquals(View.GONE, host.current().findViewById(R.id.guild_profile_member_panel).getVisibility());
	}

	@Test
	public void findAClubJoinItAndSeeItsMembers() {
		openClub();
		host.play("tap Find clubs");
		assertTrue(shows("Book Club"));
		host.play("tap guild_item_view_button");
		assertTrue(shows("You are not a member of this club."));
		host.play("tap guild_profile_join");
		host.play("tap ok");
		assertTrue(shows("You are a Full Member of this club."));
		host.play("tap Members");
		assertEquals(GuildMembersActivity.class, host.current().getClass());
		assertTrue(shows("1. Bruno"));
		assertTrue(shows("1. Carla"));
		assertTrue(shows("1. " + me));
		host.play("back");
		assertTrue(shows("You are a Full Member of this club."));
	}

	@Test
	public void createAClubThenPromoteAMemberAndStopApplications() {
		openClub();
		host.play("tap Create club");
		assertTrue(shows("500"));
		buyClub();
		assertTrue(shows("Study Buddies"));
		assertTrue(shows("You are the President of this club."));
		host.play("tap Edit");
		host.play("type guild_info_description We study late.");
		host.play("tap Save");
		assertEquals(GuildProfileActivity.class, host.current().getClass());
		assertTrue(shows("We study late."));

		host.play("tap Members");
		inRow("Carla", R.id.guild_member_manage).performClick();
		host.play("wait 500");
		host.play("tap guild_member_manage_change_role");
		inRow("Helps run the club.", R.id.select_button).performClick();
		host.play("wait 500");
		assertTrue(shows("Give this member a higher role?"));
		host.play("tap ok");
		host.play("back");
		assertEquals(GuildMemberManageActivity.class, host.current().getClass());
		assertEquals("Vice President", ((TextView) host.current().findViewById(R.id.guild_member_manage_role)).getText().toString());
		host.play("tap guild_member_manage_change_title");
		// a title over 90 characters holds Change title back
		host.play("type post_message_text " + "x".repeat(91));
		assertFalse(host.current().findViewById(R.id.post_message_send).isEnabled());
		host.play("type post_message_text Head of snacks");
		host.play("tap post_message_send");
		assertEquals("Head of snacks", ((TextView) host.current().findViewById(R.id.guild_member_manage_title)).getText().toString());

		host.play("back");
		host.play("back");
		host.play("tap Settings");
		host.play("tap guild_profile_change_name");
		assertTrue(shows("Rename for 5"));
		host.play("type edit_club_name Study Owls");
		host.play("tap accept_button");
		assertEquals(GuildManageActivity.class, host.current().getClass());
		assertEquals("Club name changed!", ShadowToast.getTextOfLatestToast());
		host.play("back");
		assertTrue(shows("Study Owls"));
		host.play("tap guild_policy_info_display");
		assertTrue(shows("Stop accepting join requests?"));
		host.play("tap ok");
		host.play("tap guild_policy_info_display");
		assertTrue(shows("Start accepting join requests?"));
	}

	@Test
	public void clubSettingsDialogsShowTheClubAfterARotation() {
		openClub();
		host.play("tap Create club");
		buyClub();
		host.play("tap Settings");
		host.play("tap guild_change_mincs_button");
		host.play("rotate");
		assertEquals("0", ((TextView) inDialog(R.id.min_combined_stats_input)).getText().toString());
		host.play("tap fragment_close");
		host.play("tap guild_join_policy_button");
		host.play("rotate");
		assertTrue(((Checkable) inDialog(R.id.radio_button_on_request)).isChecked());
		host.play("tap fragment_close");
		host.play("tap guild_auto_kick_button");
		host.play("rotate");
		assertTrue(((Checkable) inDialog(R.id.radio_button_never)).isChecked());
	}

	@Test
	public void boughtClubTakesAnApplicantRejectsOneAndCancelsAnInvite() {
		openClub();
		host.play("tap Create club");
		buyClub();
		assertEquals("2", ((TextView) host.current().findViewById(R.id.guild_profile_manage_applicants_badge)).getText().toString());
		host.play("tap Applicants");
		inRow("Dana", R.id.guild_applicant_accept).performClick();
		host.play("wait 500");
		assertEquals("Dana was accepted.", ShadowToast.getTextOfLatestToast());
		assertFalse(shows("Dana"));
		inRow("Evan", R.id.guild_applicant_reject).performClick();
		host.play("wait 500");
		assertEquals("Evan was rejected.", ShadowToast.getTextOfLatestToast());
		assertFalse(shows("Evan"));

		host.play("back");
		host.play("tap Invites");
		assertEquals(GuildInvitesActivity.class, host.current().getClass());
		assertTrue(shows("Gus"));
		// a pending invite can be cancelled, not sent again
		assertFalse(inRow("Fay", R.id.guild_send_invite_friend_button).isShown());
		inRow("Fay", R.id.guild_invited_user_cancel).performClick();
		host.play("wait 500");
		assertTrue(shows("Cancel invitation for Fay?"));
		host.play("tap ok");
		assertFalse(shows("Fay"));
		assertTrue(shows("Gus"));
	}

	@Test
	public void clubEventsWarsAndHistory() {
		openClub();
		host.play("tap Find clubs");
		host.play("tap guild_item_view_button");
		host.play("tap Events");
		assertEquals(GuildEventsActivity.class, host.current().getClass());
		assertTrue(shows("Rooftop Party"));
		host.play("tap \"Wars Now\"");
		assertTrue(shows("Book Club"));
		host.play("tap \"Wars Later\"");
		assertTrue(shows("Chess Club"));
		// the war Chess Club declared on Night Owls: View opens Night Owls
		inRow("Chess Club", R.id.guild_upcomingwar_view_right).performClick();
		host.play("wait 500");
		assertEquals(GuildProfileActivity.class, host.current().getClass());
		assertEquals("Night Owls", ((TextView) host.current().findViewById(R.id.guild_profile_name)).getText().toString());
		host.play("tap guild_profile_warstate");
		assertEquals(GuildWarStateActivity.class, host.current().getClass());
		host.play("tap war_declare_button");
		assertTrue(shows("One day of fights."));
		host.play("tap Medium");
		assertTrue(shows("Three days of fights."));
		host.play("tap Short");
		host.play("tap Declare war");
		assertEquals(GuildWarStateActivity.class, host.current().getClass());
		host.play("back");
		host.play("tap History");
		assertEquals(GuildHistoryActivity.class, host.current().getClass());
		host.play("tap Wars");
		assertTrue(shows("Chess Club"));
	}
}
