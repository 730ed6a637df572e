/*
 * Shows a pop-up with an avatar's picture or animation, stats, description, owned count, optional
 * expiry timer, and either a price or a use button, and lets the player equip or buy it. Static
 * factories put the avatar id, an optional box id and a tutorial flag into the arguments.
 * onCreateView binds the views, and onViewCreated runs updateUI and then adds the bank bar
 * fragment from the bundle that updateUI builds. updateUI reads player, inventory and tech tree
 * state from the shared core, and SelectAvatarListener turns a button tap into an equip call, a
 * box purchase or conversion, or an alert. Server failures whose message means the player lacks
 * points lead to an offer to open the EC store.
 */
package ata.squid.pimd.profile;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActivityUtils;
import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseDialogFragment;
import ata.squid.common.R;
import ata.squid.common.widget.DraggableViewTouchListener;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.common.widget.ItemDetailsCommonFragment;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Conversion;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.AvatarAnimationHelper;
import ata.squid.pimd.PimdFragmentFactory;
import ata.squid.pimd.store.MarketplaceUtils;
import ata.squid.pimd.tutorial.TutorialArrowHelper;
import ata.squid.pimd.widget.PlayerStatsBankBar;
import ata.squid.util.FragmentFactory;

import com.airbnb.lottie.LottieAnimationView;
import com.qwerjk.better_text.MagicTextView;

import java.util.Arrays;
import java.util.Map;

/** Dialog show details about avatars and boxes. */
public class AvatarDetailsDialog extends ItemDetailsCommonDialog implements DraggableViewTouchListener.DraggableViewExitListener {
    /**
     * Argument keys read by onCreateView and updateUI; the show methods also set "item_id", which
     * getItemId reads.
     */
    private static final String ARGS_TUTORIAL = "tutorial";
    private static final String ARGS_AVATAR_ID = "avatar_id";
    private static final String ARGS_BOX_ID = "box_id";

    private ImageButton closeButton;
    private ImageView avaImage;
    private LottieAnimationView avatarAnimationView;
    private MagicTextView name;
    private MagicTextView ownedCount;
    private MagicTextView description;
    private MagicTextView strengthStat;
    private MagicTextView intelligenceStat;
    private ImageView pointImage;
    private MagicTextView pointCost;
    private Button changePhotoButtonBuy;
    private Button changePhotoButtonOwned;
    private boolean tutorial = false;
    /**
     * Placed over the owned button by showTutorialArrow, and hidden on the first tap of either
     * action button.
     */
    ImageView tutorialArrow;

    /**
     * Loaded from the tech tree in updateUI. boxItem stays null unless the box id argument differs
     * from the avatar id, and when set it supplies the title, image and price instead of the
     * avatar.
     */
    private Item avatarItem;
    private Item boxItem;

    private PlayerStatsBankBar bankBarFragment;
    /**
     * Arguments for the bank bar fragment, built by updateUI. onViewCreated must run updateUI
     * first or this is still null when the bank bar is created.
     */
    private Bundle bundleBank;

    ItemDetailsCommonFragment itemDetailsCommonFragment;

    /**
     * Sets the bundle as arguments without checking it; updateUI and the getters expect the
     * avatar, box and item id keys that the show methods put in.
     */
    public static AvatarDetailsDialog instance( Bundle b ) {
        AvatarDetailsDialog frag = new AvatarDetailsDialog();
        frag.setArguments( b );

        return frag;
    }

    /**
     * Passes the same id as avatar and box, so updateUI finds them equal and loads no box item;
     * the dialog is cancelable and tagged with the class name.
     */
    public static AvatarDetailsDialog showAvatarDetails(int itemId, FragmentManager fm) {
        Bundle b = new Bundle();
        b.putBoolean( ARGS_TUTORIAL, false );
        b.putInt( ARGS_AVATAR_ID, itemId );
        b.putInt( ARGS_BOX_ID, itemId );
        b.putInt( "item_id", itemId );

        AvatarDetailsDialog frag = AvatarDetailsDialog.instance( b );
        frag.setCancelable( true );
        frag.show( fm, AvatarDetailsDialog.class.getName() );
        return frag;
    }

