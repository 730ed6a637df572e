package ata.squid.pimd.store;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import stubs.driver.StartDriver;

/**
 * Marketplace (J38): from home's Shop button to the marketplace screen, which shows the sections
 * and items from the server stand-in's answers. Nothing is bought.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MarketplaceJobTest {

	private final StartDriver host = new StartDriver();

	@BeforeClass
	public static void startServer() throws Exception {
		StartDriver.startServer();
	}

	@AfterClass
	public static void stopServer() {
		StartDriver.stopServer();
	}

	@After
	public void close() {
		host.closeAll();
	}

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
