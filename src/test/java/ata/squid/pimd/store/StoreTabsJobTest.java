/*
 * Opens one store tab per test through openStoreTab and checks the activity it lands on and what
 * that activity shows: either the toast of a bought deal or the no-Play-Store notice.
 */
package ata.squid.pimd.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ata.squid.pimd.AppHarness;
import ata.squid.pimd.R;
import ata.squid.pimd.store.subscriptions.SubscriptionsTabActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.driver.StartDriver;

/**
 * The store's tabs: deals, where a targeted offer priced in Extra Credits is bought from the
 * server stand-in, and PLANS, the subscriptions, which the Play Billing library prices: with
 * no Play Store here it answers that it cannot connect.
 */
public class StoreTabsJobTest extends AppHarness {

	@Test
	public void dealsTabOfferIsBoughtWithExtraCredits() {
		openStoreTab(R.id.molly_corner_button);
		assertEquals(MollyCornerActivity.class, host.current().getClass());
		host.play("tap ok");
		host.play("tap \"Study Pack\"");
		assertTrue(shows("x3"));
		// The tap on 5 buys the offer, and the toast confirms the purchase.
		host.play("tap 5");
		assertEquals("Purchase complete!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void plansTabShowsThatThereIsNoPlayStore() {
		openStoreTab(R.id.subscriptions_tab_btn);
		assertEquals(SubscriptionsTabActivity.class, host.current().getClass());
		assertTrue(shows("Unable to connect to Google Play Store"));
	}

	/** Home's Shop, then a tab of the store's tab strip (its button covers the tab's label). */
	private void openStoreTab(int tab) {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap Shop");
		host.play("wait 2000");
		host.play("tap ok");
		// Scoping the lookup to the tab's own view picks that tab's marketplace_tab_button; a
		// lookup from the activity would return the first view with that id. performClick clicks
		// the button without any touch events.
		host.current().findViewById(tab).findViewById(R.id.marketplace_tab_button).performClick();
		// Two seconds for the tab's activity to start and show its content.
		host.play("wait 2000");
	}
}
