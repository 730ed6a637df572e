/*
 * Shows a modal card for one item, companion, companion skin or custom entry such as balance or
 * points. Each static show helper packs the inputs into an argument Bundle, and some also set
 * fields on the instance, before showing it under a tag. onViewCreated embeds a child fragment
 * that FragmentFactory builds from the same arguments, then sets up the button groups, the pin
 * toggle and the click handlers. The handlers forward to whatever OnItemDetailsCommonDialogResult
 * was given through setDialogResult. A countdown timer calls onTick on this dialog to update an
 * expiry ribbon, and onPause clears it.
 */
package ata.squid.common.widget;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActivityUtils;
import ata.common.timer.ObservableTickableTimer;
import ata.core.util.Utility;
import ata.squid.common.BaseDialogFragment;
import ata.squid.common.R;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.util.FragmentFactory;

import com.qwerjk.better_text.MagicTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own drag-to-dismiss exit listener and as the observer of its own countdown timer.
 */
public class ItemDetailsCommonDialog extends BaseDialogFragment implements DraggableViewTouchListener.DraggableViewExitListener, ObservableTickableTimer.TickableTimerObserver {
    /**
     * Stays false unless a static helper sets it, or onViewCreated finds a "show_button_group"
     * argument and overrides it.
     */
    private boolean showButtonGroup;
    /**
     * Matches whether the inventory's pinned list holds itemId; set only when the pin icon is
     * shown, then flipped by pinItem.
     */
    protected boolean isPinned;
    /**
     * Filled from the arguments in onViewCreated and read by the click handlers, so it is 0 for
     * entries that have no "item_id".
     */
    protected int itemId;

    /**
     * Set to null on dismiss, so a later refreshUI call does nothing.
     */
    ItemDetailsCommonFragment itemDetailsCommonFragment;
    /**
     * When null, sell and get-more only dismiss the dialog, and get-one does nothing.
     */
    OnItemDetailsCommonDialogResult mDialogResult;

    /**
     * The id passed is the item id, except for getOne in companion-skin mode, which receives the
     * companion skin id.
     */
    public interface OnItemDetailsCommonDialogResult {
        void sell(int itemId);

        void getMore(int itemId);

        void getOne(int itemId);
    }

    /**
     * Listeners must be added before onViewCreated runs for them to be forwarded to the child
     * fragment; pinItem also notifies them directly.
     */
    private List<ItemPinnedListener> listeners = new ArrayList<ItemPinnedListener>();

    public interface ItemPinnedListener {
        void itemRemoved(PlayerItem item);

        void itemAdded(PlayerItem item);
    }

    /**
     * The view argument is ignored; this only adapts dismiss() for use from a click handler.
     */
    private void dismissFromView(View v) {
        dismiss();
    }

    /**
     * Each dialog owns one timer, and this dialog is its only observer.
     */
    private ObservableTickableTimer countdownTimer = new ObservableTickableTimer();
    protected TextView expiryRibbonLabel;
    protected View expiryRibbonLayout;
    private View footerView;
    private boolean showCompanionButtonGroup;
    private boolean showPlayerChoiceBoxButtonGroup;
    protected int companionSkinId;

    public void clearTimer() {
        countdownTimer.clear();
    }

