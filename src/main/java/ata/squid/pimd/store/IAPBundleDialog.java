/*
 * Shows a purchasable store product as a dialog with its title, image, description, price, a
 * horizontal list of its contents and a buy button. showIAPBundleDialog stores the product and the
 * caller's FragmentManager on the new fragment before showing it, and updateView reads both. The
 * cash and EC amounts are placed at the front of the contents list as entries with reserved
 * negative ids. Tapping an entry opens a details sub dialog through the stored FragmentManager,
 * and the buy button either shows an already-purchased notice or starts a purchase through the
 * store manager.
 */
package ata.squid.pimd.store;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.models.Product;
import ata.core.view.HorizontalListView;
import ata.squid.common.BaseDialogFragment;
import ata.squid.common.widget.InfoAlertDialog;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.TunaUtility;
import ata.squid.pimd.R;

import com.qwerjk.better_text.MagicTextView;

import org.json.JSONObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * onViewCreated finds the views and wires dismissal, while updateView fills them from product, so
 * updateView depends on both the views and product being set.
 */
public class IAPBundleDialog extends BaseDialogFragment {

	// title
	private TextView title;
	// image
	private ImageView image;
	// desc
	private TextView desc;
	// price
	private TextView price;
	// items list
	private HorizontalListView itemsList;
	// buy btn
	private MagicTextView buyButton;
	// container
	private ViewGroup container;
	// background
	private ViewGroup background;

	// show dialog
	public static IAPBundleDialog showIAPBundleDialog(Product product, FragmentManager fragmentManager) {
		// show it
		IAPBundleDialog iapBundleDialog = IAPBundleDialog.instance(null);
		// set data to show
		iapBundleDialog.product = product;
		// The parent's manager is kept so that item taps can open details dialogs on top of this
		// one.
		iapBundleDialog.fragmentManager = fragmentManager;
		// The tag is the product id as text, so product 42 is shown under tag "42".
		iapBundleDialog.show(fragmentManager, String.valueOf(product.productId));
		return iapBundleDialog;
	}

	// the purchasable IAP product being displayed
	public Product product;
	// static instance
	public static IAPBundleDialog instance(Bundle args) {
		// With null arguments the product travels only in the field set by showIAPBundleDialog,
		// not in the fragment arguments.
		IAPBundleDialog dialog = new IAPBundleDialog();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public CreationExtras getDefaultViewModelCreationExtras() {
		// Default view model factories used by this fragment receive empty extras rather than
		// anything derived from it.
		return CreationExtras.Empty.INSTANCE;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// attachToRoot is false because the fragment machinery adds the returned view to its
		// container itself.
		return inflater.inflate(R.layout.iap_bundle_dialog, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// init UI elements
		title = (TextView)view.findViewById(R.id.iap_bundle_title);
		image = (ImageView)view.findViewById(R.id.iap_bundle_image);
		desc = (TextView)view.findViewById(R.id.iap_bundle_desc);
		price = (TextView)view.findViewById(R.id.iap_bundle_price);
		itemsList = (HorizontalListView) view.findViewById(R.id.iap_bundle_items_list);
		buyButton = (MagicTextView)view.findViewById(R.id.iap_bundle_buy_button);
		container = (ViewGroup) view.findViewById(R.id.iap_bundle_container);
		// A tap on the root view, which includes the area around the container, dismisses the
		// dialog.
		background = (ViewGroup) view.findViewById(R.id.iap_bundle_background);
		// dismiss this dialog
		view.setOnClickListener(v -> dismiss());
		// prevent touches on the container from dismissing the dialog
		container.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Returning true consumes every touch on the container, so presses inside it never
				// bubble up to the root's dismiss listener.
				return true;
			}
		});

