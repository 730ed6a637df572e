/*
 * Shows a full-screen promotional offer for a single Product passed in through newInstance's
 * arguments, and reports buy or dismiss taps to the hosting activity, which must implement
 * StorePromoPurchaseListener. onCreateView builds the price button plus two rows of item tiles:
 * one for what the promo gives and one for the original bundle, with a strike-through image sized
 * to the original row. onStart then either starts a countdown timer, hides the timer, or disables
 * buying when the promo is not active. Each onTick recomputes the remaining time from server time,
 * and the dialog locks the buy button once the end time has passed.
 */
package ata.squid.pimd.store;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.timer.ObservableTickableTimer;
import ata.core.models.Product;
import ata.core.util.Utility;
import ata.squid.common.BaseDialogFragment;
import ata.squid.pimd.R;

import java.text.DecimalFormat;

public class StorePromoDialog extends BaseDialogFragment implements ObservableTickableTimer.TickableTimerObserver {
  /**
   * Ticks call back into onTick once this dialog is registered as an observer in onStart; onPause
   * and an expired countdown both clear it.
   */
  protected ObservableTickableTimer timer = new ObservableTickableTimer();

  protected Product product;
  /**
   * Cached in onCreateView so each onTick can update the countdown text without looking it up
   * again.
   */
  protected TextView timerLabel;

  /**
   * Root view kept so onStart and onTick can find the buy button and timer group after
   * onCreateView has run.
   */
  protected View v;

