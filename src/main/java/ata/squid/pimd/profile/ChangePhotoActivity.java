/*
 * Shows the avatar catalogue in two linked views over one shared list: a paginated
 * HorizontalListView of large photos and a horizontal RecyclerView gallery of thumbnails, both
 * built from sortedItems by loadItems. Turning a pager page fills the name, stats, cost, bank bar
 * currency and select button, then scrolls the gallery to match; tapping a gallery cell sets the
 * pager page. The select button either switches to an owned avatar or confirms a purchase through
 * the purchase manager, closing the screen on success. Recommender store updates rebuild the list
 * and both adapters while keeping the current page. A spinner mini tutorial advances as the screen
 * opens and when a cell is tapped.
 */
package ata.squid.pimd.profile;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.activity.ObserverActivity;
import ata.core.clients.RemoteClient;
import ata.core.view.HorizontalListView;
import ata.squid.common.BaseActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.MiniTutorialStateManager;
import ata.squid.core.managers.MiniTutorialStateManager.MiniTutorial;
import ata.squid.core.managers.MiniTutorialStateManager.SpinnerQuestline;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Conversion;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.stores.RecommenderStore;
import ata.squid.pimd.PimdFragmentFactory;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.tutorial.TutorialArrowHelper;
import ata.squid.pimd.tutorial.TutorialDialogueView;
import ata.squid.pimd.widget.PlayerStatsBankBar;
import ata.squid.pimd.widget.StatImageView;
import ata.squid.util.FragmentFactory;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements ActivityNavigator for the room and pets buttons; the catalogue views and tutorial
 * views are bound through Injector.InjectView.
 */
public class ChangePhotoActivity extends BaseActivity implements ActivityNavigator {

    @Injector.InjectView(R.id.change_photo_pager)
    HorizontalListView pager;
    @Injector.InjectView(R.id.change_photo_name)
    TextView name;
    @Injector.InjectView(R.id.change_photo_description)
    TextView description;
    @Injector.InjectView(R.id.change_photo_intelligence_text)
    StatImageView intelligence;
    @Injector.InjectView(R.id.change_photo_strength_text)
    StatImageView strength;
    @Injector.InjectView(R.id.change_photo_num_owned)
    TextView numOwned;
    @Injector.InjectView(R.id.change_photo_point_image)
    ImageView costImage;
    @Injector.InjectView(R.id.change_photo_point_cost)
    TextView costLabel;
    @Injector.InjectView(R.id.change_photo_select_button)
    Button selectButton;
    @Injector.InjectView(R.id.change_photo_inuse)
    ImageView inUse;
    @Injector.InjectView(R.id.change_photo_recyclerview)
    RecyclerView recyclerView;
    
    @Injector.InjectView(R.id.tutorial_dialogue_view)
    TutorialDialogueView tutorialDialogueView;
    @Injector.InjectView(R.id.tutorial_arrow)
    ImageView tutorialArrow;
    /**
     * Number of recommended items at the front of sortedItems; gallery cells below this index show
     * the hot icon. Only the non-tutorial path of loadItems sets it, so in tutorial mode it keeps
     * its previous value, starting at 0.
     */
    int recCount = 0;
    
    PlayerStatsBankBar bankBarFragment;
    /**
     * Current pager page, written by the page listener and by gallery taps, and reapplied to both
     * views after a store update rebuilds them.
     */
    int page;
    /**
     * Null until loadItems runs. Holds the recommended avatars first, then owned and other avatars
     * sorted together, or the fixed tutorial list. Both adapters index into it.
     */
    List<Item> sortedItems;
    Animation fadeOut;
    Animation fadeIn;
    AnimationSet rotateAndFadeIn;
    AnimationSet rotateAndFadeOut;
    
    /**
     * Fixed avatar ids used as the whole catalogue when isTutorial is true, and by PhotoAdapter to
     * pick the image variant.
     */
    ImmutableList<Integer> tutorialItems;
    
    @Injector.InjectView(R.id.avatar_list_textbar)
    ImageView avatarListTextbar;
    
