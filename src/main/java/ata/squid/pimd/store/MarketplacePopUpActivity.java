/*
 * Shows a store popup whose rows depend on which boolean extra the launching intent sets: a
 * filtered product list, bundles plus regular products, or a cash exchange row with a vault row.
 * onLogin reads the extras, picks the PopUpType, starts the remote loads and wires close handling.
 * Load callbacks collect rows into popUpItems, sort them with popupItemComparator and hand them to
 * a new ItemsAdapter. The adapter maps each row to one of five holder classes and binds click
 * handlers that call the purchase, regen, exchange and vault managers. Bank account and inventory
 * observers refresh balances, cashInBank and the list, and drop products that can no longer be
 * bought. A bundle click returns its id through the result intent, which the caller reads back
 * with getBundleId.
 */
package ata.squid.pimd.store;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BaseBundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import ata.common.ActivityUtils;
import ata.common.AmazingListView;
import ata.common.HeterogeneousAdapter;
import ata.core.activity.Injector;
import ata.core.activity.ObserverActivity;
import ata.core.clients.RemoteClient;
import ata.core.models.Product;
import ata.squid.common.BaseActivity;
import ata.squid.common.BaseIABActivity;
import ata.squid.common.profile.BoxKeyDetailsCommonActivity;
import ata.squid.common.store.PointsConversionCommonFragment;
import ata.squid.common.widget.InfoAlertDialog;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.BankAccount;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.store.Bundle;
import ata.squid.core.models.store.PointsStore;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.vault.VaultDeposit;
import ata.squid.core.models.vault.VaultInfo;
import ata.squid.pimd.R;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import org.json.JSONObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The core object, observe and the callback classes used below are not declared or imported here,
 * so they come from the superclass chain.
 */
public class MarketplacePopUpActivity extends BaseIABActivity {

	/**
	 * onLogin sets this from the first true extra, tested in declaration order. It stays null when
	 * no flag is set, and loadInAppPurchases then loads nothing. TABBED_FEATURE matches none of
	 * the product filters, so its list ends up empty.
	 */
	public enum PopUpType {
		EXTRA_CREDITS, DOCTORS_NOTES, MR_CASH, IAP, TABBED_FEATURE
	}
	
	/**
	 * Chooses the holder class in ItemsAdapter.getViewType. CASH_EXCHANGE and VAULT rows are built
	 * on demand by getItem for the cash popup and are never stored in popUpItems.
	 */
	public enum PopUpItemType {
		APP_STORE_PRODUCT, CASH_EXCHANGE, VAULT, REGEN, BUNDLE
	}

	/**
	 * One list row. Only the field that fits type is set: product for APP_STORE_PRODUCT, bundle
	 * for BUNDLE, and neither for REGEN, CASH_EXCHANGE or VAULT. As a non-static inner class, each
	 * instance holds a reference to the activity.
	 */
	public class PopUpItem {
		public PopUpItemType type;
		public Product product;
		public Bundle bundle;
		
		public PopUpItem(PopUpItemType type) {
			this.type = type;
		}
		
		public PopUpItem(PopUpItemType type, Product product) {
			this.type = type;
			this.product = product;
		}
		
		public PopUpItem(PopUpItemType type, Bundle bundle) {
			this.type = type;
			this.bundle = bundle;
		}
	}
	
	/**
	 * Boolean intent extras. onLogin checks the first five in this order, and the first one that
	 * is true decides the PopUpType.
	 */
	public static final String ARGS_EXTRA_CREDITS = "extra_credits";
	public static final String ARGS_DOCTORS_NOTES = "doctors_notes";
	public static final String ARGS_MR_CASH = "mr_cash";
	public static final String ARGS_IAP = "iap";
	public static final String ARGS_TABBED_FEATURE = "tabbed_feature";
	/**
	 * When true, product rows show their description and hide the bonus item strip.
	 */
	public static final String ARGS_SHOW_DESCRIPTION = "show_description";
	/**
	 * Carries the clicked bundle id back to the caller in the result intent.
	 */
	protected static final String EXTRA_BUNDLE_ID = "bundle_id";

	/**
	 * Product ID prefixes that loadInAppPurchases uses to sort products into the two credit-type
	 * popups. Products that match neither prefix can appear in the IAP list.
	 */
	private static final String EXTRA_CREDITS_ID_PREFIX = "pimd.points";
	private static final String DOCTORS_NOTES_ID_PREFIX = "pimd.regen";

	/**
	 * The list view's adapter is replaced each time initializeAdapters runs.
	 */
	@Injector.InjectView(saveState = true, value = R.id.marketplace_items_list)
	private AmazingListView itemslist;
	
	/**
	 * Null until the first successful load builds it, which is why the bank observer checks it
	 * before notifying.
	 */
	ItemsAdapter adapter;

	PopUpType type;
	/**
	 * Rows for every type except the cash popup, which ignores this list. Each product result
	 * replaces it with a new list, and getCount, getItem and getSections read it.
	 */
	List<PopUpItem> popUpItems;

	/**
	 * Kept in a field so that rebinding the vault row can remove the previous watcher before
	 * adding a new one. Without this, watchers would pile up on the reused EditText.
	 */
	private TextWatcher moneyActionAmountWatcher;
	
	// if mr cash, need these two
	private long minDeposit 	= -1;
	/**
	 * Along with minDeposit and the two exchange fields below, -1 means the value has not arrived
	 * yet. readyToInitializeMrCash builds the cash popup only when none of the four is -1.
	 */
	private double taxRate 		= -1;
	
