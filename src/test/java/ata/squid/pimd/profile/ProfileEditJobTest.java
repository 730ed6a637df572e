/*
 * Edits the status message, username and photo from the own profile reached through a shared
 * helper, then checks the limits on status and name length. Each edit returns to the own profile,
 * where the next one starts, so the steps of the first test must run in order. The photo part
 * reads view holders from the gallery's RecyclerView, which exist only for positions that have
 * been laid out.
 */
package ata.squid.pimd.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ata.squid.common.profile.SetStatusMessageCommonActivity;
import ata.squid.pimd.AppHarness;
import ata.squid.pimd.R;
import ata.squid.pimd.store.ChangeUsernameActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.driver.StartDriver;

/**
 * Status message, username and photo, each from the own profile: a status sent
 * (set_status_message) and a new name (change_username) show on the profile; the photo screen
 * saves the other owned look (change_avatar), the recommended looks first and marked.
 */
public class ProfileEditJobTest extends AppHarness {

	@Test
	public void statusUsernameAndPhotoAreSaved() {
		openProfile();
		host.play("tap view_profile_status_container");
		assertEquals(SetStatusMessageCommonActivity.class, host.current().getClass());
		// the empty message: Send stays off
		assertFalse(host.current().findViewById(R.id.post_message_send).isEnabled());
		// Once text is typed, Send is enabled and sending returns to the own profile with the new
		// status.
		host.play("type post_message_text Cramming all night");
		host.play("tap post_message_send");
		assertEquals(ViewOwnProfileActivity.class, host.current().getClass());
		assertTrue(shows("Cramming all night"));

		host.play("tap view_own_profile_change_username");
		host.play("type points_store_change_username_text Sam");
		host.play("tap points_store_change_username_accept_button");
		// The username is read from the current activity, so the change-username screen must have
		// closed back to the own profile for this id to resolve.
		assertEquals("Sam", ((TextView) host.current().findViewById(R.id.view_profile_username)).getText().toString());

		host.play("tap view_own_profile_change_photo");
		assertEquals(ChangePhotoActivity.class, host.current().getClass());
		// the recommended looks (get_recommended_avatars) come first, marked hot
		RecyclerView gallery = host.current().findViewById(R.id.change_photo_recyclerview);
		// findViewHolderForAdapterPosition returns null for a position not laid out, so position 0
		// is read before any scroll and position 1 only after scrolling and a wait.
		assertTrue(gallery.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.marketplace_item_hot_icon).isShown());
		// the gallery scrolled to its second look, which is picked, then Use
		gallery.scrollToPosition(1);
		host.play("wait 100");
		// The second look's item view is clicked directly to pick it before the select button
		// saves it.
		gallery.findViewHolderForAdapterPosition(1).itemView.performClick();
		host.play("tap change_photo_select_button");
		assertEquals("Photo changed!", ShadowToast.getTextOfLatestToast());
		assertEquals(ViewOwnProfileActivity.class, host.current().getClass());
	}

	@Test
	public void tooLongStatusAndNameAreHeldBack() {
		openProfile();
		host.play("tap view_profile_status_container");
		// One character past the limit: the counter reads 90 minus the length, 90 - 91 = -1, and
		// Send stays off.
		host.play("type post_message_text " + "a".repeat(91));
		assertFalse(host.current().findViewById(R.id.post_message_send).isEnabled());
		assertEquals("-1", ((TextView) host.current().findViewById(R.id.post_message_chars_left)).getText().toString());
		// Back leaves the status screen without sending, returning to the own profile.
		host.play("back");
		host.play("tap view_own_profile_change_username");
		assertEquals(ChangeUsernameActivity.class, host.current().getClass());
		// Twenty letters are typed but the field keeps the first sixteen, so the name is capped at
		// 16 and the counter reads 0.
		host.play("type points_store_change_username_text abcdefghijklmnopqrst");
		assertEquals("abcdefghijklmnop", ((TextView) host.current().findViewById(R.id.points_store_change_username_text)).getText().toString());
		assertTrue(shows("0 characters left"));
	}

	/**
	 * Shared start: a returning player, launch, then home's Profile, leaving the own profile in
	 * front.
	 */
	private void openProfile() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap Profile");
		host.play("wait 1000");
	}
}