    /**
     * Same as the single-id showAvatarDetails but sets the tutorial flag, so onCreateView attaches
     * the tutorial arrow to the owned button.
     */
    public static AvatarDetailsDialog showAvatarDetailsTutorial(int itemId, FragmentManager fm) {
        Bundle b = new Bundle();
        b.putBoolean( ARGS_TUTORIAL, true );
        b.putInt( ARGS_AVATAR_ID, itemId );
        b.putInt( ARGS_BOX_ID, itemId );
        b.putInt( "item_id", itemId );

        AvatarDetailsDialog frag = AvatarDetailsDialog.instance( b );
        frag.setCancelable( true );
        frag.show( fm, AvatarDetailsDialog.class.getName() );
        return frag;
    }

    /**
     * For an avatar sold in a box: the box supplies name, image, price and what is bought, while
     * "item_id" is the avatar, so pinning and getItemId refer to the avatar. With equal ids this
     * behaves like the single-id variant.
     */
    public static AvatarDetailsDialog showAvatarDetails(int avatarId, int boxId, FragmentManager fm) {
        Bundle b = new Bundle();
        b.putBoolean( ARGS_TUTORIAL, false );
        b.putInt( ARGS_AVATAR_ID, avatarId );
        b.putInt( ARGS_BOX_ID, boxId );
        b.putInt( "item_id", avatarId );

        AvatarDetailsDialog frag = AvatarDetailsDialog.instance( b );
        frag.setCancelable( true );
        frag.show( fm, AvatarDetailsDialog.class.getName() );
        return frag;
    }

