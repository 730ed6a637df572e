/*
 * Opens the drawer's pet list as the returning player, opens one pet, and runs three actions on
 * its screen in order. It renames the pet with a name longer than the field allows, starts feeding
 * from the level-up page, and applies a skin from the style page. Each action is checked by its
 * toast or by what the screen then shows.
 */
package ata.squid.pimd.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import ata.squid.pimd.AppHarness;
import ata.squid.pimd.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.driver.StartDriver;

/**
 * Pets: the drawer's Pets lists the player's pets (user_companions of the login packet); a
 * pet opens its screen (info), where it is renamed (a name over the field's limit is cut), fed
 * (feed_pet: a feeding timer starts) and styled with a skin it owns (user_companion_skins).
 */
public class PetsJobTest extends AppHarness {

	@Test
	public void drawerPetsOpensAPetWhichIsRenamedFedAndStyled() {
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
		host.play("tap Rename");
		// The typed name runs past the field's limit; the checks below accept the kept prefix of
		// 31 characters, ending at Campus.
		host.play("type \"Enter a new name\" Sir Biscuit the Third of Campus Hall Row");
		host.play("tap Rename");
		assertEquals("Name changed!", ShadowToast.getTextOfLatestToast());
		// the title shows the name as the field cut it
		assertTrue(shows("Sir Biscuit the Third of Campus"));
		assertFalse(shows("Hall Row"));
		host.play("tap \"LEVEL UP\"");
		// The feeding button sits on the level-up page, so LEVEL UP is tapped first.
		host.play("tap pet_feeding_upgrade_button");
		assertEquals("Started Feeding!", ShadowToast.getTextOfLatestToast());
		assertTrue(shows("SPEED UP"));
		host.play("tap STYLE");
		host.play("tap pet_item_container");
		// Exactly one outfit cell is laid out for this pet's owned skins.
		assertEquals(1, ((RecyclerView) host.current().findViewById(R.id.pet_outfit_grid)).getChildCount());
		// isShown is true only if the banner and all its ancestors are visible.
		assertTrue(host.current().findViewById(R.id.pet_outfit_banner).isShown());
	}
}