    /**
     * Returns empty creation extras rather than the default ones built from the fragment's
     * arguments.
     */
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }


    /**
     * Uses the same time units as core.getCurrentServerTime(), since onTick subtracts one from the
     * other.
     */
    private long expireDate;
    /**
     * Once set, this flag stops onTick from rewriting the ribbon after the "ended" message is
     * shown.
     */
    private boolean finished = false;

    /**
     * expiryRibbonLayout must already be bound by onCreateView, so this can only be called from
     * onViewCreated or later.
     */
    public void startTimer(long expireDate) {
        setExpireDate(expireDate);
        clearTimer();

        expiryRibbonLayout.setVisibility(View.VISIBLE);
        countdownTimer.addObserver(this);
        countdownTimer.start(true);
    }

    /**
     * Clears the finished flag, so a new expiry date brings the countdown text back.
     */
    public void setExpireDate(long expireDate) {
        this.expireDate = expireDate;
        finished = false;
    }

    /**
     * Example: expireDate 1000 and server time 940 give diff 60, shown as the remaining duration.
     * Server time 1001 gives diff -1, which shows the ended message and latches finished. A diff
     * of exactly 0 still shows a duration.
     */
    @Override
    public void onTick() {
        if(finished) {return;}
        long diff = expireDate - core.getCurrentServerTime();
        if(diff < 0) {
            expiryRibbonLabel.setText(ActivityUtils.tr(R.string.sale_ended_message));
            finished = true;
        } else {
            expiryRibbonLabel.setText(ActivityUtils.tr(R.string.sale_duration_message, Utility.formatDHHMMSS(diff)));
        }
    }

    @Override
    public void draggableViewShouldExit() {
        dismiss();
    }

    /**
     * Holds only "item_id", so every other flag keeps its default when read.
     */
    public static Bundle createArgs(int itemId) {
        Bundle args = new Bundle();
        args.putInt("item_id", itemId);
        return args;
    }

    public void addListener(ItemPinnedListener listener) {
        listeners.add(listener);
    }

    public void setFooterView(View footerView) {
        this.footerView = footerView;
    }

    /**
     * The companion id doubles as the fragment tag; with no "item_id", getItemId returns Bundle's
     * default of 0.
     */
    public static void showCompanionDetails(int companionId, FragmentManager manager) {
        Bundle args = new Bundle();
        args.putInt("companion_id", companionId);
        args.putBoolean("is_companion", true);
        ItemDetailsCommonDialog dialog = ItemDetailsCommonDialog.instance(args);

        dialog.show(manager, String.valueOf(companionId));
    }

    /**
     * Adding "user_id" makes getUserId return this user, which hides the pin icon when it differs
     * from the current player.
     */
    public static void showCompanionDetails(int companionId, int userId, FragmentManager manager) {
        Bundle args = new Bundle();
        args.putInt("companion_id", companionId);
        args.putInt("user_id", userId);
        args.putBoolean("is_companion", true);
        ItemDetailsCommonDialog dialog = instance(args);

        dialog.show(manager, String.valueOf(companionId));
    }

    /**
     * "is_companion_skin" is always true here. onViewCreated reads the showCompanionButtonGroup
     * and companionSkinId fields rather than the arguments, so both are set on the instance before
     * show.
     */
    public static ItemDetailsCommonDialog showCompanionSkinDetails(int companionSkinId, boolean isCompanionSkin, FragmentManager manager) {
        Bundle args = new Bundle();
        args.putInt("companion_skin_id", companionSkinId);
        args.putBoolean("is_companion_skin", true);
        args.putBoolean("show_companion_button_group", isCompanionSkin);

        ItemDetailsCommonDialog dialog = instance(args);
        dialog.showCompanionButtonGroup = isCompanionSkin;
        dialog.companionSkinId = companionSkinId;

        dialog.show(manager, String.valueOf(companionSkinId));
        return dialog;
    }

    /**
     * The "You own" prefix is a fixed string joined to the formatted bank balance; custom entries
     * never show the button group.
     */
    public static ItemDetailsCommonDialog showBalanceItemDetails(FragmentManager manager) {
        String youOwnText = "You own " + TunaUtility.formatDecimal(SquidApplication.sharedApplication.accountStore.getBankAccount().getBalance());

        return showCustomItemDetails(ActivityUtils.tr(R.string.balance).toString(), ActivityUtils.tr(R.string.balance_description).toString(), R.drawable.balance_item_icon, true, youOwnText, manager);
    }

    public static ItemDetailsCommonDialog showPointsItemDetails(FragmentManager manager) {
        String youOwnText = "You own " + TunaUtility.formatDecimal(SquidApplication.sharedApplication.accountStore.getBankAccount().getPoints());

        return showCustomItemDetails(ActivityUtils.tr(R.string.points_title).toString(), ActivityUtils.tr(R.string.points_description).toString(), R.drawable.points_item_icon, true, youOwnText, manager);
    }

    /**
     * The timer starts only when the tech tree gives the skin an end date. Of the three buttons,
     * only get-one is enabled.
     */
    public void showCompanionButtonGroup(View v) {
        v.findViewById(R.id.item_details_get_it_button);
        core.accountStore.getInventory().getUserPetSkin(companionSkinId);
        Integer endDate = core.techTree.getCompanionSkin(companionSkinId).endDate;
        if (endDate != null) {
            int expirationTime = endDate;

            startTimer(expirationTime);
        }
        v.findViewById(R.id.item_details_button_group).setVisibility(View.VISIBLE);
        v.findViewById(R.id.item_details_sell_button).setEnabled(false);
        v.findViewById(R.id.item_details_get_one_button).setEnabled(true);
        v.findViewById(R.id.item_details_get_more_button).setEnabled(false);
    }

    /**
     * Avatars show the owned/get-it info instead of buttons, except for a player-choice reward the
     * player does not own (count <= 0).
     */
    public void showButtonGroup(View v){
        View mGetItButton = v.findViewById(R.id.item_details_get_it_button);
        Item item = core.techTree.getItem(getItemId());
        PlayerItem playerItem = core.accountStore.getInventory().getItem(item.id);
        int count = playerItem == null ? 0 : playerItem.getCount();
        boolean customItemEquippable = getArguments().getBoolean("custom_item_equippable", false);
        boolean isPlayerChoiceBoxReward = getArguments().getBoolean("is_player_choice_box_reward", false);
        // Player-choice rewards never start the sale countdown, even when the item has an active
        // end date.
        if (item.activeEndDate != null && !isPlayerChoiceBoxReward) {
            startTimer(item.activeEndDate);
        }

        if ((item.getType() == Item.Type.AVATAR || item.getType() == Item.Type.GUILD_AVATAR) && !(isPlayerChoiceBoxReward && count <= 0)) {
            v.findViewById(R.id.item_details_avatar_info).setVisibility(View.VISIBLE);
            toggleAvatarInfo();
        } else {
            v.findViewById(R.id.item_details_button_group).setVisibility(View.VISIBLE);
            // Sell is enabled only for an item with no points cost, a nonzero owned count, no
            // marketplace conversion, and not a choice reward. Example: pointsCost 0 and count 2
            // enables it; pointsCost 5 disables it.
            v.findViewById(R.id.item_details_sell_button).setEnabled(item.pointsCost <= 0 && (count != 0) && (!item.hasMarketplaceConversion()) && !isPlayerChoiceBoxReward);
            v.findViewById(R.id.item_details_get_one_button).setEnabled(isItemUnlocked(item));
            v.findViewById(R.id.item_details_get_more_button).setEnabled(isItemUnlocked(item) && (!isPlayerChoiceBoxReward));

            v.findViewById(R.id.item_details_sell_button).setVisibility(isPlayerChoiceBoxReward ? View.GONE : View.VISIBLE);
            v.findViewById(R.id.item_details_get_more_button).setVisibility(isPlayerChoiceBoxReward ? View.GONE : View.VISIBLE);
        }

        // This overrides the get-one state set above. A maxCount of 0 always enables it; with
        // maxCount 3, a count of 2 enables it and a count of 3 disables it.
        if (isPlayerChoiceBoxReward) {
            ((MagicTextView) v.findViewById(R.id.item_details_get_one_button)).setText("Select");
            v.findViewById(R.id.item_details_get_one_button).setEnabled(item.maxCount == 0 ? true : (count < item.maxCount ? true : false));
        } else if (customItemEquippable) {
            MagicTextView getItText = (MagicTextView) mGetItButton;

            getItText.setBackgroundResource(R.drawable.button_club_avatar);
            getItText.setText(R.string.store_equip_item);
        }
    }

    /**
     * Reapplies the button states from current inventory and accolade data through refreshUI, and
     * needs the view to exist. Unlike showButtonGroup, this has no player-choice exception for
     * avatars, and it hides the whole group when the item is locked.
     */
    public void toggleItemButtonGroupLayout() {
        if(showButtonGroup) {
            // Show the buy and sell buttons if they are hidden
            Item item = core.techTree.getItem(getItemId());

            // if it's an avatar don't show buttons that allow it to be sold
            if(item.getType() == Item.Type.AVATAR || item.getType() == Item.Type.GUILD_AVATAR) {
                getView().findViewById(R.id.item_details_avatar_info).setVisibility(View.VISIBLE);
                toggleAvatarInfo();
            } else {
                getView().findViewById(R.id.item_details_button_group).setVisibility(View.VISIBLE);
                PlayerItem playerItem = core.accountStore.getInventory().getItem(item.id);
                int count = playerItem == null ? 0 : playerItem.getCount();
                boolean isPlayerChoiceBoxReward = getArguments().getBoolean("is_player_choice_box_reward", false);
                // If it costs points don't allow it to be sold from this dialog
                getView().findViewById(R.id.item_details_sell_button).setEnabled(item.pointsCost <= 0 && count != 0 && (!item.hasMarketplaceConversion()) && !isPlayerChoiceBoxReward);
                // Allow buying if the unlock requirements have been met
                getView().findViewById(R.id.item_details_get_one_button).setEnabled(isPlayerChoiceBoxReward ? (item.maxCount == 0 || count < item.maxCount) : isItemUnlocked(item));
                getView().findViewById(R.id.item_details_get_more_button).setEnabled(isItemUnlocked(item) && (!isPlayerChoiceBoxReward));

                if (isItemUnlocked(item)) {
                    getView().findViewById(R.id.item_details_button_group).setVisibility(View.VISIBLE);
                } else {
                    getView().findViewById(R.id.item_details_button_group).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * A regular avatar counts as owned when it is in the inventory; a guild avatar counts as owned
     * only when it is the guild's current avatar id.
     */
    public void toggleAvatarInfo() {
        Item item = core.techTree.getItem(getItemId());
        if (item.getType() == Item.Type.AVATAR || item.getType() == Item.Type.GUILD_AVATAR) {
            if ((item.getType() == Item.Type.AVATAR) ? core.accountStore.getInventory().hasItem(getItemId()) : (core.accountStore.getGuildInfo().guildAvatarId == getItemId())) {
                getView().findViewById(R.id.item_details_get_it_button).setVisibility(View.GONE);
                getView().findViewById(R.id.item_details_you_owned_it).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.item_details_get_it_button).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.item_details_you_owned_it).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns 0 when "item_id" is absent, as it is for companion and custom entries.
     */
    public int getItemId() {
        return getArguments().getInt("item_id");
    }

    /**
     * Falls back to the signed-in player, so the pin check in onViewCreated treats a dialog
     * without "user_id" as the player's own item.
     */
    public int getUserId() {
        if(getArguments().containsKey("user_id")) {
            return getArguments().getInt("user_id");
        }

        return core.accountStore.getPlayer().userId;
    }

    /**
     * Passing the inputs as arguments lets the fragment rebuild them after recreation; fields set
     * directly on the instance are not restored that way.
     */
    public static ItemDetailsCommonDialog instance(Bundle arguments) {
        ItemDetailsCommonDialog ui = new ItemDetailsCommonDialog();
        ui.setArguments(arguments);
        return ui;
    }

    /**
     * Example: an achievement level of 2 against a required level of 3 counts as locked, and level
     * 3 counts as unlocked.
     */
    private boolean isItemUnlocked(Item item) {
        return core.accountStore.getAccolades().getAchievementLevel(item.unlockAchievementId) >= item.unlockAchievementLevel;
    }

    /**
     * Always returns true, so touches inside the content container are consumed and never reach
     * the root view's dismiss click.
     */
    private static boolean consumeTouch(View v, MotionEvent evt) {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The pop animation is applied only when the resource flag enables it.
        if (SquidApplication.sharedApplication.getResources().getBoolean(R.bool.dialog_use_pop_anim)) {
            getDialog().getWindow().getAttributes().windowAnimations = R.style.ItemDetailsAnimation;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.ItemDialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The ribbon views are bound here, before onViewCreated, so startTimer can make them
        // visible.
        View root = inflater.inflate(R.layout.dialog_item_details, container, false);
        expiryRibbonLayout = root.findViewById(R.id.expiry_ribbon_layout);
        expiryRibbonLabel = (TextView) root.findViewById(R.id.expiry_ribbon_label);
        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        itemDetailsCommonFragment = null;
        mDialogResult = null;
        super.onDismiss(dialog);
    }

    /**
     * Calls BaseDialogFragment's onViewCreated directly; onViewCreated below always calls it
     * first.
     */
    public final void baseOnViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewCreated(final View v, @Nullable Bundle savedInstanceState) {
        baseOnViewCreated(v, savedInstanceState);

        // Without a tech tree no item can be looked up, so the dialog stops showing itself,
        // dismisses and skips all setup.
        if (core.techTree == null) {
            // This is crap, but let's not crash...
            setShowsDialog(false);
            dismiss();
            return;
        }

        // The child fragment receives the same arguments Bundle, so every key the helpers set
        // reaches it too.
        itemDetailsCommonFragment = FragmentFactory.sharedInstance.createItemDetailsFragment(getArguments());

        for (ItemPinnedListener item : listeners) {
            itemDetailsCommonFragment.addListener(item);
        }

        View mGetItButton = v.findViewById(R.id.item_details_get_it_button);

        // The argument overrides the field only when its key exists, so a value set directly by a
        // helper survives otherwise.
        if (getArguments().containsKey("show_button_group")) {
            showButtonGroup = getArguments().getBoolean("show_button_group");
        }

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(R.id.item_details_fragment_container, itemDetailsCommonFragment);
        ft.commitAllowingStateLoss();

        // When the child fragment does not take the footer (returns false), this dialog hosts it
        // in its own container, or hides the container when there is no footer.
        if(!itemDetailsCommonFragment.setFooterView(footerView)) {
            FrameLayout footerContainer = v.findViewById(R.id.footer_container);
            if(footerView != null) {
                footerContainer.addView(footerView);
                footerContainer.setVisibility(View.VISIBLE);
            } else {
                footerContainer.setVisibility(View.GONE);
            }
        }

        // companion button group
        if (showCompanionButtonGroup) {
            showCompanionButtonGroup(v);
        }

        if (showButtonGroup) {
            showButtonGroup(v);
        }

        // pin image
        itemId = getItemId();
        pinItemImage = (ImageView) v.findViewById(R.id.pin_item_image);

        boolean isRewardItem = getArguments().containsKey("reward_item") ? getArguments().getBoolean("reward_item") : false;

        // check pinned items
        PlayerItem playerItem = core.accountStore.getInventory().getItem(itemId);
        // The pin icon shows only for the player's own inventory, with no skin id, no button
        // group, not a reward, and a count of at least 1. Example: owning 0 of the item, or
        // viewing another user's item, hides it.
        if ((getUserId() != core.accountStore.getPlayer().userId) || (companionSkinId != 0) || showButtonGroup || showCompanionButtonGroup || isRewardItem || playerItem == null || playerItem.getCount() <= 0) {
            pinItemImage.setVisibility(View.GONE);
        } else {
            isPinned = core.accountStore.getInventory().getPinnedItems().contains(itemId);
            if (!isPinned) {
                pinItemImage.setImageResource(R.drawable.ico_bookmark_default);
            } else {
                pinItemImage.setImageResource(R.drawable.ico_bookmark_active);
            }
            pinItemImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pinItem();
                }
            });
        }

        // Sell dismisses with state loss allowed, get-more dismisses normally, and get-one leaves
        // the dialog open.
        v.findViewById(R.id.item_details_sell_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialogResult != null) {
                    mDialogResult.sell(itemId);
                }
                dismissAllowingStateLoss();
            }
        });

        v.findViewById(R.id.item_details_get_more_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialogResult != null) {
                    mDialogResult.getMore(itemId);
                }
                dismiss();
            }
        });

        v.findViewById(R.id.item_details_get_one_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialogResult != null) {
                    // In companion-skin mode the skin id is sent rather than itemId, which is 0
                    // there.
                    if (showCompanionButtonGroup) {
                        mDialogResult.getOne(companionSkinId);
                    } else {
                        mDialogResult.getOne(itemId);
                    }
                }
            }
        });

        // The get-it button always sends itemId, even in companion mode.
        mGetItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialogResult != null) {
                    mDialogResult.getOne(itemId);
                }
            }
        });

        // Swallow touches on the content so they don't reach the dismissing root view
        v.findViewById(R.id.container).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return ItemDetailsCommonDialog.consumeTouch(v, event);
            }
        });
        // A tap on the root outside the content dismisses the dialog.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissFromView(v);
            }
        });

        // A view holds only one touch listener, so this drag listener replaces the touch-consuming
        // one set just above.
        if (SquidApplication.sharedApplication.getResources().getBoolean(R.bool.enable_drag_to_dismiss_pop_up)) {
            v.findViewById(R.id.container).setOnTouchListener(new DraggableViewTouchListener(this));
        }
    }

    /**
     * Companion-skin mode refreshes only the child's skin UI; otherwise the button states are
     * reapplied before the child updates.
     */
    public void refreshUI() {
        if (itemDetailsCommonFragment != null) {
            if (showCompanionButtonGroup) {
                itemDetailsCommonFragment.updateCompanionSkinUI();
            } else {
                toggleItemButtonGroupLayout();
                itemDetailsCommonFragment.updateUI();
            }
        }
    }

    protected ImageView pinItemImage;

    /**
     * The local state and icon flip right away, without waiting for the server call, which gets a
     * null callback. Listeners receive null rather than a PlayerItem.
     */
    public void pinItem() {
        if (isPinned) {
            //Unpin
            isPinned = false;
            core.userManager.unpinItem(getItemId(), null);
            for (ItemPinnedListener item : listeners) {
                item.itemRemoved(null);
            }
            pinItemImage.setImageResource(R.drawable.ico_bookmark_default);
        } else {
            //Pin
            isPinned = true;
            core.userManager.pinItem(getItemId(), null);
            for (ItemPinnedListener item : listeners) {
                item.itemAdded(null);
            }
            pinItemImage.setImageResource(R.drawable.ico_bookmark_active);
        }
    }

    /**
     * After this the ribbon text stops updating until startTimer is called again.
     */
    public void onPause() {
        super.onPause();
        clearTimer();
    }

    public void setDialogResult(OnItemDetailsCommonDialogResult dr) {
        mDialogResult = dr;
    }

    /**
     * Shows a quantity line instead of the owned points balance.
     */
    public static ItemDetailsCommonDialog showPointsItemDetails(FragmentManager manager, int quantity) {
        String quantityOwnedText = String.format(Locale.getDefault(), "QUANTITY: %d", quantity);

        return showCustomItemDetails(ActivityUtils.tr(R.string.points_title).toString(),
                ActivityUtils.tr(R.string.points_description).toString(),
                R.drawable.points_item_icon, true, quantityOwnedText, manager);
    }

    /**
     * Passes a null owned-text line, which the four-argument overload below then passes on with
     * maxCount -1.
     */
    public static ItemDetailsCommonDialog showCustomItemDetails(String name, String description, int iconId, Boolean localImage, FragmentManager manager) {
        return showCustomItemDetails(name, description, iconId, localImage, null, manager);
    }

    public static ItemDetailsCommonDialog showCustomItemDetails(String name, String description, int iconId, Boolean localImage, String youOwnItText, int maxCount, FragmentManager manager) {
        Bundle args = new Bundle();

        args.putBoolean("custom_item", true);
        args.putString("custom_item_description", description);
        args.putInt("custom_item_image_id", iconId);
        args.putBoolean("custom_item_image_local", localImage);
        args.putString("custom_item_name", name);
        args.putInt("custom_item_max_count", maxCount);
        args.putString("custom_item_quantity_owned", youOwnItText);


        ItemDetailsCommonDialog dialog = ItemDetailsCommonDialog.instance(args);
        dialog.showButtonGroup = false;

        // The description doubles as the fragment tag, so two custom entries with the same
        // description share a tag.
        dialog.show(manager, description);

        return dialog;
    }

    public static ItemDetailsCommonDialog showCustomItemDetails(String name, String description, int iconId, Boolean localImage, String youOwnItText, FragmentManager manager) {
        return showCustomItemDetails(name, description, iconId, localImage, youOwnItText, -1, manager);
    }

    /**
     * This is the only helper that also sets the itemId field before show; onViewCreated
     * overwrites it from the arguments anyway.
     */
    public static ItemDetailsCommonDialog showItemDetails(int itemId, boolean rewardItem, boolean hideInventoryCount,
            boolean setShowButtonGroup, FragmentManager manager, boolean setCustomItemEquippable) {
        Bundle args = new Bundle();

        args.putInt("item_id", itemId);

        args.putBoolean("reward_item", rewardItem);
        args.putBoolean("hide_inventory", hideInventoryCount);
        args.putBoolean("custom_item_equippable", setCustomItemEquippable);
        args.putBoolean("show_button_group", setShowButtonGroup);

        ItemDetailsCommonDialog dialog = instance(args);
        dialog.itemId = itemId;

        dialog.show(manager, String.valueOf(itemId));

        return dialog;
    }

    public static ItemDetailsCommonDialog showItemDetails(int itemId, boolean rewardItem, boolean hideInventoryCount, FragmentManager manager) {
        Bundle args = new Bundle();

        args.putInt("item_id", itemId);
        args.putBoolean("reward_item", rewardItem);
        args.putBoolean("hide_inventory", hideInventoryCount);

        ItemDetailsCommonDialog dialog = ItemDetailsCommonDialog.instance(args);

        dialog.show(manager, String.valueOf(itemId));

        return dialog;
    }

    public static ItemDetailsCommonDialog showItemDetails(int itemId, boolean rewardItem, boolean hideInventoryCount, boolean showButtonGroup, FragmentManager manager) {
        Bundle args = new Bundle();

        args.putInt("item_id", itemId);
        args.putBoolean("reward_item", rewardItem);
        args.putBoolean("hide_inventory", hideInventoryCount);
        args.putBoolean("show_button_group", showButtonGroup);

        ItemDetailsCommonDialog dialog = ItemDetailsCommonDialog.instance(args);

        dialog.show(manager, String.valueOf(itemId));

        return dialog;
    }

    public static ItemDetailsCommonDialog showItemDetails(int itemId, int userId, boolean hideInventoryCount, FragmentManager manager) {
        Bundle args = new Bundle();

        args.putInt("item_id", itemId);
        args.putInt("user_id", userId);
        args.putBoolean("hide_inventory", hideInventoryCount);

        ItemDetailsCommonDialog dialog = ItemDetailsCommonDialog.instance(args);

        dialog.show(manager, String.valueOf(itemId));

        return dialog;
    }

    public static ItemDetailsCommonDialog showItemDetails(int itemId, int userId, long floor, boolean hideInventoryCount, FragmentManager manager) {
        Bundle args = new Bundle();

        args.putInt("item_id", itemId);
        args.putInt("user_id", userId);
        args.putLong("item_count", floor);
        args.putBoolean("hide_inventory", hideInventoryCount);

        ItemDetailsCommonDialog dialog = ItemDetailsCommonDialog.instance(args);

        dialog.show(manager, String.valueOf(itemId));

        return dialog;
    }

    /**
     * The same boolean sets both the button group and the player-choice-reward flag, so showing
     * buttons here always means choice-box mode.
     */
    public static ItemDetailsCommonDialog showItemDetails(int itemId, int userId, long floor, boolean hideInventoryCount, FragmentManager manager, boolean showButtonGroup) {
        Bundle args = new Bundle();

        args.putInt("item_id", itemId);
        args.putInt("user_id", userId);
        args.putLong("item_count", floor);
        args.putBoolean("hide_inventory", hideInventoryCount);
        args.putBoolean("show_button_group", showButtonGroup);
        args.putBoolean("is_player_choice_box_reward", showButtonGroup);

        ItemDetailsCommonDialog dialog = ItemDetailsCommonDialog.instance(args);

        dialog.show(manager, String.valueOf(itemId));

        return dialog;
    }

    public static ItemDetailsCommonDialog showItemDetails(int itemId, int userId, int guildId, long floor, boolean hideInventoryCount, FragmentManager manager) {
        Bundle args = new Bundle();

        args.putInt("item_id", itemId);
        args.putInt("user_id", userId);
        args.putInt("guild_id", guildId);
        args.putLong("item_count", floor);
        args.putBoolean("hide_inventory", hideInventoryCount);

        ItemDetailsCommonDialog dialog = ItemDetailsCommonDialog.instance(args);

        dialog.show(manager, String.valueOf(itemId));

        return dialog;
    }

    public static ItemDetailsCommonDialog showItemDetails(int itemId, long floor, boolean rewardItem, boolean hideInventoryCount, FragmentManager manager) {
        Bundle args = new Bundle();

        args.putInt("item_id", itemId);
        args.putLong("item_count", floor);
        args.putBoolean("reward_item", rewardItem);
        args.putBoolean("hide_inventory", hideInventoryCount);

        ItemDetailsCommonDialog dialog = ItemDetailsCommonDialog.instance(args);

        dialog.show(manager, String.valueOf(itemId));

        return dialog;
    }

    /**
     * buyButtonEnable sets both the button group and player-choice mode, and the choice box id is
     * stored for the child fragment, which shares this Bundle.
     */
    public static ItemDetailsCommonDialog showItemDetails(int itemId, long floor, boolean rewardItem, boolean hideInventoryCount, FragmentManager manager, int playerChoiceBoxId, boolean buyButtonEnable) {
        Bundle args = new Bundle();

        args.putInt("item_id", itemId);
        args.putLong("item_count", floor);
        args.putBoolean("reward_item", rewardItem);
        args.putBoolean("hide_inventory", hideInventoryCount);
        args.putBoolean("show_button_group", buyButtonEnable);
        args.putInt("player_choice_box_item_id", playerChoiceBoxId);
        args.putBoolean("is_player_choice_box_reward", buyButtonEnable);

        ItemDetailsCommonDialog dialog = ItemDetailsCommonDialog.instance(args);

        dialog.show(manager, String.valueOf(itemId));

        return dialog;
    }
}
