/*
 * Shows the items a recipe needs in order to produce a given item, as a horizontal list with
 * owned/required counts, and lets the player buy one of any listed item from its details dialog.
 * Creation arguments from newInstance are read in onViewCreated, which binds the header and ribbon
 * views and calls updateAppearance to build the list. When the recipe in inventory has an expiry,
 * a shared ticking timer drives onTick, which counts the ribbon down and hides it at zero. The
 * timer is restarted in onResume and cleared in onPause and onDestroy. Purchase results refresh
 * the list, show a reused toast, and refresh any details dialog still on screen.
 */
package ata.squid.pimd.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.common.timer.ObservableTickableTimer;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.core.util.Utility;
import ata.squid.common.BaseFragment;
import ata.squid.common.widget.InfoAlertDialog;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;
import ata.squid.pimd.store.MarketplacePopUpActivity;

import com.google.common.collect.ImmutableMap;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ItemRequirementFragment extends BaseFragment implements ObservableTickableTimer.TickableTimerObserver {

	public static final String ARGS_HIDE_SELF = "hide_self";
	@Injector.InjectView(R.id.required_item_recyclerview)
	public RecyclerView recyclerView;
	/**
	 * Expiry time of the owned recipe, compared against server time in onTick; -1 means no timed
	 * effect, so no ribbon or timer.
	 */
	public long expireDate = -1;
	private Toast prettyToast;
	private Context mContext;
	private Activity mParentActivity;
	private int itemId;
	private boolean hideSelf;
	private ImageView bgRibbon;
	private TextView ribbonText;
	private TextView requiredHeader;
	private ObservableTickableTimer tickableTimer = new ObservableTickableTimer();
	/**
	 * Details dialog opened from a list cell, kept so purchase results can refresh it; dropped
	 * once its view is gone.
	 */
	private ItemDetailsDialog presentedItemDetailsDialog;


	private void buyItem(final int itemId, int count) {
		// Decided before the request so the failure handler knows whether the item is paid in
		// points or in cash.
		final boolean isPointsPurchase = core.techTree.getItem(itemId).pointsCost > 0;

		// A count of zero or less sends no request and shows nothing.
		if (count > 0) {
			core.purchaseManager.buyItem(itemId, count, new RemoteClient.Callback<JSONObject>() {

				public void onFailure(RemoteClient.Failure error) {
					if (error instanceof RemoteClient.ServerFailure) {
						RemoteClient.ServerFailure serverFailure = (RemoteClient.ServerFailure) error;
						// A response flagged "expired" shows no message at all; any other server
						// failure is reported.
						if (serverFailure.response.isNull("expired") || !serverFailure.response.optBoolean("expired")) {
							CharSequence failureMessage = getFailureMessage(error);
							// Failure texts listed in the no-points string array mean the player
							// lacked currency, so a purchase prompt replaces the generic error
							// dialog.
							if (Arrays.asList(mContext.getResources().getStringArray(R.array.points_store_no_points_failures)).contains(failureMessage)) {
								if (isPointsPurchase) {
									showECDialog();
								} else
									ActivityUtils.showPointsStoreFailure(mParentActivity, mContext.getResources().getString(R.string.marketplace_no_cash));
								return;
							}
							AlertDialog dialog = createFailureDialog(error);
							if (dialog != null)
								ActivityUtils.showDialog(mParentActivity, dialog);
						}
					}
				}

				public void onSuccess(JSONObject args) {
					// If the response lacks purchased_count or purchased_object, a generic message
					// is shown and the list is not refreshed.
					try {
						CharSequence buyMessage = ActivityUtils.tr(
								R.string.marketplace_you_got,
								args.getInt("purchased_count"),
								core.techTree.getItem(args.getJSONObject("purchased_object").getInt("id")).name
						);
						showToast(buyMessage);
						updateAppearance();
					} catch (Exception e) {
						showToast(ActivityUtils.tr(R.string.marketplace_bought));
					}

					// A dialog whose view is null has already been torn down, so only the stale
					// reference is cleared.
					if (null != presentedItemDetailsDialog) {
						if (null != presentedItemDetailsDialog.getView()) {
							presentedItemDetailsDialog.refreshUI();
						} else {
							presentedItemDetailsDialog = null;
						}
					}
				}
			});
		}
	}

	private void dismissItemDetails() {
		if (null != presentedItemDetailsDialog) {
			// The reference is cleared only when the view is already gone; a dismissed live dialog
			// keeps its reference until a later call finds its view null.
			if (null != presentedItemDetailsDialog.getView()) {
				presentedItemDetailsDialog.dismiss();
			} else {
				presentedItemDetailsDialog = null;
			}
		}
	}

	/**
	 * Both values go into the arguments bundle so they survive fragment recreation; onViewCreated
	 * reads them back.
	 */
	public static ItemRequirementFragment newInstance(int itemId, boolean hideSelf) {
		Bundle args = new Bundle();
		args.putInt("item_id", itemId);
		args.putBoolean(ARGS_HIDE_SELF, hideSelf);
		ItemRequirementFragment f = new ItemRequirementFragment();
		f.setArguments(args);
		return f;
	}

	private void openEC() {
		Intent intent = new Intent(mParentActivity, MarketplacePopUpActivity.class);
		intent.putExtra("extra_credits", true);
		startActivityLogged(mParentActivity, intent);
	}

	private void showECDialog() {
		ActivityUtils.showConfirmationDialog(mParentActivity,
				mContext.getResources().getString(R.string.marketplace_no_ec_message),
				R.string.marketplace_no_ec_ok,
				R.string.marketplace_no_ec_cancel,
				v -> {
					dismissItemDetails();
					openEC();
				},
				v -> dismissItemDetails()
		);
	}

	private void showItemDetails(final Item item) {
		PlayerItem pitem = core.accountStore.getInventory().getItem(item.id);
		// Items not in inventory are shown with a count of 0.
		long count = pitem == null ? 0 : pitem.getCount();
		presentedItemDetailsDialog = ItemDetailsDialog.showItemDetails(
				item.id,
				count,
				false,
				false,
				true,
				getActivity().getSupportFragmentManager());

		// The activate button buys exactly one of the tapped item; the id passed to activate is
		// not used.
		presentedItemDetailsDialog.setActivateButtonHandler(new ItemDetailsDialog.ActivateButtonHandler() {
			@Override
			public void activate(int activatedItemId) {
				buyItem(item.id, 1);
			}
		});
		// When this fragment sits inside an ItemDetailsCommonDialog two levels up, that dialog is
		// closed so the new details dialog replaces it.
		if (getParentFragment() != null && getParentFragment().getParentFragment() instanceof ItemDetailsCommonDialog) {
			((ItemDetailsCommonDialog) getParentFragment().getParentFragment()).dismiss();
		}
	}

	private void showToast(CharSequence msg) {
		showToast(msg, Toast.LENGTH_SHORT);
	}

	/**
	 * Showing the ribbon removes the header's top margin so the ribbon takes that space; hiding it
	 * restores 8 (layout margins are in pixels).
	 */
	private void toggleRibbon(boolean running) {
		ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) requiredHeader.getLayoutParams();

		if (running) {
			layoutParams.topMargin = 0;
			bgRibbon.setVisibility(View.VISIBLE);
			ribbonText.setVisibility(View.VISIBLE);
		} else {
			layoutParams.topMargin = 8;
			bgRibbon.setVisibility(View.GONE);
			ribbonText.setVisibility(View.GONE);
		}

		requiredHeader.setLayoutParams(layoutParams);
	}

	/**
	 * Builds a non-cancelable alert with the server's friendly message and a single OK button that
	 * closes it.
	 */
	public AlertDialog createFailureDialog(RemoteClient.Failure error) {
		CharSequence message = getFailureMessage(error);
		final InfoAlertDialog dialog = new InfoAlertDialog(mParentActivity);
		dialog.setMessage(message);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setCancelable(false);
		dialog.setTitleText(ActivityUtils.tr(R.string.default_alert_title));
		dialog.setOkButton(ActivityUtils.tr(R.string._ok), new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setCancel(false);
		return dialog;
	}

	@NonNull
	@Override
	public CreationExtras getDefaultViewModelCreationExtras() {
		// Returns empty extras, so ViewModel factories get no default arguments from this
		// fragment.
		return CreationExtras.Empty.INSTANCE;
	}

	public CharSequence getFailureMessage(RemoteClient.Failure error) {
		return error.friendlyMessage;
	}

	public void onAttach(Context context) {
		super.onAttach(context);
		// Stored for resource lookups in purchase callbacks.
		this.mContext = context;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_required_items, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.tickableTimer.clear();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Ticking stops while paused; onResume restarts it if an expiry is known.
		this.tickableTimer.clear();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (expireDate > -1) {
			this.tickableTimer.addObserver(this);
			this.tickableTimer.start(true);
		}
	}

	@Override
	public void onTick() {
		// Example: expiry 5000 and server time 2000 leave 3000, which is formatted into the ribbon
		// text; at 0 or below the ribbon hides and this fragment stops observing.
		long remainingTime = expireDate - this.core.getCurrentServerTime();

		if (remainingTime > 0) {
			ribbonText.setText(ActivityUtils.tr(R.string.effect_ends_in, Utility.formatHHMMSS(remainingTime)));
		} else {
			toggleRibbon(false);
			this.tickableTimer.removeObserver(this);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		itemId = getArguments().getInt("item_id");
		hideSelf = getArguments().getBoolean(ARGS_HIDE_SELF);
		// Requires a parent fragment; dialogs and the toast are attached to that parent's
		// activity.
		mParentActivity = getParentFragment().getActivity();

		// Without core data the views are never bound, so updateAppearance must not run.
		if (core == null || core.techTree == null) {
			return;
		}

		bgRibbon = view.findViewById(R.id.requirement_bg_ribbon);
		ribbonText = view.findViewById(R.id.requirement_ribbon_text);
		requiredHeader = view.findViewById(R.id.required_item_text);

		// With hideSelf the header keeps its layout text instead of the required-items label.
		if (!hideSelf)
			requiredHeader.setText(ActivityUtils.tr(R.string.required_items));

		updateAppearance();
	}

	/**
	 * Looks up the first recipe the item belongs to and lists each item that recipe requires for
	 * this item, with its required count. Any missing recipe, empty conversion map or empty result
	 * returns early, leaving the list and ribbon unchanged. When the item is in no recipe, no list
	 * is built but the ribbon check still runs.
	 */
	public void updateAppearance() {
		Item item = core.techTree.getItem(itemId);
		List<Pair<Item, Integer>> toDisplay = new ArrayList<>();
		List<Integer> recipePart = item.recipePart;

		if (recipePart != null) {
			Item recipe = core.techTree.getItem(recipePart.get(0));

			if (recipe == null) return;

			Map<Integer, ?> conversionMap = recipe.conversionMap;

			if (conversionMap == null || conversionMap.size() == 0) return;

			ImmutableMap<Integer, Integer> requirementMap = recipe.getRequirementMap(itemId);
			PlayerItem pi = core.accountStore.getInventory().getItem(recipe.id);

			// Only an owned recipe with an expiry sets the ribbon time; the field is never set
			// back to -1 here.
			if (pi != null && pi.expireDate != null) {
				this.expireDate = pi.expireDate;
			}

			for (int reqItemId : requirementMap.keySet()) {
				// With hideSelf the item itself is left out of its own requirement list.
				if (hideSelf && reqItemId == itemId) continue;

				Item reqItem = core.techTree.getItem(reqItemId);
				int requiredNumber = requirementMap.get(reqItemId);

				toDisplay.add(new Pair<>(reqItem, requiredNumber));
			}

			if (toDisplay.size() == 0)
				return;


			LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
			LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT
			);

			recyclerView.setLayoutManager(layoutManager);

			viewParams.gravity = Gravity.CENTER;
			recyclerView.setLayoutParams(viewParams);

			RequirementItemAdapter adapter = new RequirementItemAdapter(
					toDisplay,
					R.layout.marketplace_list_item,
					false,
					hideSelf
			);
			recyclerView.setAdapter(adapter);
		}

		// Reached after a list is built or when the item is in no recipe; starts the countdown
		// ribbon when an expiry is known.
		if (expireDate > -1) {
			toggleRibbon(true);
			this.tickableTimer.addObserver(this);
			this.tickableTimer.start(true);
		}
	}

	private void showToast(CharSequence msg, int length) {
		// One toast is created lazily and reused, so a new message replaces the one on screen
		// instead of stacking.
		if (prettyToast == null)
			prettyToast = ActivityUtils.makePrettyToast(mParentActivity, "", Toast.LENGTH_SHORT);

		prettyToast.setDuration(length);
		ActivityUtils.updatePrettyToastMessage(prettyToast, msg);
		prettyToast.show();
	}

	public static void startActivityLogged(Activity activity, Intent intent) {
		// Writes a fixed debug log line before starting the activity; a null intent is ignored
		// after logging.
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		activity.startActivity(intent);
	}

	public class RequirementItemAdapter extends RecyclerView.Adapter<RequirementItemViewHolder> {
		private List<Pair<Item, Integer>> items;
		private int layout;
		private boolean isAvatar;
		private boolean hideSelf;

		// Constructor of the class
		public RequirementItemAdapter(List<Pair<Item, Integer>> items, int layout) {
			this.items = items;
			this.layout = layout;
			this.isAvatar = false;
		}

		// Constructor of the class
		public RequirementItemAdapter(List<Pair<Item, Integer>> items, int layout, boolean isAvatar) {
			this.items = items;
			this.layout = layout;
			this.isAvatar = isAvatar;
		}

		// Constructor of the class
		public RequirementItemAdapter(List<Pair<Item, Integer>> items, int layout, boolean isAvatar, boolean hideSelf) {
			this.items = items;
			this.layout = layout;
			this.isAvatar = isAvatar;
			this.hideSelf = hideSelf;
		}

		@Override
		public RequirementItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Inflates the layout passed to the constructor; this fragment passes the marketplace
			// list item layout.
			View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
			return new RequirementItemViewHolder(v);
		}

		//this method is bind the data to the textView and ImageView
		@Override
		public void onBindViewHolder(final RequirementItemViewHolder holder, int position) {
			Model model = items.get(position).first;
			final int requiredNumberOfItems = items.get(position).second;
			ImageView iv = holder.image;

			if (model instanceof Item) {
				// Scale outer container
				DisplayMetrics displaymetrics = new DisplayMetrics();
				// Cell size follows screen width in pixels. Example: 1080 px wide at density 3
				// gives a 334 by 364 outer box and a content scale of 1080 × 0.30625 × 0.9 / (98 ×
				// 3) ≈ 1.01.
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

				ViewGroup.LayoutParams containerParams = holder.outerContainer.getLayoutParams();
				final double SCALE_CORRECTION = 0.9;
				final double outerContainerWidth = displaymetrics.widthPixels * .31;
				final double outerContainerHeight = displaymetrics.widthPixels * .3375;

				final float DEFAULT_WIDTH = 98;  // Default width of the content container in dp
				containerParams.width = (int) outerContainerWidth;
				containerParams.height = (int) outerContainerHeight;
				float finalScale = (float) (displaymetrics.widthPixels * .30625 * SCALE_CORRECTION / (DEFAULT_WIDTH * getResources().getDisplayMetrics().density));

				holder.container.setScaleX(finalScale);
				holder.container.setScaleY(finalScale);

				Item item = (Item) model;

				core.mediaStore.fetchItemImage(item.id, true, iv);
				holder.hotIcon.setVisibility(View.GONE);

				// Inactive items hide the price area but keep its space so cells stay aligned.
				if (!item.isActive()) {
					holder.costContainer.setVisibility(View.INVISIBLE);
				} else {
					holder.costContainer.setVisibility(View.VISIBLE);

					// Cash price takes priority; the points price shows only when the cash cost is
					// zero.
					if (item.cost > 0) {
						holder.costLabelIcon.setImageResource(ata.squid.common.R.drawable.icon_cash_medium);
						holder.costLabel.setText(TunaUtility.formatDecimal(item.cost));
					} else if (item.pointsCost > 0) {
						holder.costLabelIcon.setImageResource(ata.squid.common.R.drawable.icon_ec_medium);
						holder.costLabel.setText(TunaUtility.formatDecimal(item.pointsCost));
					}
				}

				// The lock shows while the player's achievement level is below the item's unlock
				// level.
				if (isItemUnlocked(item)) {
					holder.lockIcon.setVisibility(View.GONE);
				} else {
					holder.lockIcon.setVisibility(View.VISIBLE);
				}

				if (item.activeEndDate != null) {
					holder.clockIcon.setVisibility(View.VISIBLE);
				} else {
					holder.clockIcon.setVisibility(View.GONE);
				}

				PlayerItem pi = core.accountStore.getInventory().getItem(item.id);

				// Count text is red until the owned count reaches the requirement; example: 2
				// owned of 5 needed shows "2/5" in red, 5 of 5 shows black.
				if (pi != null) {
					if (pi.getCount() >= requiredNumberOfItems) {
						holder.countLabel.setTextColor(getResources().getColor(R.color.black));
					} else {
						holder.countLabel.setTextColor(getResources().getColor(R.color.red));
					}

					holder.countLabel.setVisibility(View.VISIBLE);
					holder.countLabel.setText(pi.getCount() + "/" + requiredNumberOfItems);
				} else {
					holder.countLabel.setTextColor(getResources().getColor(R.color.red));
					holder.countLabel.setVisibility(View.VISIBLE);
					holder.countLabel.setText("0" + "/" + requiredNumberOfItems);
				}

				holder.itemView.setOnClickListener(v ->
						showItemDetails(item));
			} else if (model instanceof ata.squid.core.models.store.Bundle) {
				ata.squid.core.models.store.Bundle b = (ata.squid.core.models.store.Bundle) model;
				core.mediaStore.fetchBundleImage(b.id, iv);
			}
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		/**
		 * An item counts as unlocked when the player's level in its unlock achievement is at least
		 * the item's unlock level.
		 */
		private boolean isItemUnlocked(Item item) {
			int achvId = item.unlockAchievementId;
			int minUnlockedLevel = item.unlockAchievementLevel;
			int achvLevel = core.accountStore.getAccolades().getAchievementLevel(achvId);

			return achvLevel >= minUnlockedLevel;
		}
	}

	/**
	 * Caches the views of one marketplace list cell so binding does not repeat lookups.
	 */
	public static class RequirementItemViewHolder extends RecyclerView.ViewHolder {
		public LinearLayout outerContainer;
		public LinearLayout container;
		public ImageView image;
		public LinearLayout costContainer;
		public TextView costLabel;
		public TextView countLabel;
		public ImageView costLabelIcon;
		public ImageView lockIcon;
		public View hotIcon;
		public ImageView clockIcon;

		public RequirementItemViewHolder(View v) {
			super(v);

			outerContainer = v.findViewById(R.id.outer_container);
			container = v.findViewById(R.id.container);
			image = v.findViewById(R.id.marketplace_item_image);
			costContainer = v.findViewById(R.id.marketplace_item_buy_outer);
			costLabel = v.findViewById(R.id.marketplace_item_buy);
			countLabel = v.findViewById(R.id.requirement_item_count_text);
			costLabelIcon = v.findViewById(R.id.marketplace_item_buy_icon);
			lockIcon = v.findViewById(R.id.marketplace_item_lock_icon);
			hotIcon = v.findViewById(R.id.marketplace_item_hot_icon);
			clockIcon = v.findViewById(R.id.marketplace_item_clock_icon);
		}
	}
}
