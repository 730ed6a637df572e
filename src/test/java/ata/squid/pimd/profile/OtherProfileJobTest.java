package ata.squid.pimd.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ata.squid.pimd.AppHarness;
import ata.squid.pimd.social.WallActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.driver.StartDriver;

/**
 * Another player's profile (J12): from home's Allies, an ally's Profile button opens their profile
 * (get_profile); Report, confirmed with a reason, reports them (report_inappropriate), and Wall
 * opens their wall.
 */
public class OtherProfileJobTest extends AppHarness {

	@Test
	public void allyProfileIsShownReportedAndLeadsToTheWall() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap Allies");
		host.play("tap my_allies_item_profile_button");
		host.play("wait 1000");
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
}