    /**
     * Index in sortedItems of the first owned beginner avatar, found by loadItems; the tutorial
     * arrow scrolls relative to it. Stays 0 if no match has been found.
     */
    int tutorialAvatarId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Built in onCreate because loadItems and PhotoAdapter read tutorialItems. In tutorial
        // mode loadItems appends these ids without sorting, so this order is the display order.
        ImmutableList.Builder<Integer> items = ImmutableList.builder();
        items.add(639);
        items.add(637);
        items.add(148);
        items.add(147);
        items.add(638);
        items.add(640);
        items.add(151);
        items.add(152);
        items.add(641);
        items.add(642);
        
        tutorialItems = items.build();
    }

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        // Builds all views and animations, loads the catalogue and wires the pager, gallery, bank
        // bar and tutorial state.
        setContentViewWithActionBarShell(R.layout.change_photo);
        setTitle(R.string.change_photo_title);

        // Dims from full alpha to half over 200 ms; the fill flags keep the end alpha after the
        // animation stops.
        fadeOut = new AlphaAnimation(1, 0.5f);
        fadeOut.setDuration(200);
        fadeOut.setFillBefore(true);
        fadeOut.setFillAfter(true);
        fadeOut.setFillEnabled(true);

        fadeIn = new AlphaAnimation(0.5f, 1f);
        fadeIn.setDuration(200);
        fadeIn.setFillBefore(true);
        fadeIn.setFillAfter(true);
        fadeIn.setFillEnabled(true);

        rotateAndFadeIn = new AnimationSet(true);
        rotateAndFadeIn.setDuration(500);
        rotateAndFadeIn.setFillBefore(true);
        rotateAndFadeIn.setFillAfter(true);
        rotateAndFadeIn.setFillEnabled(true);
        // The pivot is 39 dp turned into pixels, so the rotation and scale turn about the same
        // point at every density; at density 2.0 it is (78, 78) px.
        float pivot = getResources().getDisplayMetrics().density * 39.0f;
        // Over 500 ms the set rotates 0 to 30 degrees, fades 0 to 1 and shrinks from 2x to 1x;
        // AnimationSet(true) gives all three one shared interpolator.
        Animation rotateIn = new RotateAnimation(0, 30, pivot, pivot);
        rotateAndFadeIn.addAnimation(rotateIn);
        Animation fadeIn = new AlphaAnimation(0, 1);
        rotateAndFadeIn.addAnimation(fadeIn);
        Animation scaleIn = new ScaleAnimation(2, 1, 2, 1, pivot, pivot);
        rotateAndFadeIn.addAnimation(scaleIn);
        
        rotateAndFadeOut = new AnimationSet(true);
        rotateAndFadeOut.setDuration(300);
        rotateAndFadeOut.setFillBefore(true);
        rotateAndFadeOut.setFillAfter(true);
        rotateAndFadeOut.setFillEnabled(true);
        // The reverse set over 300 ms rotates back from 30 to 0 degrees, fades 1 to 0 and shrinks
        // to 0.2x about the same pivot.
        Animation rotateOut = new RotateAnimation(30, 0, pivot, pivot);
        rotateAndFadeOut.addAnimation(rotateOut);
        Animation fadeOut = new AlphaAnimation(1, 0);
        rotateAndFadeOut.addAnimation(fadeOut);
        Animation scaleOut = new ScaleAnimation(1, 0.2f, 1, 0.2f, pivot, pivot);
        rotateAndFadeOut.addAnimation(scaleOut);

        // Registers the observer first, then requests recommendations only when none are loaded;
        // later store changes reach recommenderStoreChanged, which rebuilds the list.
        observe(core.recommenderStore, recommenderStoreChanged);
        if (!core.recommenderStore.hasLoadedRecommendedAvatars()) {
            core.purchaseManager.getRecommendedAvatars(null);
        }
        // Loading only when the list is null keeps an existing list if onLogin runs again.
        if (sortedItems == null) {
            loadItems();
        }
        
        // The owned count comes from the inventory's avatar items, the total from sortedItems; 4
        // owned avatars in a 30-item list shows "4/30 owned".
        int numOwnedInt = core.accountStore.getInventory().getItems(Item.Type.AVATAR).size();
        int numTotalInt = sortedItems.size();
        numOwned.setText(numOwnedInt + "/" + numTotalInt + " owned");

        // The bank bar is created with its balance button hidden; commitAllowingStateLoss lets the
        // add go ahead even after the activity state is saved.
        Bundle bankBarArgs = new Bundle();
        bankBarArgs.putBoolean("hide_balance_button", true);
        bankBarFragment = ((PimdFragmentFactory) FragmentFactory.sharedInstance).createBankBarFragment(bankBarArgs);
        getSupportFragmentManager().beginTransaction().add(R.id.bank_bar_holder, bankBarFragment).commitAllowingStateLoss();

        pager.setPaginated(true);
        pager.setAdapter(new PhotoAdapter(sortedItems));
        // Each page change refreshes every detail field for the new item and keeps the gallery
        // scrolled to the same index.
        pager.setOnPageChangedListener(pager.new OnPageChangeListener() {
            
            @Override
            public void onPageChanged(int newPage, int oldPage) {
                // Stores the page so a later store update can restore it.
                page = newPage;
                scrollToPosition(newPage);
                Player player = core.accountStore.getPlayer();
                Inventory inventory = core.accountStore.getInventory();
                
                Item item = sortedItems.get(newPage);
                sortedItems.get(oldPage);
                
                name.setText(item.name);
                // With a marketplace conversion, the first entry of the conversion's item map
                // gives the currency item and its amount; a map of {5: 200} shows currency 5's
                // image and a formatted 200.
                if (item.hasMarketplaceConversion()) {
                    Conversion conversion = item.conversionMap.get(item.defaultConversionId);
                    Integer currencyItemId = conversion.getItems().entrySet().asList().get(0).getKey();
                    int currencyCost = conversion.getItems().get(currencyItemId);
                    core.mediaStore.fetchItemImage(core.techTree.getItem(currencyItemId).getImageId(),
                                                   false,
                                                   costImage);
                    costLabel.setText(TunaUtility.formatDecimal(currencyCost));

                    // The bank bar shows how many of that currency the player holds, or 0 when the
                    // inventory has no entry for it.
                    PlayerItem playerItem = core.accountStore.getInventory().getItem(currencyItemId);
                    if (playerItem != null) {                    
                        bankBarFragment.setCurrencyLabel(
                            core.techTree.getItem(currencyItemId),
                            playerItem.getCount()
                        );
                    } else {
                        bankBarFragment.setCurrencyLabel(
                            core.techTree.getItem(currencyItemId),
                            0
                        );
                    }
                    
                } else {
                    // Without a conversion, the points cost is shown with the EC icon and the bank
                    // bar goes back to its default currency.
                    costImage.setImageResource(R.drawable.icon_ec_small);
                    costLabel.setText(Integer.toString(item.pointsCost));
                    bankBarFragment.resetCurrencyLabel();
                }
                description.setText(item.getDescription());
                selectButton.setOnClickListener(getSelectListener(item));
                strength.setText("+" + item.attack + "%");
                intelligence.setText("+" + item.spyAttack + "%");

                // In tutorial mode only the cost is hidden; the in-use mark and the button keep
                // the state of the previous page.
                if (isTutorial()) {
                    costImage.setVisibility(View.GONE);
                    costLabel.setVisibility(View.GONE);
                } else {
                    // Three button states: the current avatar gets a disabled USE with the in-use
                    // mark, an owned avatar gets an enabled green USE, anything else gets an
                    // orange BUY with its cost visible.
                    if (player.avatarId == item.id) {
                        costImage.setVisibility(View.GONE);
                        costLabel.setVisibility(View.GONE);
                        inUse.setVisibility(View.VISIBLE);
                        selectButton.setBackgroundResource(R.drawable.bt_green);
                        selectButton.setText("USE");
                        selectButton.setEnabled(false);
                    } else if (inventory.hasItem(item.id)) {
                        costImage.setVisibility(View.GONE);
                        costLabel.setVisibility(View.GONE);
                        inUse.setVisibility(View.GONE);
                        selectButton.setBackgroundResource(R.drawable.bt_green);
                        selectButton.setText("USE");
                        selectButton.setEnabled(true);
                    } else {
                        costImage.setVisibility(View.VISIBLE);
                        costLabel.setVisibility(View.VISIBLE);
                        inUse.setVisibility(View.GONE);
                        selectButton.setBackgroundResource(R.drawable.bt_orange);
                        selectButton.setText("BUY");
                        selectButton.setEnabled(true);
                    }
                }
            }
        });
        
        // The gallery gets the same sortedItems instance as the pager, so index n refers to the
        // same item in both.
        recyclerView.setAdapter(new GalleryItemsAdapter(sortedItems, R.layout.marketplace_list_avatar_item));
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        
        // Entering from the home step moves the spinner questline to the profile step. The second
        // check then shows the arrow whether the state was already at profile or was just
        // advanced.
        MiniTutorialStateManager tutManager = MiniTutorialStateManager.getInstance();
        if (tutManager.getState(MiniTutorialStateManager.SPINNER) == SpinnerQuestline.SPINNER_FIRST_AVATAR_HOME) {
            tutManager.incStateUpTo(MiniTutorialStateManager.SPINNER, SpinnerQuestline.SPINNER_FIRST_AVATAR_PROFILE);
        }
        if (tutManager.getState(MiniTutorialStateManager.SPINNER) == SpinnerQuestline.SPINNER_FIRST_AVATAR_PROFILE) {
            showTutorialArrow();
        }
    }
    
    /**
     * Puts the tutorial arrow over the gallery once the RecyclerView has been laid out.
     */
    public void showTutorialArrow(){

        // The listener waits for a layout pass so the RecyclerView has a size, then removes itself
        // so the scroll and arrow happen once per call.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Scrolls to two past the beginner avatar's index; with tutorialAvatarId 3 the
                // target position is 5.
                recyclerView.smoothScrollToPosition(tutorialAvatarId + 2);
                TutorialArrowHelper.setTutorialArrow(ChangePhotoActivity.this, tutorialArrow, recyclerView, findViewById(R.id.tutorial_arrow_space), "POSITION_TOP");
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }
    
    /**
     * Runs when the recommender store changes. It rebuilds sortedItems as a new list, so both
     * views get new adapters rather than a refresh of the old ones, then returns to the stored
     * page.
     */
    ObserverActivity.Observes<RecommenderStore> recommenderStoreChanged = new BaseObserves<RecommenderStore>() {
        @Override
        public void onUpdate(RecommenderStore recommenderStore, Object data) {
            loadItems();
            pager.setAdapter(new PhotoAdapter(sortedItems));
            pager.setPage(page);
            
            recyclerView.setAdapter(new GalleryItemsAdapter(sortedItems, R.layout.marketplace_list_avatar_item));
            recyclerView.smoothScrollToPosition(page);
            
            MiniTutorialStateManager mtsm = MiniTutorialStateManager.getInstance();
            // A store update can come after the tutorial reached the profile step, so the arrow is
            // placed again over the rebuilt gallery.
            if(mtsm.getState(MiniTutorialStateManager.SPINNER) == SpinnerQuestline.SPINNER_FIRST_AVATAR_PROFILE) {
                showTutorialArrow();
            }
        }
    };

    /**
     * Rebuilds sortedItems from scratch, using itemIds to keep each avatar id from appearing twice
     * across the recommended, owned and remaining groups.
     */
    private void loadItems() {
        sortedItems = new ArrayList<Item>();
        Set<Integer> itemIds = new HashSet<Integer>();
        List<Item> items = new ArrayList<Item>();
        Inventory inventory = core.accountStore.getInventory();
        Item item;

        if (!isTutorial()) {
            List<Item> recommendedItems = new ArrayList<Item>(); 
            // Recommended avatars go first, sorted by Item's natural order, and their count
            // becomes recCount for the gallery's hot icon.
            if (core.recommenderStore.hasLoadedRecommendedAvatars()) {
                for (int id : core.recommenderStore.getRecommendedAvatars()) {
                    item = core.techTree.getItem(id);
                    recommendedItems.add(item);
                    itemIds.add(id);
                }
            }
            Collections.sort(recommendedItems);
            recCount = recommendedItems.size();
            sortedItems.addAll(recommendedItems);

            // Next, owned avatars with a count above zero that are not recommended.
            for (Map.Entry<Item, PlayerItem> e : inventory.getItems(Item.SortType.AVATAR).entrySet()) {
                if (e.getValue().getCount() > 0 && !itemIds.contains(e.getKey().id)) {
                    items.add(e.getKey());
                    itemIds.add(e.getKey().id);
                }
            }

            // Then every tech tree avatar id not yet seen in the two groups above.
            List<Integer> avatarIds = new ArrayList<Integer>();
            for (int id : core.techTree.getAvatarIds()) {
                if (!itemIds.contains(id)) {
                    avatarIds.add(id);
                    itemIds.add(id);
                }
            }

            // Of those remaining ids, an item is kept only if it is not recommended and is either
            // active or in the inventory.
            for (Item curItem : core.techTree.getItemsForItemIds(avatarIds)) {
                if (
                    !(
                        core.recommenderStore.hasLoadedRecommendedAvatars() && 
                        core.recommenderStore.getRecommendedAvatars().contains(curItem.id)
                    ) && (
                        curItem.isActive() || inventory.hasItem(curItem.id)
                    )
                ) {
                    items.add(curItem);
                }
            }
            // Owned and remaining avatars are sorted together, so owned ones are not grouped ahead
            // of unowned ones.
            Collections.sort(items);
        } else {
            // Tutorial mode uses the fixed ids in their listed order without sorting.
            for (int id: tutorialItems) {
                items.add(core.techTree.getItem(id));
            }
        }

        sortedItems.addAll(items);
        
        // Finds the first item whose id matches either beginner avatar resource and is owned, and
        // stops at that match. With no match, tutorialAvatarId keeps its earlier value.
        for (int i = 0; i < sortedItems.size(); i++) {
            if ((sortedItems.get(i).id == getResources().getInteger(R.integer.tutorial_beginner_avatar1)
                || sortedItems.get(i).id == getResources().getInteger(R.integer.tutorial_beginner_avatar2))
                && core.accountStore.getInventory().hasItem(sortedItems.get(i).id)) {
                
                tutorialAvatarId = i;
                break;
            }
        }
    }

    /**
     * Protected factory for the select button's listener; the pager listener calls it on each page
     * change with that page's item.
     */
    protected View.OnClickListener getSelectListener(Item item) {
        return new SelectAvatarListener(item);
    }

    /**
     * Holds the item of the page it was made for. Each click reads the player and inventory fresh,
     * so the branch follows the current ownership.
     */
    protected class SelectAvatarListener implements View.OnClickListener {
        Item item;

        public SelectAvatarListener(Item item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            Player player = core.accountStore.getPlayer();
            final Inventory inventory = core.accountStore.getInventory();

            // The current avatar only produces an alert and sends no request.
            if (player.avatarId == item.id) {
            	ActivityUtils.showAlertDialog(ChangePhotoActivity.this, getString(R.string.change_photo_already_selected));
            	return;
            } else if (inventory.hasItem(item.id)) {
                core.purchaseManager.buyChangeAvatarType(
                    3,
                    item.id,
                    new BaseActivity.ProgressCallbackPointsStoreFailure<Void>(ActivityUtils.tr(R.string.change_photo_changing)) {
                        @Override
                        protected void onResult(Void result) throws RemoteClient.FriendlyException {
                        	ActivityUtils.makePrettyToast(ChangePhotoActivity.this, getString(R.string.change_photo_success), Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                );
                return;
            }

            // Picks the cost for the confirmation text in this order: marketplace conversion, then
            // points (EC), then cash. With no conversion, pointsCost 0 and cost 50, the text uses
            // "50" and "Cash"; if none applies it shows 0 EC.
            long costAmount = 0;
            String costItemName = "EC";
            if (item.hasMarketplaceConversion()) {
                Conversion conversion = item.conversionMap.get(item.defaultConversionId);
                Integer currencyItemId = conversion.getItems().entrySet().asList().get(0).getKey();
                costAmount = conversion.getItems().get(currencyItemId);
                costItemName = core.techTree.getItem(currencyItemId).name;
            } else if (item.pointsCost > 0) {
                costAmount = item.pointsCost;
            } else if (item.cost > 0) {
                costAmount = item.cost;
                costItemName = "Cash";
            }

            // The purchase request goes out only when the user accepts the confirmation dialog.
            ActivityUtils.showConfirmationDialog(ChangePhotoActivity.this,
                    ActivityUtils.tr(R.string.change_photo_confirm, TunaUtility.formatDecimal(costAmount), costItemName),
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    core.purchaseManager.buyChangeAvatarType(
                        3,
                        item.id,
                        new BaseActivity.ProgressCallbackPointsStoreFailure<Void>(ActivityUtils.tr(R.string.change_photo_changing)) {
                            @Override
                            protected void onResult(Void result) throws RemoteClient.FriendlyException {
                            	ActivityUtils.makePrettyToast(ChangePhotoActivity.this, getString(R.string.change_photo_success), Toast.LENGTH_LONG).show();
                                finish();
                            }
                        }
                    );
                }
            });
        }
    }

    /**
     * Builds one full-size page per item for the paginated pager.
     */
    class PhotoAdapter extends Injector.InjectorAdapter<PhotoViewHolder, Item> {
        public PhotoAdapter(List<Item> items) {
            super(ChangePhotoActivity.this, R.layout.change_photo_item, PhotoViewHolder.class, items);
        }

        @Override
        protected void bindView(final int position, final Item item, View view, ViewGroup parent, PhotoViewHolder holder) {
            // Each page takes the pager's current width and height, so every page fills exactly
            // one page of the list.
            view.setLayoutParams(new FrameLayout.LayoutParams(pager.getWidth(),
                                                              pager.getHeight()));
            
            // Items from tutorialItems request variant 1 of the avatar image; all others request
            // variant 3.
            int imageThenticity = 3;
            if (tutorialItems.contains(item.id)) {
                imageThenticity = 1;
            }
            
            try {
                SquidApplication.sharedApplication.mediaStore.fetchAvatarImage(imageThenticity, item.id, 0, false, holder.image);
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                // The image box follows the screen width; on a 1080 px wide screen it becomes 541
                // by 890 px (0.557 and 0.916 of the width, each times 0.9).
                ViewGroup.LayoutParams params = holder.image.getLayoutParams();
                params.width = (int) (0.557 * displaymetrics.widthPixels * 0.9);
                params.height = (int) (0.916 * displaymetrics.widthPixels * 0.9);
            } catch(OutOfMemoryError outOfMemErr) {
                try {
                    SquidApplication.sharedApplication.mediaStore.fetchAvatarImage(imageThenticity, item.id, 0, true, holder.image);
                } catch (OutOfMemoryError retryErr) {
                    holder.image.setImageResource(R.drawable.avatar_unknown);
                }
            }
        }
    }
    
    /**
     * Holder whose image field Injector fills from the change_photo_item layout.
     */
    static class PhotoViewHolder {
        @Injector.InjectView(R.id.change_photo_item_image)
        ImageView image;
    }

	/**
	 * Plays the menu click effect before opening the room screen.
	 */
	public void onRoomButtonClicked(View view) {
	    hamburgerMenuButtonClickEffect(view);
	    
        showRoom(this);
	}

	/**
	 * Plays the menu click effect before opening the player's pets screen.
	 */
	public void onPetsButtonClicked(View view) {
	    hamburgerMenuButtonClickEffect(view);
        
        showOwnPets(this);
	}
    
    /**
     * Gallery adapter over the shared item list; cells show cost, lock, clock, hot and in-use
     * marks, and a tap moves the pager to that item.
     */
    class GalleryItemsAdapter extends RecyclerView.Adapter<GalleryItemViewHolder> {
        private List<Item> items;
        private int layout; 
        
        public GalleryItemsAdapter(List<Item> items, int layout) {
            this.items = items;
            this.layout = layout;
        }
        
        @Override
        public void onBindViewHolder(GalleryItemViewHolder holder, final int position) {
            final Item item = items.get(position);

            // Cell size and content scale follow the screen width
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            ViewGroup.LayoutParams params = holder.outerContainer.getLayoutParams();
            // On a 1080 px wide screen a cell is 234 by 385 px.
            params.width = (int)(0.31 * displaymetrics.widthPixels * 0.7);
            params.height = (int)(0.509375 * displaymetrics.widthPixels * 0.7);
            
            // Scales the cell content so its 98 dp design width fills a fifth of the screen; at
            // 1080 px and density 3.0 this is 216 / 294, about 0.73, applied to both axes.
            float xScale = (float)(0.2 * displaymetrics.widthPixels / (98 * getResources().getDisplayMetrics().density));
            holder.container.setScaleX(xScale);
            holder.container.setScaleY(xScale);
            holder.container.setPadding(0,0,0,0);
            
            core.mediaStore.fetchAvatarImage(3, item.id, 0, false, holder.image);
            
            // The hot icon shows on the first recCount cells (the recommended ones) and on any
            // item with highlight text.
            if(position >= recCount && item.highlightText == null) {
                holder.hotIcon.setVisibility(View.GONE);
            } else {
                holder.hotIcon.setVisibility(View.VISIBLE);
            }
            
            // The cost label is chosen in this order: cash, then points, then marketplace
            // conversion. This is a different order from the confirmation dialog's.
            if (item.cost > 0) {
                holder.costLabelIcon.setImageResource(R.drawable.icon_cash_medium);
                holder.costLabel.setText(TunaUtility.formatDecimal(item.cost));
            } else if (item.pointsCost > 0) {
                holder.costLabelIcon.setImageResource(R.drawable.icon_ec_medium);
                holder.costLabel.setText(TunaUtility.formatDecimal(item.pointsCost));
            } else if (item.hasMarketplaceConversion()) {
                Conversion conversion = item.conversionMap.get(item.defaultConversionId);
                Integer currencyItemId = conversion.getItems().entrySet().asList().get(0).getKey();
                int currencyCost = conversion.getItems().get(currencyItemId);

                core.mediaStore.fetchItemImage(core.techTree.getItem(currencyItemId).getImageId(),
                                               false,
                                               holder.costLabelIcon);
                holder.costLabel.setText(TunaUtility.formatDecimal(currencyCost));
            }

            // An item counts as unlocked when the player's level in its unlock achievement is at
            // least the required level.
            if (isItemUnlocked(item)) {
                holder.lockIcon.setVisibility(View.GONE);
            } else {
                holder.lockIcon.setVisibility(View.VISIBLE);
            }

            // Items with an active end date show the clock icon on top of the cell, unless the
            // owned check below hides it.
            if (item.activeEndDate != null) {
                holder.clockIcon.setVisibility(View.VISIBLE);
                holder.clockIcon.bringToFront();
            } else {
                holder.clockIcon.setVisibility(View.GONE);
            }

            if (core.accountStore.getPlayer().avatarId == item.id) {
                holder.inUse.setVisibility(View.VISIBLE);
            } else {
                holder.inUse.setVisibility(View.GONE);
            }

            // Avatars in the inventory hide both the cost and the clock icon.
            if (core.accountStore.getInventory().getItems(Item.Type.AVATAR).containsKey(item)) {
                holder.costWrapper.setVisibility(View.GONE);
                holder.clockIcon.setVisibility(View.GONE);
            } else {
                holder.costWrapper.setVisibility(View.VISIBLE);
            }
            
            // A tap moves the pager and page to this cell, advances the spinner tutorial and hides
            // the arrow.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setPage(position);
                    page = position;
                    MiniTutorialStateManager tutManager = MiniTutorialStateManager.getInstance();
                    // Moves the tutorial from the profile step to the select step. The second
                    // check then starts the dialogue for that step, both on this tap and on later
                    // taps while the state stays there.
                    if (tutManager.getState(MiniTutorialStateManager.SPINNER) == SpinnerQuestline.SPINNER_FIRST_AVATAR_PROFILE) {
                        tutManager.incStateUpTo(MiniTutorialStateManager.SPINNER, SpinnerQuestline.SPINNER_FIRST_AVATAR_SELECT);
                    }
                    if (tutManager.getState(MiniTutorialStateManager.SPINNER) == SpinnerQuestline.SPINNER_FIRST_AVATAR_SELECT) {
                        tutorialDialogueView.setSpeechTitle("Tess");
                        tutorialDialogueView.clearSpeechContent();
                        tutorialDialogueView.addSpeechContent(getResources().getString(R.string.tutorial_spinner_first_avatar_change));
                        tutorialDialogueView.viewListener = new TutorialDialogueView.TutorialDialogueViewListener() {
                            
                            @Override
                            public void introAnimationFinished() {
                            }
                            
                            @Override
                            public void beginningOfScreenClickAnimation() {
                                // Tapping the dialogue marks the spinner tutorial completed and
                                // reports completion through the account store.
                                tutManager.incStateUpTo(MiniTutorialStateManager.SPINNER, MiniTutorial.COMPLETED);
                                tutManager.completeTutorial(MiniTutorialStateManager.SPINNER,
                                                            core.accountStore,
                                                            null);
                            }
                        };
                        tutorialDialogueView.start();
                    }
                    // The arrow loses its animation and is hidden after the first tap it pointed
                    // to.
                    if (tutorialArrow.getVisibility() == View.VISIBLE) {
                        tutorialArrow.clearAnimation();
                        tutorialArrow.setVisibility(View.GONE);
                    }
                }
            });
            
        }

        @Override
        public GalleryItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates the layout passed to the constructor without attaching it, so the
            // RecyclerView can add it.
            View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            return new GalleryItemViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
        
        /**
         * Compares the player's achievement level with the level the item requires.
         */
        private boolean isItemUnlocked(Item item) {
            return core.accountStore.getAccolades().getAchievementLevel(item.unlockAchievementId) >=
                    item.unlockAchievementLevel;
        }
        
    }
    
    /**
     * Looks up each cell's subviews once so binding does not repeat findViewById.
     */
    class GalleryItemViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout outerContainer;
        public LinearLayout container;
        public LinearLayout costWrapper;
        public ImageView inUse;
        public ImageView image;
        public TextView costLabel;
        public ImageView costLabelIcon;
        public ImageView lockIcon;
        public ImageView clockIcon;
        public View hotIcon;

        public GalleryItemViewHolder(View view) {
            super(view);
            outerContainer = (LinearLayout)view.findViewById(R.id.outer_container);
            container = (LinearLayout)view.findViewById(R.id.container);
            costWrapper = (LinearLayout)view.findViewById(R.id.marketplace_item_buy_icon_wrapper);
            inUse = (ImageView)view.findViewById(R.id.in_use_image);
            image = (ImageView)view.findViewById(R.id.marketplace_item_image);
            costLabel = (TextView)view.findViewById(R.id.marketplace_item_buy);
            costLabelIcon = (ImageView)view.findViewById(R.id.marketplace_item_buy_icon);
            lockIcon = (ImageView)view.findViewById(R.id.marketplace_item_lock_icon);
            clockIcon = (ImageView)view.findViewById(R.id.marketplace_item_clock_icon);
            hotIcon = view.findViewById(R.id.marketplace_item_hot_icon);
            
        }
    }
    
    /**
     * Returns false here; a subclass that returns true switches loadItems to tutorialItems and
     * hides the pager cost.
     */
    protected boolean isTutorial() {
        return false;
    }
    
    /**
     * Called from the pager listener to keep the gallery showing the selected page's cell.
     */
    public void scrollToPosition(int position) {
        recyclerView.smoothScrollToPosition(position);
    }
    
}
