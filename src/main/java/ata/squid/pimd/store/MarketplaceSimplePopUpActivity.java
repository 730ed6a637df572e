/*
 * Shows a pop-up list of essential marketplace items and hands the tapped item's id back to the
 * calling activity as its result. onLogin builds the layout, attaches the adapter only when the
 * launching intent carries extras, wires the close behaviour and observes the bank account so the
 * currency labels and list rows refresh together. The adapter keeps no copy of its data: each
 * count and item request reads the feature store's essential list and maps the feature to its
 * tech-tree item. A row tap stores the item id under EXTRA_ITEM_ID, which getItemId reads back.
 */
package ata.squid.pimd.store;

import android.app.Activity;
import android.content.Intent;
import android.os.BaseBundle;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.common.AmazingListView;
import ata.common.HeterogeneousAdapter;
import ata.core.activity.Injector;
import ata.core.activity.ObserverActivity;
import ata.squid.common.BaseActivity;
import ata.squid.common.BaseIABActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.BankAccount;
import ata.squid.core.models.store.LargeFeatureEssentials;
import ata.squid.core.models.store.MarketplaceFeature;
import ata.squid.core.models.tech_tree.Conversion;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;
import ata.squid.pimd.widget.StatImageView;

import com.google.common.collect.Lists;

import java.util.Map;

public class MarketplaceSimplePopUpActivity extends BaseIABActivity {
  /**
   * Key under which the chosen item's id travels back in the result intent.
   */
  protected static final String EXTRA_ITEM_ID = "item_id";
  public static final String ARGS_ESSENTIALS = "essentials";
  public static enum PopUpType { ESSENTIALS };

  @Injector.InjectView(value = R.id.marketplace_items_list, saveState = true)
  private AmazingListView itemslist;
  /**
   * Stays null unless the launching intent's essentials flag is true; ESSENTIALS is the enum's
   * only value.
   */
  PopUpType type;

  /**
   * Null when the intent had no extras, which is why the account observer checks it before
   * redrawing.
   */
  ItemsAdapter adapter;

  private TextWatcher moneyActionAmountWatcher;

  /**
   * Created on the first showToast call and reused, so each message updates the same toast object.
   */
  private Toast prettyToast = null;

    /**
     * Callers use this on the returned intent; it yields 0 when no item id was put there.
     */
    public static int getItemId(Intent intent) {
        return intent.getIntExtra(MarketplaceSimplePopUpActivity.EXTRA_ITEM_ID, 0);
    }

