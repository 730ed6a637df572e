/*
 * Shows a dialog offering one product as a monthly subscription and runs the purchase from its
 * price button. showMarketplaceSubscriptionDialog creates the fragment, stores the product,
 * fragment manager and completion listener in fields, and shows it tagged with the product id.
 * onCreateView inflates and finds the views and sets up dismissal; updateView then fills the
 * price, splash and item images, the linked terms text and the purchase handler. The purchase goes
 * through the store manager's subscribeProduct: failure toasts the friendly message and dismisses,
 * success toasts, dismisses and notifies the listener.
 */
package ata.squid.pimd.store;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.models.Product;
import ata.squid.common.BaseDialogFragment;
import ata.squid.common.HelpCommonActivity;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.pimd.R;

import com.qwerjk.better_text.MagicTextView;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class MarketplaceSubscriptionDialog extends BaseDialogFragment {

  private ViewGroup container;
  private ImageView splashImage;
  private ImageView itemImage;
  private MagicTextView priceButton;
  private ImageView closeButton;
  private ViewGroup          background;
  /**
   * Set only by the static show method and used to open the item details dialog.
   */
  private FragmentManager fragmentManager;

  private MarketplaceSubscribeCompleteListener subscribeCompleteListener;
  private TextView privacy;
  private Product product;
  
  /**
   * The arguments bundle may be null, as the show method passes.
   */
  public static MarketplaceSubscriptionDialog instance(Bundle arguments) {
    MarketplaceSubscriptionDialog fragment = new MarketplaceSubscriptionDialog();
    fragment.setArguments(arguments);
    return fragment;
  }
  
  /**
   * Opens the shared item details dialog on the stored fragment manager with fixed display flags.
   */
  private void showItemDetails(int itemID, View button) {
    ItemDetailsCommonDialog.showItemDetails(itemID, false, true, false, fragmentManager);
  }
  @Override
  public int getTheme() {
    return R.style.TitledFragment;
  }
  public static MarketplaceSubscriptionDialog showMarketplaceSubscriptionDialog(Product product, MarketplaceSubscribeCompleteListener subscribeCompleteListener, FragmentManager fragmentManager) {
    // The fields are set in memory and not kept in arguments, so a recreated instance has a null
    // product and closes in updateView.
    MarketplaceSubscriptionDialog dialog = instance(null);
    dialog.product = product;
    dialog.fragmentManager = fragmentManager;
    dialog.subscribeCompleteListener = subscribeCompleteListener;
    // The fragment is tagged with the product id as a string.
    dialog.show(fragmentManager,String.valueOf(product.productId));
    return dialog;
  }

  @Override
  @Nullable
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.marketplace_subscription_dialog, parent, false);
    container = view.findViewById(R.id.marketplace_subscription_dialog_container);
    splashImage = view.findViewById(R.id.marketplace_subscription_dialog_splash_image);
    itemImage = view.findViewById(R.id.marketplace_subscription_dialog_item);
    priceButton = view.findViewById(R.id.marketplace_subscription_dialog_price_button);
    closeButton = view.findViewById(R.id.marketplace_subscription_dialog_close_button);
    background = view.findViewById(R.id.marketplace_subscription_dialog_background);
    privacy = view.findViewById(R.id.marketplace_subscription_dialog_privacy);

    background.setOnClickListener(v -> {
      dismiss();
    });

    closeButton.setOnClickListener(v -> {
      dismiss();
    });

    // Returning true consumes every touch on the card so it triggers no click handling beyond it.
    container.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });
    return view;
  }

  @Override
  public void updateView() {
    super.updateView();
    // A fragment recreated by the system has no product, which is not kept; it closes instead.
    if (product == null) {
      dismiss();
      return;
    }

    // The price is in cents, e.g. 499 becomes $4.99; a localized price string, when present,
    // replaces it.
    String priceText = new DecimalFormat("$0.00").format(product.price / 100.0);

    if (product.localizedPrice != null){
      priceText = product.localizedPrice;
    }

    priceButton.setText(priceText + "/month");

    core.mediaStore.fetchSubscriptionSplashImage(product.productId, splashImage);

    // Only the first product item's image is shown, and tapping it opens that item's details.
    final int productItemId = product.productItemList.get(0).itemId;
    core.mediaStore.fetchItemImage(productItemId, false, itemImage);
    itemImage.setOnClickListener(v -> {
      showItemDetails(productItemId, v);
    });

    String statement = getResources().getString(R.string.subscription_statement);
    SpannableStringBuilder text = new SpannableStringBuilder(statement);

    // The statement string must contain both "ToS" and "Privacy Policy"; indexOf returns -1
    // otherwise and the span range would be invalid.
    text.setSpan(new ClickableSpan() {
      @Override
      public void onClick(@NonNull View view) {
        startActivity(HelpCommonActivity.viewHelp(getActivity(), HelpCommonActivity.HELP_TOPIC.TOS));
      }
    }, statement.indexOf("ToS"), statement.indexOf("ToS") + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    // Colours the same three-character range that the ToS click span covers.
    text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.light_purple)), statement.indexOf("ToS"), statement.indexOf("ToS") + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    text.setSpan(new ClickableSpan() {
      @Override
      public void onClick(@NonNull View view) {
        startActivity(HelpCommonActivity.viewHelp(getActivity(), HelpCommonActivity.HELP_TOPIC.PRIVACY));
      }
    }, statement.indexOf("Privacy Policy"), statement.indexOf("Privacy Policy") + "Privacy Policy".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.light_purple)), statement.indexOf("Privacy Policy"), statement.indexOf("Privacy Policy") + "Privacy Policy".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    privacy.setText(text);
    // ClickableSpan only receives taps when the TextView has LinkMovementMethod set.
    privacy.setMovementMethod(LinkMovementMethod.getInstance());

    // The handler is assigned inside updateView, so each call replaces the previous listener.
    priceButton.setOnClickListener(v -> {
      core.tunaAndroidStoreManager.subscribeProduct(product.productId, getBaseActivity(), new RemoteClient.Callback<JSONObject>() {
        @Override
        public void onFailure(RemoteClient.Failure error) {
          ActivityUtils.makeToast(getBaseActivity(), error.friendlyMessage, 2).show();
          dismiss();
        }

        @Override
        public void onSuccess(JSONObject data) throws RemoteClient.FriendlyException {
          ActivityUtils.makeToast(getBaseActivity(), "Subscribed!", 2).show();
          dismiss();
          // The listener is non-null only when the dialog was opened through the static show
          // method.
          subscribeCompleteListener.subscribeComplete();
        }
      });
    });
  }

  @Override
  public CreationExtras getDefaultViewModelCreationExtras() {
    return CreationExtras.Empty.INSTANCE;
  }

  public interface MarketplaceSubscribeCompleteListener{
    void subscribeComplete();
  }
}
