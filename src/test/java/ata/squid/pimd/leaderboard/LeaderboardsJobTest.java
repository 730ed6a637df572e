/*
 * Opens Leaders and checks the player board's rank and a listed name, then moves to the Fights
 * tab, where the player is unranked. It then opens the club boards and counts each club's name to
 * prove it is listed once. count walks the shown views of the activity window, so a club row added
 * twice by a repeated page would make it return 2.
 */
package ata.squid.pimd.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.squid.pimd.AppHarness;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * Leaderboards: home's Leaders shows the player boards with the player's rank, a tapped tab its own; Top clubs shows
 * the club boards, each club once (its first page is asked once, the next page is empty).
 */
public class LeaderboardsJobTest extends AppHarness {

	@Test
	public void leadersShowPlayersThenClubs() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap Leaders");
		host.play("wait 1500");
		assertEquals(UserLeaderBoardActivity.class, host.current().getClass());
		assertTrue(shows("Jordan Top"));
		assertTrue(shows("#12"));
		// Unranked must be absent on the first tab, so its later appearance is owed to the Fights
		// tap.
		assertFalse(shows("Unranked"));
		host.play("tap Fights");
		host.play("wait 1500");
		assertTrue(shows("Unranked"));
		host.play("tap \"Top clubs\"");
		host.play("wait 1500");
		assertEquals(ClanLeaderBoardActivity.class, host.current().getClass());
		assertTrue(shows("#5"));
		// A count is needed here because shows would still pass with the club listed twice.
		assertEquals(1, count(host.current().getWindow().getDecorView(), "Night Owls"));
		assertEquals(1, count(host.current().getWindow().getDecorView(), "Victors"));
	}

	/**
	 * Recursively counts shown TextViews whose text equals text exactly. A hidden view adds 0 for
	 * itself and its whole subtree, since isShown is false when the view or any ancestor is not
	 * visible. Example: two shown rows that each hold one matching TextView give 2.
	 */
	private static int count(View v, String text) {
		if (!v.isShown()) {
			return 0;
		}
		int n = v instanceof TextView && ((TextView) v).getText().toString().equals(text) ? 1 : 0;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				n += count(((ViewGroup) v).getChildAt(i), text);
			}
		}
		return n;
	}
}