	/**
	 * Exchange offer values copied from the points store result and shown as plain numbers in the
	 * exchange row.
	 */
	private long moneyExchanged = -1;
	private long moneyCost 		= -1;
	/**
	 * Vault balance. It is set by the bank account observer and by withdraw and deposit responses,
	 * and it is the upper limit for a withdrawal.
	 */
	private long cashInBank 	= -1;


	private boolean forceShowDescription = false;

	/**
	 * Created the first time showToast runs and reused after that, so every message updates the
	 * same toast instance.
	 */
	private Toast prettyToast = null;
	
	// Observe bank account and update the displayed balances
	ObserverActivity.Observes<BankAccount> bankAccountChanged = new BaseObserves<BankAccount>() {
		// onLogin also calls this once directly with a null caller, so the labels are filled
		// before the first change arrives.
		public void onUpdate(BankAccount bankAccount, Object caller) {
			//Set the amount in the view
			TextView nobility = findViewById(R.id.nobility_amount);
			TextView commoners = findViewById(R.id.gold_amount);

			if (nobility != null)
				nobility.setText(TunaUtility.formatDecimal(bankAccount.getPoints()));

			if (commoners != null)
				commoners.setText(TunaUtility.formatDecimal(bankAccount.getBalance()));

			//Update cash in bank for validation with deposit/withdraw limits
			cashInBank = bankAccount.getVault();

			//Notify adapter of data changes
			if (adapter != null) {
				// Rebinds the rows so the vault row shows the new cashInBank. This is skipped
				// until initializeAdapters has run.
				adapter.notifyDataSetChanged();
			}
		}
	};

	// Observe inventory to show the number of regen items the user holds
	ObserverActivity.Observes<Inventory> inventoryChanged = new BaseActivity.BaseObserves<Inventory>() {
		// onLogin calls this once directly, and it runs again on every inventory change.
		public void onUpdate(Inventory inventory, Object caller) {
			PlayerItem regenItem = inventory.getRegenItem();

			TextView dn = findViewById(R.id.regen_amount);

			//Display current amount of Doctors Notes
			if (regenItem != null) {
				// The count is joined to an empty string so setText gets text. An int argument
				// would be treated as a string resource id.
				if (dn != null)
					dn.setText(inventory.getRegenItem().getCount() + "");
			} else if (dn != null) {
				dn.setText("0");
			}

			//Drop products that can no longer be purchased
			processIAPAfterPurchase();
		}
	};

	/**
	 * The layout array and the holder class array are given in the same order, so edit them
	 * together. The list passed to super starts empty, and this class overrides getCount and
	 * getItem to read popUpItems or build the cash rows.
	 */
	public class ItemsAdapter extends HeterogeneousAdapter<ViewHolder, PopUpItem> {

		public ItemsAdapter() {
			super(
				MarketplacePopUpActivity.this,
				new int[] {
					R.layout.marketplace_pop_up_app_store_item, 
					R.layout.marketplace_pop_up_cash_exchange_item,
					R.layout.marketplace_pop_up_vault_item, 
					R.layout.marketplace_pop_up_regen_item, 
					R.layout.marketplace_pop_up_bundle_item }, 
				
				new Class[] { 
					MarketplaceAppStoreItemHolder.class, 
					MarketplaceCashExchangeItemHolder.class, 
					MarketplaceVaultItemHolder.class, 
					MarketplaceRegenItemHolder.class, 
					MarketplaceBundleItemHolder.class },
					
				Lists.<PopUpItem> newArrayList());
		}

		@Override
		public int getCount() {
			//Mr. Cash always shows the exchange and vault rows
			if (type == PopUpType.MR_CASH) {
				// Row 0 is the cash exchange and row 1 is the vault. popUpItems is not used in
				// this mode.
				return 2;
			}

			return popUpItems.size();
		}

		@Override
		public PopUpItem getItem(int position) {
			if (type == PopUpType.MR_CASH) {
				if (position == 0) {
					// A new PopUpItem is built on every call, and it carries neither a product nor
					// a bundle.
					return new PopUpItem(PopUpItemType.CASH_EXCHANGE);
				}

				if (position == 1) {
					return new PopUpItem(PopUpItemType.VAULT);
				}
			}

			return popUpItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids change when rows are added or removed.
			return position;
		}

		@Override
		public Class<? extends ViewHolder> getViewType(int position) {
			if (type == PopUpType.MR_CASH) {
				if (position == 0) {
					return MarketplaceCashExchangeItemHolder.class;
				}

				if (position == 1) {
					return MarketplaceVaultItemHolder.class;
				}
			}

			// Only stored rows reach this point. APP_STORE_PRODUCT and any type not tested below
			// use the app store holder.
			PopUpItemType itemType = this.getItem(position).type;

			//Regen row offers buying and redeeming regen items
			if (itemType == PopUpItemType.REGEN) {
				return MarketplaceRegenItemHolder.class;
			}

			//Bundle row
			if (itemType == PopUpItemType.BUNDLE) {
				return MarketplaceBundleItemHolder.class;
			}

			//Default to purchasable App Store item
			return MarketplaceAppStoreItemHolder.class;
		}

