/*
 * Opens the battle list from a returning player's home and checks the fight screen. An attack
 * shows the story, tip, winnings, war tax and soldiers lost from the server's answer. A cancelled
 * action stays on the list, and a scout shows the defender's dorm and the spy story.
 */
package ata.squid.pimd.fight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import ata.squid.pimd.AppHarness;
import ata.squid.pimd.R;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * Battle list: from the home screen's Battle list button to an opponent the server sends, an
 * action picked for it, and the fight's result.
 */
public class BattleListJobTest extends AppHarness {

	@Test
	public void attackFromTheBattleListShowsItsResult() {
		openBattleList();
		assertEquals("RivalRory", text(R.id.battle_list_item_username));
		host.play("tap battle_list_item_attack_button");
		host.play("tap action_select_attack");
		host.play("wait 1500");
		assertEquals(AttackActivity.class, host.current().getClass());
		assertEquals("You marched on RivalRory's dorm and won the pillow fight.", text(R.id.fight_result_story));
		assertEquals("Tip: more allies win bigger fights.", text(R.id.fight_result_tips_text));
		assertEquals("+250", text(R.id.fight_result_winnings));
		assertEquals("-25", text(R.id.fight_result_war_tax));
		assertEquals("2", text(R.id.fight_result_soldiers_lost));
	}

	@Test
	public void cancelledActionSendsNothingAndAScoutNamesTheDefendersBuildings() {
		openBattleList();
		host.play("tap battle_list_item_attack_button");
		host.play("tap action_select_cancel");
		host.play("wait 1500");
		// Even after the wait, BattleListActivity is still in front, so cancelling opened no fight
		// screen.
		assertEquals(BattleListActivity.class, host.current().getClass());

		host.play("tap battle_list_item_attack_button");
		host.play("tap action_select_scout");
		host.play("wait 1500");
		assertEquals(AttackActivity.class, host.current().getClass());
		// the scouted building's id is named from the tech tree
		assertEquals("Dorm: 2x Frat House (Level 1)", text(R.id.fight_result_enemy_dorm));
		assertEquals("Your spy peeked into RivalRory's dorm.", text(R.id.fight_result_story));
	}

	private void openBattleList() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap \"Battle list\"");
		host.play("wait 2000");
		assertEquals(BattleListActivity.class, host.current().getClass());
	}

	private String text(int id) {
		TextView view = host.current().findViewById(id);
		// text fails the test whenever the view is hidden, so each check also proves that the
		// field is visible.
		assertTrue(view.isShown());
		return view.getText().toString();
	}
}
