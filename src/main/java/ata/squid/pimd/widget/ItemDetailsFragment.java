/*
 * Fills an item-details panel for one of three kinds of subject, chosen by the fragment's argument
 * Bundle: a tech-tree item, a companion, or a companion skin. A custom-item flag replaces the item
 * data with plain values from the Bundle. The update methods read static data from core.techTree,
 * ownership from core.accountStore and images from core.mediaStore, and write them into views
 * found by id under getView(). Each one then rearranges the inflated layout by moving the title
 * and description views between parents and replacing the image's LayoutParams. A private layout
 * helper is picked by item type: avatar, chat game, furniture (equipment) or the rest. Every
 * update method needs the view to exist, and the companion methods return early when it does not.
 */
package ata.squid.pimd.widget;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.ATAApplication;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.meta.ModelException;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.common.widget.ItemDetailsCommonFragment;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.companion.Companion;
import ata.squid.core.models.companion.CompanionLevelTrack;
import ata.squid.core.models.companion.CompanionSkin;
import ata.squid.core.models.companion.UserCompanion;
import ata.squid.core.models.companion.UserCompanionSkin;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.player.UserBuyItemCount;
import ata.squid.core.models.tech_tree.Conversion;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.user.Profile;
import ata.squid.pimd.R;

import com.qwerjk.better_text.MagicTextView;

import java.util.Arrays;

/**
 * Holds the injected equip button and the current image layout listener. The dp constants are
 * converted to pixels per display when used, while IMAGE_MIN_HEIGHT and CHAT_GAME_IMAGE_HEIGHT are
 * used directly as pixel values.
 */
public class ItemDetailsFragment extends ItemDetailsCommonFragment {
    @Injector.InjectView(R.id.equip_avatar_button)
    private Button equipAvatarButton;
    /**
     * Kept so setNonFurnitureHorizontalView can detach the listener it added on an earlier call
     * before adding a new one.
     */
    private View.OnLayoutChangeListener imageLayoutListener;
    /**
     * A negative top margin makes the image overlap the view above it; on a 2.0-density screen
     * this is -140 px.
     */
    private static final int IMAGE_MARGIN_DP = -70;
    private static final int CHAT_GAME_IMAGE_MARGIN_DP = -100;
    /**
     * Compared with View.getHeight(), so it is in pixels, not dp.
     */
    private static final int IMAGE_MIN_HEIGHT = 200;
    private static final int CHAT_GAME_IMAGE_HEIGHT = 500;
    /**
     * Location values whose furniture image gets half the negative margin on both top and bottom;
     * binarySearch needs sorted input, so each use sorts this array in place first.
     */
    private static int[] wideFurnitureImages = {1001, 1011, 1012, 1013, 1014, 1015, 1019};
    /**
     * Location values for which an equipment item uses the vertical layout instead of
     * setFurnitureView.
     */
    private static int[] tallFurnitureImages = {1016, 1009};

    /**
     * The arguments set here are the only input the update methods use to decide what to show,
     * through keys such as item_id, companion_id, companion_skin_id and user_id.
     */
    public static ItemDetailsFragment instance(Bundle args) {
        ItemDetailsFragment fragment = new ItemDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Each view is removed from its current parent before addView, because Android throws
     * IllegalStateException when a view that still has a parent is added again.
     */
    private void setChatGameView() {
        View rootView = getView();
        ((ImageView) rootView.findViewById(R.id.item_type_icon)).setImageResource(R.drawable.typeicon_game);
        View title = rootView.findViewById(R.id.title);
        ((LinearLayout)title.getParent()).removeView(title);
        ((LinearLayout) rootView.findViewById(R.id.item_details_info)).addView(title, 3);

        // The description is placed directly under the root at index 1, so it sits right after the
        // root's first child.
        View dialogDescription = rootView.findViewById(R.id.item_dialog_description);
        ((LinearLayout)dialogDescription.getParent()).removeView(dialogDescription);
        ((LinearLayout) rootView).addView(dialogDescription, 1);
        rootView.findViewById(R.id.item_dialog_description).setVisibility(View.VISIBLE);

        // Width 0 with weight 6 lets the parent LinearLayout share out the horizontal space; the
        // 500 is a fixed pixel height.
        LinearLayout.LayoutParams imageParams =
            new LinearLayout.LayoutParams(0, CHAT_GAME_IMAGE_HEIGHT, 6);

        // With density 2.0, -100 dp becomes -200 px, which pulls the image up over the content
        // above it.
        int videoMarginPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CHAT_GAME_IMAGE_MARGIN_DP, this.getContext().getResources().getDisplayMetrics());
        imageParams.setMargins(0, videoMarginPixels, 0, 0);
        rootView.findViewById(R.id.item_detail_image).setLayoutParams(imageParams);
    }

