/*
 * First taps start with no name and expects the name prompt. It then replays the new-player script
 * line by line through host.play and expects home to show the named player.
 */
package ata.squid.pimd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * The tutorial: a new player's first screen refuses an empty name; the README's new-player
 * start script (stubs/driver/new-player.txt) then carries the named player through the whole
 * tutorial to the home screen.
 */
public class TutorialJobTest extends AppHarness {

	@Test
	public void newPlayerGoesThroughTheTutorialToHome() throws Exception {
		StartDriver.player("new");
		host.launch();
		host.play("tap tutorial_choose_banner_start");
		assertTrue(shows("Please enter a name."));
		host.play("tap ok");

		// The settle property is set only while the script plays and is cleared in finally, so a
		// failing line does not leave it behind for later tests in the same JVM.
		System.setProperty("driver.settle", "600");
		try {
			for (String line : Files.readAllLines(Paths.get("stubs/driver/new-player.txt"))) {
				host.play(line);
			}
		} finally {
			System.clearProperty("driver.settle");
		}
		assertEquals(HomeActivity.class, host.current().getClass());
		assertEquals("Sam", ((TextView) host.current().findViewById(R.id.home_username)).getText().toString());
	}
}
