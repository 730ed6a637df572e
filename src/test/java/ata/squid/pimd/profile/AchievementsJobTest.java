/*
 * Walks a returning player from launch through home's Profile to the achievements list, then into
 * two achievement detail screens, checking the activity class after each navigation and the texts
 * each screen shows. The single test depends on its order: the list is checked before any detail
 * opens, and the return from the first detail goes through the Continue and back steps before the
 * second entry is tapped.
 */
package ata.squid.pimd.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import ata.squid.common.profile.ViewAchievementDetailsCommonActivity;
import ata.squid.common.profile.ViewAchievementsCommonActivity;
import ata.squid.pimd.AppHarness;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * Achievements: home's "Profile" shows the achievement the login packet gave
 * (user_achievements), and its "view more" link opens the achievements screen, which lists it
 * unlocked (from get_user_achievements) under its section, the others locked; a tap on one opens
 * its details (the tech tree gives each its level rewards).
 */
public class AchievementsJobTest extends AppHarness {

	@Test
	public void profileAchievementsLinkListsTheAchievementsAndOpensTheirDetails() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap Profile");
		host.play("wait 1000");
		host.play("tap view_profile_view_more_achievements");
		// The exact class comparison fails on a subclass as well as on a different screen.
		assertEquals(ViewAchievementsCommonActivity.class, host.current().getClass());
		View screen = host.current().getWindow().getDecorView();
		assertTrue(shows(screen, "General"));
		assertTrue(shows(screen, "Finish the tutorial."));
		assertTrue(shows(screen, "Alchemist"));

		// The entry is tapped by its visible label; the text checked on its details is the same
		// one seen in the list.
		host.play("tap Freshman");
		assertEquals(ViewAchievementDetailsCommonActivity.class, host.current().getClass());
		assertTrue(shows("Finish the tutorial."));
		// the ad library's terms dialog may have come up by now: continue, then back
		host.play("tap Continue");
		host.play("back");
		// The second detail is checked by its text with the To earn prefix.
		host.play("tap Alchemist");
		assertEquals(ViewAchievementDetailsCommonActivity.class, host.current().getClass());
		assertTrue(shows("To earn: Mix your first potion."));
	}
}