  /**
   * Set in onAttach from the host activity; the click handlers and nothing else use it.
   */
  protected StorePromoPurchaseListener mListener;
  
  
  @Override
  public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }
  /**
   * The product travels in the fragment arguments under the "product" key, which onCreate reads
   * back, so the dialog must be created here rather than with the bare constructor.
   */
  public static StorePromoDialog newInstance(Product product) {
    StorePromoDialog frag = new StorePromoDialog();

    Bundle args = new Bundle();
    args.putParcelable("product", product);
    frag.setArguments(args);
    return frag;
  }
  
  @Override
  public void onAttach(Activity context) {
    super.onAttach(context);

    try {
      // The cast fails for a host that lacks the listener interface; the rethrown exception names
      // that host so the failure is easy to trace.
      mListener = (StorePromoPurchaseListener) context;
    }
    catch (ClassCastException e) {
      throw new ClassCastException(context.toString()
          + " must implement StorePromoPurchaseListener");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setStyle(BaseDialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);

    // Depends on newInstance having stored the product; every later callback reads this field.
    product = getArguments().getParcelable("product");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    v = inflater.inflate(R.layout.store_promo_dialog, container, false);

    timerLabel = (TextView) v.findViewById(R.id.store_promo_timer_label);

    View.OnClickListener dismissClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Shared by the darkened background and the close button: the dialog closes first, then
        // the host is told it was dismissed.
        dismiss();
        mListener.onDismissStorePromo();
      }
    };
    
    v.findViewById(R.id.store_promo_darkened_background).setOnClickListener(dismissClickListener);
    v.findViewById(R.id.store_promo_close_btn).setOnClickListener(dismissClickListener);
    
    ImageView bkgdImg = v.findViewById(R.id.store_promo_bkgd_image_view);
    // An empty click listener makes the image clickable, so taps on it are consumed and do
    // nothing.
    bkgdImg.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // swallow click
      }
    });
    core.mediaStore.fetchStorePromoBackgroundImage(product.promoImageName, bkgdImg,
        ata.squid.common.R.drawable.store_promo_bkgd);

    final TextView buyBtn = v.findViewById(R.id.store_promo_buy_button);
    DecimalFormat df = new DecimalFormat("$0.00");
    // price is read as hundredths, so 499 becomes "$4.99"; a non-null localizedPrice replaces this
    // formatted value entirely.
    String price = df.format( (double)(product.price / 100.0) );
    if (product.localizedPrice != null) {
      price = product.localizedPrice;
    }
    buyBtn.setText("BUY  " + price);
    buyBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Unlike dismissal, the host hears about the purchase before the dialog closes.
        mListener.onPurchaseStorePromo(product.productId);
        dismiss();
      }
    });

    LinearLayout itemsLL = v.findViewById(R.id.store_promo_product_items);
    // Clearing first means only tiles from the current product are shown.
    itemsLL.removeAllViews();

    // Points, balance and each listed item get one tile apiece, added in that order; a count of
    // zero or less adds no tile.
    if (product.productPoints > 0) {
      View pointItemView = LayoutInflater.from(getActivity())
          .inflate(R.layout.store_promo_item, itemsLL, false);

      TextView itemCount = pointItemView.findViewById(R.id.store_promo_item_count_label);
      itemCount.setText(Long.toString(product.productPoints));

      ImageView itemImg = pointItemView.findViewById(R.id.store_promo_item_image_view);
      itemImg.setImageResource(ata.squid.common.R.drawable.icon_ec_medium);

      // A null tag hides the badge group with INVISIBLE, so the tile keeps the badge's space and
      // lines up with tagged tiles.
      if (product.pointsTag == null) {
        pointItemView.findViewById(R.id.store_promo_item_badge_group).setVisibility(View.INVISIBLE);
      }
      else {
        pointItemView.findViewById(R.id.store_promo_item_badge_group).setVisibility(View.VISIBLE);

        TextView badgeCount = (TextView) pointItemView
            .findViewById(R.id.store_promo_item_badge_label);
        badgeCount.setText(product.pointsTag);
      }

      itemsLL.addView(pointItemView);
    }

    if (product.productBalance > 0) {
      View pointItemView = LayoutInflater.from(getActivity())
          .inflate(R.layout.store_promo_item, itemsLL, false);

      TextView itemCount = pointItemView.findViewById(R.id.store_promo_item_count_label);
      itemCount.setText(Long.toString(product.productBalance));

      ImageView itemImg = pointItemView.findViewById(R.id.store_promo_item_image_view);
      itemImg.setImageResource(ata.squid.common.R.drawable.icon_cash_medium);

      if (product.balanceTag == null) {
        pointItemView.findViewById(R.id.store_promo_item_badge_group).setVisibility(View.INVISIBLE);
      }
      else {
        pointItemView.findViewById(R.id.store_promo_item_badge_group).setVisibility(View.VISIBLE);

        TextView badgeCount = (TextView) pointItemView
            .findViewById(R.id.store_promo_item_badge_label);
        badgeCount.setText(product.balanceTag);
      }

      itemsLL.addView(pointItemView);
    }

    if (product.productItemList != null) {
      // Item tiles take their image from the media store by item id instead of a fixed drawable,
      // and show a badge only when the item has a tag.
      for (Product.ProductItem productItem : product.productItemList) {
        View itemView = LayoutInflater.from(getActivity())
            .inflate(R.layout.store_promo_item, itemsLL, false);

        TextView itemCount = itemView.findViewById(R.id.store_promo_item_count_label);
        itemCount.setText(Integer.toString(productItem.itemCount));

        final ImageView itemImg = itemView.findViewById(R.id.store_promo_item_image_view);
        core.mediaStore.fetchItemImage(productItem.itemId, true, itemImg);
        
        if (productItem.tag == null) {
          itemView.findViewById(R.id.store_promo_item_badge_group).setVisibility(View.INVISIBLE);
        }
        else {
          itemView.findViewById(R.id.store_promo_item_badge_group).setVisibility(View.VISIBLE);

          TextView badgeCount = itemView.findViewById(R.id.store_promo_item_badge_label);
          badgeCount.setText(productItem.tag);
        }

        itemsLL.addView(itemView);
      }
    }

    // The original-bundle row repeats the same tile scheme but never shows badges.
    LinearLayout originalItemsLL = (LinearLayout) v
        .findViewById(R.id.store_promo_original_product_items);
    originalItemsLL.removeAllViews();

    if (product.originalPoints > 0) {
      View pointItemView = LayoutInflater.from(getActivity())
          .inflate(R.layout.store_promo_item, originalItemsLL, false);

      TextView itemCount = pointItemView.findViewById(R.id.store_promo_item_count_label);
      itemCount.setText(Long.toString(product.originalPoints));

      ImageView itemImg = pointItemView.findViewById(R.id.store_promo_item_image_view);
      itemImg.setImageResource(ata.squid.common.R.drawable.icon_ec_medium);

      pointItemView.findViewById(R.id.store_promo_item_badge_group).setVisibility(View.INVISIBLE);

      originalItemsLL.addView(pointItemView);
    }

    if (product.originalBalance > 0) {
      View pointItemView = LayoutInflater.from(getActivity())
          .inflate(R.layout.store_promo_item, originalItemsLL, false);

      TextView itemCount = pointItemView.findViewById(R.id.store_promo_item_count_label);
      itemCount.setText(Long.toString(product.originalBalance));

      ImageView itemImg = pointItemView.findViewById(R.id.store_promo_item_image_view);
      itemImg.setImageResource(ata.squid.common.R.drawable.icon_cash_medium);

      pointItemView.findViewById(R.id.store_promo_item_badge_group).setVisibility(View.INVISIBLE);

      originalItemsLL.addView(pointItemView);
    }

    if (product.originalItems != null) {
      for (Product.ProductItem productItem : product.originalItems) {
        View originalItemView = LayoutInflater.from(getActivity())
            .inflate(R.layout.store_promo_item, originalItemsLL, false);

        TextView itemCount = (TextView) originalItemView
            .findViewById(R.id.store_promo_item_count_label);
        itemCount.setText(Integer.toString(productItem.itemCount));

        final ImageView itemImg = (ImageView) originalItemView
            .findViewById(R.id.store_promo_item_image_view);
        core.mediaStore.fetchItemImage(productItem.itemId, true, itemImg);

        originalItemView.findViewById(R.id.store_promo_item_badge_group)
            .setVisibility(View.INVISIBLE);

        originalItemsLL.addView(originalItemView);
      }
    }

    // With three or more original tiles, each tile's layout width and height are cut to 80
    // percent, e.g. 100 by 60 becomes 80 by 48.
    if (originalItemsLL.getChildCount() > 2) {
      // scale smaller to fit into the small container

      for (int i = 0; i < originalItemsLL.getChildCount(); i++) {
        View curChild = originalItemsLL.getChildAt(i);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) curChild.getLayoutParams();
        int prevWidth = lp.width;
        int newWidth = (int) (prevWidth * 0.80);
        lp.width = newWidth;

        int prevHeight = lp.height;
        int newHeight = (int) (prevHeight * 0.80);
        lp.height = newHeight;

        curChild.setLayoutParams(lp);
      }
    }

    // Two or more original tiles get the long stroke and exactly one gets the short one; with
    // none, the stroke image is left as the layout set it.
    if (originalItemsLL.getChildCount() > 1) {
      ImageView strokeView = v.findViewById(R.id.store_promo_stroke);
      strokeView.setImageResource(ata.squid.common.R.drawable.stroke_long);
    } else if (originalItemsLL.getChildCount() > 0) {
      ImageView strokeView = v.findViewById(R.id.store_promo_stroke);
      strokeView.setImageResource(ata.squid.common.R.drawable.stroke_short);
    }

    return v;
  }

  @Override
  public void onPause() {
    super.onPause();

    if (timer != null) {
      timer.clear();
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    // An active promo with promoEndTime 0 has no deadline, so the timer group is hidden; an
    // inactive promo keeps its view but cannot be bought.
    if (product.isPromoActive()) {
      if (product.promoEndTime != 0) {
        timer.addObserver(this);
        timer.start(true);
      }
      else {
        v.findViewById(R.id.store_promo_timer_group).setVisibility(View.INVISIBLE);
      }
    }
    else {
      v.findViewById(R.id.store_promo_buy_button).setEnabled(false);
    }
  }

  @Override
  public void onTick() {
    long currentTime = core.getCurrentServerTime();
    // Both times are in milliseconds on the server clock, e.g. end 10000 and now 7000 leave 3000
    // ms to show.
    long remainingTimeMillis = product.promoEndTime - currentTime;

    // Once past the end the buy button is disabled, the timer stops, and the value is clamped to 0
    // so the label shows zero rather than a negative time.
    if (remainingTimeMillis < 0) {
      v.findViewById(R.id.store_promo_buy_button).setEnabled(false);
      
      if (timer != null) {
        timer.clear();
      }
      
      remainingTimeMillis = 0;
    }

    timerLabel.setText(Utility.formatHHMMSS(remainingTimeMillis));
  }

  /**
   * Implemented by the hosting activity: onPurchaseStorePromo receives the product id, and
   * onDismissStorePromo signals a close without buying.
   */
  public interface StorePromoPurchaseListener {
    public void onPurchaseStorePromo(String productId);
    public void onDismissStorePromo();
  }
}
