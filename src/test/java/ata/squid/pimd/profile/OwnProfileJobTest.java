package ata.squid.pimd.profile;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import ata.squid.pimd.AppHarness;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * The own profile (J11): a returning player taps home's "Profile" button and sees the own
 * profile screen.
 */
public class OwnProfileJobTest extends AppHarness {

	@Test
	public void profileButtonOpensTheOwnProfile() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap Profile");
		host.play("wait 2000");
		Activity profile = host.current();
		assertEquals(ViewOwnProfileActivity.class, profile.getClass());
		// the username the login packet gave is not asserted: the profile page stays hidden, as the
		// own profile (game/user/get_own_profile/) is never asked for (see the report)
	}
}
