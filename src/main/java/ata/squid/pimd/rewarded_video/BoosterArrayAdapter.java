/*
 * Builds one list row per booster, showing its icon, name, description, points cost, active count,
 * a remaining-time bar and one action view. getView fills each row from the item and the player's
 * inventory through updateState, and routes button clicks to the callback the activity supplies.
 * The activity's timer calls onTick and its watch flow calls setUsePoints; both redraw every row.
 * The item list is read directly by getCount and getItem rather than stored in the base adapter.
 */
package ata.squid.pimd.rewarded_video;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ata.common.ActivityUtils;
import ata.common.InventoryUtils;
import ata.core.util.Utility;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;

import com.qwerjk.better_text.MagicTextView;

import java.util.List;

public class BoosterArrayAdapter extends ArrayAdapter<Item> {
	private final SquidApplication core = SquidApplication.sharedApplication;
	private final BoosterActivity.GetItemCallback callback;

	private final List<Item> boosterItems;
	private boolean usePoints;

	public static class ViewHolder {
		public View activeBackground;
		public ImageView itemIcon;
		public MagicTextView nameText;
		public MagicTextView descriptionText;
		public MagicTextView itemCountsText;
		public MagicTextView pointsCostText;

		public View actionButton;
		public View watchView;
		public View skipView;
		public View payView;
		public View maxedView;

		public View remainingTimeView;
		public ProgressBar remainingTimeBar;
		public MagicTextView remainingTimeText;
	}

	public BoosterArrayAdapter(Context context, List<Item> boosterItems, boolean usePoints, BoosterActivity.GetItemCallback callback) {
		// No list is passed to the base class, so getCount and getItem are overridden to read
		// boosterItems.
		super(context, R.layout.booster_item, R.id.booster_item_name);
		this.boosterItems = boosterItems;
		this.usePoints = usePoints;
		this.callback = callback;
	}

	private ViewHolder createAndBindViewHolder(View view) {
		ViewHolder viewHolder = new ViewHolder();

		viewHolder.activeBackground = view.findViewById(R.id.booster_item_active_bg);
		viewHolder.itemIcon = (ImageView) view.findViewById(R.id.booster_item_icon);
		viewHolder.nameText = (MagicTextView) view.findViewById(R.id.booster_item_name);
		viewHolder.descriptionText = (MagicTextView) view.findViewById(R.id.booster_item_description);
		viewHolder.itemCountsText = (MagicTextView) view.findViewById(R.id.booster_item_counts);
		viewHolder.pointsCostText = (MagicTextView) view.findViewById(R.id.booster_item_points);

		viewHolder.remainingTimeView = view.findViewById(R.id.booster_timer);
		viewHolder.remainingTimeBar = (ProgressBar) view.findViewById(R.id.booster_timer_bar);
		viewHolder.remainingTimeText = (MagicTextView) view.findViewById(R.id.booster_timer_text);

		viewHolder.actionButton = view.findViewById(R.id.booster_item_button);
		viewHolder.watchView = view.findViewById(R.id.booster_item_watch);
		viewHolder.skipView = view.findViewById(R.id.booster_item_skip);
		viewHolder.payView = view.findViewById(R.id.booster_item_pay);
		viewHolder.maxedView = view.findViewById(R.id.booster_item_maxed);

		return viewHolder;
	}

	/**
	 * Returns how many lifetimes the remaining time covers, rounded up; expired or missing items
	 * give 0. Example: 5400 seconds left with a 3600-second lifetime gives ceil(1.5) = 2. Items
	 * with a lifetime below 1 count as one while unexpired.
	 */
	private int getActiveCount(Item item, @Nullable PlayerItem playerItem) {
		int activeCount = 0;
		int serverTime = core.getCurrentServerTime();
		// An expiry equal to server time still counts as active.
		if (playerItem != null && playerItem.expireDate != null && playerItem.expireDate >= serverTime) {
			if (item.lifetime < 1) {
				activeCount = 1;
			} else  {
				activeCount = (int) Math.ceil((double) (playerItem.expireDate - serverTime) / item.lifetime);
			}
		}
		return activeCount;
	}

