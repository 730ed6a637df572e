package ata.squid.pimd.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import ata.squid.common.trade.ChooseItemAmountCommonActivity;
import ata.squid.pimd.AppHarness;
import ata.squid.pimd.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.driver.StartDriver;

/**
 * Marketplace: home's Shop lists the recommended Desk Lamp (100 cash); its details' "Get one"
 * buys it from the server stand-in ("You got 1 x Desk Lamp!", the cash goes down). The store
 * first answers that there is no Play Store to price its packs (no store here). The lamp's maximum
 * is 1, so "Get more" then shows the limit reached.
 */
public class MarketplaceJobTest extends AppHarness {

	@Test
	public void getOneBuysTheItemAndGetMoreShowsTheLimit() {
		openStore();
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

	/**
	 * The store's large-feature gallery: the essentials on its first page (their pop-up lists
	 * them), then the lamp workshop, a tabbed feature whose requirement row holds the player's floor
	 * lamps, and shows again after a rotation; pinned from there, the lamp's bookmark shows it pinned.
	 */
	@Test
	public void galleryOpensTheEssentialsAndTheWorkshopWhereAnOwnedLampIsPinned() {
		openStore();
		host.play("tap ok");
		// the ad library's terms dialog, if it is still due, comes up over the store
		continueAdTerms();
		// the gallery turns its pages by itself: back to its first page
		for (int i = 0; i < 3; i++) {
			touchGallery(0.1f, 0.9f);
		}
		touchGallery(0.5f, 0.5f);
		assertEquals(MarketplaceSimplePopUpActivity.class, host.current().getClass());
		assertTrue(shows("Dorm Essentials"));
		assertTrue(shows("Energy Refill"));
		host.play("back");
		host.play("tap ok");
		touchGallery(0.9f, 0.1f);
		touchGallery(0.5f, 0.5f);
		assertTrue(shows("Lamp Workshop"));
		assertTrue(shows("BRIGHTER FLOOR LAMP"));
		// turned, the workshop shows its title and its tab's entry again
		host.play("rotate");
		assertTrue(shows("Lamp Workshop"));
		assertTrue(shows("BRIGHTER FLOOR LAMP"));
		// the requirement row's floor lamp: 2 owned of 1 needed
		host.play("tap 2/1");
		assertTrue(shows("You own 2"));
		host.play("tap pin_item_image");
		ImageView pin = ShadowDialog.getLatestDialog().findViewById(R.id.pin_item_image);
		assertEquals(R.drawable.ico_bookmark_active, shadowOf(pin.getDrawable()).getCreatedFromResId());
	}

	private void openStore() {
		StartDriver.player("returning");
		host.launch();
		host.play("wait 3000");
		host.play("tap Shop");
		host.play("wait 2000");
	}

	/**
	 * A finger across the large-feature gallery, which takes touches, from one part of its width
	 * to another: the same part is a tap on the page it shows, else a swipe to the page beside it.
	 */
	private void touchGallery(float from, float to) {
		View gallery = host.current().findViewById(R.id.gallery_horizontal_list_view);
		float y = gallery.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		gallery.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from * gallery.getWidth(), y, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, to * gallery.getWidth(), y, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, to * gallery.getWidth(), y, 0));
		host.play("wait 500");
	}
}