  @Override
  public void onLogin() {
    setContentView(R.layout.marketplace_simple_pop_up);

    // Without extras no adapter is attached, so the list stays empty while the rest of the pop-up
    // still works.
    BaseBundle extras = getIntent().getExtras();
    if (extras != null) {
      // Only a true flag sets the type; the adapter is built whether the flag is true or false
      // once extras exist.
      boolean isGift = extras.getBoolean(ARGS_ESSENTIALS, false);
      if (isGift) {
        type = PopUpType.ESSENTIALS;
      }
      initializeAdapters();
    }

    findViewById(R.id.marketplace_popup_close).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    findViewById(R.id.container).setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // consume touch events so parent dialog does not get touch event.
        return true;
      }
    });
    // close on touch outside
    ((View)findViewById(R.id.container).getParent()).setOnClickListener(v -> {
      finish();
    });

    // The layout's own title stays unless the store has essentials info with a non-null title
    // override.
    LargeFeatureEssentials features = core.marketplaceFeatureStore.getLargeFeatureEssentialsInfo();
    if (features != null) {
      if (features.titleOverride != null) {
        ((TextView)findViewById(R.id.marketplace_popup_title)).setText(features.titleOverride);
      }
    }

    // Registering only reacts to later changes, so onUpdate is called once by hand to fill the
    // labels right away.
    observe(core.accountStore.getBankAccount(), bankAccountChanged);
    bankAccountChanged.onUpdate(core.accountStore.getBankAccount(), null);
  }

  private void initializeAdapters() {
    adapter = new ItemsAdapter();
    itemslist.setAdapter(adapter);
  }

  /**
   * Writes points to the nobility label and balance to the gold label, skipping either if the
   * layout lacks it, then redraws the rows.
   */
  ObserverActivity.Observes<BankAccount> bankAccountChanged = new BaseActivity.BaseObserves<BankAccount>() {
    @Override
    public void onUpdate(BankAccount account, Object message) {
      TextView nobilityAmount = findViewById(R.id.nobility_amount);
      TextView goldAmount = findViewById(R.id.gold_amount);

      if (nobilityAmount != null) {
        nobilityAmount.setText(TunaUtility.formatDecimal(account.getPoints()));
      }
      
      if (goldAmount != null) {
        goldAmount.setText(TunaUtility.formatDecimal(account.getBalance()));
      }
      if (adapter != null) adapter.notifyDataSetChanged();
    }
  };


  private void showToast(int stringId) {
    showToast(ActivityUtils.tr(stringId));
  }
  private void showToast(CharSequence text) {
    showToast(text, Toast.LENGTH_SHORT);
  }
  private void showLongToast(CharSequence text) {
    showToast(text, Toast.LENGTH_LONG);
  }
  /**
   * The duration comes in as Toast.LENGTH_SHORT or LENGTH_LONG from the overloads above; the toast
   * is built once with empty text and its message is swapped on each call.
   */
  private void showToast(CharSequence text, int second) {
    if (prettyToast == null) {
      prettyToast = ActivityUtils.makePrettyToast(this, "", Toast.LENGTH_SHORT);
    }

    prettyToast.setDuration(second);
    ActivityUtils.updatePrettyToastMessage(prettyToast, text);
    prettyToast.show();
  }

  // list items
  public static class ViewHolder {
    /**
     * Fields are filled by Injector from each inflated marketplace_simple_pop_up_item row; the
     * adapter pairs this holder class with that layout.
     */
    @Injector.InjectView(R.id.container)
    public LinearLayout container;
    @Injector.InjectView(R.id.marketplace_item_image)
    public ImageView image;
    @Injector.InjectView(R.id.marketplace_item_buy)
    public TextView costLabel;
    @Injector.InjectView(R.id.marketplace_item_buy_icon)
    public ImageView costLabelIcon;
    @Injector.InjectView(R.id.marketplace_item_title)
    public TextView title;

    @Injector.InjectView(R.id.item_stats_container)
    public LinearLayout statsContainer;
    @Injector.InjectView(R.id.strength)
    public StatImageView strength;
    @Injector.InjectView(R.id.intelligence)
    public StatImageView intelligence;
    @Injector.InjectView(R.id.marketplace_item_lock_icon)
    public ImageView lockIcon;
  }

  /**
   * The base class gets an empty list, and count and item lookups are overridden to query the
   * store, so notifyDataSetChanged alone shows store changes.
   */
  public class ItemsAdapter extends HeterogeneousAdapter<ViewHolder, Item> {
    public ItemsAdapter() {
      super(MarketplaceSimplePopUpActivity.this, new int[]{R.layout.marketplace_simple_pop_up_item}, new Class[]{ViewHolder.class}, Lists.newArrayList());
    }

    @Override
    public int getCount() {
      return core.marketplaceFeatureStore.getEssentialFeatures().size();
    }

    @Override
    public Object[] getSections() {
        // Each feature is its own section: position maps to the same section number and every
        // section maps back to position 0.
        return core.marketplaceFeatureStore.getEssentialFeatures().toArray();
    }

    @Override
    public int getPositionForSection(int section) { return 0; }

    @Override
    public int getSectionForPosition(int position) {
        return position;
    }

    @Override
    public Class<? extends ViewHolder> getViewType(int position) {
        return ViewHolder.class;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public Item getItem(int position) {
      // Position indexes the essential feature list; the feature's itemId is then resolved through
      // the tech tree.
      MarketplaceFeature feature = core.marketplaceFeatureStore.getEssentialFeatures().get(position);
      return core.techTree.getItem(feature.itemId);
    }

    private boolean isItemUnlocked(Item item) {
        // Locked while the player's achievement level is below the item's requirement, e.g. level
        // 2 against a required 3 shows the lock.
        return core.accountStore.getAccolades().getAchievementLevel(item.unlockAchievementId) >= item.unlockAchievementLevel;
    }

    @Override
    public void bindView(int position, final Item item, View convertView, ViewGroup container, ViewHolder rowHolder) {
      core.mediaStore.fetchItemImage(item.id, true, rowHolder.image);
      rowHolder.title.setText(item.name);

      // Price display order: cash cost first, then a marketplace conversion, then points cost;
      // only the first that applies is shown.
      if (item.cost > 0) {
        rowHolder.costLabelIcon.setImageResource(ata.squid.common.R.drawable.icon_cash_small);
        rowHolder.costLabel.setText(TunaUtility.formatDecimal(item.cost));
      } else {
        if (item.hasMarketplaceConversion()) {
          Conversion conversion = item.conversionMap.get(item.defaultConversionId);
          // Only the first entry of the conversion's item map is shown, its key being the goal
          // item id and its value the quantity.
          Map.Entry<Integer, Integer> firstGoal = conversion.getItems().entrySet().asList().get(0);

          int goalItemId = firstGoal.getKey();
          int goalQuantity = firstGoal.getValue();

          // The icon is the goal item's image, fetched by that item's image id.
          int goalImageId = core.techTree.getItem(goalItemId).getImageId();
          core.mediaStore.fetchItemImage(goalImageId, false, rowHolder.costLabelIcon);
          rowHolder.costLabel.setText(TunaUtility.formatDecimal(goalQuantity));
        } else if (item.pointsCost > 0) {
          // Item costs points.
          rowHolder.costLabelIcon.setImageResource(ata.squid.common.R.drawable.icon_ec_small);
          rowHolder.costLabel.setText(TunaUtility.formatDecimal(item.pointsCost));
        }
      }

      if (item.attack == 0 && item.spyAttack == 0 && item.defense == 0 && item.spyDefense == 0) {
        // Item has no strength/intelligence
        rowHolder.statsContainer.setVisibility(View.GONE);
      } else {
        rowHolder.statsContainer.setVisibility(View.VISIBLE);

        // Attack values are shown when they match the defense pair or defense is all zero;
        // otherwise defense values are shown. Example: attack 5, defense 8, both spy values 0
        // gives STR. 8 and INT. 0.
        if ((item.attack == item.defense && item.spyAttack == item.spyDefense) ||
                (item.defense == 0 && item.spyDefense == 0)) {
          // Percentage items get a trailing % after the formatted value.
          rowHolder.strength.setText("STR. " + TunaUtility.formatFloatDecimal(item.attack) + (item.isPercentage ? "%" : ""));
          rowHolder.intelligence.setText("INT. " + TunaUtility.formatFloatDecimal(item.spyAttack) + (item.isPercentage ? "%" : ""));
        } else {
          // override strength and intelligence when there is defense stat
          rowHolder.strength.setText("STR. " + TunaUtility.formatFloatDecimal(item.defense) + (item.isPercentage ? "%" : ""));
          rowHolder.intelligence.setText("INT. " + TunaUtility.formatFloatDecimal(item.spyDefense) + (item.isPercentage ? "%" : ""));
        }
      }
      // The intent names MarketplaceGridActivity but is only passed to setResult, so the activity
      // that started this pop-up receives it after finish.
      rowHolder.container.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(getApplicationContext(), MarketplaceGridActivity.class);
          intent.putExtra(EXTRA_ITEM_ID, item.id);
          setResult(Activity.RESULT_OK, intent);
          finish();
        }
      });
      // Visibility is set in both branches because row views are reused and would otherwise keep
      // the previous row's lock state.
      boolean isItemUnlocked = isItemUnlocked(item);
      if (isItemUnlocked) {
        rowHolder.lockIcon.setVisibility(View.GONE);
      } else {
        rowHolder.lockIcon.setVisibility(View.VISIBLE);
      }
    }
  }
}