		@Override
		public void bindView(int position, PopUpItem item, View view, ViewGroup parent, ViewHolder holder) {
			// Branches on item.type. The holder was created from the class getViewType returned
			// for the same position, so each cast below matches.
			if (item.type == PopUpItemType.BUNDLE) {
				final MarketplaceBundleItemHolder bIHolder = (MarketplaceBundleItemHolder) holder;

				final Bundle bundle = item.bundle;

				// Set bundle parameters in view
				bIHolder.title.setText(bundle.name);
				bIHolder.subtitle.setText(bundle.description);
				// pointsCost is formatted with %d, so it must be an integral boxed number.
				// Locale.US keeps the digits in ASCII.
				bIHolder.costLabel.setText(String.format(Locale.US, "%d", bundle.pointsCost));
				core.mediaStore.fetchBundleImage(bundle.id, bIHolder.image);

				// Clicking a bundle returns its ID to the caller in the result intent
				bIHolder.container.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// setResult does not start this activity. The intent only carries the
						// bundle id extra back to whoever started the popup for a result.
						Intent bundleIntent = new Intent(getApplicationContext(), MarketplaceGridActivity.class);
						bundleIntent.putExtra(EXTRA_BUNDLE_ID, bundle.id);

						setResult(Activity.RESULT_OK, bundleIntent);

						finish();
					}
				});
			}
			else if (item.type == PopUpItemType.REGEN) {
				final MarketplaceRegenItemHolder rIHolder = (MarketplaceRegenItemHolder) holder;

				//Purchase Regen item using available points and recharge if possible
				rIHolder.buyRegen.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// The buy and redeem buttons share regenCallback and differ only in the
						// progress message.
						core.pointsManager.buyRegen(regenCallback(getString(R.string.store_buying_regen)));
					}
				});

				//Redeems Regen item from inventory and recharges if possible
				rIHolder.redeemRegen.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						core.pointsManager.redeemRegen(regenCallback(getString(R.string.store_using_regen)));
					}
				});
			}
			else if (item.type == PopUpItemType.APP_STORE_PRODUCT) {
				final Product product = item.product;

				final MarketplaceAppStoreItemHolder iH = (MarketplaceAppStoreItemHolder) holder;

				//Set in view the title, hide secondary labels and images
				iH.title.setText(product.name);
				// The bonus strip and subtitle start hidden because a recycled holder may still
				// show them from an earlier row. The branches below show only what applies to this
				// product.
				iH.bonusLayout.setVisibility(View.GONE);
				iH.subtitle.setVisibility(View.GONE);

				//Bonus items granted to the buyer
				if (product.bonusUserItems != null && product.bonusUserItems.size() > 0) {
					iH.bonusLayout.setVisibility(View.VISIBLE);
					iH.bonusUserLayout.setVisibility(View.VISIBLE);

					// Only the first bonus item is shown, even if the list holds more.
					final Product.ProductItem productItem = product.bonusUserItems.get(0);

					iH.bonusUserCount.setText("x" + productItem.itemCount);
					core.mediaStore.fetchItemImage(productItem.itemId, false, iH.bonusUserImage);

					iH.bonusUserImage.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// The item is looked up in the shared tech tree at click time. Boxes
							// and keys open the details activity as a new task, and every other
							// item opens the details dialog.
							Item item = SquidApplication.sharedApplication.techTree.getItem(productItem.itemId);

							//Do not display dialog for Box or Key upon clicking on the product image
							if (item.isBox() || item.isKey()) {
								Intent intent = ActivityUtils.appIntent(BoxKeyDetailsCommonActivity.class);
								intent.putExtra("item_id", productItem.itemId);
								intent.putExtra("item_count", productItem.itemCount);
								intent.putExtra("use_quantity", true);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							} else {
								ItemDetailsCommonDialog.showItemDetails(productItem.itemId, productItem.itemCount, true, false, getSupportFragmentManager());
							}
						}
					});
				} else {
					iH.bonusUserLayout.setVisibility(View.GONE);
				}

				//Bonus items granted to the buyer's guild
				if (product.bonusGroupItems != null && product.bonusGroupItems.size() > 0) {
					iH.bonusLayout.setVisibility(View.VISIBLE);
					iH.bonusGuildLayout.setVisibility(View.VISIBLE);

					final Product.ProductItem productItem = product.bonusGroupItems.get(0);

					iH.bonusGuildCount.setText("x" + productItem.itemCount);
					core.mediaStore.fetchItemImage(productItem.itemId, false, iH.bonusGuildImage);

					//Button is meant to display the contents and details for the user
					iH.bonusGuildImage.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Item item = SquidApplication.sharedApplication.techTree.getItem(productItem.itemId);

							//Do not display dialog for Box or Key upon clicking on the product image
							if (item.isBox() || item.isKey()) {
								Intent intent = ActivityUtils.appIntent(BoxKeyDetailsCommonActivity.class);
								intent.putExtra("item_id", productItem.itemId);
								intent.putExtra("item_count", productItem.itemCount);
								intent.putExtra("use_quantity", true);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							} else {
								ItemDetailsCommonDialog.showItemDetails(productItem.itemId, productItem.itemCount, 	true, false, getSupportFragmentManager());
							}
						}
					});
				} else {
					iH.bonusGuildLayout.setVisibility(View.GONE);
				}

				// Runs after the bonus branches and overrides them, so with this flag a product
				// row never shows a bonus item.
				if (forceShowDescription) {
					iH.bonusLayout.setVisibility(View.GONE);
					iH.subtitle.setVisibility(View.VISIBLE);
					iH.subtitle.setText(product.description);
				}

				// Fallback price: price divided by 100 with a dollar prefix, so 499 becomes $4.99
				// and 1000 becomes $10.00. A store-supplied localizedPrice replaces it when
				// present.
				DecimalFormat df = new DecimalFormat("$0.00");

				String defaultPrice = df.format((double) product.price / 100.0);

				if (product.localizedPrice != null) {
					defaultPrice = product.localizedPrice;
				}

				iH.costLabel.setText(defaultPrice);

				core.mediaStore.fetchProductImage(product.productId, iH.image);

				//The IAP popup opens the bundle dialog, other popups purchase the product directly
				if (type == PopUpType.IAP) {
					view.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							IAPBundleDialog.showIAPBundleDialog(product, getSupportFragmentManager());
						}
					});
				} else{
					view.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							//Products that can no longer be bought show an already-purchased notice
							if (!TunaUtility.checkIAPCanBePurchased(product)) {
								InfoAlertDialog dialog = ActivityUtils.alertDialogInstance(
										MarketplacePopUpActivity.this,
										getString(R.string.store_essentials_already_purchased),
										getString(R.string.store_essentials_no_regen_needed_ok),
										new View.OnClickListener() {
											@Override
											public void onClick(View v) { }
										});
								ActivityUtils.showDialog(MarketplacePopUpActivity.this, dialog);
								return;
							}

							// This callback does not change the list. Product rows are removed
							// only by processIAPAfterPurchase, which the inventory observer runs.
							core.tunaAndroidStoreManager.purchaseProduct(product.productId, MarketplacePopUpActivity.this, new RemoteClient.Callback<JSONObject>() {
								@Override
								public void onFailure (RemoteClient.Failure failure) {
									ActivityUtils.makeToast(MarketplacePopUpActivity.this, "Failed to purchase", 2).show();
								}

								@Override
								public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
								  // A null result shows no toast.
								  if (result != null) {
									ActivityUtils.makeToast(MarketplacePopUpActivity.this, "Item Purchased!", 2).show();
								  }
								}
							});
						}
					});
				}
			} else if (item.type == PopUpItemType.CASH_EXCHANGE) {
				final MarketplaceCashExchangeItemHolder mCEIHolder = (MarketplaceCashExchangeItemHolder) holder;

				//Fetch most recent values of moneyExchanged
				mCEIHolder.moneyExchanged.setText(moneyExchanged+"");
				// In this mode the adapter is built only after readyToInitializeMrCash passes, so
				// both values are loaded by now. The empty-string join again avoids the resource
				// id overload of setText.
				mCEIHolder.moneyExchangeCost.setText(moneyCost+"");

				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The conversion dialog gets the cost and the exchanged amount as
						// constructor arguments.
						new PointsConversionCommonFragment(moneyCost, moneyExchanged)
						 	.show(MarketplacePopUpActivity.this.getSupportFragmentManager(), PointsConversionCommonFragment.class.getName());
					}
				});
			} else if (item.type == PopUpItemType.VAULT) {
				final MarketplaceVaultItemHolder mVIHolder = (MarketplaceVaultItemHolder) holder;

				// taxRate is a fraction shown as a whole percentage. For example, 0.05 × 100
				// rounds to 5, and 0.125 gives 12.5, which rounds to 13.
				CharSequence atmNote = ActivityUtils.tr(R.string.atm_deposit_note, TunaUtility.formatDecimal(minDeposit), String.valueOf(Math.round(taxRate * 100.0)));

				//Set previously retrieved value for number of points saved
				mVIHolder.atmNote.setText(atmNote);
				mVIHolder.cashInBank.setText(TunaUtility.formatDecimal(cashInBank));

				//Validates the entered amount, replacing any previous watcher
				mVIHolder.actionAmount.removeTextChangedListener(moneyActionAmountWatcher);
				moneyActionAmountWatcher = new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) { }

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

					@Override
					public void afterTextChanged(Editable s) {
						// Empty text disables both buttons in the else branch.
						if (s.toString().length() > 0) {
							// Stays 0 when parsing fails, for example on non-digit text or a value
							// beyond the long range. That disables both buttons below while the
							// text turns red.
							long cashAmount = 0;
							try {
								cashAmount = Long.parseLong(s.toString());
								mVIHolder.actionAmount.setTextColor(ContextCompat.getColor(MarketplacePopUpActivity.this, R.color.dark_text_color));
							} catch (NumberFormatException e) {
								mVIHolder.actionAmount.setTextColor(ContextCompat.getColor(MarketplacePopUpActivity.this, R.color.red));
							}

							//Enable withdraw/deposit buttons only if the amount is valid and greater than 0
							mVIHolder.withdrawButton.setEnabled(cashAmount > 0 && cashAmount <= cashInBank);
							// A deposit must be at least minDeposit and no more than the current
							// balance. With minDeposit 100 and a balance of 500, amounts of 50 and
							// 600 leave the button disabled, while 300 enables it.
							mVIHolder.depositButton.setEnabled(cashAmount > 0
								&& cashAmount >= minDeposit
								&& cashAmount <= core.accountStore.getBankAccount().getBalance());

						} else {
							mVIHolder.withdrawButton.setEnabled(false);
							mVIHolder.depositButton.setEnabled(false);
						}
					}
				};
				mVIHolder.actionAmount.addTextChangedListener(moneyActionAmountWatcher);

				//Anytime the withdraw button is clicked, process the credits and display message
				mVIHolder.withdrawButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						//Hide the soft keyboard
						View view = getCurrentFocus();
						if (view != null) {
							((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
						}

						// The field is parsed again here. The button is enabled only after
						// afterTextChanged has parsed a positive value from the same text.
						final long amountremoved = Long.valueOf(mVIHolder.actionAmount.getText().toString());
						// This modal progress dialog is dismissed on both the success and the
						// failure path.
						final ProgressDialog progressDialog = ProgressDialog.show(MarketplacePopUpActivity.this, "", getResources().getString(R.string.atm_withdraw_progress));

						//Update and show in view the new total value of cash in bank
						core.vaultManager.withdraw(amountremoved, new RemoteClient.Callback<VaultDeposit>() {
							public void onFailure(RemoteClient.Failure failure) {
								ActivityUtils.dismissDialog(progressDialog);
								showToast(getResources().getString(R.string.atm_withdraw_failure));
							}

							public void onSuccess(VaultDeposit response) throws RemoteClient.FriendlyException {
								mVIHolder.cashInBank.setText(TunaUtility.formatDecimal(response.vault));
								// The label and cashInBank both take the server's vault total, so
								// the next withdraw check uses the new limit.
								cashInBank = response.vault;
								// Clearing the field fires afterTextChanged with empty text, which
								// disables both buttons until a new amount is typed.
								mVIHolder.actionAmount.setText("");
								ActivityUtils.dismissDialog(progressDialog);
								// The toast shows the withdrawn amount from the response, not the
								// typed value.
								showToast(ActivityUtils.tr(R.string.atm_withdraw_success, Long.valueOf(response.withdrawn)));
							}
						});
					}
				});
				
				//User can deposit cash into their vault for later usage
				mVIHolder.depositButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						//Hide the soft keyboard
						View view = getCurrentFocus();
						if (view != null) {
							((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
						}

						// Same flow as withdraw. Success updates the vault total, clears the field
						// and shows the deposited amount reported by the server.
						final long amountdeposited = Long.valueOf(mVIHolder.actionAmount.getText().toString());
						final ProgressDialog progressDialog = ProgressDialog.show(MarketplacePopUpActivity.this, "", getResources().getString(R.string.atm_deposit_progress));

						//Update and show in view the new total value of cash in bank
						core.vaultManager.deposit(amountdeposited, new RemoteClient.Callback<VaultDeposit>() {
							public void onFailure(RemoteClient.Failure failure) {
								ActivityUtils.dismissDialog(progressDialog);
								showToast(getResources().getString(R.string.atm_deposit_failure));
							}

							public void onSuccess(VaultDeposit response) throws RemoteClient.FriendlyException {
								mVIHolder.cashInBank.setText(TunaUtility.formatDecimal(response.vault));
								cashInBank = response.vault;
								mVIHolder.actionAmount.setText("");
								ActivityUtils.dismissDialog(progressDialog);
								showToast(ActivityUtils.tr(R.string.atm_deposit_success, Long.valueOf(response.deposited)));
							}
						});
					}
				});
			}
		}

		@Override
		public int getPositionForSection(int section) {
			// Sections are not used for navigation. Every section maps to the first row.
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			// Each row reports its own position as its section index.
			return position;
		}

		//Each popup item is its own section
		@Override
		public Object[] getSections() {
			return popUpItems.toArray();
		}

		//Callback for regen buy/redeem requests that shows specific dialogs for known failures
		private AlertProgressCallback regenCallback(String message) {
			// Failures are matched by message text against three string-array resources. On a
			// match, a specific dialog is shown, onComplete is called here and the method returns,
			// so super.onFailure is skipped.
			return new AlertProgressCallback(message) {
				@Override
				public void onFailure(RemoteClient.Failure failure) {
					// Only server failures carry a JSON response. Every other failure goes
					// straight to super.onFailure.
					if (failure instanceof RemoteClient.ServerFailure) {
						RemoteClient.ServerFailure sFailure = (RemoteClient.ServerFailure) failure;

						//Expired sessions are left to the default handling
						JSONObject jsonObject = sFailure.response;
						// Continues when expired is absent, null or false. A true expired flag
						// falls through to the default handling.
						if (jsonObject.isNull("expired") || !jsonObject.optBoolean("expired")) {

							CharSequence message = getFailureMessage(failure);

							if (Arrays.asList(getResources().getStringArray(R.array.points_store_unnecessary_regen_failures)).contains(message)) {
								// Present a dialog that lets them know this
								InfoAlertDialog dialog = ActivityUtils.alertDialogInstance(
										MarketplacePopUpActivity.this,
										getString(R.string.store_essentials_no_regen_needed),
										getString(R.string.store_essentials_no_regen_needed_ok),
										new View.OnClickListener() {
											@Override
											public void onClick(View v)	{ }
										});
								ActivityUtils.showDialog(MarketplacePopUpActivity.this, dialog);
								// The early return skips super.onFailure, so onComplete is called
								// here first.
								onComplete();
								return;
							} else if (Arrays.asList(getResources().getStringArray(R.array.points_store_cannot_regenerate_failures)).contains(message)) {
								// Present a dialog that lets them know this

								InfoAlertDialog dialog = ActivityUtils.alertDialogInstance(
										MarketplacePopUpActivity.this,
										getString(R.string.store_essentials_insufficient_regen_items),
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
											}
										});
								ActivityUtils.showDialog(MarketplacePopUpActivity.this, dialog);
								onComplete();
								return;
							} else if (Arrays.asList(getResources().getStringArray(R.array.points_store_no_points_failures)).contains(message)) {
								// Present a dialog that lets user buy points
								ActivityUtils.showConfirmationDialog(
										MarketplacePopUpActivity.this,
										getResources().getString(R.string.marketplace_no_ec_message),
										R.string.marketplace_no_ec_ok,
										R.string.marketplace_no_ec_cancel,
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												// Opens another instance of this popup in extra
												// credits mode so the user can buy points.
												Intent intent = new Intent(MarketplacePopUpActivity.this, MarketplacePopUpActivity.class);
												intent.putExtra(ARGS_EXTRA_CREDITS, true);
												MarketplacePopUpActivity.this.startActivity(intent);
											}
										},
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
											}
										});
								onComplete();
								return;
							}
						}
					}
					super.onFailure(failure);
				}
			};
		}
	}
	
	//Orders bundles by points cost before products, and products by price
	Comparator<PopUpItem> popupItemComparator = new Comparator<PopUpItem>() {
		// Rows without a bundle sort ahead of bundle rows: returning -1 when only o2 has a bundle
		// puts o1 first. Bundles compare by pointsCost and products by ascending price. A REGEN
		// row has neither, so it compares equal to any non-bundle row.
		@Override
		public int compare(PopUpItem o1, PopUpItem o2) {
			if (o1.bundle != null && o2.bundle != null) {
				return o1.bundle.pointsCost.compareTo(o2.bundle.pointsCost);
			} else if (o1.bundle == null && o2.bundle != null) {
				return -1;
			} else if (o1.bundle != null && o2.bundle == null) {
				return 1;
			} else if (o1.product != null && o2.product != null) {
				if (o1.product.price > o2.product.price)
					return 1;
				else if (o1.product.price < o2.product.price)
					return -1;
				else
					return 0;
			}
			
			return 0;
		}
	};

	/**
	 * Reports RESULT_OK with an intent that has no bundle extra. Closing, an emptied list and
	 * onStop therefore all read as bundle id 0.
	 */
	private void finishAndNotify() {
		Intent intent = new Intent(getApplicationContext(), MarketplaceGridActivity.class);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	

	/**
	 * Returns 0 when the extra is absent, as it is for every result sent by finishAndNotify.
	 */
	public static int getBundleId(Intent intentData) {
		return intentData.getIntExtra(EXTRA_BUNDLE_ID, 0);
	}
	
	//Build list for items within Market Place popup window
	private void initializeAdapters() {
		// Each call makes a new adapter, so the list is rebuilt from the current popUpItems. In
		// the IAP popup this runs after the bundle load and again after the product load.
		adapter = new ItemsAdapter();
		itemslist.setAdapter(adapter);
	}

	private void loadInAppPurchases() {
		// The cash popup loads its data in onLogin instead. A null type loads nothing.
		if (type == null || type == PopUpType.MR_CASH)
			return;
		
		//The IAP popup also lists bundles
		if (type == PopUpType.IAP) {
			// Whichever of the two loads finishes last still sees the other's rows. Bundles are
			// added to whatever list popUpItems holds at that moment, and the product callback
			// copies bundle rows from the previous list.
			popUpItems = new ArrayList<PopUpItem>();
			core.pointsManager.getBundles(new ProgressCallback<ImmutableList<Bundle>>("Loading...", true) {
				@Override
				public void onResult(ImmutableList<Bundle> result) {
					for (Bundle b : result) {
						popUpItems.add(new PopUpItem(PopUpItemType.BUNDLE, b));
					}
				}

				@Override
				public void onComplete() {
					super.onComplete();
					// Sorted again because product rows may already be in the list by now.
					Collections.sort(popUpItems, popupItemComparator);
					initializeAdapters();
				}
			});
		}

		// Runs for every non-cash type, including IAP alongside the bundle load.
		core.androidStoreManager.getProducts(null, new ProgressCallback<List<Product>>("Loading...") {
			@Override
			public void onResult(List<Product> products) throws RemoteClient.FriendlyException {
				
				// Results that arrive after the popup has started closing are dropped.
				if (isFinishing()) {
					return;
				}
				
				// A new list is built on every product result. Bundles already loaded for the IAP
				// popup are carried over.
				List<PopUpItem> previousItems = popUpItems;
				popUpItems = new ArrayList<PopUpItem>();
				if (type == PopUpType.IAP && previousItems != null) {
					for (PopUpItem previousItem : previousItems) {
						if (previousItem.type == PopUpItemType.BUNDLE) {
							popUpItems.add(previousItem);
						}
					}
				}

				//The doctor's notes popup also offers the regen row
				if (type == PopUpType.DOCTORS_NOTES) {
					// Added before the products, so the regen row is in the list ahead of sorting.
					popUpItems.add(new PopUpItem(PopUpItemType.REGEN));
				}

				//For each product, check it's product type
				for (Product product : products) {
					// A product whose ID matches a prefix is listed only in that prefix's popup.
					// The IAP popup takes products matching neither prefix that are regular and
					// not subscriptions.
					boolean isEC = product.productId.startsWith(EXTRA_CREDITS_ID_PREFIX);
					boolean isDN = product.productId.startsWith(DOCTORS_NOTES_ID_PREFIX);
					boolean isRegularIAP = (product.getProductType() == Product.ProductType.REGULAR);

					//Keep only products that match the popup type
					if ((type == PopUpType.EXTRA_CREDITS && isEC) || (type == PopUpType.DOCTORS_NOTES && isDN)	||
						(type == PopUpType.IAP && !isEC && !isDN && !product.isSubscription && isRegularIAP)) {

						//Skip products that can no longer be purchased
						if (TunaUtility.checkIAPCanBePurchased(product)) {
							popUpItems.add(new PopUpItem(PopUpItemType.APP_STORE_PRODUCT, product));
						}
					}
				}

				//Sort the items and build the list
				Collections.sort(popUpItems, popupItemComparator);
				initializeAdapters();
			}
		});
	}

	//Removes products that can no longer be purchased
	private void processIAPAfterPurchase() {
		// Can be null if the inventory observer fires before any list exists.
		if (popUpItems == null) {
			return;
		}

		boolean consumed = false;
		// Iterates backwards so removing index i does not shift the indices still to visit.
		for (int i = popUpItems.size() - 1; i >= 0; i--) {
			if (popUpItems.get(i).type == PopUpItemType.APP_STORE_PRODUCT) {
				Product product = popUpItems.get(i).product;
				if (product == null) {
					continue;
				}

				//Remove from the list once the product can't be bought anymore
				if (!TunaUtility.checkIAPCanBePurchased(product)) {
					consumed = true;
					popUpItems.remove(i);
				}
			}
		}

		//Refresh the list if anything was removed
		if (consumed) {
			//When list empty, hide popup automatically
			if (popUpItems.size() == 0) {
				// An emptied list closes the popup with RESULT_OK.
				finishAndNotify();
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}

	//Checks that the vault info and points store values have all been loaded
	private boolean readyToInitializeMrCash() {
		// All four start at -1. Each of the two loads in onLogin sets two of them and then calls
		// this, so whichever load finishes second builds the adapter.
		return minDeposit != -1 && taxRate != -1 && moneyExchanged != -1 && moneyCost != -1;
	}

	//Show a string resource as a short pretty toast
	private void showToast(int resId) {
		showToast(ActivityUtils.tr(resId));
	}
	
	//Show a short pretty toast
	private void showToast(CharSequence message) {
		showToast(message, Toast.LENGTH_SHORT);
	}

	//Show a long pretty toast
	private void showLongToast(CharSequence message) {
		showToast(message, Toast.LENGTH_LONG);
	}

	//Display rendered toast to user
	private void showToast(CharSequence message, int duration) {
		// Built once with an empty message and a short duration. Later calls change only the
		// duration and the text.
		if (prettyToast == null)
			prettyToast = ActivityUtils.makePrettyToast(this, "",	Toast.LENGTH_SHORT);

		prettyToast.setDuration(duration);

		ActivityUtils.updatePrettyToastMessage(prettyToast, message);
		prettyToast.show();
	}

	/**
	 * Every row holder gets container injected. The bundle row uses it as its click target.
	 */
	public static class ViewHolder {
		@Injector.InjectView(R.id.container)
		public LinearLayout container;
	}

	/**
	 * The injector fills these fields from the row layout listed at the same index as this class
	 * in ItemsAdapter.
	 */
	public static class MarketplaceAppStoreItemHolder extends ViewHolder {
		@Injector.InjectView(R.id.marketplace_item_title)
		public TextView title;

		@Injector.InjectView(R.id.marketplace_item_subtitle)
		public TextView subtitle;

		@Injector.InjectView(R.id.marketplace_item_buy)
		public TextView costLabel;

		@Injector.InjectView(R.id.marketplace_item_image)
		public ImageView image;

		@Injector.InjectView(R.id.marketplace_item_bonus_layout)
		public View bonusLayout;

		@Injector.InjectView(R.id.marketplace_item_bonus_user_layout)
		public View bonusUserLayout;

		@Injector.InjectView(R.id.marketplace_item_bonus_user_image)
		public ImageView bonusUserImage;

		@Injector.InjectView(R.id.marketplace_item_bonus_user_count)
		public TextView bonusUserCount;

		@Injector.InjectView(R.id.marketplace_item_bonus_guild_layout)
		public View bonusGuildLayout;

		@Injector.InjectView(R.id.marketplace_item_bonus_guild_image)
		public ImageView bonusGuildImage;

		@Injector.InjectView(R.id.marketplace_item_bonus_guild_count)
		public TextView bonusGuildCount;
	}

	/**
	 * Labels for the exchange amount and its cost, filled from moneyExchanged and moneyCost.
	 */
	public static class MarketplaceCashExchangeItemHolder extends ViewHolder {
		@Injector.InjectView(R.id.points_store_money_exchanged)
		public TextView moneyExchanged;

		@Injector.InjectView(R.id.points_store_money_exchange_cost)
		public TextView moneyExchangeCost;
	}

	/**
	 * bindView sets the amount watcher and both button handlers on these views.
	 */
	public static class MarketplaceVaultItemHolder extends ViewHolder {
		@Injector.InjectView(R.id.atm_note)
		public TextView atmNote;

		@Injector.InjectView(R.id.atm_cash_in_bank)
		public TextView cashInBank;

		@Injector.InjectView(R.id.atm_action_amount)
		public EditText actionAmount;

		@Injector.InjectView(R.id.atm_withdraw)
		public TextView withdrawButton;

		@Injector.InjectView(R.id.atm_deposit)
		public TextView depositButton;
	}

	/**
	 * Buttons that buy or redeem a regen item through regenCallback.
	 */
	public static class MarketplaceRegenItemHolder extends ViewHolder {
		@Injector.InjectView(R.id.points_store_buy_regen)
		public TextView buyRegen;
		@Injector.InjectView(R.id.points_store_redeem_regen)
		public TextView redeemRegen;
	}

	/**
	 * Uses the same view ids as the app store holder, but in the bundle row layout.
	 */
	public static class MarketplaceBundleItemHolder extends ViewHolder {
		@Injector.InjectView(R.id.marketplace_item_title)
		public TextView title;
		@Injector.InjectView(R.id.marketplace_item_subtitle)
		public TextView subtitle;
		@Injector.InjectView(R.id.marketplace_item_buy)
		public TextView costLabel;
		@Injector.InjectView(R.id.marketplace_item_image)
		public ImageView image;
	}

	@Override
	public void onLogin() {
		setContentView(R.layout.marketplace_pop_up);

		//Determine action for purchase pop up
		BaseBundle extras = getIntent().getExtras();
		// With no extras, type stays null and popUpItems starts empty, so no load is started.
		if (extras == null) {
			popUpItems = new ArrayList<PopUpItem>();
		} else {
			//Figure out the type of menu requested by user
			if (extras.getBoolean(ARGS_EXTRA_CREDITS, false)) {
				type = PopUpType.EXTRA_CREDITS;
			} else if (extras.getBoolean(ARGS_DOCTORS_NOTES, false)) {
				type = PopUpType.DOCTORS_NOTES;
			} else if (extras.getBoolean(ARGS_MR_CASH, false)) {
				type = PopUpType.MR_CASH;
			} else if (extras.getBoolean(ARGS_IAP, false)) {
				type = PopUpType.IAP;
			} else if (extras.getBoolean(ARGS_TABBED_FEATURE, false)) {
				type = PopUpType.TABBED_FEATURE;
			}

			//Determines if product descriptions replace the bonus items
			this.forceShowDescription = extras.getBoolean(ARGS_SHOW_DESCRIPTION, false);

			// Called for every set of extras. It returns at once for the cash popup and for a null
			// type.
			loadInAppPurchases();
		}
		
		// Two separate loads feed the cash popup. Each fills two of the four -1 fields, and the
		// adapter is built once readyToInitializeMrCash passes.
		if (type == PopUpType.MR_CASH) {
			//Create and show a progress dialog while the ATM is loading
			final SkinnedProgressDialog progressDialog = ActivityUtils.showProgressDialog(
					MarketplacePopUpActivity.this,
					getResources().getString(R.string.atm_loading),
					true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the loading dialog closes the popup.
							finish();
						}});
			
			//Load the money exchange values from the points store
			core.pointsManager.getPointsStore(new UICallback<PointsStore>() {

				@Override
				public void onResult(PointsStore result) throws RemoteClient.FriendlyException {
					// A null store result counts as a load failure and closes the popup.
					if (result != null) {
						moneyExchanged = result.moneyExchanged;
						moneyCost = result.moneyCost;
						if (readyToInitializeMrCash()) {
							//We have what we need! Initialize the ATM and dismiss the dialog
							if (progressDialog != null) {
								ActivityUtils.dismissDialog(progressDialog);
							}

							initializeAdapters();
						}
					} else {
						ActivityUtils.dismissDialog(progressDialog);
						ActivityUtils.makeToast(MarketplacePopUpActivity.this, getResources().getString(R.string.atm_loading_failure),
								Toast.LENGTH_SHORT).show();
						finish();
					}
					
				}
			    
			});

			core.vaultManager.getVaultInfo(new RemoteClient.Callback<VaultInfo>() {

				@Override
				public void onFailure(RemoteClient.Failure failure) {
					// A vault info failure closes the popup, whatever the points store load does.
					ActivityUtils.dismissDialog(progressDialog);
					ActivityUtils.makeToast(MarketplacePopUpActivity.this, getResources().getString(R.string.atm_loading_failure),
							Toast.LENGTH_SHORT).show();
					finish();
				}

				@Override
				public void onSuccess(VaultInfo result) throws RemoteClient.FriendlyException {
					//Set min deposit and tax rate
					minDeposit = result.minimumDeposit;
					taxRate = result.taxRate;
					if (readyToInitializeMrCash()) {
						//We have everything we need, initialize the ATM and dismiss the dialog
						if (progressDialog != null) {
							ActivityUtils.dismissDialog(progressDialog);
						}

						initializeAdapters();
					}
				}
				
			});
		}

		//Close the popup with the close button or a click outside the container; touches inside are consumed
		findViewById(R.id.marketplace_popup_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishAndNotify();
			}
		});
		
		// Children get touches before this listener, so their own click handlers still work.
		// Touches on the container's empty areas are consumed here and never reach the parent,
		// which closes the popup on click.
		findViewById(R.id.container).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View touchedView, MotionEvent event) {
				return true;
			}
		});

		((View)findViewById(R.id.container).getParent()).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishAndNotify();
			}
		});

		//Shift the background up by a fraction of the container width
		findViewById(R.id.container).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// A container 600 px wide gives a top margin of -90 px, since 600 × 0.15 = 90 and
				// the result is truncated to int.
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)findViewById(R.id.marketplace_popup_bg_wrapper).getLayoutParams();
				params.topMargin = (int)(-v.getWidth() * 0.15);
			}
		});

		//Display the appropriate character name depending on popup menu
		TextView textView = findViewById(R.id.marketplace_avatar_name);
		// Any type other than these four keeps the layout's default name and image. The cash
		// button is hidden only in the two credit-type popups.
		if (type == PopUpType.DOCTORS_NOTES) {
			textView.setText("Campus Nurse");
			((ImageView)findViewById(R.id.marketplace_popup_bg)).setImageResource(ata.squid.common.R.drawable.top_nurse);
			
			//Default hide cash exchange menu
			findViewById(R.id.cash_button).setVisibility(View.GONE);
		} else if (type == PopUpType.EXTRA_CREDITS) {
			textView.setText("Tess");
			((ImageView)findViewById(R.id.marketplace_popup_bg)).setImageResource(ata.squid.common.R.drawable.top_tess);
			
			//Default hide cash exchange menu
			findViewById(R.id.cash_button).setVisibility(View.GONE);
		} else if (type == PopUpType.MR_CASH) {
			textView.setText("Mr. Cash");
			((ImageView)findViewById(R.id.marketplace_popup_bg)).setImageResource(ata.squid.common.R.drawable.top_mrcash);
			
		} else if (type == PopUpType.IAP) {
			textView.setText("Molly");
			((ImageView)findViewById(R.id.marketplace_popup_bg)).setImageResource(ata.squid.common.R.drawable.top_molly);
		}

		// Each observer is also called once right away, so the views show current values without
		// waiting for a change.
		observe(core.accountStore.getBankAccount(), bankAccountChanged);
		bankAccountChanged.onUpdate(core.accountStore.getBankAccount(), null);

		observe(core.accountStore.getInventory(), inventoryChanged);
		// This first call runs processIAPAfterPurchase, which may find popUpItems null or still
		// empty and so removes nothing.
		inventoryChanged.onUpdate(core.accountStore.getInventory(), null);
		
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Moving the popup to the background closes it and reports RESULT_OK, unless it is already
		// finishing.
		if (!isFinishing()) {
			finishAndNotify();
		}
	}
}
