package ata.squid.pimd.store;

import static org.junit.Assert.assertEquals;

import ata.squid.pimd.AppHarness;

import org.junit.Test;

import stubs.driver.StartDriver;

/**
 * Marketplace (J38): from home's Shop button to the marketplace screen, which shows the sections
 * and items from the server stand-in's answers. Nothing is bought.
 */
public class MarketplaceJobTest extends AppHarness {

	@Test
	public void homeShopButtonOpensTheMarketplace() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap Shop");
		host.play("wait 2000");
		assertEquals(MarketplaceGridActivity.class, host.current().getClass());
	}
}
