package ata.squid.pimd.allies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import ata.squid.pimd.AppHarness;
import ata.squid.pimd.R;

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
		TextView username = host.current().findViewById(R.id.my_allies_item_username);
		assertTrue(username.isShown());
		assertEquals("Robin Ally", username.getText().toString());
	}
}