    /**
     * Starts from the horizontal layout and then moves the title again, from item_details_info to
     * the root at index 1. The description inserted at index 1 by setHorizontalView is pushed to
     * index 2, so the title ends up above it.
     */
    private void setFurnitureView(int location) {
        setHorizontalView();
        View rootView = getView();
        ((ImageView) getView().findViewById(R.id.item_type_icon)).setImageResource(R.drawable.icon_furniture);
        View title = rootView.findViewById(R.id.title);
        ((LinearLayout)title.getParent()).removeView(title);
        ((LinearLayout) rootView).addView(title, 1);

        ImageView furnitureTypeImage = getView().findViewById(R.id.furniture_type_icon);
        // The type icon is looked up by name, e.g. location 1016 gives drawable
        // "icon_furniture_1016". getIdentifier returns 0 when no drawable has that name.
        String furniturePrefix = "icon_furniture_";
        String drawableString = furniturePrefix + location;
        Resources resources = getContext().getResources();
        int imageId = resources.getIdentifier(drawableString, "drawable", getActivity().getPackageName());
        furnitureTypeImage.setImageResource(imageId);
        rootView.findViewById(R.id.furniture_type_icon).setVisibility(View.VISIBLE);

        // Weight 10 gives the image a larger share of the row than the weight 4 used for other
        // horizontal items.
        LinearLayout.LayoutParams imageParams =
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 10);

