/*
 * Screen for sending a gift to the user given by the "to_user_id" extra, with a three-page pager
 * of shop, showcase and furniture gift lists, a search bar and balance counters. onLogin does all
 * the setup: the layout, the counters, the pager and tabs, the bank bar and the store links. Each
 * page adds itself to the pages map when the adapter creates it. The search bar uses that map to
 * filter every live page, onPause uses it to save grid positions to shared preferences, and the
 * page listener uses it to restore them after layout. onPause detaches the adapter, and
 * onSaveInstanceState empties the map.
 */
package ata.squid.pimd.social;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import ata.common.ActivityUtils;
import ata.core.activity.Injector.InjectView;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.store.PointsStoreCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.pimd.PimdFragmentFactory;
import ata.squid.pimd.R;
import ata.squid.pimd.social.fragments.SendGiftFragment;
import ata.squid.pimd.social.fragments.SendGiftFragment.SendGiftFragmentType;
import ata.squid.pimd.widget.PlayerStatsBankBar;
import ata.squid.util.FragmentFactory;

import com.safedk.android.utils.Logger;

import java.util.HashMap;

public class SendGiftActivity extends BaseActivity {
  @InjectView(R.id.gift_view_pager)
  ViewPager giftViewPager;
  @InjectView(R.id.gift_tab_shop_button)
  TextView shopTabButton;
  @InjectView(R.id.gift_tab_showcase_button)
  TextView showcaseTabButton;
  @InjectView(R.id.gift_tab_furniture_button)
  TextView furnitureTabButton;

  @InjectView(R.id.search_bar)
  EditText searchBar;
  @InjectView(R.id.send_gift_gold)
  TextView goldCount;
  @InjectView(R.id.send_gift_nobility)
  TextView nobilityCount;
  @InjectView(R.id.send_gift_regen)
  TextView sendGiftRegen;

  /**
   * Index of the selected page, 0 to 2, matching both the adapter positions and the tab button
   * order.
   */
  protected int currentPage = 0;
  /**
   * Vertical scroll of the current page, kept in the instance state under "giftViewPager-scroll".
   */
  protected int scrollViewY = 0;
  /**
   * Maps a position to the fragment the adapter most recently built for it. An entry can be null,
   * and the whole map is emptied in onSaveInstanceState.
   */
  protected HashMap<Integer, SendGiftFragment> pages = new HashMap<>();

  /**
   * Preferences file holding grid positions under keys such as "0_normalGridScrollFirstVisible",
   * where the leading number is the page index.
   */
  private static final String SEND_GIFT_PREF = "send_gift_pref";

