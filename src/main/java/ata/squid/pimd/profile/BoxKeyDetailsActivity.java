/*
 * Shows the details screen for a box or key item: a scrolling grid of cells on top and a row of
 * open buttons at the bottom. onLogin reads the intent extras and works out whether the item
 * belongs to the viewer and whether it is an activated timer box. It then calls reloadData, and
 * setBoxKeyAdapter installs a fresh BoxKeyAdapter. For a box, the adapter lists possible rewards;
 * for a key, it lists the boxes the key opens, and it pads both lists with blank cells. The
 * adapter also sets up the open buttons from the item's cost type and timer state. A single
 * unlockTimer is shared between the activity, which clears it on pause, destroy and login, and the
 * info cell, which subscribes to its ticks while an owned timer box counts down.
 */
package ata.squid.pimd.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.common.timer.ObservableTickableTimer;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.meta.SharedModel;
import ata.core.util.Utility;
import ata.squid.common.HomeCommonActivity;
import ata.squid.common.profile.BoxKeyDetailsCommonActivity;
import ata.squid.common.widget.InfoAlertDialog;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.MiniTutorialStateManager;
import ata.squid.core.managers.MiniTutorialStateManager.MiniTutorial;
import ata.squid.core.managers.MiniTutorialStateManager.TimerQuestline;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.CollectionPack;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.user.Profile;
import ata.squid.core.stores.AccountStore;
import ata.squid.core.stores.MediaStore;
import ata.squid.pimd.R;
import ata.squid.pimd.box_odds.BoxOddsDialog;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.home.TimerSectionType;
import ata.squid.pimd.multi_box_open.OpenQuantitySelectActivity;
import ata.squid.pimd.tutorial.TutorialArrowHelper;

import com.qwerjk.better_text.MagicTextView;

public class BoxKeyDetailsActivity extends BoxKeyDetailsCommonActivity implements ActivityNavigator {

	/**
	 * Grid adapter that lays its cells out four to a row. The first two cells, or four when rarity
	 * counts are shown, are full-width rows: info, then header, or info, rarity header, rarity
	 * counts and rewards header. Every later position is a reward or box cell, or a blank filler
	 * cell.
	 */
	public class BoxKeyAdapter extends BoxKeyDetailsCommonActivity.BoxKeyAdapter {
	    public BoxKeyAdapter(int itemId, int itemCount, boolean isOwner, int minimumItemRows)
	    {
	    	super(itemId, itemCount, isOwner, minimumItemRows);
	    	
	    	// The rarity flag is read once, here, to build the span lookup. It stays fixed for
	    	// this adapter's life, and setBoxKeyAdapter builds a new adapter, and with it a new
	    	// lookup, each time it runs.
	    	BoxKeySpanSizeLookup ssl = new BoxKeySpanSizeLookup(shouldShowRarityCounts());	    	
	    	((GridLayoutManager)boxKeyRecyclerView.getLayoutManager()).setSpanSizeLookup(ssl);
	    }

	    /**
	     * Wires the multi-open button only when the multi-open manager allows at least one queued
	     * job. Otherwise the button stays in the hidden state that setupOpenBoxButton left it in.
	     */
	    private void SetupMultiBoxButton()
	    {
	    	if(SquidApplication.sharedApplication.collectionPackMultiOpenManager.getMaxQueueCount() > 0)
			{
				PlayerItem playerItem = core.accountStore.getInventory().getItem(item.id);
				// A missing inventory entry counts as zero. The button is enabled only for two or
				// more copies, so owning exactly one leaves it visible but grey.
				int count = playerItem == null ? 0 : playerItem.getCount();
				
				this.setMultiBoxOpenButtonState(count > 1, true);
    			openMultiBoxButton.setOnClickListener(new OnClickListener() {
    				@Override
					public void onClick(View v) {
    					// Only one multi-open job may run at a time. With no active job the
    					// quantity picker opens; otherwise a queue-full dialog appears instead.
    					if(SquidApplication.sharedApplication.collectionPackMultiOpenManager.getActiveJob() == null)
    					{
    						OpenQuantitySelectActivity.show(item.id, getSupportFragmentManager());
    					}
    					else
    					{
    						// The first button of this dialog only closes it. The second sends the
    						// player to the collection-pack multi-open tab of the home timers.
    						ActivityUtils.showConfirmationDialog(BoxKeyDetailsActivity.this, ActivityUtils.tr(R.string.cp_multi_job_queue_full_message), R.string.ok, R.string.cp_multi_job_queue_full_ok_button,
        					    new OnClickListener() {
        					        @Override
        					        public void onClick(View v) {
        					        }
        					    },
        					    new OnClickListener() {
        					        @Override
        					        public void onClick(View v) {
        					        	//open the collection pack tab in the timers section
        					        	Intent intent = ActivityUtils.appIntent(HomeCommonActivity.class);
        								// NEW_TASK together with CLEAR_TASK drops the current back
        								// stack, so home starts fresh with the timer menu open on
        								// the requested tab.
        								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        								intent.putExtra("open_timer_menu", true);
        								intent.putExtra("starting_tab_name", TimerSectionType.COLLECTION_PACK_MULTI_OPEN.getValue());
        					        	startActivity(intent);
        					        }
        					    },
        					    ActivityUtils.tr(R.string.cp_multi_job_queue_full_title)); 
    					}
    				}
    			});
			}
	    }

	    /**
	     * Sets both the enabled flag and the look of the multi-open button. When it is not
	     * visible, the button, both texts and the clock image are all removed from layout and the
	     * method returns early.
	     */
	    private void setMultiBoxOpenButtonState(boolean isEnabled, boolean isVisible)
	    {
	    	openMultiBoxButton.setEnabled(isEnabled);
	    	
	    	if(isVisible == false)
	    	{
	    		openMultiBoxButton.setVisibility(View.GONE);
	    		openMultiBoxTextGreen.setVisibility(View.GONE);
	    		openMultiBoxTextGray.setVisibility(View.GONE);
	    		openMultiBoxButton.setVisibility(View.GONE);
	    		openMultiBoxImage.setVisibility(View.GONE);
	    		return;
	    	}
	    	
	    	openMultiBoxButton.setVisibility(View.VISIBLE);
	    	openMultiBoxImage.setVisibility(View.VISIBLE);
	    	
	    	// Green and grey texts share a slot. The unused one is made INVISIBLE rather than
	    	// GONE, so the button keeps its size when it switches state.
	    	if(isEnabled)
	    	{
				openMultiBoxButton.setBackgroundResource(R.drawable.box_key_button_green_bg);
				openMultiBoxTextGreen.setVisibility(View.VISIBLE);
				openMultiBoxTextGray.setVisibility(View.INVISIBLE);
			}
			else
			{
				openMultiBoxButton.setBackgroundResource(ata.squid.common.R.drawable.bt_long_disable);
				openMultiBoxTextGreen.setVisibility(View.INVISIBLE);
				openMultiBoxTextGray.setVisibility(View.VISIBLE);
			}
	    }
		