		super.onViewCreated(view, savedInstanceState);
	}

	// for dynamic items
	public static int DUMMY_PRIORITY = 0;
	/**
	 * CASH_DUMMY_ID and EC_DUMMY_ID mark the cash and EC entries; bindView and the item click
	 * handler compare against them to choose icons and details dialogs.
	 */
	public static int CASH_DUMMY_ID = -100;
	public static int EC_DUMMY_ID = -200;
	/**
	 * Fields are filled by Injector from the marketplace_list_item layout that BundleItemsAdapter
	 * inflates for each row.
	 */
	public static class BundleItemsListViewHolder {
		@Injector.InjectView(R.id.marketplace_item_image)
		public ImageView itemImage;

		@Injector.InjectView(R.id.outer_container)
		public LinearLayout outerContainer;

		@Injector.InjectView(R.id.marketplace_item_buy_icon)
		public ImageView buyIcon;

		@Injector.InjectView(R.id.marketplace_item_buy)
		public TextView buyText;
	}

	// FragmentManager that comes from parent, so we can show ItemDetailsCommonDialog as sub dialog
	public FragmentManager fragmentManager;

	@Override
	public void updateView() {
		super.updateView();

		// update title
		title.setText(product.name);

		// update image
		core.mediaStore.fetchProductImage(product.productId,	image);

		// update description
		desc.setText(product.description);

		// get localized price
		DecimalFormat df = new DecimalFormat("$0.00");
		// The price is taken as cents, so 1999 formats as "$19.99"; a non-null localizedPrice
		// replaces that text entirely.
		String priceStr = df.format(((double)product.price)/100);
		if (product.localizedPrice != null) {
			priceStr = product.localizedPrice;
		}
		price.setText(priceStr);

		// update items list
		List<Product.ProductItem> productItemList = new ArrayList<Product.ProductItem>();
		// A cash entry is added only for a positive balance, so the list begins cash, then EC,
		// then the product's own items; productItemList must be non-null for addAll.
		if (product.productBalance > 0) {
			productItemList.add(new Product.ProductItem((int)product.productBalance, CASH_DUMMY_ID, DUMMY_PRIORITY, "cash"));
		}
		if (product.productPoints > 0) {
			productItemList.add(new Product.ProductItem((int)product.productPoints, EC_DUMMY_ID, DUMMY_PRIORITY, "ec"));
		}
		productItemList.addAll(product.productItemList);
		BundleItemsAdapter bundleItemsAdapter =
				new BundleItemsAdapter(getContext(),
						R.layout.marketplace_list_item, BundleItemsListViewHolder.class, productItemList);
		itemsList.setAdapter(bundleItemsAdapter);

		// update buy btn
		buyButton.setText(price.getText());
		// handle buy click
		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the product cannot be bought, a notice with a close-only action is shown
				// and no purchase starts.
				if (!TunaUtility.checkIAPCanBePurchased(product)) {
					// already purchased: show a notice instead of buying
					InfoAlertDialog alert = ActivityUtils.alertDialogInstance(getBaseActivity(),
							getString(R.string.store_essentials_already_purchased),
							getString(R.string.store_essentials_no_regen_needed_ok),
							v2 -> {
								// nothing to do besides closing the notice
							});
					ActivityUtils.showDialog(getBaseActivity(), alert);
					return;
				}
				// purchase
				core.tunaAndroidStoreManager.purchaseProduct(product.productId, getBaseActivity(),
						new RemoteClient.Callback<JSONObject>() {
							@Override
							public void onFailure(final RemoteClient.Failure failure) {
								ActivityUtils.makeToast(getBaseActivity(), "Failed to purchase", 2).show();
							}
							@Override
							public void onSuccess(JSONObject response) throws RemoteClient.FriendlyException {
								// A null response shows no toast and leaves the dialog open.
								if(response != null) {
									ActivityUtils.makeToast(getBaseActivity(), "Item Purchased!", 2).show();
									dismiss();
								}
							}
						});
			}
		});

		// Item detail popup should trigger when tapping the individual items
		itemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Perform click action on the tapped item view
				view.performClick();
				// navigate to item sub dialog
				int itemId = ((Product.ProductItem)parent.getItemAtPosition(position)).itemId;
				// The EC entry opens the points details; every other id, the cash entry's
				// included, goes to showItemDetails with the stored manager.
				if (itemId == EC_DUMMY_ID) {
					ItemDetailsCommonDialog.showPointsItemDetails(fragmentManager);
				} else {
					ItemDetailsCommonDialog.showItemDetails(itemId, true, true, fragmentManager);
				}
			}
		});
	}

	@Override
	public int getTheme() {
		// The dialog uses the TitledFragment style.
		return R.style.TitledFragment;
	}

	public class BundleItemsAdapter extends Injector.InjectorAdapter<BundleItemsListViewHolder, Product.ProductItem> {
		public BundleItemsAdapter(Context context, int resource, Class<BundleItemsListViewHolder> holderClass, List<Product.ProductItem> items) {
			super(context, resource, holderClass, items);
		}
		/**
		 * Each row is fixed to item_width_with_margin, centered, made clickable, shown without the
		 * buy icon, and labeled with its count, so a count of 5 reads "x5"; only the two reserved
		 * ids use local drawables, while all other items load their image through the media store.
		 */
		@Override
		public void bindView(int pos, final Product.ProductItem item,
							 View row, ViewGroup parent, BundleItemsListViewHolder holder){
			// Fix the item width to the item_width_with_margin dimension.
			holder.outerContainer.getLayoutParams().width = (int) getResources().getDimensionPixelSize(R.dimen.item_width_with_margin);

			// Set the gravity to be in the center.
			holder.outerContainer.setGravity(Gravity.CENTER);

			// load image
			if (item.itemId == CASH_DUMMY_ID) {
				holder.itemImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_cash));
			} else if (item.itemId == EC_DUMMY_ID) {
				holder.itemImage.setImageDrawable(getResources().getDrawable(ata.squid.common.R.drawable.icon_ec_big));
			} else {
				core.mediaStore.fetchItemImage(item.itemId,true, holder.itemImage);
			}

			// clickable
			row.setClickable(true);

			// hide buy icon
			holder.buyIcon.setVisibility(View.GONE);

			// show amount
			holder.buyText.setText(String.format("x%d", item.itemCount));
		}
	}
}