  private ViewPager.OnPageChangeListener viewPagerListener =
      new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int newPageIndex) {
          currentPage = newPageIndex;

          // The button order matches the page index, so only the tab at newPageIndex ends up
          // selected.
          TextView[] buttons = new TextView[] {shopTabButton, showcaseTabButton, furnitureTabButton};
          for (int i = 0; i < buttons.length; i++) {
            buttons[i].setSelected(i == newPageIndex);
          }
          SharedPreferences prefs = getSharedPreferences(SEND_GIFT_PREF, Context.MODE_PRIVATE);
          // Null when the adapter has not yet built this page, in which case no scroll position is
          // restored.
          final SendGiftFragment currentFragment = pages.get(newPageIndex);
          if (currentFragment != null) {
            final int index = newPageIndex;
            final ViewTreeObserver vto = currentFragment.normalGrid.getViewTreeObserver();
            // Waits for the next layout pass so the grid has its items before setSelection. The
            // listener then removes itself, so the restore runs once per selection.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                int lastFirst =
                    prefs.getInt(index + "_normalGridScrollFirstVisible", 0);
                // Selects one item past the saved first visible index: a saved 4 selects item 5,
                // and with nothing saved the default 0 selects item 1.
                currentFragment.normalGrid.setSelection(lastFirst + 1);
                vto.removeOnGlobalLayoutListener(this);
              }
            });

            final ViewTreeObserver vto2 = currentFragment.relationshipGrid.getViewTreeObserver();
            vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                int lastFirst =
                    prefs.getInt(index + "_relationshipGridScrollFirstVisible", 0);
                currentFragment.relationshipGrid.setSelection(lastFirst + 1);
                vto2.removeOnGlobalLayoutListener(this);
              }
            });
          }
        }
      };

  public class GiftPagerAdapter extends FragmentStatePagerAdapter {
    public GiftPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public int getCount() {
      // Fixed at three pages. A new page also needs a case in getItem and a button in both tab
      // button arrays.
      return 3;
    }

    @Override
    public Fragment getItem(int position) {
      SendGiftFragment fragment = null;
      // Only the shop page receives the relationship-gifts flag, and the other two always get
      // false. Any position outside 0 to 2 leaves the fragment null, and that null is stored in
      // the map.
      switch (position) {
      case 0:
        fragment = SendGiftFragment
            .newInstance(toUserId, relationshipGiftsEnabled, searchFilter, SendGiftFragmentType.SHOP);
        break;
      case 1:
        fragment = SendGiftFragment
            .newInstance(
                toUserId, false, searchFilter, SendGiftFragmentType.SHOWCASE);
        break;
      case 2:
        fragment = SendGiftFragment
            .newInstance(
                toUserId, false, searchFilter, SendGiftFragmentType.FURNITURE);
        break;
      }

      // Replaces any older fragment at this position so that search, scroll saving and scroll
      // restoring reach the live one.
      pages.put(position, fragment);
      return fragment;
    }
  }

  /**
   * Stays -1 when the intent has no "to_user_id" extra.
   */
  private int toUserId;
  private boolean relationshipGiftsEnabled;
  /**
   * Current search text. It is handed to each page as the page is created and pushed to live pages
   * on every change.
   */
  private String searchFilter;

  // Starts the activity for the given intent, skipping null intents
  private static void startContextActivity(Context context, Intent intent) {
    // Writes a fixed trace line on every call, including when the intent is null.
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
    if (intent == null) {
      return;
    }
    context.startActivity(intent);
  }

  @Override
  public void onLogin() throws RemoteClient.FriendlyException {
    setContentView(R.layout.send_gift);
    toUserId = getIntent().getIntExtra("to_user_id", -1);
    relationshipGiftsEnabled = getIntent().getBooleanExtra("relationship_gifts_enabled", false);

    goldCount.setText(TunaUtility.formatDecimal(core.accountStore.getBankAccount().getBalance()));
    nobilityCount.setText(TunaUtility.formatDecimal(core.accountStore.getBankAccount().getPoints()));
    PlayerItem regenItem = core.accountStore.getInventory().getRegenItem();
    // The regen counter shows 0 when the inventory has no regen item.
    int num = regenItem != null ? regenItem.getCount() : 0;
    sendGiftRegen.setText(TunaUtility.formatDecimal(num));

    giftViewPager.addOnPageChangeListener(viewPagerListener);
    GiftPagerAdapter adapter = new GiftPagerAdapter(getSupportFragmentManager());
    giftViewPager.setAdapter(adapter);

    // setCurrentItem may not notify the listener when the index does not change, so the posted
    // call runs the tab and scroll-restore logic for the starting page once the pager has
    // processed the adapter.
    giftViewPager.setCurrentItem(currentPage);
    giftViewPager.post(new Runnable() {
      @Override
      public void run() {
        viewPagerListener.onPageSelected(currentPage);
      }
    });

    final TextView[] buttons = new TextView[] {shopTabButton, showcaseTabButton, furnitureTabButton};
    // Highlights the starting tab right away, before the posted listener runs.
    buttons[currentPage].setSelected(true);

    for (int i = 0; i < buttons.length; i++) {
      final int index = i;
      buttons[i].setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The tap sets currentPage at once. The pager then calls onPageSelected, which sets
          // currentPage again and starts the scroll restore.
          currentPage = index;
          giftViewPager.setCurrentItem(currentPage);
        }
      });
    }

    PlayerStatsBankBar bankBar =
        ((PimdFragmentFactory) FragmentFactory.sharedInstance).createBankBarFragment(null);
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.bank_bar_holder, bankBar, null);
    // Puts a fresh bank bar into its holder. commitAllowingStateLoss lets the commit go ahead even
    // if the activity state has already been saved.
    transaction.commitAllowingStateLoss();

    sendGiftRegen.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Both counters open the points store with different extras: the regen counter passes
        // "open_dn" and the nobility counter passes "open_ec".
        Intent intent = ActivityUtils.appIntent(PointsStoreCommonActivity.class);
        intent.putExtra("open_dn", true);
        startContextActivity(SendGiftActivity.this, intent);
      }
    });
    nobilityCount.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent intent = ActivityUtils.appIntent(PointsStoreCommonActivity.class);
        intent.putExtra("open_ec", true);
        startContextActivity(SendGiftActivity.this, intent);
      }
    });


    // With no filter, the text becomes empty; otherwise the kept text is shown. The watcher is
    // added only afterwards, so this setText does not run the filter.
    if (searchFilter == null) {
      searchFilter = "";
    } else {
      searchBar.setText(searchFilter);
    }
    searchBar.addTextChangedListener(new TextWatcher() {

      @Override
      public void afterTextChanged(Editable s) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each edit refilters every page in the map and skips null entries.
        searchFilter = s.toString();
        for (SendGiftFragment f : pages.values()) {
          if (f != null) {
            f.filter(searchFilter);
          }
        }
      }
    });
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saves positions only for the current page. The page-index prefix on each key keeps pages
    // from overwriting each other's positions.
    final SendGiftFragment fragment = pages.get(currentPage);
    if (fragment != null) {
      SharedPreferences.Editor editor =
          getSharedPreferences(SEND_GIFT_PREF, Context.MODE_PRIVATE).edit();
      if (fragment.normalGrid != null) {
        editor.putInt(currentPage + "_normalGridScrollFirstVisible",
            fragment.normalGrid.getFirstVisiblePosition());
      }
      if (fragment.relationshipGrid != null) {
        editor.putInt(currentPage + "_relationshipGridScrollFirstVisible",
            fragment.relationshipGrid.getFirstVisiblePosition());
      }
      // commit writes synchronously, so the positions are stored before the adapter is removed
      // below.
      editor.commit();
    }
    if (giftViewPager != null) {
      // Removing the adapter lets the pager drop its pages. Only onLogin installs a new adapter.
      giftViewPager.setAdapter(null);
    }
  }

  @Override
  public void onRestoreInstanceState(Bundle bundle) {
    // The saved scroll is applied only if the map still holds a fragment for currentPage.
    scrollViewY = bundle.getInt("giftViewPager-scroll", 0);
    SendGiftFragment fragment = pages.get(currentPage);
    if (fragment != null) {
      fragment.setScrollY(scrollViewY);
    }
    super.onRestoreInstanceState(bundle);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The scroll is written only when the current page is in the map. Otherwise the key is absent,
    // and restoring falls back to 0.
    SendGiftFragment fragment = pages.get(currentPage);
    if (fragment != null) {
      scrollViewY = fragment.getScrollY();
      outState.putInt("giftViewPager-scroll", scrollViewY);
    }
    // Drops the references to the fragments. getItem fills the map again as pages are built.
    pages.clear();
    super.onSaveInstanceState(outState);
  }
}
