/*
 * Shows one equipment item's current stats and, depending on an intent flag, either the next
 * level's stats with the materials an upgrade needs or the items a recycle returns, then sends the
 * chosen action to the user manager. onLogin reads the extras, resolves the item through the tech
 * tree, fills the injected views, builds a sorted ShowcaseItem list for the grid, works out the
 * world and location the item is taken from, and wires the action button. A successful upgrade
 * opens a non-cancelable dialog; while the furniture mini-tutorial is unfinished, that dialog
 * leads into a tutorial dialogue that opens the completion screen, and otherwise it just closes. A
 * recycle asks for confirmation first and closes once the server call returns.
 */
package ata.squid.pimd.room;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Space;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.managers.MiniTutorialStateManager;
import ata.squid.core.managers.MiniTutorialStateManager.MiniTutorial;
import ata.squid.core.models.player.InventoryUpdateWithResult;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.quest.ShowcaseItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.quest.QuestRewardsAdapter;
import ata.squid.pimd.tutorial.TutorialDialogueView;

import com.qwerjk.better_text.MagicTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class EquipmentUpgradeRecycleActivity extends BaseActivity implements ActivityNavigator {

    @Injector.InjectView(R.id.equipment_name)
    private MagicTextView equipmentName;

    @Injector.InjectView(R.id.current_equipment_level)
    private MagicTextView currentLevel;

    @Injector.InjectView(R.id.upgraded_level)
    private MagicTextView upgradedLevel;

    @Injector.InjectView(R.id.equipment_image)
    private ImageView equipmentImage;

    @Injector.InjectView(R.id.equipment_strength_increase)
    private MagicTextView strengthNext;

    @Injector.InjectView(R.id.equipment_intelligence_percent_increase)
    private MagicTextView intelligencePercentNext;

    @Injector.InjectView(R.id.equipment_strength_percent_increase)
    private MagicTextView strengthPercentNext;

    @Injector.InjectView(R.id.upgrade_cost_grid)
    private GridView upgradeCostGridView;

    @Injector.InjectView(R.id.equipment_intelligence_increase)
    private MagicTextView intelligenceNext;

    @Injector.InjectView(R.id.equipment_current_strength)
    private MagicTextView currentStrength;

    @Injector.InjectView(R.id.equipment_current_intelligence)
    private MagicTextView currentIntelligence;

    @Injector.InjectView(R.id.equipment_current_strength_percent)
    private MagicTextView currentStrengthPercent;

    @Injector.InjectView(R.id.equipment_current_intelligence_percent)
    private MagicTextView currentIntelligencePercent;

    @Injector.InjectView(R.id.upgrade_right_arrow)
    private ImageView upgradeRightArrow;

    @Injector.InjectView(R.id.intelligence_increase_arrow)
    private ImageView intelligenceIncreaseArrow;

    @Injector.InjectView(R.id.strength_increase_arrow)
    private ImageView strengthIncreaseArrow;

    @Injector.InjectView(R.id.upgrade_recycle_button_image)
    private ImageView buttonImage;

    @Injector.InjectView(R.id.upgrade_recycle_notice)
    private MagicTextView upgradeRecycleNotice;

    @Injector.InjectView(R.id.cost_or_get)
    private MagicTextView costOrGet;

    @Injector.InjectView(R.id.intel_spacer)
    private Space intelSpacer;

    @Injector.InjectView(R.id.strength_spacer)
    private Space strengthSpacer;


    @Injector.InjectView(R.id.tutorial_dialogue_view)
    private TutorialDialogueView tutorialDialogueView;

    /**
     * Key of the first upgradeMap entry, sent to upgradeItem to say which upgrade to perform.
     */
    private int upgradeID;
    /**
     * Id of the item the upgrade produces, passed as "item_id" to the completion screen after the
     * tutorial dialogue.
     */
    private int upgradeItemId;

    /**
     * Read from the "is_upgrade" extra with a default of true, so a missing extra opens upgrade
     * mode; it drives every visibility, text and click branch below.
     */
    private boolean isUpgrade;
    /**
     * When true, the item is taken from its first equipped location even if copies sit in the
     * inventory.
     */
    private boolean isUsing;

    private Item currentItem;

    private static int longPressThreshold = 3 * 1000;

    /**
     * Runs the whole screen setup once login is done; each early return after finish() leaves the
     * views unset.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onLogin() throws RemoteClient.FriendlyException {
        isUpgrade = getIntent().getBooleanExtra("is_upgrade", true);
        final int itemId = getIntent().getIntExtra("item_id", 0);
        isUsing = getIntent().getBooleanExtra("is_using", false);
        // "item_id" defaults to 0, so a missing extra closes the screen before any lookup.
        if (itemId == 0) {
            finish();
            return;
        }

        currentItem = this.core.techTree.getItem(itemId);
        // The helper returns true when the looked-up item cannot be used, and the screen then
        // closes before any layout is built.
        if (ActivityUtils.promptRestartIfItemInvalid(this, currentItem)) {
            finish();
            return;
        }
        // A null level becomes -1, written back into the Item object the tech tree returned, so
        // "Level %d" and the level + 1 search below get a plain number; such an item shows "Level
        // -1" and looks for level 0.
        currentItem.level = currentItem.level == null ? -1 : currentItem.level;

        // Looked up now but only read near the end, to choose between inventory and equipped slot.
        PlayerItem playerItem = core.accountStore.getInventory().getItem(currentItem.id);

        // The injected view fields are first touched after this call.
        setContentViewWithActionBarShell(R.layout.equipment_upgrade_recycle);

        core.mediaStore.fetchItemImage(currentItem.baseId, false, equipmentImage);
        equipmentName.setText(currentItem.name);
        currentLevel.setText(String.format("Level %d", currentItem.level));


        // isPercentage picks which pair of labels carries attack and spyAttack while the other
        // pair shows zero; the int cast truncates, so attack 12.7 without percentage shows "+12"
        // and "+0%".
        if (!currentItem.isPercentage) {
            currentStrength.setText("+" + TunaUtility.formatDecimal((int)currentItem.attack));
            currentIntelligence.setText("+" + TunaUtility.formatDecimal((int)currentItem.spyAttack));
            currentStrengthPercent.setText("+0%");
            currentIntelligencePercent.setText("+0%");
        } else {
            currentStrength.setText("+0");
            currentIntelligence.setText("+0");
            currentStrengthPercent.setText("+" + TunaUtility.formatDecimal((int)currentItem.attack) + "%");
            currentIntelligencePercent.setText("+" + TunaUtility.formatDecimal((int)currentItem.spyAttack) + "%");
        }

        // In recycle mode the whole next-level column is hidden and the two spacers take its place
        // to keep the current-stat rows aligned.
        upgradeRightArrow.setVisibility(isUpgrade ? View.VISIBLE : View.GONE);
        strengthIncreaseArrow.setVisibility(isUpgrade ? View.VISIBLE : View.GONE);
        intelligenceIncreaseArrow.setVisibility(isUpgrade ? View.VISIBLE : View.GONE);
        upgradedLevel.setVisibility(isUpgrade ? View.VISIBLE : View.GONE);
        strengthNext.setVisibility(isUpgrade ? View.VISIBLE : View.GONE);
        strengthSpacer.setVisibility(isUpgrade ? View.GONE : View.VISIBLE);
        intelSpacer.setVisibility(isUpgrade ? View.GONE : View.VISIBLE);
        intelligenceNext.setVisibility(isUpgrade ? View.VISIBLE : View.GONE);
        intelligencePercentNext.setVisibility(isUpgrade ? View.VISIBLE : View.GONE);
        strengthPercentNext.setVisibility(isUpgrade ? View.VISIBLE : View.GONE);

        setTitle(isUpgrade ? "Upgrade" : "Recycle");
        costOrGet.setText(isUpgrade ? "Cost" : "Get");
        buttonImage.setImageResource(isUpgrade ? R.drawable.bt_upgrade : R.drawable.bt_recycle);
        upgradeRecycleNotice.setText(isUpgrade ? R.string.equipment_upgrade_notice : R.string.equipment_recycle_notice);

        // fill in the next upgrade level info
        boolean upgradable = true;
        // upgradable starts true and is cleared by any material the player has too few of, while
        // foundMaterials is set only when an upgrade recipe exists; the button needs both.
        boolean foundMaterials = false;
        List<ShowcaseItem> showcaseItemArrayList = new ArrayList<>();

        if (isUpgrade) {
            // Looks for the item of the same base one level up; if none matches, the next-level
            // labels keep whatever the layout holds.
            for (Item i : core.techTree.getItemsWithBaseId(currentItem.baseId)) {
                if (i.level != currentItem.level + 1) continue;
                if (!i.isPercentage) {
                    strengthNext.setText("+" + TunaUtility.formatDecimal((int)i.attack));
                    intelligenceNext.setText("+" + TunaUtility.formatDecimal((int)i.spyAttack));
                    strengthPercentNext.setText("+0%");
                    intelligencePercentNext.setText("+0%");
                } else {
                    strengthNext.setText("+0");
                    intelligenceNext.setText("+0");
                    strengthPercentNext.setText("+" + TunaUtility.formatDecimal((int)i.attack) + "%");
                    intelligencePercentNext.setText("+" + TunaUtility.formatDecimal((int)i.spyAttack) + "%");
                }
                upgradedLevel.setText("Level " + String.valueOf(currentItem.level + 1));
                break;
            }

            // Only the first entry of upgradeMap is used, so with several entries the choice
            // follows the map's own iteration order.
            if (currentItem.upgradeMap != null && currentItem.upgradeMap.size() > 0) {
                upgradeID = currentItem.upgradeMap.keySet().asList().get(0);
                Item.ConversionLookup lookup = currentItem.upgradeMap.entrySet().asList().get(0).getValue();
                upgradeItemId = lookup.itemId;
                Item upgradeItem = this.core.techTree.getItem(upgradeItemId);
                if (ActivityUtils.promptRestartIfItemInvalid(this, upgradeItem)) {
                    // Returning here leaves the grid empty, the button state untouched and no
                    // click listener set.
                    return;
                }
                // Walks the recipe of the chosen conversion on the produced item, skipping the
                // item being upgraded itself; with recipe {current:1, A:3} and two A owned, the
                // grid shows A as 2 of 3 and upgradable becomes false.
                for (Map.Entry<Integer, Integer> entry : upgradeItem.conversionMap.get(lookup.conversionId).getItems().entrySet()) {
                    if (entry.getKey().equals(currentItem.id)) continue;
                    Item i = this.core.techTree.getItem(entry.getKey());
                    if (ActivityUtils.promptRestartIfItemInvalid(this, i)) {
                        // Stops listing further materials, yet foundMaterials is still set to true
                        // after the loop.
                        break;
                    }
                    int amount = entry.getValue();
                    PlayerItem item = core.accountStore.getInventory().getItem(i.id);
                    // A material absent from the inventory counts as zero owned.
                    int owned = item != null ? item.getCount() : 0;
                    showcaseItemArrayList.add(new ShowcaseItem(this.core.techTree.getItem(i.id), owned, amount));
                    if (owned < amount) upgradable = false;
                }
                foundMaterials = true;
            }
            // The notice is shown only when the button is enabled, both depending on every
            // material being available.
            buttonImage.setEnabled(upgradable && foundMaterials);
            upgradeRecycleNotice.setVisibility(upgradable && foundMaterials ? View.VISIBLE : View.GONE);
        } else {
            // Recycle rewards can vary per user, so they are requested for the current player's
            // id; a null deconstruct leaves the grid empty.
            if (currentItem.deconstruct != null) {
                Map<Integer, Integer> rewards = currentItem.deconstruct.getRewardsForUser(core.accountStore.getPlayer().userId);
                for (int rewardId : rewards.keySet()) {
                    showcaseItemArrayList.add(new ShowcaseItem(this.core.techTree.getItem(rewardId), rewards.get(rewardId)));
                }
            }
        }
        // Orders the grid by each entry's tech-tree Item natural ordering, looking both items up
        // again on every comparison.
        Collections.sort(showcaseItemArrayList, new Comparator<ShowcaseItem>() {
            @Override
            public int compare(ShowcaseItem o1, ShowcaseItem o2) {
                return EquipmentUpgradeRecycleActivity.this.core.techTree.getItem(o1.getItemId())
                        .compareTo(EquipmentUpgradeRecycleActivity.this.core.techTree.getItem(o2.getItemId()));
            }
        });



        upgradeCostGridView.setAdapter(new QuestRewardsAdapter(this, showcaseItemArrayList));

        // 0 when the item is taken from the inventory, 1 when it is equipped at a location
        int world = (playerItem.getInventoryCount() > 0 && !isUsing) ? 0 : 1;
        // Stays 0 for the inventory case; the branch below mirrors the world condition and fills
        // it only for the equipped case.
        int location = 0;

        // For example, no inventory copies and equipped locations [5, 7] give world 1 and location
        // 5.
        if (playerItem.getInventoryCount() <= 0 || isUsing) {
            if (playerItem.getEquippedLocations() == null || playerItem.getEquippedLocations().size() == 0) {
                // An item with neither inventory copies nor an equipped location closes the screen
                // instead of acting.
                finish();  // should never happen
                return;
            } else {
                location = playerItem.getEquippedLocations().get(0);
            }
        }

        // Copies into effectively final locals so the anonymous listener below can capture them.
        int finalWorld = world;
        int finalLocation = location;
        buttonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isUpgrade) {
                    // Sends the item id, the upgrade key and the source slot; the result only
                    // drives the dialog, not the views.
                    core.userManager.upgradeItem(currentItem.id,
                            upgradeID, finalWorld, finalLocation, new ProgressCallback<InventoryUpdateWithResult>("Upgrading") {
                        @Override
                        public void onResult(InventoryUpdateWithResult result) throws RemoteClient.FriendlyException {
                            Dialog dialog = ActivityUtils.alertDialogInstance(EquipmentUpgradeRecycleActivity.this,
                                    ActivityUtils.tr(R.string.equipment_upgrade_success), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Reads the furniture mini-tutorial state to decide whether
                                    // this upgrade ends with a tutorial scene or just closes.
                                    int savedState = MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.FURNITURE);
                                    if (savedState < MiniTutorial.COMPLETED) {
                                        tutorialDialogueView.setAvatar(ata.squid.common.R.drawable.npc_kiran_tuto_stroke);
                                        tutorialDialogueView.viewListener = new TutorialDialogueView.TutorialDialogueViewListener() {
                                            @Override
                                            public void introAnimationFinished() {

                                            }

                                            @Override
                                            public void beginningOfScreenClickAnimation() {
                                                // Fires when the player taps through the dialogue,
                                                // opening the completion screen for the produced
                                                // item and closing this one.
                                                Intent upgradeIntent = new Intent(EquipmentUpgradeRecycleActivity.this,
                                                        EquipmentUpgradeCompleteActivity.class);
                                                upgradeIntent.putExtra("item_id", upgradeItemId);
                                                startActivity(upgradeIntent);
                                                finish();
                                            }
                                        };

                                        tutorialDialogueView.clearSpeechContent();
                                        tutorialDialogueView.setSpeechTitle("Kiran");
                                        tutorialDialogueView.addSpeechContent(getResources().getString(R.string.tutorial_furniture_kiran_complete));
                                        tutorialDialogueView.start();

                                        // Marks the furniture tutorial finished and reports it, so
                                        // later upgrades take the plain finish() branch.
                                        MiniTutorialStateManager.getInstance().incStateUpTo(MiniTutorialStateManager.FURNITURE, MiniTutorial.COMPLETED);
                                        MiniTutorialStateManager.getInstance().completeTutorial(MiniTutorialStateManager.FURNITURE, core.accountStore, null);
                                    } else {
                                        finish();
                                    }
                                }
                            }, ActivityUtils.tr(R.string.equipment_upgrade_success_title));
                            // Not cancelable, so the dialog's button is the only way on, which
                            // makes sure the tutorial or finish() runs.
                            dialog.setCancelable(false);
                            dialog.show();
                        }
                    });
                } else {
                    // Recycling asks for confirmation first; the deconstruct request runs only
                    // from the continue button and the screen closes when it returns.
                    ActivityUtils.showConfirmationDialog(EquipmentUpgradeRecycleActivity.this,
                            ActivityUtils.tr(R.string.equipment_recycle_confirm), R.string._continue, v1 ->
                    core.userManager.deconstructItem(currentItem.id, finalWorld, finalLocation, new ProgressCallback<InventoryUpdateWithResult>("Recycling") {
                        @Override
                        public void onResult(InventoryUpdateWithResult result) {
                            finish();
                        }
                    } ));
                }
            }
        });
    }

    /**
     * Public and taking a View, the signature Android layout onClick attributes call; plays the
     * menu button effect, then opens the player's pets.
     */
    public void onPetsButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showOwnPets(this);
    }

    /**
     * Same pattern as the pets handler: plays the menu button effect, then navigates to the room.
     */
    public void onRoomButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showRoom(this);
    }
}
