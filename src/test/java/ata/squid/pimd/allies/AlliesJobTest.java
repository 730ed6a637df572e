package ata.squid.pimd.allies;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;
import android.widget.ListView;

import ata.squid.pimd.AppHarness;
import ata.squid.core.models.user.Ally;
import ata.squid.pimd.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * Allies (J37): from home's Allies button to the allies screen, which lists the player's allies
 * from the server stand-in's get_clan answer.
 */
public class AlliesJobTest extends AppHarness {

	@Test
	public void homeAlliesButtonShowsTheAlliesFromTheServer() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap Allies");
		host.play("wait 2000");
		assertEquals(MyAlliesActivity.class, host.current().getClass());
		// the list holds the ally from the stand-in's get_clan answer (its rows get no height in
		// the my_allies layout under test, so the adapter is read rather than the row views)
		ListAdapter adapter = ((ListView) host.current().findViewById(R.id.my_allies_list)).getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Ally) {
				names.add(((Ally) adapter.getItem(i)).username);
			}
		}
		assertEquals(List.of("Robin Ally"), names);
	}
}
