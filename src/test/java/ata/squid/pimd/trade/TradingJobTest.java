/*
 * Buys an item through the store's amount picker and sends a trade offer from a private chat, each
 * test playing taps, typed amounts and waits through host as a returning player. openAmountPicker
 * brings the first two tests to the picker of the shop's first item, the Desk Lamp, whose limit is
 * 1. These tests then type amounts and read the limit text and the OK button's enabled state.
 */
package ata.squid.pimd.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ata.squid.common.trade.ChooseItemAmountCommonActivity;
import ata.squid.pimd.AppHarness;
import ata.squid.pimd.R;
import ata.squid.pimd.store.MarketplaceGridActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.driver.StartDriver;

/**
 * Trading and amount selection: a store item's "Get more" opens the amount picker, which
 * refuses more than the item's limit allows; the amount picked is bought (buy_item). In a private
 * chat the trading panel lists the tradeable items; an amount more than the other player can hold
 * is cut to the room left (max_limit), and the offer is sent (initialize).
 */
public class TradingJobTest extends AppHarness {

	/** From home through the shop's first item to its Get More amount picker. */
	private void openAmountPicker() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap Shop");
		host.play("wait 1500");
		// no Play Store on this host: the store says so
		host.play("tap ok");
		// The buy button of the shop's first item leads to its details, which hold the Get More
		// button tapped below.
		host.play("tap marketplace_item_buy");
		host.play("wait 1000");
		// the ad library's terms dialog comes up over whatever shows by now: continue
		host.play("tap Continue");
		host.play("tap item_details_get_more_button");
		assertEquals(ChooseItemAmountCommonActivity.class, host.current().getClass());
	}

	@Test
	public void getMorePicksAnAmountWhichIsBought() {
		openAmountPicker();
		// Before any purchase, 0 are owned of a limit of 1.
		assertTrue(shows("Limit 0/1"));
		host.play("type select_amount 5");
		// 5 are asked with 1 left, and 5 > 1, so the picker warns and turns OK off.
		assertTrue(shows("YOU CAN ONLY OWN 1 MORE"));
		assertFalse(host.current().findViewById(R.id.choose_amount_ok).isEnabled());
		// 1 fits the room left, so OK comes back on and can be tapped.
		host.play("type select_amount 1");
		host.play("tap choose_amount_ok");
		// After the purchase the picker closes, back to the store grid.
		assertEquals(MarketplaceGridActivity.class, host.current().getClass());
		assertEquals("You got 1 x Desk Lamp!", ShadowToast.getTextOfLatestToast());
		// The 1,000 starting cash less the lamp's 100 leaves 900.
		assertTrue(shows("900"));
	}

	@Test
	public void anAmountPastTheIntRangeIsRefused() {
		openAmountPicker();
		host.play("type select_amount 0");
		// eleven plain digits pass the field's length filter but do not fit an int
		host.play("type select_amount 99999999999");
		assertTrue(shows("YOU CAN ONLY OWN"));
		// The amount that does not fit is handled like an amount past the limit: the warning shows
		// and OK stays off.
		assertFalse(host.current().findViewById(R.id.choose_amount_ok).isEnabled());
	}

	@Test
	public void offerATradeInAPrivateChat() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap Profile");
		host.play("wait 1500");
		host.play("tap view_profile_partner_profile");
		host.play("wait 1500");
		// Continues past the ad library's terms dialog, if it is due, so that the chat button can
		// be reached.
		host.play("tap Continue");
		host.play("tap relationship_chat_button");
		host.play("wait 1000");
		host.play("tap chat_menu_button");
		host.play("tap private_chat_trade_button");
		assertTrue(shows("Megaphone"));
		host.play("tap Megaphone");
		host.play("type select_amount 2");
		host.play("tap choose_amount_ok");
		// Two are asked while the partner has room for one, so the offer is cut to 1 and asks for
		// confirmation.
		assertTrue(shows("Taylor can only hold 1 more of this item. Do you want to trade 1?"));
		host.play("tap ok");
		// Confirmed at the cut amount, so the offer holds one item and not two.
		assertTrue(shows("1 items in your offer"));
		host.play("tap trading_offer_button");
		assertEquals("Your offer was sent.", ShadowToast.getTextOfLatestToast());
	}
}