        resources = this.getContext().getResources();
        int videoMarginPixels = 0;
        // The static array is sorted before binarySearch, because binarySearch gives undefined
        // results on unsorted data.
        Arrays.sort(wideFurnitureImages);
        videoMarginPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, IMAGE_MARGIN_DP, resources.getDisplayMetrics());
        // Wide images split the margin: with -140 px, top and bottom each get -70 px, since
        // integer division of a negative number rounds toward zero (-141 / 2 = -70).
        if (Arrays.binarySearch(wideFurnitureImages, location) >= 0) {
            videoMarginPixels = videoMarginPixels / 2;
            imageParams.setMargins(0, videoMarginPixels, 0, videoMarginPixels);
        } else {
            imageParams.setMargins(0, videoMarginPixels, 0, 0);
        }
        rootView.findViewById(R.id.item_detail_image).setLayoutParams(imageParams);
    }

    /**
     * Places the title at index 3 of item_details_info and appends the description at the end of
     * that same container, so both stack in one column beside the avatar icon.
     */
    private void setVerticalView() {
        View rootView = getView();
        View title = rootView.findViewById(R.id.title);
        ((LinearLayout)title.getParent()).removeView(title);
        ((LinearLayout) rootView.findViewById(R.id.item_details_info)).addView(title, 3);

        View dialogDescription = rootView.findViewById(R.id.item_dialog_description);
        ((LinearLayout)dialogDescription.getParent()).removeView(dialogDescription);
        ((LinearLayout) rootView.findViewById(R.id.item_details_info)).addView(dialogDescription);
        rootView.findViewById(R.id.item_dialog_description).setVisibility(View.VISIBLE);
        ((ImageView) rootView.findViewById(R.id.item_type_icon)).setImageResource(R.drawable.icon_avatar);
    }

    /**
     * Shared by setFurnitureView and setNonFurnitureHorizontalView. It lays the stats side by side
     * and centres strength and intelligence inside their RelativeLayout parents with one params
     * object.
     */
    private void setHorizontalView() {
        View rootView = getView();
        View title = rootView.findViewById(R.id.title);
        ((LinearLayout)title.getParent()).removeView(title);
        ((LinearLayout) rootView.findViewById(R.id.item_details_info)).addView(title, 3);

        View dialogDescription = rootView.findViewById(R.id.item_dialog_description);
        ((LinearLayout)dialogDescription.getParent()).removeView(dialogDescription);
        ((LinearLayout) rootView).addView(dialogDescription, 1);
        rootView.findViewById(R.id.item_dialog_description).setVisibility(View.VISIBLE);
        ((LinearLayout) rootView.findViewById(R.id.item_stats_container)).setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams strengthAndIntParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        strengthAndIntParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootView.findViewById(R.id.strength).setLayoutParams(strengthAndIntParams);
        rootView.findViewById(R.id.intelligence).setLayoutParams(strengthAndIntParams);
    }

    /**
     * Renders a companion skin from the companion_skin_id argument. It returns quietly if the view
     * is gone, the key is absent, or core or the tech tree is not loaded yet.
     */
    @Override
    public void updateCompanionSkinUI() {
        View rootView = getView();
        if (rootView == null) {
            return;
        }

        if (!getArguments().containsKey("companion_skin_id")) {
            return;
        }

        if (core == null || core.techTree == null) {
            return;
        }

        // false hides the type icon, so the next line must make it visible again before a
        // skin-specific icon is set at the end.
        setNonFurnitureHorizontalView(rootView, false);
        rootView.findViewById(R.id.item_type_icon).setVisibility(View.VISIBLE);
        int petSkinId = getArguments().getInt("companion_skin_id");

        CompanionSkin petSkin = core.techTree.getCompanionSkin(petSkinId);
        // A non-null result means the player has this skin, which sets the "You own 1" or "You own
        // 0" text below; the limit is always shown as 1.
        UserCompanionSkin userPetSkin = core.accountStore.getInventory().getUserPetSkin(petSkinId);

        core.mediaStore.fetchPetSkinImage(
            petSkinId,
            false,
            ((ImageView)rootView.findViewById(R.id.item_detail_image)));

        ((TextView)rootView.findViewById(R.id.title)).setText(petSkin.name);
        ((TextView)rootView.findViewById(R.id.item_detail_item_description)).setText(petSkin.description);
        rootView.findViewById(R.id.item_dialog_description).setVisibility(View.VISIBLE);

        ((TextView)rootView.findViewById(R.id.limit)).setText("Limit 1");

        // Only one cost row is shown, picked by costType. A point cost fills cost2 and hides
        // cost1, and a balance cost does the reverse. For any other type both rows disappear, but
        // cost1 uses INVISIBLE, so it keeps its space in the layout.
        if (petSkin.costType == CompanionSkin.CostType.POINT_COST.value) {
            ((TextView) rootView.findViewById(R.id.cost2)).setText(petSkin.costAmount + "");
            rootView.findViewById(R.id.cost1_container).setVisibility(View.GONE);
        } else if (petSkin.costType == CompanionSkin.CostType.BALANCE_COST.value) {
            ((TextView) rootView.findViewById(R.id.cost1)).setText(petSkin.costAmount + "");
            rootView.findViewById(R.id.cost2_container).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.cost2_container).setVisibility(View.GONE);
            rootView.findViewById(R.id.cost1_container).setVisibility(View.INVISIBLE);
        }

        if (userPetSkin != null) {
            ((TextView) rootView.findViewById(R.id.own)).setText("You own 1");
        } else {
            ((TextView) rootView.findViewById(R.id.own)).setText("You own 0");
        }

        ((ImageView)rootView.findViewById(R.id.item_type_icon)).setImageResource(R.drawable.typeicon_pet_skin);
        rootView.findViewById(R.id.strength).setVisibility(View.GONE);
        rootView.findViewById(R.id.intelligence).setVisibility(View.GONE);
    }

    /**
     * Renders a companion from the companion_id argument. Stats, image and title start from the
     * tech tree's level-1 values and are overwritten only when another player's profile with this
     * pet can be loaded.
     */
    @Override
    public void updateCompanionUI() {
        View rootView = getView();
        if (rootView == null) {
            return;
        }

        if (!getArguments().containsKey("companion_id")) {
            return;
        }

        // Bundle.getInt returns 0 for a missing key; containsKey above makes sure a real id is
        // read.
        int petId = getArguments().getInt("companion_id");

        if (core == null || core.techTree == null) {
            return;
        }

        setNonFurnitureHorizontalView(rootView, false);
        rootView.findViewById(R.id.item_type_icon).setVisibility(View.VISIBLE);

        Companion pet = core.techTree.getCompanion(petId);

        core.mediaStore.fetchPetSkinImage(
            pet.default_skin_id,
            false,
            ((ImageView)rootView.findViewById(R.id.item_detail_image)));

        ((TextView)rootView.findViewById(R.id.item_detail_item_description)).setText(pet.description);
        rootView.findViewById(R.id.item_dialog_description).setVisibility(View.VISIBLE);

        rootView.findViewById(R.id.own).setVisibility(View.GONE);

        // Level-1 bonuses serve as defaults, e.g. an attackPercentBonus of 5 shows "5%".
        CompanionLevelTrack companionLevelTrack = core.techTree.getCompanionLevelTrack(pet.levelTrackId, 1);
        ((TextView)rootView.findViewById(R.id.strength)).setText(companionLevelTrack.attackPercentBonus + "%");
        ((TextView)rootView.findViewById(R.id.intelligence)).setText(companionLevelTrack.spyAttackPercentBonus + "%");

        ((TextView)rootView.findViewById(R.id.title)).setText(pet.name);

        Profile profile = null;
        boolean viewOtherPlayerPet = false;
        // The profile is fetched only for a user_id other than the current player. For the
        // player's own pets, level, nickname, skin and birthday banner are not set here.
        if (getArguments().containsKey("user_id")) {
            if (getArguments().getInt("user_id") != core.accountStore.getPlayer().userId) {
                viewOtherPlayerPet = true;
                try {
                    profile = Profile.get(Profile.class, getArguments().getInt("user_id"));
                } catch (ModelException e) {
                    // On failure profile stays null, and the level-1 defaults remain.
                    e.printStackTrace();
                }
            }
        }

        // "LEVEL 1" is shown first so there is a level even when the profile does not list this
        // pet; a matching UserCompanion then replaces it with the real level.
        if (viewOtherPlayerPet && profile != null) {
            ((TextView)rootView.findViewById(R.id.level)).setText("LEVEL 1");
            ((TextView)rootView.findViewById(R.id.level)).setVisibility(View.VISIBLE);
            UserCompanion userCompanion = profile.pets.get(petId);
            if (userCompanion != null) {
                ((TextView)rootView.findViewById(R.id.level)).setText("LEVEL " + userCompanion.level);
                // An empty or null nickname keeps the species name from the tech tree as the
                // title.
                if (userCompanion.nickname != null && userCompanion.nickname.length() > 0) {
                    ((TextView)rootView.findViewById(R.id.title)).setText(userCompanion.nickname);
                }
                // Bonuses are looked up again at the pet's real level, so a level-7 pet shows that
                // level's attack and spy attack percentages instead of the level-1 ones.
                CompanionLevelTrack userCompanionLevelTrack = core.techTree.getCompanionLevelTrack(pet.levelTrackId, userCompanion.level);
                ((TextView)rootView.findViewById(R.id.strength)).setText(userCompanionLevelTrack.attackPercentBonus + "%");
                ((TextView)rootView.findViewById(R.id.intelligence)).setText(userCompanionLevelTrack.spyAttackPercentBonus + "%");
                MagicTextView birthdayBannerTextView = ((MagicTextView)rootView.findViewById(R.id.birthday_banner_text));
                RelativeLayout birthdayBanner = ((RelativeLayout)rootView.findViewById(R.id.birthday_banner));

                // Replaces the default-skin image requested earlier with the skin this player
                // chose.
                core.mediaStore.fetchPetSkinImage(
                    userCompanion.skinId,
                    false,
                    ((ImageView)rootView.findViewById(R.id.item_detail_image)));

                if (userCompanion.hasBirthdayToday()) {
                    birthdayBanner.setVisibility(View.VISIBLE);
                    // Character.toChars is used because the code point may need two UTF-16 chars;
                    // the same character wraps the message on both sides.
                    String character = new String(Character.toChars(10024));
                    birthdayBannerTextView.setText(character + "Happy Birthday!" + character);
                } else {
                    birthdayBanner.setVisibility(View.GONE);
                }
            }
        }

        ((TextView)rootView.findViewById(R.id.typeText)).setText(pet.rarity);
        ((TextView)rootView.findViewById(R.id.typeText)).setVisibility(View.VISIBLE);
        // Companions have no purchase limit or price, so the limit text, both cost texts and both
        // currency icons are hidden.
        rootView.findViewById(R.id.limit).setVisibility(View.GONE);
        ((ImageView)rootView.findViewById(R.id.item_type_icon)).setImageResource(R.drawable.icon_type_pets);

        // No cost info
        ((TextView) rootView.findViewById(R.id.cost1)).setVisibility(View.GONE);
        rootView.findViewById(R.id.icon_diamonds).setVisibility(View.GONE);
        ((TextView) rootView.findViewById(R.id.cost2)).setVisibility(View.GONE);
        rootView.findViewById(R.id.icon_cash).setVisibility(View.GONE);
    }

    /**
     * Shows the separator next to the pin icons.
     */
    @Override
    public void updatePinningUI() {

        // Called from updateUI only when the item belongs to the viewing player and they hold at
        // least one.
        View rootView = getView();
        if (rootView == null) {
            return;
        }
        ((ImageView)rootView.findViewById(R.id.separator_pin_icons)).setVisibility(View.VISIBLE);
    }

    /**
     * Runs super.updateUI first. A custom item then takes the short path in setupUIForCustomItem
     * and returns, so none of the item, cost, stat or layout logic below runs for it.
     */
    @Override
    public void updateUI() {
        super.updateUI();

        View rootView = getView();
        if (getArguments().containsKey("custom_item") && getArguments().getBoolean("custom_item")) {
            setupUIForCustomItem(rootView);
            return;
        }
        Item item = getItem();
        // May be null when the player does not own the item; the expiry and pinning checks further
        // down test for that.
        PlayerItem playerItem = core.accountStore.getInventory().getItem(item.id);

        ((TextView) rootView.findViewById(R.id.title)).setText(item.name);
        ((TextView) rootView.findViewById(R.id.level)).setText(item.level == null ? "" : String.format("Level %d", item.level));
        ((TextView) rootView.findViewById(R.id.typeText)).setText(item.typeText == null ? "" : item.typeText);
        // When a type label is shown, the title's margins are set to zero. setLayoutParams is
        // called again with the same object so the changed margins are applied.
        if (item.typeText != null) {
            ((LinearLayout.LayoutParams)rootView.findViewById(R.id.title).getLayoutParams()).setMargins(0,0,0,0);
            rootView.findViewById(R.id.title).setLayoutParams(rootView.findViewById(R.id.title).getLayoutParams());
            rootView.findViewById(R.id.typeText).setVisibility(View.VISIBLE);
        }

        rootView.findViewById(R.id.level).setVisibility(item.level == null ? View.GONE : View.VISIBLE);

        TextView limit = rootView.findViewById(R.id.limit);
        // Avatars, equipment and club avatars never show a limit, nor does any item whose maxCount
        // is 0 or less. An item with a non-empty combinationMap shows "Require Amount 1" instead
        // of its max count.
        if (item.getType() != Item.Type.AVATAR &&
                item.getType() != Item.Type.EQUIPMENT &&
                item.getType() != Item.Type.GUILD_AVATAR &&
                item.maxCount > 0) {
            limit.setVisibility(View.VISIBLE);
            if (item.combinationMap != null && !item.combinationMap.isEmpty()) {
                limit.setText("Require Amount 1");
            } else {
                limit.setText("Limit " + item.maxCount);
            }
        } else {
            limit.setVisibility(View.GONE);
        }


        // The bought count applies only while its reset time is still ahead of server time. Once
        // resetDate has passed, the count is treated as 0 even if the record still holds a number.
        UserBuyItemCount userBuyCount = core.accountStore.getInventory().getUserBuyItemCounts().get(item.id);

        int count = 0;
        if (userBuyCount != null && userBuyCount.resetDate > core.getCurrentServerTime()) {
            count = userBuyCount.count;
        }

        TextView dailyLimit = rootView.findViewById(R.id.item_daily_limit);
        // With count 3 and dailyLimit 5 this shows "Daily Limit 3/5"; a null or non-positive
        // dailyLimit hides the line.
        if (item.dailyLimit != null && item.dailyLimit > 0) {
            dailyLimit.setText("Daily Limit " + count + "/" + item.dailyLimit);
            dailyLimit.setVisibility(View.VISIBLE);
        } else {
            dailyLimit.setVisibility(View.GONE);
        }

        StringBuilder ownSB;
        // Prefix choice: another user's id gives "They own ". A reward_item flag gives "Quantity:
        // ", whether user_id is absent or matches the player. Every other case gives "You own ".
        if (getArguments().containsKey("user_id")) {
            if (getArguments().getInt("user_id") != core.accountStore.getPlayer().userId) {
                ownSB = new StringBuilder("They own ");
            } else if (getArguments().getBoolean("reward_item", false)) {
                ownSB = new StringBuilder("Quantity: ");
            } else {
                ownSB = new StringBuilder("You own ");
            }
        } else if (getArguments().getBoolean("reward_item", false)) {
            ownSB = new StringBuilder("Quantity: ");
        } else {
            ownSB = new StringBuilder("You own ");
        }
        // An explicit item_count argument takes precedence over the inventory. Bundle returns 0
        // for a key read with the other numeric type, so ORing the int and long reads yields
        // whichever one was stored.
        if (getArguments().containsKey("item_count")) {
            ownSB.append(TunaUtility.formatDecimal(getArguments().getInt("item_count") | getArguments().getLong("item_count")));
        } else if (core.accountStore.getInventory().hasItem(item.id)) {
            ownSB.append(TunaUtility.formatDecimal(core.accountStore.getInventory().getItem(item.id).getCount()));
        } else {
            ownSB.append("0");
        }
        ((TextView) rootView.findViewById(R.id.own)).setText(ownSB);

        ((TextView) rootView.findViewById(R.id.cost1)).setText(TunaUtility.formatDecimal(item.cost));
        ((TextView) rootView.findViewById(R.id.cost2)).setText(TunaUtility.formatDecimal(item.pointsCost));

        // A zero price hides that currency row; the marketplace branch below may show the cash row
        // again.
        if (item.cost == 0) {
            rootView.findViewById(R.id.cost1_container).setVisibility(View.GONE);
        }


        if (item.pointsCost == 0) {
            rootView.findViewById(R.id.cost2_container).setVisibility(View.GONE);
        }

        // Handle marketplace items
        if (item.hasMarketplaceConversion()) {
            // For marketplace items the cash row is reused: its icon becomes the conversion item's
            // image and its text that item's amount, e.g. 3 units of some item instead of a cash
            // price.
            rootView.findViewById(R.id.cost1_container).setVisibility(View.VISIBLE);

            // The cost shown is the first item of the default conversion
            Conversion conversion = item.conversionMap.get(item.defaultConversionId);
            // Takes the first key in the conversion's item map order, then reads that key's amount
            // from the same map.
            int conversionItemId = conversion.getItems().entrySet().asList().get(0).getKey();
            int conversionItemAmount = conversion.getItems().get(conversionItemId);
            ImageView costImageView = rootView.findViewById(R.id.icon_cash);
            MagicTextView costTextView = rootView.findViewById(R.id.cost1);

            Item conversionItem = core.techTree.getItem(conversionItemId);
            core.mediaStore.fetchItemImage(conversionItem.getImageId(), false, costImageView);
            costTextView.setText(TunaUtility.formatDecimal(conversionItemAmount));
        }

        // Evaluate what to show for item attributes
        if (item.attack == 0 && item.spyAttack == 0 && item.defense == 0 && item.spyDefense == 0) {
            rootView.findViewById(R.id.item_stats_container).setVisibility(View.GONE);
        } else if ((item.attack == item.defense && item.spyAttack == item.spyDefense)
                || (item.defense == 0 && item.spyDefense == 0)) {
            ((TextView) rootView.findViewById(R.id.strength)).setText(
                    new StringBuilder("+ ")
                            .append(TunaUtility.formatFloatDecimal(item.attack))
                            .append(item.isPercentage ? "%" : "")
                            .toString()
            );
            ((TextView) rootView.findViewById(R.id.intelligence)).setText(
                    new StringBuilder("+ ")
                            .append(TunaUtility.formatFloatDecimal(item.spyAttack))
                            .append(item.isPercentage ? "%" : "")
                            .toString()
            );

        } else {
            ((TextView) rootView.findViewById(R.id.strength)).setText(
                    new StringBuilder("+ ")
                            .append(TunaUtility.formatFloatDecimal(item.defense))
                            .append(item.isPercentage ? "%" : "")
                            .toString()
            );
            ((TextView) rootView.findViewById(R.id.intelligence)).setText(
                    new StringBuilder("+ ")
                            .append(TunaUtility.formatFloatDecimal(item.spyDefense))
                            .append(item.isPercentage ? "%" : "")
                            .toString()
            );
        }

        // The gift icon is only ever made visible here; nothing in this method hides it again for
        // a non-regift item.
        if (item.regift) {
            rootView.findViewById(R.id.gift_icon).setVisibility(View.VISIBLE);
        }

        // hide_inventory hides the ownership line after it is filled. The ACTIVE_TRANSIENT branch
        // below can still change the same view's text, but only after this check, so its
        // visibility stays GONE.
        if (getArguments().getBoolean("hide_inventory", false)) {
            rootView.findViewById(R.id.own).setVisibility(View.GONE);
        }

        // The layout helper is picked by type. Avatars stack vertically, chat games get a tall
        // image, and equipment is furniture laid out by its location. Any other type gets the
        // horizontal layout with the generic items icon, swapped for club avatars and stickers.
        if (item.getType() == Item.Type.AVATAR) {
            setVerticalView();
        } else if (item.getType() == Item.Type.CHAT_GAME) {
            setChatGameView();
        } else if (item.getType() == Item.Type.EQUIPMENT) {
            int location = 0;
            // No break, so the location used is the last non-zero one among the restrictions; with
            // none it stays 0.
            for (Item.Restriction restriction : item.restrictions) {
                if (restriction.location != 0) {
                    location = restriction.location;
                }
            }

            // Sorted before binarySearch for the same reason as the wide list.
            Arrays.sort(tallFurnitureImages);
            if (Arrays.binarySearch(tallFurnitureImages, location) >= 0) {
                setVerticalView();
                ((ImageView) getView().findViewById(R.id.item_type_icon)).setImageResource(R.drawable.icon_furniture);
                ImageView furnitureTypeImage = getView().findViewById(R.id.furniture_type_icon);
                String furniturePrefix = "icon_furniture_";
                String drawableString = furniturePrefix + location;
                Resources resources = getContext().getResources();
                int imageId = resources.getIdentifier(drawableString, "drawable", getActivity().getPackageName());
                furnitureTypeImage.setImageResource(imageId);
                rootView.findViewById(R.id.furniture_type_icon).setVisibility(View.VISIBLE);

                // The existing params are changed in place, not replaced. Halving -140 px gives
                // -70 px on both left and right, which widens the tall image past its slot.
                LinearLayout.LayoutParams imageParams =
                    (LinearLayout.LayoutParams) rootView.findViewById(R.id.item_detail_image).getLayoutParams();

                int videoMarginPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, IMAGE_MARGIN_DP, this.getContext().getResources().getDisplayMetrics());
                videoMarginPixels = videoMarginPixels / 2;
                imageParams.setMargins(videoMarginPixels, 0, videoMarginPixels, 0);
                rootView.findViewById(R.id.item_detail_image).setLayoutParams(imageParams);
            } else {
                setFurnitureView(location);
            }
        } else {
            // Any type that also matches ACTIVE_TRANSIENT gets this layout, and then gets its icon
            // replaced by the spell icon in the next block.
            setNonFurnitureHorizontalView(rootView, true);
            if (item.getType() == Item.Type.GUILD_AVATAR) {
                ((ImageView)rootView.findViewById(R.id.item_type_icon)).setImageResource(R.drawable.icon_clubavatar);
            } else if (item.getType() == Item.Type.STICKER) {
                ((ImageView)rootView.findViewById(R.id.item_type_icon)).setImageResource(R.drawable.typeicon_sticker);
            }
        }


        // Approximately the time left is shown when it is under 5,184,000, i.e. 60 × 86,400, which
        // assumes expireDate and server time are in seconds. For a non-owned item, or one with no
        // expiry or a later one, the ownership line is hidden.
        if (item.getType() == Item.Type.ACTIVE_TRANSIENT) {
            ((ImageView)rootView.findViewById(R.id.item_type_icon)).setImageResource(R.drawable.typeicon_spell);
            // Only show the expiry when it is less than 60 days away
            if (playerItem != null && playerItem.expireDate != null
                    && playerItem.expireDate - core.getCurrentServerTime() < 5184000L) {
                String message = String.format("EXPIRES IN %s", TunaUtility.formatApproxTime(playerItem.expireDate - core.getCurrentServerTime()));
                ((TextView) rootView.findViewById(R.id.own)).setText(message);
            } else {
                rootView.findViewById(R.id.own).setVisibility(View.GONE);
            }
        }

        // Casts the parent fragment to ItemDetailsCommonDialog, so this fragment must be hosted
        // inside one. The equip button appears only when the dialog's own-it view is not currently
        // shown.
        if (item.getType() == Item.Type.AVATAR && core.accountStore.getInventory().hasItem(item.id)) {
            final ItemDetailsCommonDialog frag = (ItemDetailsCommonDialog) getParentFragment();
            if (!frag.getView().findViewById(R.id.item_details_you_owned_it).isShown()) {
                equipAvatarButton.setVisibility(View.VISIBLE);
                final Player player = core.accountStore.getPlayer();

                // Wearing a different avatar, the button starts a change to this item; wearing
                // this one, it is disabled and labelled as in use.
                if (item.id != player.avatarId) {
                    equipAvatarButton.setText(ActivityUtils.tr(R.string.item_use_title));
                    equipAvatarButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            core.purchaseManager.buyChangeAvatarType(
                                    player.avatarType,
                                    item.id,
                                    getBaseActivity().new ProgressCallback<Void>() {
                                        @Override
                                        protected void onResult(Void nothing) throws RemoteClient.FriendlyException {
                                            // The toast needs an attached activity. If the
                                            // fragment was detached while the request ran, the
                                            // IllegalStateException is swallowed so that dismiss
                                            // still runs.
                                            try {
                                                ActivityUtils.makeFragmentToast(getActivity(), ATAApplication.sharedApplication.getApplicationContext(), getString(R.string.change_photo_success), Toast.LENGTH_LONG).show();
                                            } catch (IllegalStateException e) {
                                                /* do nothing. activity is no longer attached here */
                                            }
                                            frag.dismiss();
                                        }
                                    });
                        }
                    });
                } else {
                    equipAvatarButton.setEnabled(false);
                    equipAvatarButton.setText(ActivityUtils.tr(R.string.item_in_use_title));
                }
            }
        }


        // Looked up by the item_id argument, not through getItem(), and a requirement child
        // fragment is added to the container when the item has a recipe part.
        Item recipeItem = core.techTree.getItem(getArguments().getInt("item_id"));
        if (recipeItem.recipePart != null) {
            ItemRequirementFragment fragment = ItemRequirementFragment.newInstance(getArguments().getInt("item_id"), true);
            getChildFragmentManager().beginTransaction().add(R.id.item_requirement_fragment_container, fragment).commit();
        }

        // getInt returns 0 for a missing user_id, so an absent key counts as the player's own
        // profile.
        int profileUserId = getArguments().getInt("user_id");
        boolean ownProfile = profileUserId == core.accountStore.getPlayer().userId || profileUserId == 0;
        // Pinning is shown only for the player's own profile, outside reward and button-group
        // contexts, and only if they hold at least one of the item.
        if (ownProfile && !getArguments().getBoolean("reward_item") && !getArguments().getBoolean("show_button_group") && playerItem != null && playerItem.getCount() > 0) {
            updatePinningUI();
        }
    }



    /**
     * itemsIcon true shows the generic items icon, and false hides the type icon so callers can
     * set their own. The image gets weight 4 and zero margins, undoing any margin set by an
     * earlier layout.
     */
    private void setNonFurnitureHorizontalView(View rootView, Boolean itemsIcon) {
        setHorizontalView();
        if (itemsIcon) {
            ((ImageView)rootView.findViewById(R.id.item_type_icon)).setImageResource(R.drawable.icon_items);
        } else {
            rootView.findViewById(R.id.item_type_icon).setVisibility(View.GONE);
        }
        LinearLayout.LayoutParams imageParams =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 4);
        imageParams.setMargins(0, 0, 0, 0);
        rootView.findViewById(R.id.item_detail_image).setLayoutParams(imageParams);
        // The previous listener is removed before a new one is added. When the image lays out
        // shorter than IMAGE_MIN_HEIGHT pixels, it is pulled upward.
        if (imageLayoutListener != null) {
            rootView.findViewById(R.id.item_detail_image).removeOnLayoutChangeListener(imageLayoutListener);
        }
        // The listener reads the height after layout, since it is not known before. A height of 0
        // means not laid out yet and is skipped.
        imageLayoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (v.getHeight() > 0 && v.getHeight() < IMAGE_MIN_HEIGHT) {
                    LinearLayout.LayoutParams imageParams =
                            (LinearLayout.LayoutParams) rootView.findViewById(R.id.item_detail_image).getLayoutParams();
                    int videoMarginPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, IMAGE_MARGIN_DP, ItemDetailsFragment.this.getContext().getResources().getDisplayMetrics());
                    // setLayoutParams requests another layout, which fires this listener again.
                    // Checking the margin first means the params are set once, not on every pass.
                    if (imageParams.topMargin != videoMarginPixels) {
                        imageParams.setMargins(0, videoMarginPixels, 0, 0);
                        rootView.findViewById(R.id.item_detail_image).setLayoutParams(imageParams);
                    }
                }
            }
        };
        rootView.findViewById(R.id.item_detail_image).addOnLayoutChangeListener(imageLayoutListener);
    }

    /**
     * Handles the custom_item path, where all text comes from Bundle keys instead of the tech
     * tree. A missing name shows as empty. A missing max count becomes -1, which hides the limit.
     * A missing quantity hides the ownership line.
     */
    @Override
    public void setupUIForCustomItem(View rootView) {
        super.setupUIForCustomItem(rootView);
        Bundle args = getArguments();
        String itemName = args.getString("custom_item_name", "");
        // Integer, so a missing custom_item_level stays null and the level view is hidden instead
        // of showing "Level 0".
        Integer itemLevel = null;
        if (args.containsKey("custom_item_level")) {
            itemLevel = args.getInt("custom_item_level");
        }
        Integer itemMaxCount = args.getInt("custom_item_max_count", -1);
        String itemQuantityOwned = args.getString("custom_item_quantity_owned", null);
        ((TextView) rootView.findViewById(R.id.title)).setText(itemName);
        ((TextView) rootView.findViewById(R.id.level)).setText(itemLevel == null ? "" : String.format("Level %d", itemLevel));
        rootView.findViewById(R.id.level).setVisibility(itemLevel == null ? View.GONE : View.VISIBLE);
        TextView limit = rootView.findViewById(R.id.limit);
        if (itemMaxCount > 0) {
            limit.setVisibility(View.VISIBLE);
            limit.setText("Limit " + itemMaxCount);
        } else {
            limit.setVisibility(View.GONE);
        }
        if (itemQuantityOwned == null) {
            rootView.findViewById(R.id.own).setVisibility(View.GONE);
        } else {
            ((TextView) rootView.findViewById(R.id.own)).setText(itemQuantityOwned);
        }
        // Custom items have no prices, stats or gift state, so these rows are hidden without
        // condition.
        rootView.findViewById(R.id.cost1_container).setVisibility(View.GONE);
        rootView.findViewById(R.id.cost2_container).setVisibility(View.GONE);
        rootView.findViewById(R.id.item_stats_container).setVisibility(View.GONE);
        rootView.findViewById(R.id.gift_icon).setVisibility(View.GONE);
        // Called last, so the horizontal layout and hidden type icon are applied after the fields
        // are filled.
        setNonFurnitureHorizontalView(rootView, false);
    }
}
