/*
 * Logs in as a player who owns an attack item, goes through the allies list to an ally's profile,
 * and attacks. ItemSelectActivity must open, picking the item must show its +5 bonus, and Continue
 * must lead to AttackActivity with a won result.
 */
package ata.squid.pimd.fight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ata.squid.pimd.AppHarness;

import org.junit.Test;

/**
 * Item picker: a player who owns an attack item (Max, a named player of the stand-in) attacks
 * from another player's profile; the picker lists the item, picking it adds its bonus, and the
 * attack is sent with it and shows its result.
 */
public class ItemPickerJobTest extends AppHarness {

	@Test
	public void attackFromAProfileTakesThePickedItem() {
		logIn("Max", "secret");
		host.play("wait 3000");
		host.play("tap Allies");
		host.play("tap my_allies_item_profile_button");
		host.play("wait 1000");
		host.play("tap bt_attack");
		host.play("tap action_select_attack");
		assertEquals(ItemSelectActivity.class, host.current().getClass());
		host.play("tap item_select_item_container");
		assertTrue(shows("+5"));
		// The button is searched for only under the activity's own decor view and clicked
		// directly, so a Continue in a dialog over the picker cannot take the click.
		button(host.current().getWindow().getDecorView(), "Continue").performClick();
		host.play("wait 1500");
		assertEquals(AttackActivity.class, host.current().getClass());
		assertTrue(shows("won the pillow fight"));
	}

	/** The picker's own button with that text (a dialog over it may hold one too). */
	private static View button(View v, String text) {
		// equalsIgnoreCase also matches a button whose text is shown in capitals.
		if (v instanceof Button && ((Button) v).getText().toString().equalsIgnoreCase(text)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = button(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
