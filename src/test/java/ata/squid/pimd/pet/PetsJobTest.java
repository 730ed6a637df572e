package ata.squid.pimd.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ata.squid.pimd.AppHarness;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.driver.StartDriver;

/**
 * Pets (J35): the drawer's Pets lists the player's pets (user_companions of the login packet); a
 * pet opens its screen (info), where it is fed (feed_pet: a feeding timer starts).
 */
public class PetsJobTest extends AppHarness {

	@Test
	public void drawerPetsOpensAPetWhichIsFed() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap actionbar_more");
		host.play("tap Pets");
		assertTrue(shows("Biscuit"));
		assertTrue(shows("Level 1"));
		host.play("tap Biscuit");
		assertEquals(PetActivity.class, host.current().getClass());
		assertTrue(shows("A loyal friend."));
		host.play("tap \"LEVEL UP\"");
		host.play("tap pet_feeding_upgrade_button");
		assertEquals("Started Feeding!", ShadowToast.getTextOfLatestToast());
		assertTrue(shows("SPEED UP"));
	}
}
