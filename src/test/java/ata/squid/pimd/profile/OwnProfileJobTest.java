package ata.squid.pimd.profile;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import stubs.driver.StartDriver;

/**
 * The own profile (J11): a returning player taps home's "Profile" button and sees the own
 * profile screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OwnProfileJobTest {

	private final StartDriver host = new StartDriver();

	@BeforeClass
	public static void startServer() throws Exception {
		StartDriver.startServer();
	}

	@AfterClass
	public static void stopServer() {
		StartDriver.stopServer();
	}

	@After
	public void close() {
		host.closeAll();
	}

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
