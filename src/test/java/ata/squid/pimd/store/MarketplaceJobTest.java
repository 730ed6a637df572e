package ata.squid.pimd.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ata.squid.common.trade.ChooseItemAmountCommonActivity;
import ata.squid.pimd.AppHarness;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.driver.StartDriver;

/**
 * Marketplace (J38): home's Shop lists the recommended Desk Lamp (100 cash); its details' "Get one"
 * buys it from the server stand-in ("You got 1 x Desk Lamp!", the cash goes down). The store
 * first answers that there is no Play Store to price its packs (no store here). The lamp's maximum
 * is 1, so "Get more" then shows the limit reached.
 */
public class MarketplaceJobTest extends AppHarness {

	@Test
	public void getOneBuysTheItemAndGetMoreShowsTheLimit() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap Shop");
		host.play("wait 2000");
		assertEquals(MarketplaceGridActivity.class, host.current().getClass());
		assertTrue(shows("Unable to connect to Google Play Store"));
		host.play("tap ok");
		assertTrue(shows("HANDPICKED FOR"));
		host.play("tap 100");
		assertTrue(shows("Desk Lamp"));
		host.play("tap \"Get one\"");
		host.play("wait 1000");
		assertEquals("You got 1 x Desk Lamp!", ShadowToast.getTextOfLatestToast());
		assertTrue(shows("900"));
		host.play("tap \"Get more\"");
		assertEquals(ChooseItemAmountCommonActivity.class, host.current().getClass());
		assertTrue(shows("Limit 1/1"));
	}
}
