package ata.squid.pimd.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import ata.squid.pimd.AppHarness;
import ata.squid.pimd.R;
import ata.squid.pimd.social.WallActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.driver.StartDriver;

/**
 * Another player's profile: from home's Allies, an ally's Profile button opens their profile
 * (get_profile); Report, confirmed with a reason, reports them (report_inappropriate), and Wall
 * opens their wall; the reasons, and the custom reason asked for, stay on a rotation. The profile
 * counts their friends and followers, its Showcase opens the pager of their showcase, and a gift
 * of theirs shows who sent it.
 */
public class OtherProfileJobTest extends AppHarness {

	@Test
	public void allyProfileIsShownReportedAndLeadsToTheWall() {
		openAllyProfile();
		assertEquals(ViewProfileActivity.class, host.current().getClass());
		assertTrue(shows(host.current().getWindow().getDecorView(), "Robin Ally"));
		assertTrue(shows(host.current().getWindow().getDecorView(), "Library all day"));
		host.play("tap view_profile_social_report");
		host.play("tap Report");
		host.play("tap Spam");
		assertEquals("Player reported. Thank you.", ShadowToast.getTextOfLatestToast());
		host.play("tap view_profile_wall");
		assertEquals(WallActivity.class, host.current().getClass());
		assertEquals("Robin Ally", host.current().getTitle().toString());
	}

	@Test
	public void allyProfileShowsTheirShowcaseAndGifts() {
		openAllyProfile();
		assertEquals("2", ((TextView) host.current().findViewById(R.id.view_profile_friends)).getText().toString());
		assertEquals("2", ((TextView) host.current().findViewById(R.id.view_profile_follow)).getText().toString());
		host.play("tap view_profile_view_showcase");
		assertEquals(ScreenSlidePagerSortedActivity.class, host.current().getClass());
		assertTrue(shows("x1"));
		assertTrue(shows("x2"));
		// the ad library's terms dialog may have come up by now: continue, then back
		host.play("tap Continue");
		host.play("back");
		host.play("tap view_profile_gift_image");
		assertTrue(shows("From: Bruno"));
		assertTrue(shows("Acoustic Guitar"));
	}

	@Test
	public void reportReasonsStayAfterARotation() {
		openAllyProfile();
		host.play("tap view_profile_social_report");
		host.play("tap Report");
		host.play("rotate");
		assertTrue(shows("Choose a reason"));
		assertTrue(shows("Spam"));
	}

	@Test
	public void customReasonStaysAfterARotation() {
		openAllyProfile();
		host.play("tap view_profile_social_report");
		host.play("tap Report");
		host.play("tap \"Custom reason\"");
		host.play("rotate");
		assertTrue(shows("Custom reason"));
	}

	private void openAllyProfile() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap Allies");
		host.play("tap my_allies_item_profile_button");
		host.play("wait 1000");
	}
}