	private void onGetItemClicked(Item item, View view) {
		callback.onGetItem(item);
	}

	private void updateState(Item item, ViewHolder viewHolder) {
		// A null limit is shown as 0.
		int maxActiveCount = item.maxActiveCount != null ? item.maxActiveCount : 0;
		PlayerItem playerItem = core.accountStore.inventory.getItem(item.id);
		int serverTime = core.getCurrentServerTime();

		int activeCount = getActiveCount(item, playerItem);

		viewHolder.itemCountsText.setText(
				ActivityUtils.tr(R.string.booster_item_counts, activeCount, maxActiveCount));

		// Only reached with a non-null playerItem, since getActiveCount returns 0 otherwise.
		if (activeCount > 0) {
			int totalTimeSeconds = (int) (playerItem.expireDate - serverTime);
			// Progress is the share of the full active time that is left: 5400 seconds left out of
			// 2 × 3600 gives 75.
			int maxTimeSeconds = activeCount * item.lifetime;

			viewHolder.activeBackground.setVisibility(View.VISIBLE);
			viewHolder.remainingTimeView.setVisibility(View.VISIBLE);
			viewHolder.remainingTimeText.setText(Utility.formatHHMMSS(totalTimeSeconds));
			// Items without a lifetime have no total time to measure against.
			viewHolder.remainingTimeBar.setProgress(maxTimeSeconds > 0 ? totalTimeSeconds * 100 / maxTimeSeconds : 100);
		} else {
			viewHolder.activeBackground.setVisibility(View.GONE);
			viewHolder.remainingTimeView.setVisibility(View.GONE);
		}

		// All four action views are hidden first, then exactly one is shown, in priority order:
		// maxed, pay with points, skip, watch.
		viewHolder.watchView.setVisibility(View.GONE);
		viewHolder.skipView.setVisibility(View.GONE);
		viewHolder.payView.setVisibility(View.GONE);
		viewHolder.maxedView.setVisibility(View.GONE);

		if (InventoryUtils.atMaxActiveCount(playerItem)) {
			viewHolder.maxedView.setVisibility(View.VISIBLE);
		} else if (usePoints) {
			viewHolder.payView.setVisibility(View.VISIBLE);
		} else if (core.rewardedVideoStore.canSkip("booster")) {
			viewHolder.skipView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.watchView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public int getCount() { return boosterItems != null ? boosterItems.size() : 0; }

	public boolean getUsePoints() { return usePoints; }

	@NonNull
	@Override
	public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
		View view =  super.getView(position, convertView, parent);
		// Recycled rows keep their holder in the view tag, so lookups run once per view.
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		if (viewHolder == null) {
			viewHolder = createAndBindViewHolder(view);
			view.setTag(viewHolder);
		}

		Item item = getItem(position);

		core.mediaStore.fetchItemImage(item.id, false, viewHolder.itemIcon);
		viewHolder.nameText.setText(item.name);
		viewHolder.descriptionText.setText(item.getDescription());
		viewHolder.pointsCostText.setText(TunaUtility.formatDecimal(item.pointsCost));

		updateState(item, viewHolder);

		// The listener is reset on each bind because a recycled row may have shown another item.
		viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onGetItemClicked(item, v);
			}
		});

		return view;
	}

	@Override
	public Item getItem(int position) {
		return boosterItems.get(position);
	}

	/**
	 * Redraws every row so the remaining times and bars track server time.
	 */
	public void onTick() {
		notifyDataSetChanged();
	}

	/**
	 * Redrawing swaps every row's action view between pay and the ad options.
	 */
	public void setUsePoints(boolean usePoints) {
		this.usePoints = usePoints;
		notifyDataSetChanged();
	}
}
