package ata.squid.pimd.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import ata.squid.pimd.AppHarness;
import ata.squid.pimd.R;
import ata.squid.pimd.home.TimerItemsFragment;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * Boxes: home's Timers lists the Furniture Box the player unlocked, now OPEN; its details
 * show its rewards by rarity and their odds (which stay on a rotation), and opening it shows the
 * reward the server stand-in drew.
 */
public class BoxJobTest extends AppHarness {

	@Test
	public void unlockedBoxOpensToItsReward() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap Timers");
		DialogFragment timers = (DialogFragment) ((FragmentActivity) host.current()).getSupportFragmentManager()
				.findFragmentByTag(TimerItemsFragment.class.getName());
		// the cell whose label reads OPEN; its container, under the label, takes the tap
		View open = find(timers.getDialog().getWindow().getDecorView(), "OPEN");
		((View) open.getParent().getParent()).findViewById(R.id.item_select_item_container).performClick();
		host.play("wait 2000");
		assertEquals(BoxKeyDetailsActivity.class, host.current().getClass());
		assertTrue(shows("Furniture Box"));
		assertTrue(shows("Common"));
		// the odds, under the box's rewards (swiped to)
		RecyclerView grid = host.current().findViewById(R.id.box_key_recycler_view);
		int rewardsHeader = 0;
		for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
			if (grid.getAdapter().getItemViewType(i) == R.layout.box_key_header) {
				rewardsHeader = i;
			}
		}
		grid.scrollToPosition(rewardsHeader);
		host.play("wait 500");
		host.play("tap odds_button");
		assertTrue(shows("100%"));
		host.play("rotate");
		assertTrue(shows("Furniture Box odds"));
		assertTrue(shows("100%"));
		host.play("back");
		host.play("tap open_box_button");
		host.play("wait 2000");
		assertEquals(BoxOpenActivity.class, host.current().getClass());
		assertTrue(shows("You got Desk Lamp!"));
	}

	private static View find(View v, String text) {
		if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().equals(text)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
