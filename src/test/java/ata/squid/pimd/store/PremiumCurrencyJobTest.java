package ata.squid.pimd.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import ata.squid.pimd.AppHarness;
import ata.squid.pimd.R;
import ata.squid.pimd.store.ec_dn.EcDnTabActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.driver.StartDriver;

/**
 * Premium currency: the store's Extra Credits button opens the EC/DN page, whose packs are
 * priced by the Play Billing library; with no Play Store here it answers that it cannot connect, and
 * that is what the page shows. The cash button opens Mr. Cash, the bank, with the vault's rules:
 * a deposit below the minimum is refused, one above it goes into the vault less the fee; its
 * exchange row converts extra credits into cash, also after a rotation while its dialog shows.
 */
public class PremiumCurrencyJobTest extends AppHarness {

	@Test
	public void extraCreditsPageShowsThatThereIsNoPlayStore() {
		openStore();
		host.play("tap points_button");
		assertEquals(EcDnTabActivity.class, host.current().getClass());
		assertTrue(shows("Unable to connect to Google Play Store"));
	}

	@Test
	public void bankDepositsIntoTheVaultAndConvertsCredits() {
		openStore();
		host.play("tap balance_button");
		assertEquals(MarketplacePopUpActivity.class, host.current().getClass());
		assertTrue(shows("Mr. Cash"));
		assertTrue(shows("The minimum deposit is 100. A fee of 10 percent is taken."));
		// below the minimum the deposit stays off; the minimum itself may go in
		host.play("type atm_action_amount 50");
		assertFalse(host.current().findViewById(R.id.atm_deposit).isEnabled());
		host.play("type atm_action_amount 100");
		assertTrue(host.current().findViewById(R.id.atm_deposit).isEnabled());
		host.play("type atm_action_amount 250");
		host.play("tap atm_deposit");
		assertEquals("Deposit complete.", ShadowToast.getTextOfLatestToast());
		assertEquals("225", text(R.id.atm_cash_in_bank));
		assertEquals("750", text(R.id.gold_amount));
		host.play("tap points_store_money_exchanged");
		host.play("rotate");
		host.play("tap points_conversion_convert_button");
		assertEquals("Purchase complete!", ShadowToast.getTextOfLatestToast());
		assertEquals("2,000", text(R.id.gold_amount));
		assertEquals("0", text(R.id.nobility_amount));
	}

	private void openStore() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap Shop");
		host.play("wait 2000");
		host.play("tap ok");
	}

	private String text(int id) {
		return ((TextView) host.current().findViewById(id)).getText().toString();
	}
}
