/*
 * Opens a player's profile, taps an item's cell with tapItem, and checks the details dialog that
 * comes up. The first test uses the returning player through openProfile and checks the texts, the
 * Use button and its toast. The second logs in another account first and checks the pillow's stats
 * and title layout.
 */
package ata.squid.pimd.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import ata.squid.core.models.player.PlayerItem;
import ata.squid.pimd.AppHarness;
import ata.squid.pimd.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.driver.StartDriver;

/**
 * Item details: an item of the own profile's grid opens its details (name, description,
 * count, and the stats of an item that has them: Max's Pillow); an owned look that is not in use can
 * be put on from there (change_avatar). Only owned looks get that button.
 */
public class ItemDetailsJobTest extends AppHarness {

	@Test
	public void ownedLookIsShownAndPutOn() {
		openProfile();
		// 102 is the Campus Look, as the checks below show.
		tapItem(102);
		assertTrue(shows("Campus Look"));
		assertTrue(shows("Another first look for a new student."));
		assertTrue(shows("You own 1"));
		host.play("tap Use");
		assertEquals("Photo changed!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void otherItemsShowTheirStatsAndGetNoUseButton() {
		// Logs in as a different account, one whose items include the pillow with stats.
		logIn("Max", "secret");
		host.play("wait 3000");
		host.play("tap Profile");
		host.play("wait 1000");
		// 801 is the pillow, as the checks below show.
		tapItem(801);
		assertTrue(shows("Pillow"));
		assertTrue(shows("You own 2"));
		// the stats are laid out (each in its centring RelativeLayout), not only set
		TextView strength = ShadowDialog.getLatestDialog().findViewById(R.id.strength);
		assertEquals("+ 5", strength.getText().toString());
		// isLaidOut is true only once a layout pass has placed the view, so a stat that was set
		// but never laid out fails here.
		assertTrue(strength.isLaidOut());
		// the pop-up is wide enough for its texts: the item's name on one line
		assertEquals(1, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getLineCount());
		// Both labels are looked for anywhere on screen, and neither may show.
		assertFalse(shows("Use"));
		assertFalse(shows("Equip"));
	}

	private void openProfile() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap Profile");
		host.play("wait 1000");
	}

	/** Taps the cell of the item in the profile's item grid. */
	private void tapItem(int itemId) {
		// Only the cells on screen are child views, so an item scrolled out of view has no cell
		// and is not clicked.
		GridView grid = host.current().findViewById(R.id.view_own_profile_item_grid);
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Child i shows the adapter item at getFirstVisiblePosition() + i; for example, child
			// 0 of a grid scrolled to position 4 is item 4. The cast expects PlayerItem entries.
			if (((PlayerItem) grid.getAdapter().getItem(grid.getFirstVisiblePosition() + i)).id == itemId) {
				grid.getChildAt(i).performClick();
			}
		}
		// Half a second for the details dialog to appear.
		host.play("wait 500");
	}
}