		@Override
		public int getItemCount() {
		    // Number of real entries: possible rewards for a box, openable boxes for a key.
		    // Integer division gives the rows they fill completely.
		    int	itemsBeforeBlanks = (item.isBox() ? possibleRewards.size() : boxes.size());
		    int rowsBeforeBlanks = itemsBeforeBlanks / 4;
		    	    
			int baseColumns = 2;
			
			if (shouldShowRarityCounts()) {
				baseColumns = 4;
			}
			
			// Blank cells fill the grid up to minimumItemRows full rows, plus three extra rows.
			// Example: 6 rewards and 3 minimum rows with no rarity counts gives rows 1, extra (2 +
			// 3) * 4 = 20, and a total of 2 + 6 + 20 = 28 cells.
			int extraRowsForBlanks = (Math.max( minimumItemRows - rowsBeforeBlanks, 0 ) + 3) * 4;
			
			// The leading full-width rows are counted as cells too: 2 normally, 4 with rarity
			// counts. This matches the offsets used in getItemViewType and onBindViewHolder.
			return baseColumns + itemsBeforeBlanks + extraRowsForBlanks;
		}
		
		@Override
		public int getItemViewType(int position)
		{
			// Layout ids double as view type ids, so onCreateViewHolder can inflate straight from
			// the type it is given.
			if (position == 0) {
				return R.layout.box_key_info;
			}
			if (position == 1) {
				return R.layout.box_key_header;
			}
			
			// With rarity counts, position 2 holds the counts and position 3 a second header.
			// Without them, cells start at position 2.
			if (shouldShowRarityCounts()) {
				if (position == 2) {
					return R.layout.box_key_rarity;
				}
				if (position == 3) {
					return R.layout.box_key_header;
				}
			}
			
			return R.layout.box_key_item;
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			if (holder instanceof BoxKeyInfoViewHolder) {
				((BoxKeyInfoViewHolder)holder).populate(item, itemCount, isOwnItem);
			}else if (holder instanceof BoxKeyRarityViewHolder) {
				((BoxKeyRarityViewHolder)holder).populate(rarityCounts);
			}else if (holder instanceof BoxKeyHeaderViewHolder) {
				// The same header holder type serves both header rows. Its text and odds button
				// are chosen by position and item kind at bind time.
				BoxKeyHeaderViewHolder headerHolder = (BoxKeyHeaderViewHolder)holder;
				if (item.isBox()) {
					// Position 1 is the rarity header only when rarity counts are shown. The odds
					// button is hidden there and shown on the rewards header.
					if (shouldShowRarityCounts() && position == 1) {
						headerHolder.textView.setText(getString(R.string.box_rarity_header));
						headerHolder.oddsButton.setVisibility(View.INVISIBLE);
					}else {
						headerHolder.textView.setText(getString(R.string.box_rewards_header));
						headerHolder.oddsButton.setVisibility(View.VISIBLE);
					}
				}else if (item.isKey()) {
					headerHolder.textView.setText(getString(R.string.key_boxes_header));
				}
			}else if (holder instanceof BoxKeyItemViewHolder){
				BoxKeyItemViewHolder itemHolder = (BoxKeyItemViewHolder)holder;
				int rewardPosition;
				
				// Turns the adapter position into an index into the reward or box list by skipping
				// the 4 or 2 leading full-width cells.
				if(shouldShowRarityCounts())
				{
					rewardPosition = position - 4;
				}
				else
				{
					rewardPosition = position - 2;
				}
				
				// Positions past the end of the list fall through to clear(), which blanks the
				// padding cells added in getItemCount.
				if (item.isBox() && rewardPosition < possibleRewards.size()) {
					CollectionPack.CollectionReward reward = possibleRewards.get(rewardPosition);
					if (reward.type == CollectionPack.RewardType.ITEM){
						Item rewardItem = core.techTree.getItem(reward.unitId);
						// For item rewards, the viewer's own inventory count is shown. Pets and
						// pet skins always pass a count of 1.
						PlayerItem keyItem = core.accountStore.getInventory().getItem(rewardItem.id);
						int count = keyItem != null ? keyItem.getCount() : 0;						
						itemHolder.populate(CollectionPack.RewardType.ITEM, reward.unitId, count, reward.rarity, item.id, item.isPlayerChoiceBox);
					}else if (reward.type == CollectionPack.RewardType.PET){
						itemHolder.populate(CollectionPack.RewardType.PET, reward.unitId, 1, reward.rarity, item.id);
					}
					else if (reward.type == CollectionPack.RewardType.PET_SKIN){
						itemHolder.populate(CollectionPack.RewardType.PET_SKIN, reward.unitId, 1, reward.rarity, item.id);
					}
				}else if (item.isKey() && rewardPosition < boxes.size()){
					// For a key, each cell shows one box that the key opens. The count is shown
					// only when the viewer owns the key.
					itemHolder.populate(boxes.get(rewardPosition).first, isOwnItem);
				}else{
					itemHolder.clear();
				}
			}
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			Resources res = getResources();
			LayoutInflater inflater = getLayoutInflater();
			// Each layout is inflated without attaching to the parent, as RecyclerView requires.
			// It then attaches the view itself.
			if (viewType == R.layout.box_key_info) {
				View view = inflater.inflate(R.layout.box_key_info, parent, false);
				return new BoxKeyInfoViewHolder(view);
			}
			
			if (viewType == R.layout.box_key_rarity) {
				View view = inflater.inflate(R.layout.box_key_rarity, parent, false);
				return new BoxKeyRarityViewHolder(view);
			}
			
			if (viewType == R.layout.box_key_header) {
				View view = inflater.inflate(R.layout.box_key_header, parent, false);
				BoxKeyHeaderViewHolder holder = new BoxKeyHeaderViewHolder(view);
				// For boxes, headers get a transparent background and black text, and the odds
				// button opens the odds dialog for this item's collection pack. Key headers keep
				// the layout's own styling and no odds handler.
				if (item.isBox()) {
					holder.linearLayout.setBackgroundResource(R.color.transparent);
					holder.textView.setTextColor(res.getColor(R.color.box_key_black));
					holder.oddsButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							BoxOddsDialog odds = new BoxOddsDialog(BoxKeyDetailsActivity.this.itemId, item.collectionPackId);
							odds.show(getSupportFragmentManager(), getResources().getString(R.string.box_odds_title));
						}
					});
				}
				return holder;
			}else{
				View view = inflater.inflate(R.layout.box_key_item, parent, false);
				BoxKeyItemViewHolder holder = new BoxKeyItemViewHolder(view);
				// Key cells are forced to a fixed 100dp height, converted to pixels for the
				// current screen density, and have no rarity decoration. Box cells keep rarity and
				// hide the count instead.
				if (item.isKey()) {
					float heightInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
							100, res.getDisplayMetrics());
					holder.itemView.getLayoutParams().height = (int) heightInPx;
					holder.rarityText.setVisibility(View.GONE);
					holder.rarityImage.setVisibility(View.GONE);
				}else{
					// For boxes, don't show item counts
					holder.itemCount.setVisibility(View.GONE);
				}
				return holder;
			}
		}
		
		@Override
		public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder)
		{
			// Unsubscribing here stops an info cell that has scrolled off screen from receiving
			// timer ticks and updating views no one can see.
			super.onViewDetachedFromWindow(holder);
			if (holder instanceof BoxKeyInfoViewHolder) {
				((BoxKeyInfoViewHolder)holder).cleanupTimer();
			}
		}
		
		public void onViewRecycled(RecyclerView.ViewHolder holder)
		{
			super.onViewRecycled(holder);
			// Recycling unsubscribes as well, so a holder reused for another position does not
			// stay subscribed to the unlock timer.
			if (holder instanceof BoxKeyInfoViewHolder) {
				((BoxKeyInfoViewHolder)holder).cleanupTimer();
			}
		}
		
		@Override
		public void setButtonColor(ButtonColor buttonColor) {
			// Each colour shows only its own label and cost text and hides the others. The green
			// views become INVISIBLE rather than GONE for orange and grey, so their space is kept
			// in the layout.
			switch (buttonColor) {
			case GREEN:
				openBoxButton.setBackgroundResource(R.drawable.box_key_button_green_bg);
				openBoxTextGreen.setVisibility(View.VISIBLE);
				openBoxTextOrange.setVisibility(View.GONE);
				openBoxTextGray.setVisibility(View.GONE);
				openBoxCostTextGreen.setVisibility(View.VISIBLE);
				openBoxCostTextOrange.setVisibility(View.GONE);
				openBoxCostTextGray.setVisibility(View.GONE);
				openBoxButton.setVisibility(View.VISIBLE);
				openBoxCostImage.setVisibility(View.VISIBLE);
				return;
			case ORANGE:
				openBoxButton.setBackgroundResource(R.drawable.box_key_button_orange_bg);
				openBoxTextGreen.setVisibility(View.INVISIBLE);				
				openBoxTextOrange.setVisibility(View.VISIBLE);
				openBoxTextGray.setVisibility(View.GONE);
				openBoxCostTextGreen.setVisibility(View.INVISIBLE);
				openBoxCostTextOrange.setVisibility(View.VISIBLE);
				openBoxCostTextGray.setVisibility(View.GONE);
				openBoxButton.setVisibility(View.VISIBLE);
				openBoxCostImage.setVisibility(View.VISIBLE);
				return;
			case GRAY:
				openBoxButton.setBackgroundResource(ata.squid.common.R.drawable.bt_long_disable);
				openBoxTextGreen.setVisibility(View.INVISIBLE);	
				openBoxTextOrange.setVisibility(View.GONE);
				openBoxTextGray.setVisibility(View.VISIBLE);
				openBoxCostTextGreen.setVisibility(View.INVISIBLE);
				openBoxCostTextOrange.setVisibility(View.GONE);
				openBoxCostTextGray.setVisibility(View.VISIBLE);
				openBoxButton.setVisibility(View.VISIBLE);
				openBoxCostImage.setVisibility(View.VISIBLE);
				return;
			// NO_COLOR hides the open button and its cost image completely. This is used for keys,
			// for unknown cost types and when the button should not show.
			default: // NO_COLOR
				openBoxTextGreen.setVisibility(View.GONE);
				openBoxTextOrange.setVisibility(View.GONE);
				openBoxCostTextGreen.setVisibility(View.GONE);
				openBoxCostTextOrange.setVisibility(View.GONE);
				openBoxButton.setVisibility(View.GONE);
				openBoxCostImage.setVisibility(View.GONE);
			}
		}
		
		@Override
		public void setupOpenBoxButton(int itemId, boolean showOpenButton, boolean ownsItem) {
			// Only boxes, not keys, get an open button, and only when the caller asks for one.
			// Every other case falls to NO_COLOR at the end.
			if (!core.techTree.getItem(itemId).isKey() && showOpenButton)
			{
				MediaStore ms = core.mediaStore;
				AccountStore as = core.accountStore;
				boolean itemsExist = itemCount > 0;
				
				boolean enable = false;
				ButtonColor color = ButtonColor.NO_COLOR;
				Item oItem = core.techTree.getItem(itemId);
				
				// The multi-open button starts hidden. SetupMultiBoxButton shows it again only on
				// the paths that end with an enabled open action or a buy-keys button.
				setMultiBoxOpenButtonState(false, false);
				
				// The branches are checked in this order: activated and ready to open, not yet
				// activated, activated and still counting down, player-choice box, and then normal
				// cost types. All three timer branches enable the button whatever ownsItem and
				// itemsExist say.
				if (isActivatedTimerBox && timerBox.isReadyToOpen()){
					openBoxCostImage.setVisibility(View.INVISIBLE);
					color = ButtonColor.GREEN;
					enable = true;
				}
				else if (oItem.isTimerBox() && !isActivatedTimerBox){
					openBoxCostImage.setImageResource(ata.squid.common.R.drawable.icon_clock_b_purple);
					color = ButtonColor.GREEN;
					enable = true;
				}
				else if (oItem.isTimerBox() && isActivatedTimerBox){
					// A conversion rate of zero or below means the running timer costs nothing to
					// finish, so the button is green with no cost icon. Otherwise it is orange and
					// shows the icon_ec_big image.
					int conversionRate = timerBox.getTimerItemPointsConversion(core.accountStore.timerItemPointsConversions);
					if (conversionRate <= 0){
						openBoxCostImage.setVisibility(View.INVISIBLE);
						color = ButtonColor.GREEN;
						enable = true;
					}else{
						openBoxCostImage.setImageResource(ata.squid.common.R.drawable.icon_ec_big);
						color = ButtonColor.ORANGE;
						enable = true;
					}
				}
				else if (oItem.isPlayerChoiceBox){
					setButtonColor(ButtonColor.ORANGE);
					openBoxTextOrange.setText(getResources().getString(R.string.player_choice_box_open_prompt));
					openBoxButton.setEnabled(true);
					openBoxButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							final InfoAlertDialog dialog = new InfoAlertDialog(BoxKeyDetailsActivity.this, false, new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialogInterface) {
										dialogInterface.dismiss();
									}
								});
							dialog.setTitleText(getResources().getString(R.string.player_choice_box_open_prompt));
							dialog.setMessage(getResources().getString(R.string.player_choice_box_open_prompt_message));
							dialog.setOkButton("Okay",
								new OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
							dialog.show();
						}
					});
					return;
				}
				else {
					int currencyAvailable;
					Item costItem;
					int costItemCount;
					long costItemCost;

					// currencyAvailable is used as a flag: 1 when the player's balance, points or
					// cost-item count covers boxCostAmount, and 0 otherwise.
					switch (oItem.getBoxCostType()){
						case BOX_COST_BALANCE:
							openBoxCostImage.setImageResource(ata.squid.common.R.drawable.icon_cash_medium);
							currencyAvailable = (as.getBankAccount().getBalance() >= oItem.boxCostAmount ? 1 : 0);
							color = ButtonColor.GREEN;
							break;
						case BOX_COST_POINT:
							openBoxCostImage.setImageResource(ata.squid.common.R.drawable.icon_ec_medium);
							currencyAvailable = (as.getBankAccount().getPoints() >= oItem.boxCostAmount ? 1 : 0);
							color = ButtonColor.GREEN;
							break;
						case BOX_COST_ITEM:
							ms.fetchItemImage(oItem.boxCostItemId.intValue(), true,
									openBoxCostImage, R.drawable.box_key_item_placeholder);
							costItem = core.techTree.getItem(oItem.boxCostItemId);
							PlayerItem pCostItem = as.getInventory().getItem(oItem.boxCostItemId.intValue());
							costItemCount = pCostItem != null ? pCostItem.getCount() : 0;
							currencyAvailable = costItemCount >= oItem.boxCostAmount ? 1 : 0;
							// The cost item's price is its cost field when that is positive, and
							// pointsCost otherwise. A positive price shows that the cost item can
							// be bought.
							costItemCost = costItem.cost > 0 ? costItem.cost : costItem.pointsCost;
							// When the player lacks enough cost items but could buy them, the open
							// button becomes a buy button for the shortfall. Example:
							// boxCostAmount 3 with 1 owned gives "buy 2". Clicking it opens the
							// cost item's dialog instead of opening the box, and the method
							// returns before the open handler is set.
							if (currencyAvailable == 0 && costItem.isActive() && costItemCost > 0 && itemsExist && ownsItem){
								int purchaseCount = (int)oItem.boxCostAmount - costItemCount;
								setButtonColor(ButtonColor.GREEN);
								String buttonText = getResources().getQuantityString
										(R.plurals.box_buy_keys, purchaseCount, purchaseCount);
								openBoxTextGreen.setText(buttonText);
								openBoxTextOrange.setText(buttonText);
								openBoxTextGray.setText(buttonText);
								openBoxCostTextGreen.setText("");
								openBoxCostTextOrange.setText("");
								openBoxCostTextGray.setText("");
								openBoxButton.setEnabled(true);
								openBoxButton.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										showItemDialog(costItem);
									}
								});
								SetupMultiBoxButton();
								return;
							}else{
								color = ButtonColor.GREEN;
							}
							break;
						// Any other cost type shows no button at all.
						default:
							setButtonColor(ButtonColor.NO_COLOR);
							return;
					}
					// A normal box opens only when the cost is covered, the adapter's item count
					// is above zero and the viewer owns the item.
					enable = currencyAvailable != 0 && itemsExist && ownsItem;
					
					if(enable)
					{
						SetupMultiBoxButton();
					}
				}
				
				// A disabled button is always grey. The colour chosen above is used only when the
				// button is enabled.
				setButtonColor(enable ? color : ButtonColor.GRAY);
				// The label and cost texts are set on all three colour variants, because which
				// variant is visible depends on the colour just applied.
				if (isActivatedTimerBox && timerBox.isReadyToOpen()){	// Ready to unlock
					openBoxCostTextGreen.setVisibility(View.GONE);
					openBoxCostTextOrange.setVisibility(View.GONE);
					openBoxCostTextGray.setVisibility(View.GONE);
					openBoxTextGreen.setText(R.string.timer_box_unlock);
					openBoxTextOrange.setText(R.string.timer_box_unlock);
					openBoxTextGray.setText(R.string.timer_box_unlock);
					openBoxCostImage.setVisibility(View.GONE);
				}else if (oItem.isTimerBox() && !isActivatedTimerBox){	// Not activated
					// Before activation, the cost line shows the full unlock duration, formatted
					// by Utility.formatDuration with arguments 2 and true, next to the clock icon.
					String formattedString = Utility.formatDuration(oItem.timerBoxDuration, 2, true);
					openBoxCostTextGreen.setText(formattedString);
					openBoxCostTextOrange.setText(formattedString);
					openBoxCostTextGray.setText(formattedString);
					openBoxTextGreen.setText(R.string.timer_box_start_unlock);
					openBoxTextOrange.setText(R.string.timer_box_start_unlock);
					openBoxTextGray.setText(R.string.timer_box_start_unlock);
					openBoxCostImage.setVisibility(View.VISIBLE);
				}else if (oItem.isTimerBox() && isActivatedTimerBox){
					int conversionRate = timerBox.getTimerItemPointsConversion(core.accountStore.timerItemPointsConversions);
					if (conversionRate <= 0){	// Free timer box
						openBoxCostTextGreen.setVisibility(View.GONE);
						openBoxCostTextOrange.setVisibility(View.GONE);
						openBoxCostTextGray.setVisibility(View.GONE);
						openBoxTextGreen.setText(R.string.timer_box_unlock);
						openBoxTextOrange.setText(R.string.timer_box_unlock);
						openBoxTextGray.setText(R.string.timer_box_unlock);
						openBoxCostImage.setVisibility(View.GONE);
					}else{	// EC timer box
						openBoxTextGreen.setText("SPEED UP");
						openBoxTextOrange.setText("SPEED UP");
						openBoxTextGray.setText("SPEED UP");
						openBoxCostTextGreen.setVisibility(View.GONE);
						openBoxCostTextOrange.setVisibility(View.GONE);
						openBoxCostTextGray.setVisibility(View.GONE);
						openBoxCostImage.setVisibility(View.GONE);
					}
				}else{	// Normal box
					// Normal boxes show the cost amount, formatted as a decimal, in the
					// box_open_cost string.
					String costString = getString(R.string.box_open_cost, TunaUtility.formatDecimal(oItem.boxCostAmount));
					openBoxCostTextGreen.setText(costString);
					openBoxCostTextOrange.setText(costString);
					openBoxCostTextGray.setText(costString);
					openBoxTextGreen.setText(R.string.box_open_box);
					openBoxTextOrange.setText(R.string.box_open_box);
					openBoxTextGray.setText(R.string.box_open_box);
					openBoxCostImage.setVisibility(View.VISIBLE);
				}
				
				// After opening, a timer tutorial still at ENTRY is moved up to the
				// first-box-opening step, and a box tutorial at ENTRY is marked completed and
				// reported to the account store.
				openBoxButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						openBox(oItem);
						if (MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.TIMER)==MiniTutorial.ENTRY){
							MiniTutorialStateManager.getInstance().incStateUpTo(MiniTutorialStateManager.TIMER, TimerQuestline.TIMER_FIRST_BOX_OPENING);
						}
						if (MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.BOX)==MiniTutorial.ENTRY) {
							MiniTutorialStateManager.getInstance().setState(MiniTutorialStateManager.BOX, MiniTutorial.COMPLETED);
							MiniTutorialStateManager.getInstance().completeTutorial(MiniTutorialStateManager.BOX,
									core.accountStore, null);
						}
					}
				});
				// The click handler is always attached. Whether a tap reaches it depends only on
				// this enabled flag.
				openBoxButton.setEnabled(enable);
			}
			else
			{			
				setButtonColor(ButtonColor.NO_COLOR);
			}
	    }
	}
	// *****************************************************************************************************************************************************************************
	// View Holders
	// *****************************************************************************************************************************************************************************
	public class BoxKeyHeaderViewHolder extends BoxKeyDetailsCommonActivity.BoxKeyHeaderViewHolder{
		/**
		 * Header row container, title text and odds button, looked up once from the header layout.
		 */
		final LinearLayout linearLayout;
		final TextView textView;
		protected final Button oddsButton;
		
		public BoxKeyHeaderViewHolder(View view){
			super(view);
			linearLayout = (LinearLayout) view.findViewById(R.id.box_key_info);
			textView = (TextView) view.findViewById(R.id.header_text);
			oddsButton = (Button) view.findViewById(R.id.odds_button);
		}
	}
	
	/**
	 * Sets the image and label for each rarity cell that the base holder has collected in
	 * rarityViews. Rarities outside these four are left as the layout defines them.
	 */
	public class BoxKeyRarityViewHolder extends BoxKeyDetailsCommonActivity.BoxKeyRarityViewHolder {
		public BoxKeyRarityViewHolder(View view){
			super(view);
			
			for (CollectionPack.Rarity rarity : rarityViews.keySet()) {
				BoxKeyRarityCell rarityCell = rarityViews.get(rarity);
				ImageView imageView = rarityCell.rarityImage;
				TextView textView   = rarityCell.rarityText;
				switch (rarity) {
				case ULTRA:
					imageView.setImageResource(ata.squid.common.R.drawable.bg_ultrarare_9patch);
					textView.setText(R.string.box_rarity_ultra);
					break;
				case SUPER:
					imageView.setImageResource(ata.squid.common.R.drawable.bg_superrare_9patch);
					textView.setText(R.string.box_rarity_super);
					break;
				case RARE:
					imageView.setImageResource(ata.squid.common.R.drawable.bg_rare_9patch);
					textView.setText(R.string.box_rarity_rare);
					break;
				case COMMON:
					imageView.setImageResource(ata.squid.common.R.drawable.bg_common_9patch);
					textView.setText(R.string.box_rarity_common);
					break;
				default:
					break;	
				}
			}
		}
		
		@Override
		public int getColorForRarity(CollectionPack.Rarity rarity) {
			Resources res = getResources();
			
			switch(rarity) {
			case ULTRA:
				return res.getColor(R.color.box_rarity_ultra_purple);
			case SUPER:
				return res.getColor(R.color.box_rarity_super_orange);
			case RARE:
				return res.getColor(R.color.box_rarity_rare_green);
			case COMMON:
				return res.getColor(R.color.box_rarity_common_grey);
			default:
				return res.getColor(R.color.box_key_black);
			}
		}
	}
	
	/**
	 * Top info cell that shows the item's image, name, description, caps and counts. For a running
	 * timer box it observes unlockTimer and redraws its timer bar on every tick.
	 */
	public class BoxKeyInfoViewHolder extends BoxKeyDetailsCommonActivity.BoxKeyInfoViewHolder implements ObservableTickableTimer.TickableTimerObserver{
		protected final ImageView boxTypeImage;
		protected final RelativeLayout timerBarLayout;
        protected final ImageView timerBarIcon;
        protected final TextView timerBarText;
        protected final ProgressBar timerProgressBar;
        
        /**
         * Kept from the last populate call so that onTick can read the box's full timer duration.
         */
        private Item item;
		public BoxKeyInfoViewHolder(View view) {
			super(view);
			boxTypeImage = (ImageView) view.findViewById(R.id.box_key_type);
			timerBarLayout = (RelativeLayout) view.findViewById(R.id.box_key_timer_bar_layout);
			timerBarIcon = (ImageView) view.findViewById(R.id.box_key_timer_icon);
			timerBarText = (TextView) view.findViewById(R.id.box_key_timer_text);
			timerProgressBar = (ProgressBar) view.findViewById(R.id.box_key_timer_bar);
		}
		
		/**
		 * Safe to call more than once. It is called on detach and recycle so that ticks stop
		 * reaching views that are no longer shown.
		 */
		public void cleanupTimer() {
			unlockTimer.removeObserver(this);
		}
		
		public void populate(final Item item, int itemCount, boolean isOwnItem) {
			core.mediaStore.fetchItemImage(item.id, false, itemImage,
					R.drawable.box_key_item_placeholder);
			this.item = item;
			itemName.setText(item.name);
			itemDesc.setText(item.getDescription());
			
			// Timer boxes show an egg icon for EGG_BOX items and a timer-box icon otherwise, plus
			// the timer bar. Other items show the type image only when they can be regifted.
			if (item.isTimerBox()){
				boxTypeImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), item.getType() == Item.Type.EGG_BOX ? ata.squid.common.R.drawable.icon_type_egg : ata.squid.common.R.drawable.icon_type_timerbox));
				timerBarLayout.setVisibility(View.VISIBLE);
				timerBarIcon.setVisibility(View.VISIBLE);
				// Not activated: show the full duration. Owned and ready: show OPEN with the bar
				// emptied. Owned and counting down: start ticking. A non-owned activated box
				// leaves the bar as the layout sets it.
				if (!isActivatedTimerBox){
					String timeString = Utility.formatDuration(item.timerBoxDuration, 2, true);
					timerBarText.setText(timeString);
				}else if (BoxKeyDetailsActivity.this.isOwnItem && timerBox.isReadyToOpen()){
					timerBarText.setText("OPEN");
					timerBarIcon.setImageResource(ata.squid.common.R.drawable.icon_clock_b_yellow);
					timerProgressBar.setProgress(0);
				}else if (BoxKeyDetailsActivity.this.isOwnItem && !timerBox.isReadyToOpen()){
					unlockTimer.addObserver(this);
					unlockTimer.start();
				}
			}else{
				boxTypeImage.setVisibility(item.regift ? View.VISIBLE : View.INVISIBLE);
			}
			
			int maxCount = item.maxCount;
			if (maxCount > 0){
				this.maxCount.setText(getString(R.string.box_key_max_count, maxCount));
				this.maxCount.setVisibility(View.VISIBLE);
			}else{
				this.maxCount.setVisibility(View.INVISIBLE);	
			}
			
			int countTextId;
			// The quantity wording takes priority when use_quantity was passed. Otherwise the
			// wording depends on whether the viewer owns the item.
			if (useQuantity){
				countTextId = R.string.box_key_quantity;
			}else if (isOwnItem){
				countTextId = R.string.box_key_own_count;
			}else{
				countTextId = R.string.box_key_others_count;
			}
			
			// The count is hidden for an activated timer box, since the screen then refers to one
			// placed box rather than a stack.
			if (item.isTimerBox() && isActivatedTimerBox){
				ownCount.setVisibility(View.GONE);
			}else{
				String countText = getString(countTextId, TunaUtility.formatDecimal(itemCount));
				ownCount.setText(countText);
			}
		}
		
		@Override
		public void onTick() {
			timerBarText.setText(timerBox.getTimerFormattedRemainingTime());
			// The bar shows the remaining share of the time. Example: duration 3600 with 900
			// remaining gives elapsed 2700, which is 0.75, so progress is 100 - 75 = 25.
			double elapsedDuration =  (double)item.timerBoxDuration - timerBox.getRemainingTime();
			double elapsedPercent = elapsedDuration / item.timerBoxDuration;
			timerProgressBar.setProgress(100 - (int) (elapsedPercent * 100));
			
			// A free-to-finish timer switches the bar to the free-style progress drawable. This is
			// re-applied on every tick.
			int conversionRate = timerBox.getTimerItemPointsConversion(core.accountStore.timerItemPointsConversions);
			if (conversionRate <= 0) {
				timerProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.timer_free_progress_bar));				
			}
			
			// Once the box is ready, the screen is reloaded so that the open button and info cell
			// show the unlock state, and this holder stops observing.
			if (timerBox.isReadyToOpen()){
				reloadData();
				unlockTimer.removeObserver(this);
			}
		}
	}
	
	/**
	 * Grid cell for a reward or box: image or circular avatar image, rarity badge, count text and
	 * a brush marker for pet skins.
	 */
	public class BoxKeyItemViewHolder extends BoxKeyDetailsCommonActivity.BoxKeyItemViewHolder {
        final ImageView itemImage;
        final ImageView circularImage;
        final TextView rarityText;
        final ImageView rarityImage;
        final TextView itemCount;
        final ImageView brushImage;
        
        public BoxKeyItemViewHolder(View view) {
            super(view);
            itemImage = (ImageView) view.findViewById(R.id.item_image);
            circularImage = (ImageView) view.findViewById(R.id.circular_image);
            rarityText = (TextView) view.findViewById(R.id.rarity_text);
            rarityImage = (ImageView) view.findViewById(R.id.rarity_image);
            itemCount = (TextView) view.findViewById(R.id.item_count);
            brushImage = (ImageView) view.findViewById(R.id.brush_image);
        }

        
        /**
         * Blanks a padding cell and removes its click listener, so a recycled cell that once held
         * an item cannot be tapped.
         */
        public void clear() {
        	circularImage.setVisibility(View.GONE);
        	itemImage.setVisibility(View.GONE);
        	rarityText.setVisibility(View.GONE);
        	rarityImage.setVisibility(View.GONE);
        	itemCount.setVisibility(View.GONE);
        	itemView.setOnClickListener(null);
        }
        
        @Override
        public void loadItemImage(Item item) {
        	final MediaStore ms = core.mediaStore;
        	// Avatar items load into the circular image with an unknown-avatar placeholder. The
        	// square image is made INVISIBLE there and shown for all other item types.
        	if (item.getType() == Item.Type.AVATAR) {
        		ms.fetchItemImage(item.id, true, circularImage,
        				ata.squid.common.R.drawable.avatar_unknown_thumbnail);
        		itemImage.setVisibility(View.INVISIBLE);
        		circularImage.setVisibility(View.VISIBLE);
        	}else{
        		ms.fetchItemImage(item.id, true, itemImage,
        				R.drawable.box_key_item_placeholder);
        		itemImage.setVisibility(View.VISIBLE);
        		circularImage.setVisibility(View.GONE);
        	}
        }
        
        @Override
        public void populate(final Item item, boolean countVisible) {
        	populate(item, countVisible, 0);
        }
        
        @Override
        public void populate(final Item item, boolean countVisible, int parentItemId) {
        	// With counts hidden, the plain click handler is used. With counts shown, the count is
        	// read from the viewer's inventory, drawn red at zero and black otherwise, and passed
        	// to the click handler with the parent item id.
        	final Inventory inv = core.accountStore.getInventory();
        	Resources res = getResources();
        	loadItemImage(item);
        	if (!countVisible){
        		itemCount.setVisibility(View.GONE);
        		setupOnClickListener(item);
        	}else{
        		PlayerItem playerItem = inv.getItem(item.id);
        		int count = playerItem != null ? playerItem.getCount() : 0;
        		
        		if (count > 0){
        			itemCount.setTextColor(res.getColor(R.color.box_key_black));
        		}else{
        			itemCount.setTextColor(res.getColor(R.color.key_box_count_red));
        		}
        		
        		String countString = res.getString(R.string.box_key_count, TunaUtility.formatDecimal(count));
        		itemCount.setText(countString);
        		itemCount.setVisibility(View.VISIBLE);
        		setupOnClickListener(item, count, parentItemId);
        	}
        }

        @Override
        public void populate(final CollectionPack.RewardType type, final int unitId, int count,
                             final CollectionPack.Rarity rarity, int parentItemId) {
            // Delegates with isPlayerChoiceBox false. Only item rewards pass the flag on, to the
            // click handler.
            populate(type, unitId, count, rarity, parentItemId, false);
        }
        
        @Override
        public void populate(final CollectionPack.RewardType type, final int unitId, int count,
            final CollectionPack.Rarity rarity, int parentItemId, boolean isPlayerChoiceBox) {
        	Resources res = getResources();
        	
        	// Pets show their default skin image and open companion details on tap. Pet skins show
        	// the skin image with the brush marker and open skin details. Items reuse
        	// loadItemImage and the shared click handler.
        	if (type == CollectionPack.RewardType.PET){
            	core.mediaStore.fetchPetSkinImage(
            			core.techTree.getCompanion(unitId).default_skin_id, false, itemImage);
            	itemImage.setVisibility(View.VISIBLE);
            	circularImage.setVisibility(View.GONE);
            	brushImage.setVisibility(View.GONE);
            	
            	itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ItemDetailsCommonDialog.showCompanionDetails(unitId, getSupportFragmentManager());
                    }
                });

            }
            else if (type == CollectionPack.RewardType.PET_SKIN) {
            	core.mediaStore.fetchPetSkinImage(unitId, true, itemImage);
            	itemImage.setVisibility(View.VISIBLE);
            	circularImage.setVisibility(View.GONE);
            	brushImage.setVisibility(View.VISIBLE);
            	
            	itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ItemDetailsCommonDialog.showCompanionSkinDetails(unitId, false, getSupportFragmentManager());
                    }
                });
            }
            else if(type == CollectionPack.RewardType.ITEM) {
    			final Item item = core.techTree.getItem(unitId);
            	loadItemImage(item);
    			brushImage.setVisibility(View.GONE);
    			setupOnClickListener(item, count, parentItemId, isPlayerChoiceBox);
            }
            
            // A rarity outside the four listed cases leaves the badge drawable null. The badge and
            // its text are still made visible below.
            Drawable bgDrawable = null;
            switch(rarity) {
            case ULTRA:
        		rarityText.setText(R.string.box_rarity_ultra);
        		bgDrawable = res.getDrawable(ata.squid.common.R.drawable.bg_rarity_ultrarare);
            	break;
            case SUPER:
        		rarityText.setText(R.string.box_rarity_super);
        		bgDrawable = res.getDrawable(ata.squid.common.R.drawable.bg_rarity_superrare);
            	break;
            case RARE:
        		rarityText.setText(R.string.box_rarity_rare);
        		bgDrawable = res.getDrawable(ata.squid.common.R.drawable.bg_rarity_rare);
            	break;
            case COMMON:
        		rarityText.setText(R.string.box_rarity_common);
        		bgDrawable = res.getDrawable(ata.squid.common.R.drawable.bg_rarity_common);
            	break;
            }
            
            rarityImage.setImageDrawable(bgDrawable);
            rarityImage.setVisibility(View.VISIBLE);
            rarityText.setVisibility(View.VISIBLE);
        }
    }
	
	/**
	 * Gives each leading position the full width of 4 spans and every later position a width of 1.
	 * This matches the four cells per row that getItemCount counts.
	 */
	public class BoxKeySpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
		private boolean shouldShowRarityCounts;
		
		public BoxKeySpanSizeLookup(Boolean shouldShowRarityCounts) {
			super();
			this.shouldShowRarityCounts = shouldShowRarityCounts;
			// The span of a position never changes for this lookup, so span indexes can be cached.
			setSpanIndexCacheEnabled(true);
		}

	  @Override
	  public int getSpanSize(int position) {
		  // Number of leading full-width rows: info and header, plus rarity counts and a second
		  // header when shown.
		  int rows = 2;
		  if (shouldShowRarityCounts) {
			  rows = 4;
		  }
	    return (position < rows) ? 4 : 1;
	  }
	}

	/**
	 * useQuantity comes from the use_quantity extra and switches the info cell to quantity
	 * wording. isPinned mirrors the pin icon state that pinItem toggles.
	 */
	private boolean useQuantity    = false;
	private boolean isPinned 	   = false;
	
	@Injector.InjectView(R.id.box_key_recycler_view)
	protected RecyclerView boxKeyRecyclerView;
	@Injector.InjectView(R.id.pin_item_image)
    private ImageView pinItemImage;
	@Injector.InjectView(R.id.open_box_button)
	protected Button     openBoxButton;
	@Injector.InjectView(R.id.open_multi_box_button)
	protected Button     openMultiBoxButton;
	@Injector.InjectView(R.id.open_multi_box_clock_image)
	private ImageView    openMultiBoxImage;
	@Injector.InjectView(R.id.open_box_cost_image)
	private ImageView    openBoxCostImage;
	@Injector.InjectView(R.id.open_multi_box_text_green)
	private MagicTextView  openMultiBoxTextGreen;
	@Injector.InjectView(R.id.open_multi_box_text_gray)
	private MagicTextView  openMultiBoxTextGray;
	@Injector.InjectView(R.id.open_box_text_green)
	private MagicTextView  openBoxTextGreen;
	@Injector.InjectView(R.id.open_box_text_orange)
	private MagicTextView  openBoxTextOrange;
	@Injector.InjectView(R.id.open_box_text_gray)
	private MagicTextView  openBoxTextGray;
	@Injector.InjectView(R.id.open_box_cost_text_green)
	private MagicTextView  openBoxCostTextGreen;
	@Injector.InjectView(R.id.open_box_cost_text_orange)
	private MagicTextView  openBoxCostTextOrange;
	@Injector.InjectView(R.id.open_box_cost_text_gray)
	private MagicTextView  openBoxCostTextGray;
	
	// In-game timers
    private ObservableTickableTimer unlockTimer = new ObservableTickableTimer();
    
	/**
	 * Points the tutorial arrow at the open-box button from above, using the reserved arrow space
	 * in the layout.
	 */
	public void enableButtonArrow() 
	{
		View space = findViewById(R.id.tutorial_arrow_space);
		ImageView arrowImage = findViewById(R.id.tutorial_arrow);
		TutorialArrowHelper.setTutorialArrow(this, arrowImage, openBoxButton, space, "POSITION_TOP");
	}
    
	@Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is cleared after the base class has finished its own teardown.
        if (unlockTimer != null)
        {
        	unlockTimer.clear();
        }
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
		// Inflates the layout before anything else, because the injected views and the recycler
		// view come from it. Any previous timer state is cleared for the fresh load.
		setContentViewWithActionBarShell(R.layout.box_key_details);
		unlockTimer.clear();
		
		setTitle(R.string.item_details_title);
		final Bundle extras = getIntent().getExtras();
		// item_id is read with getInt, which gives 0 when the key is absent.
		itemId = extras.getInt("item_id");
		Item itemData = core.techTree.getItem(itemId);
		
		// Without a user_id extra, userId is null and the item counts as the viewer's own.
		// Otherwise it is the viewer's own only when the id matches the logged-in player.
		userId = extras.containsKey("user_id") ? extras.getInt("user_id") : null;
		useQuantity = extras.containsKey("use_quantity") && extras.getBoolean("use_quantity");
		isOwnItem = (userId == null || userId == this.core.accountStore.getPlayer().userId);		
		
		// Viewing another player's key needs that player's profile. It is observed, refreshed from
		// the server only when stale, and handed to the change handler at once so the current data
		// is used straight away.
		if (!isOwnItem && itemData.isKey()) {
			showcaseItemCounts = null;
			profile = SharedModel.get(Profile.class, userId);
			observe(profile, profileChanged);
			if (profile.isStale()) {
				profile.loadFromServer();
			}
			profileChanged.onUpdate(profile, null);
		}
			
		// This runs after the profile block, so a use_quantity view of another player's key still
		// loads their profile. From here on, isOwnItem is false.
		if (useQuantity) {
			isOwnItem = false;
		}
			
		int position = extras.getInt("position", -1);
        int slot = extras.getInt("slot_number", -1);
        // A specific timer box is looked up only when both position and slot_number are present.
        // Its presence later marks the box as activated.
        if (position != -1 && slot != -1) {
            timerBox = core.accountStore.getInventory().getTimerBox(itemId, position, slot);
        }
		//show pin only if item isn't timerbox
		if (isOwnItem && !itemData.isTimerBox())
		{
			pinItemImage.setVisibility(View.VISIBLE);
			final Inventory inv = core.accountStore.getInventory();
			isPinned = inv.getPinnedItems().contains(itemId) ? true: false;
			if (isPinned) {
				pinItemImage.setImageResource(ata.squid.common.R.drawable.ico_bookmark_box_active);
			}
			else {
				pinItemImage.setImageResource(ata.squid.common.R.drawable.ico_bookmark_box_default);
			}
			pinItemImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					pinItem();
				}
			});
		}
			
		// Must be set before reloadData, because the adapter's open-button setup and the info cell
		// both read isActivatedTimerBox.
		isActivatedTimerBox = (timerBox != null);
		reloadData();
		int petsState = MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.PETS);
		int petFoodState = MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.PET_FOOD);
		int timerState = MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.TIMER);
		// The tutorial arrow is shown while any of these mini-tutorial states is still below the
		// thresholds tested here, or while the box tutorial is at ENTRY.
		if (timerState == 0 ||
			timerState == 1 ||
			petsState <= 2 ||
			petFoodState < 2 ||
			MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.BOX) == MiniTutorial.ENTRY) {
			enableButtonArrow();		
		}

	}

	@Override
	public void onPause() {
		super.onPause();
        // Pausing clears the timer, so no ticks are delivered while the screen is in the
        // background.
        if (unlockTimer != null)
        {
        	unlockTimer.clear();
        }
	}

	/**
	 * Plays the menu click effect, then opens the viewer's own pets.
	 */
	public void onPetsButtonClicked(View v) {
		hamburgerMenuButtonClickEffect(v);
		showOwnPets(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Plays the menu click effect, then opens the room screen.
	 */
	public void onRoomButtonClicked(View v) {
		hamburgerMenuButtonClickEffect(v);
		showRoom(this);
	}
	
	@Override
    public void setBoxKeyAdapter(int completedCount, int totalItems) {
		BoxKeyAdapter adapter = new BoxKeyAdapter(itemId, completedCount, isOwnItem, totalItems);
		boxKeyRecyclerView.setAdapter(adapter);
	}
	
	/**
	 * Flips the local pin state and icon first, then sends the pin or unpin request with no
	 * callback. The icon therefore changes before, and regardless of, the server's answer.
	 */
	private void pinItem()
	{
		if (isPinned)
		{
			pinItemImage.setImageResource(ata.squid.common.R.drawable.ico_bookmark_box_default);
			isPinned = false;
			core.userManager.unpinItem(itemId, null);
		}
		else
		{
			pinItemImage.setImageResource(ata.squid.common.R.drawable.ico_bookmark_box_active);
			isPinned = true;
			core.userManager.pinItem(itemId, null);
		}
	}	
}