    /**
     * Shows the pin toggle only for the signed-in player's own item with a positive count; viewing
     * another user's item (getUserId differs) or holding 0 copies hides it. Relies on itemId
     * having been set by updateUI, which calls this last. The icon reflects whether the id is in
     * the inventory's pinned set, and a tap hands off to the inherited pinItem.
     */
    private void updatePin() {
        if ( getUserId() != core.accountStore.getPlayer().userId ) {
            this.pinItemImage.setVisibility( View.GONE );
            return;
        }

        PlayerItem item = core.accountStore.getInventory().getItem( itemId );
        if ( item == null || item.getCount() <= 0 ) {
            this.pinItemImage.setVisibility( View.GONE );
            return;
        }

        this.isPinned = core.accountStore.getInventory().getPinnedItems().contains( itemId );

        if ( !isPinned ) {
            this.pinItemImage.setImageResource( R.drawable.ico_bookmark_default );
        } else {
            this.pinItemImage.setImageResource( R.drawable.ico_bookmark_active );
        }

        this.pinItemImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AvatarDetailsDialog.this.pinItem();
            }
        });
    }

    /**
     * Fills every view from the arguments and core state and builds bundleBank. It needs arguments
     * and a loaded tech tree, which onViewCreated checks before calling. It also installs the
     * button listeners, so it must run before any tap can act.
     */
    private void updateUI() {
        Bundle args = getArguments();

        // Avatar shown by this dialog
        int itemId = args.getInt( ARGS_AVATAR_ID );
        // Stores the avatar id in the inherited field that updatePin and the pin action use.
        this.itemId = itemId;

        // Box the avatar is sold in; equals the avatar id when there is no box
        int boxId = args.getInt( ARGS_BOX_ID );

        this.avatarItem = core.techTree.getItem( itemId );

        // A box is looked up only when the ids differ; otherwise boxItem keeps its current value,
        // null on a new instance.
        if ( itemId != boxId ) {
        	this.boxItem = core.techTree.getItem( boxId );
        }

        // Title and image come from the box when there is one, but the animation, stats,
        // description and ownership checks below always use the avatar.
        String imageName = this.avatarItem.name;
        int id = avatarItem.id;
        if ( this.boxItem != null ) {
        	imageName = this.boxItem.name;
        	id = this.boxItem.id;
        }
        name.setText( imageName );

        core.mediaStore.fetchAvatarImage( 3, id, 0L, false, avaImage );

        AvatarAnimationHelper.setupAnimationView(getContext(), avatarAnimationView, avaImage, this.avatarItem.id);

        PlayerItem avatarPI = core.accountStore.getInventory().getItem(this.avatarItem.id);

        // Copies held in inventory, 0 when the item is absent. The equipped avatar is added below,
        // so with 2 in inventory and the avatar also in use, the owned text reads "You own 3".
        int count = avatarPI == null ? 0 : avatarPI.getInventoryCount();

        Player player = core.accountStore.getPlayer();
        Inventory inventory = core.accountStore.getInventory();
   		// Default currency for the bank bar; it is replaced below when the item is priced by a
   		// marketplace conversion.
   		PlayerItem regenPI = core.accountStore.getInventory().getItem( 100232 );

   		// The expiry ribbon matters only for avatars the player neither uses nor holds. The box's
   		// end date takes priority over the avatar's, and with neither only the label is hidden.
   		if ( player.avatarId == this.avatarItem.id || inventory.hasItem(this.avatarItem.id) ) {
   			this.expiryRibbonLayout.setVisibility( View.INVISIBLE );
   		} else {
	        // Show time left we have on a specific avatar (if time is limited)
	        if (this.boxItem != null && this.boxItem.activeEndDate != null ) {
	        	this.startTimer( this.boxItem.activeEndDate );
	        } else if ( this.avatarItem.activeEndDate != null ) {
	            this.startTimer( this.avatarItem.activeEndDate );
	        } else {
	        	this.expiryRibbonLabel.setVisibility( View.INVISIBLE );
	        }
   		}

   		// Bank bar settings: the balance button is hidden, and one custom item id is passed with
   		// the player's count of it, 0 when not held.
   		bundleBank = new Bundle();
        bundleBank.putBoolean( "hide_balance_button", true);
        bundleBank.putInt( "custom_regem_id", 100232 );
       	if ( regenPI != null ) {
       		bundleBank.putInt( "custom_regen_count", regenPI.getCount() );
       	} else {
       		bundleBank.putInt( "custom_regen_count", 0 );
       	}

        // Current user
        if ( player.avatarId == this.avatarItem.id ) {
        	changePhotoButtonOwned.setEnabled( false );
        	changePhotoButtonOwned.setText( ata.squid.pimd.R.string.change_photo_button_using );
        	changePhotoButtonOwned.setVisibility(View.VISIBLE);
            changePhotoButtonBuy.setVisibility(View.GONE);
        	count++;

        } else if ( inventory.hasItem(this.avatarItem.id) ) {
        	changePhotoButtonOwned.setEnabled( true );
        	changePhotoButtonOwned.setText( ata.squid.pimd.R.string.change_photo_button_use );
	        changePhotoButtonOwned.setVisibility(View.VISIBLE);
	        changePhotoButtonBuy.setVisibility(View.GONE);

        } else {
	        changePhotoButtonOwned.setVisibility(View.GONE);
            changePhotoButtonBuy.setVisibility(View.VISIBLE);

            // The price comes from the box when there is one. Order: marketplace conversion, then
            // cash cost, then points cost; if none applies, the amount stays 0, affordable stays
            // true and the point image keeps its layout default.
            Item item = this.boxItem != null ? this.boxItem : this.avatarItem;
            long amount = 0;
            boolean affordable = true;
            if ( item.hasMarketplaceConversion() ) {
				Conversion convert = item.conversionMap.get( item.defaultConversionId );

	 			// gets the default reagent
				Map.Entry<Integer, Integer> currency = convert.getItems().entrySet().asList().get( 0 );
		        int currencyId = currency.getKey();
		        amount = convert.getItems().get( currency.getKey() );

		        core.mediaStore.fetchItemImage( core.techTree.getItem( currencyId ).getImageId(), false, this.pointImage );
		        PlayerItem regentemPI = core.accountStore.getInventory().getItem( currencyId );

        		// Items
	        	bundleBank.putInt( "custom_regem_id", currencyId );
	        	if ( regentemPI != null ) {
	               	bundleBank.putInt( "custom_regen_count", regentemPI.getCount() );
	        	} else {
	               	bundleBank.putInt( "custom_regen_count", 0 );
	        	}
	        	// Example: a conversion needing 50 of a currency while the player holds 30 gives
	        	// affordable false, so the price is drawn with the red stroke below.
	        	affordable = ( regentemPI != null ? regentemPI.getCount() : 0 ) >= amount;
            } else {
            	// Money
            	if ( item.cost > 0 ) {
	                amount = item.cost;
 	                pointImage.setImageResource( R.drawable.icon_cash_small );
	        		affordable = core.accountStore.getBankAccount().getBalance() >= amount;
            	} else if ( item.pointsCost > 0 ) {
            		// EC
	                amount = item.pointsCost;
 	                pointImage.setImageResource( R.drawable.icon_ec_small );
	        		affordable = core.accountStore.getBankAccount().getPoints() >= amount;
            	}
            }

            // Unaffordable prices get the red stroke color, affordable ones black.
            this.pointCost.setStrokeColor( affordable ? Color.BLACK : getResources().getColor( ata.squid.pimd.R.color.red_stroke ) );
            this.pointCost.setText( TunaUtility.formatDecimal( amount ) );
        }

        // If user already has the avatar in his inventory he will see his availability instead of the purchase options
	    if ( inventory.hasItem(this.avatarItem.id) ) {
           ownedCount.setText("You own " + count );
           ownedCount.setVisibility(View.VISIBLE);
           pointCost.setVisibility(View.GONE);
           pointImage.setVisibility(View.GONE);
       } else {
       		ownedCount.setVisibility(View.GONE);
            pointCost.setVisibility( View.VISIBLE );
            pointImage.setVisibility( View.VISIBLE );
       }

        description.setText( this.avatarItem.getDescription() );

        // Attack and spy attack are formatted with no decimal places and shown as percentages.
        String attackPercentage = Utility.formatDecimal( this.avatarItem.attack, false, 0 );
        strengthStat.setText( attackPercentage + "%" );
        
        String spyPercentage = Utility.formatDecimal( this.avatarItem.spyAttack, false, 0 );
		intelligenceStat.setText( spyPercentage + "%" );

        // Both buttons share one listener class, which decides what to do at tap time from the
        // current player and inventory, not from the state drawn here.
        changePhotoButtonOwned.setOnClickListener( new SelectAvatarListener( this.avatarItem, this.boxItem) );
        changePhotoButtonBuy.setOnClickListener( new SelectAvatarListener( this.avatarItem, this.boxItem) );

        closeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                dismiss();
            }
        });

        this.updatePin();
    }

    /**
     * Handles taps on either action button for one avatar and its optional box. The box, when
     * present, is what gets bought; the avatar is what gets equipped.
     */
    public class SelectAvatarListener implements View.OnClickListener {
        Item avatarItem;
        Item boxItem;

        public SelectAvatarListener(Item avatarItem, Item boxItem) {
            this.avatarItem = avatarItem;
            this.boxItem = boxItem;
        }

        /**
         * Sends the avatar change to the server behind a progress callback. Non-server failures,
         * and server failures that handleFailureState does not handle, go to the base callback;
         * handled ones only complete the callback.
         */
        private void equipAvatar( int avatarType, int avatarId ) {
            core.purchaseManager.buyChangeAvatarType( avatarType, avatarId, new BaseDialogFragment.ProgressCallback(getBaseActivity(), getString(ata.squid.pimd.R.string.change_photo_changing)) {
                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    // Failures that are not server failures go straight to the base callback.
                    if ( !(failure instanceof RemoteClient.ServerFailure) ) {
                        super.onFailure( failure );
                        return;
                    }

                    if ( handleFailureState( failure, getFailureMessage( failure ) ) ) {
                        onComplete();
                        return;
                    }

                    super.onFailure( failure );
                }

                @Override
                public void onResult(Object ignored) throws RemoteClient.FriendlyException {
                    // dismiss() commits a fragment transaction, which FragmentManager rejects
                    // after state is saved, so a detached or saved dialog is closed with
                    // dismissAllowingStateLoss and no toast.
                    if ( AvatarDetailsDialog.this.isAdded() && !AvatarDetailsDialog.this.isStateSaved() ) {
                        ActivityUtils.makeFragmentToast(AvatarDetailsDialog.this.getActivity(), 
                        		ATAApplication.sharedApplication.getApplicationContext(), AvatarDetailsDialog.this.getString( ata.squid.pimd.R.string.change_photo_success ), Toast.LENGTH_LONG).show();
                        AvatarDetailsDialog.this.dismiss();
                    } else {
                        AvatarDetailsDialog.this.dismissAllowingStateLoss();
                    }
                }
            } );
        }

		/** Handles expired purchase or lack of points. */
		private boolean handleFailureState( RemoteClient.Failure failure, CharSequence failureMessage ) {
			// Callers check that the failure is a ServerFailure before calling, so this cast
			// holds. Returns true when the failure was dealt with here and false to let the base
			// callback report it.
			RemoteClient.ServerFailure serverFailure = (RemoteClient.ServerFailure) failure;
			// A response whose "expired" flag is true is always left to the base callback.
			if ( !serverFailure.response.isNull("expired") && serverFailure.response.optBoolean("expired") ) {
				return false;
			}

			// Once the dialog is no longer attached nothing can be shown, so the failure counts as
			// handled and is dropped.
			if ( getContext() == null || !isAdded() || getActivity() == null )
				return true;

			// A message equal to any string in the no-points array opens the EC offer instead of
			// an error.
			String[] noPointsFailures = getResources().getStringArray(ata.squid.pimd.R.array.points_store_no_points_failures);
			if ( Arrays.asList( noPointsFailures ).contains( failureMessage ) ) {
				showECDialog();
				return true;
			}

			return false;
		}

		/**
		 * Confirming opens the EC store; cancelling also closes this details dialog.
		 */
		private void showECDialog() {
            ActivityUtils.showConfirmationDialog( getBaseActivity(), getResources().getString(ata.squid.pimd.R.string.marketplace_no_ec_message),
                    ata.squid.pimd.R.string.marketplace_no_ec_ok, ata.squid.pimd.R.string.marketplace_no_ec_cancel,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openEC();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AvatarDetailsDialog.this.dismiss();
                        }
                    }
            );
        }

		private void openEC() {
            MarketplaceUtils.openEC( getContext() );
        }

        @Override
        public void onClick( View v ) {
            // Any tap ends the tutorial hint.
            if ( tutorialArrow.getVisibility() == View.VISIBLE ) {
                tutorialArrow.clearAnimation();
                tutorialArrow.setVisibility(View.GONE);
            }

            Player player = core.accountStore.getPlayer();
            final Inventory inventory = core.accountStore.getInventory();

            // User is using the avatar
            if ( player.avatarId == this.avatarItem.id ) {
                ActivityUtils.showAlertDialog( getActivity(), getString( ata.squid.pimd.R.string.change_photo_already_selected ) );

            // Avatar can be equipped because it is in the inventory
            } else if ( inventory.hasItem(this.avatarItem.id) ) {
                // Held avatars are equipped at once with the player's current avatar type, without
                // the expired or no-points handling that equipAvatar adds.
                core.purchaseManager.buyChangeAvatarType( player.avatarType, this.avatarItem.id, new BaseDialogFragment.ProgressCallback(getBaseActivity(), getString(ata.squid.pimd.R.string.change_photo_changing)) {
                    @Override
                    public void onResult(Object ignored) throws RemoteClient.FriendlyException {
                        if ( AvatarDetailsDialog.this.isAdded() && !AvatarDetailsDialog.this.isStateSaved() ) {
                            ActivityUtils.makeFragmentToast(AvatarDetailsDialog.this.getActivity(),
                                    ATAApplication.sharedApplication.getApplicationContext(), AvatarDetailsDialog.this.getString( ata.squid.pimd.R.string.change_photo_success ), Toast.LENGTH_LONG).show();
                            AvatarDetailsDialog.this.dismiss();
                        } else {
                            AvatarDetailsDialog.this.dismissAllowingStateLoss();
                        }
                    }
                } );

            } else {
                // Display confirmation dialog and buy it
                long cost = 0;

				// The confirmation names the price in the box's terms when there is one. Here
				// points cost is tried before cash cost, and with no price at all the text shows 0
				// EC.
				Item item = this.boxItem != null ? this.boxItem : this.avatarItem;
        		String costLabel;
				
				if ( item.hasMarketplaceConversion() ) {
				 	 Conversion convert = item.conversionMap.get( item.defaultConversionId );

				 	 // gets the default reagent
					 Map.Entry<Integer, Integer> currency = convert.getItems().entrySet().asList().get( 0 );
			         int currencyId = currency.getKey();
			         cost = convert.getItems().get( currency.getKey() );

			         // The label is the currency item's name from the tech tree.
			         costLabel = core.techTree.getItem( currencyId ).name;
        		} else if ( item.pointsCost > 0 ) {
		            cost = item.pointsCost;
		            costLabel = "EC";
	            } else if ( item.cost > 0 ) {
	            	cost = item.cost;
	            	costLabel = "Cash";
	            } else {
                    cost = 0;
                    costLabel = "EC";
                }

                // Nothing is sent until the player confirms; the choice of server call is made
                // inside the confirm handler.
                ActivityUtils.showConfirmationDialog( getBaseActivity(), ActivityUtils.tr(ata.squid.pimd.R.string.change_photo_confirm, TunaUtility.formatDecimal( cost ), costLabel), new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        // A box is bought as one unit, through its marketplace conversion when it
                        // has one and as a plain purchase otherwise; without a box, the avatar id
                        // goes to equipAvatar.
                        if ( boxItem != null ) {
                            BaseDialogFragment.ProgressCallback progress = new BaseDialogFragment.ProgressCallback( getBaseActivity(), getString( ata.squid.pimd.R.string.store_buying_item )) {
                                @Override
                                public void onFailure( RemoteClient.Failure failure ) {
                                    if ( !(failure instanceof RemoteClient.ServerFailure) ) {
                                        super.onFailure( failure );
                                        return;
                                    }

                                    CharSequence message = getFailureMessage(failure);

                                    if ( handleFailureState( failure, message ) ) {
                                        onComplete();
                                        return;
                                    }

                                    super.onFailure( failure );
                                }

                                @Override
                                public void onResult(Object ignored) throws RemoteClient.FriendlyException {
                                    if ( AvatarDetailsDialog.this.isAdded() && !AvatarDetailsDialog.this.isStateSaved() ) {
                                        ActivityUtils.makeFragmentToast( AvatarDetailsDialog.this.getActivity(), AvatarDetailsDialog.this.getContext(), AvatarDetailsDialog.this.getString( ata.squid.pimd.R.string.offer_successful_purchase ), Toast.LENGTH_LONG ).show();
                                        AvatarDetailsDialog.this.dismiss();
                                    } else {
                                        AvatarDetailsDialog.this.dismissAllowingStateLoss();
                                    }
                                }
                            };

                            if ( boxItem.hasMarketplaceConversion() ) {
                                core.purchaseManager.convert( boxItem.id, 1, 1, progress );
                            } else {
                                core.purchaseManager.buyItem( boxItem.id, 1, progress );
                            }
                        } else {
                            equipAvatar( player.avatarType, avatarItem.id );
                        }
                    }
                } );
            }
        }
    }

    @Override
    public int getUserId() {
		// An optional "user_id" argument marks an item shown for another user; without it the
		// signed-in player is assumed, which lets updatePin show the pin.
		if ( getArguments().containsKey("user_id") ) {
			return getArguments().getInt("user_id");
		}
		
        return core.accountStore.getPlayer().userId;
    }
    
    @Override
    public int getItemId() {
		// Each show method sets "item_id" to the avatar id, so this is the avatar even when a
		// different box id is given.
		return getArguments().getInt("item_id");
	}

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        // Returns empty extras, so view models made through the default factory get none of this
        // fragment's arguments or saved state.
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The pop animation is applied only when the resource flag enables it; it is set on the
        // dialog window, which exists by this point.
        if (SquidApplication.sharedApplication.getResources().getBoolean(ata.squid.pimd.R.bool.dialog_use_pop_anim)) {
            getDialog().getWindow().getAttributes().windowAnimations = ata.squid.pimd.R.style.ItemDetailsAnimation;
        }
    }

    @Override
    public void onCreate( @Nullable Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Removes the title bar and applies the item dialog theme; setStyle has to run before the
        // dialog is created.
        setStyle( STYLE_NO_TITLE, ata.squid.pimd.R.style.ItemDialog );
    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState ) {
        // Binds the layout's views, including the expiry ribbon and pin image fields inherited
        // from the base class, which updateUI fills later.
        View view = inflater.inflate( ata.squid.pimd.R.layout.avatar_details, container, false );

        avaImage = view.findViewById( ata.squid.pimd.R.id.avatar_image );
        avatarAnimationView = view.findViewById( ata.squid.pimd.R.id.avatar_animation_view );
        name = view.findViewById( ata.squid.pimd.R.id.change_photo_name );
        expiryRibbonLabel = view.findViewById( ata.squid.pimd.R.id.expiry_ribbon_label );
        expiryRibbonLayout = view.findViewById( ata.squid.pimd.R.id.expiry_ribbon_layout );
        ownedCount = view.findViewById( ata.squid.pimd.R.id.change_photo_owned_count );
        pointImage = view.findViewById( ata.squid.pimd.R.id.change_photo_point_image );
        pointCost = view.findViewById( ata.squid.pimd.R.id.change_photo_point_cost );
        changePhotoButtonBuy = view.findViewById( ata.squid.pimd.R.id.change_photo_select_button_buy );
        changePhotoButtonOwned = view.findViewById( ata.squid.pimd.R.id.change_photo_select_button_owned );
        closeButton = view.findViewById( ata.squid.pimd.R.id.close_btn );
        description = view.findViewById( ata.squid.pimd.R.id.change_photo_description );
        strengthStat = view.findViewById( ata.squid.pimd.R.id.strength );
        intelligenceStat = view.findViewById( ata.squid.pimd.R.id.intelligence );
        tutorialArrow = view.findViewById( ata.squid.pimd.R.id.tutorial_arrow );
        pinItemImage = view.findViewById(ata.squid.pimd.R.id.pin_item_image);

        // The tutorial flag is true only from showAvatarDetailsTutorial; the other show methods
        // set it false.
        if ( getArguments().getBoolean( ARGS_TUTORIAL ) ) {
            showTutorialArrow(view );
        }

        return view;
    }

	@Override
	public void onDismiss(DialogInterface dialog) {
        // Drops the common fragment reference and stops the avatar animation before the base class
        // finishes the dismissal.
        itemDetailsCommonFragment = null;

        AvatarAnimationHelper.stopAnimationView(avatarAnimationView);

		super.onDismiss(dialog);
	}

	@Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState ) {
		// The base setup runs first. Without a loaded tech tree nothing can be looked up, so the
		// dialog turns off showsDialog and dismisses itself before updateUI runs.
		baseOnViewCreated(view, savedInstanceState);

		if ( this.core.techTree == null ) {
			this.setShowsDialog( false );
			this.dismiss();
			return;
		}

        // updateUI must run before the bank bar is created because it builds bundleBank; the child
        // transaction is committed at once and allows state loss.
        updateUI();

        bankBarFragment = ((PimdFragmentFactory) FragmentFactory.sharedInstance).createBankBarFragment( bundleBank );

        FragmentTransaction fragTrans = getChildFragmentManager().beginTransaction();
        fragTrans.add(ata.squid.pimd.R.id.bank_bar_holder, bankBarFragment, null);
        fragTrans.commitNowAllowingStateLoss();

        // Touches on the content are consumed; a tap outside of it dismisses the dialog
        view.findViewById(ata.squid.pimd.R.id.container).setOnTouchListener(AvatarDetailsDialog::consumeTouch);
        view.setOnClickListener(v -> this.dismiss());

        if (SquidApplication.sharedApplication.getResources().getBoolean(ata.squid.pimd.R.bool.enable_drag_to_dismiss_pop_up)) {
            view.findViewById(ata.squid.pimd.R.id.container).setOnTouchListener(new DraggableViewTouchListener(this));
        }
	}

    /**
     * Always consumes the event so touches inside the content never reach the root's dismiss
     * listener.
     */
    private static boolean consumeTouch( View v, MotionEvent m) {
       return true;
   }

    /**
     * Waits for the first global layout so the owned button has its size and position, places the
     * arrow over it with the helper, then removes itself so this runs only once.
     */
    public void showTutorialArrow(final View view ) {
        changePhotoButtonOwned.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                TutorialArrowHelper.setTutorialArrow(getBaseActivity(), tutorialArrow, changePhotoButtonOwned, view.findViewById(ata.squid.pimd.R.id.tutorial_arrow_space), "POSITION_TOP");

                changePhotoButtonOwned.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void draggableViewShouldExit() {
        dismiss();
    }

    public interface OnItemDetailsCommonDialogResult {
        public void getMore( int itemId );
        public void getOne( int itemId );
        public void sell( int itemId );
    }
}
