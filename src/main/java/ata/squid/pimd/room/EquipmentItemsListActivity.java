/*
 * Lists every owned copy of the items that share the base id of the item passed in the intent, one
 * row per copy, so the player can equip, unequip, upgrade or recycle them for one room location.
 * onLogin reads the intent extras, counts the copies equipped in other rooms, builds ItemInstance
 * rows from the inventory and hands them to EquipmentListAdapter. The adapter sorts rows by
 * descending level and moves the copy equipped here to the top. getView relies on that order,
 * treating only position 0 as in use. The equip and unequip callbacks rewrite the shared
 * equippedItemId and re-sort. onLogin also records the location as checked and may start a
 * furniture tutorial step.
 */
package ata.squid.pimd.room;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.managers.MiniTutorialStateManager;
import ata.squid.core.managers.MiniTutorialStateManager.FurnitureQuestline;
import ata.squid.core.models.player.EquipmentSlot;
import ata.squid.core.models.player.InventoryUpdate;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.tutorial.TutorialDialogueView;
import ata.squid.pimd.widget.WarningDialog;

import com.qwerjk.better_text.MagicTextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EquipmentItemsListActivity extends BaseActivity implements ActivityNavigator {

  @Injector.InjectView(R.id.equipment_items_list)
  protected ListView equipmentList;

  /**
   * Item named in the intent; its baseId selects which family of items is listed and fills the
   * header.
   */
  private Item displayItem;
  /**
   * One entry per owned copy. The adapter is built on this list, so its sort, remove and insert
   * reorder this same list in place.
   */
  private List<ItemInstance> ownedItems = new ArrayList<ItemInstance>();
  /**
   * Id of the item equipped at this location. It is set to -1 before the inventory scan and to 0
   * after an unequip; sortItemsByRank and getView compare row item ids against it.
   */
  private int equippedItemId;
  private int location;
  /**
   * Ids flagged as new for this location's slot, used only for the row label; it stays null until
   * onLogin assigns it.
   */
  private Set<Integer> newEquipmentSet;
  /**
   * Item id mapped to how many of its copies are equipped in other rooms.
   */
  private Map<Integer, Integer> disabledItemCounts = new HashMap<Integer, Integer>();

  @Injector.InjectView(R.id.tutorial_dialogue_view)
  protected TutorialDialogueView tutorialDialogueView;
  @Injector.InjectView(R.id.tutorial_arrow)
  protected ImageView tutorialArrow;

  /**
   * One physical copy of an item. rank is its index among copies of the same item id, and
   * usedInOtherRoom marks copies equipped elsewhere.
   */
  public class ItemInstance {
    public Item item;
    public int rank;
    public boolean usedInOtherRoom;

    public ItemInstance(Item item, int rank, boolean usedInOtherRoom) {
      this.item = item;
      this.rank = rank;
      this.usedInOtherRoom = usedInOtherRoom;
    }
  }

  public class EquipmentListAdapter extends ArrayAdapter<ItemInstance> {

    /**
     * Orders rows by level, highest first. For example, levels 3 and 5 give 5 - 3 = 2, so level 5
     * sorts first. When either level is null, the first item sorts after the second exactly when
     * its own level is null.
     */
    private Comparator itemLevelComparator = new Comparator<ItemInstance>() {
      @Override
      public int compare(ItemInstance item1, ItemInstance item2) {
        if (item1.item.level != null && item2.item.level != null) {
          return item2.item.level - item1.item.level;
        }

        return item1.item.level == null ? 1 : -1;
      }
    };

    public EquipmentListAdapter(
        @NonNull Context context,
        @LayoutRes int resource,
        List<ItemInstance> items) {

      // The superclass keeps the given list, so the sort below reorders the caller's list.
      super(context, resource, items);
      sortItemsByRank();
    }

    /**
     * After the level sort, moves the first copy whose id equals equippedItemId and that is not
     * used in another room to index 0. Only that one copy moves, because of the break, so other
     * copies of the same id keep their level order.
     */
    private void sortItemsByRank() {
      sort(itemLevelComparator);

      for (int i = 0; i < getCount(); i++) {
        if (getItem(i).item.id == equippedItemId && getItem(i).usedInOtherRoom == false) {
          ItemInstance ii = getItem(i);
          remove(ii);
          insert(ii, 0);
          break;
        }
      }
    }

    @Override
    public View getView(int position, View cell, final ViewGroup parent) {
      // A recycled cell is reused as is, so every view state below is set on each call.
      if (cell == null) {
        cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.equipment_list_item, parent, false);
      }

      ItemInstance instance = getItem(position);
      final Item item = instance.item;
      // Other copies of the equipped id also match item.id, so position 0 is what singles out the
      // copy in use. This works only because sortItemsByRank put it there.
      final boolean usingItem = item.id == equippedItemId && position == 0;
      final View currentCell = cell;

      FrameLayout cellFrameLayout =
          (FrameLayout) currentCell.findViewById(R.id.equipment_list_cell);
      ImageView itemImage = currentCell.findViewById(R.id.equipment_item_icon);
      ImageView labelImage = currentCell.findViewById(R.id.using_label);

      TextView equipmentLevel =
          (MagicTextView) currentCell.findViewById(R.id.equipment_level);
      TextView equipmentStrength =
          (MagicTextView) currentCell.findViewById(R.id.equipment_strength_boost);
      TextView equipmentIntelligence =
          (MagicTextView) currentCell.findViewById(R.id.equipment_intelligence_boost);

      FrameLayout recycleButtonFrame =
          (FrameLayout) currentCell.findViewById(R.id.equipment_recycle_button);
      FrameLayout equipButtonFrame =
          (FrameLayout) currentCell.findViewById(R.id.equipment_equip_button);
      FrameLayout upgradeButtonFrame =
          (FrameLayout) currentCell.findViewById(R.id.equipment_upgrade_button);

      TextView upgradeButtonText =
          (MagicTextView) currentCell.findViewById(R.id.equipment_upgrade_button_text);
      TextView equipButtonText =
          (MagicTextView) currentCell.findViewById(R.id.equipment_equip_button_text);

      core.mediaStore.fetchItemImage(item.baseId, true, itemImage);
      equipmentLevel.setText("Level " + String.valueOf(item.level));

      // The boosts are cast to int before formatting, so 12.7 is passed as 12. Percentage items
      // get a trailing "%".
      if (!item.isPercentage) {
        equipmentStrength.setText("+" + TunaUtility.formatDecimal((int) item.attack));
        equipmentIntelligence.setText("+" + TunaUtility.formatDecimal((int) item.spyAttack));
      } else {
        equipmentStrength.setText("+" + TunaUtility.formatDecimal((int) item.attack) + "%");
        equipmentIntelligence.setText("+" + TunaUtility.formatDecimal((int) item.spyAttack) + "%");
      }

      // Copies used in another room also read UNEQUIP, but their button is disabled further down.
      equipButtonText.setText(usingItem || instance.usedInOtherRoom ? "UNEQUIP" : "EQUIP");

      // "Using" takes precedence over "new" when both apply.
      if (usingItem || instance.usedInOtherRoom) {
        labelImage.setImageResource(R.drawable.room_label_using);
      } else if (newEquipmentSet.contains(item.id)) {
        labelImage.setImageResource(R.drawable.room_label_new);
      }

      // Because recycled cells can keep an old image, visibility is set in every case.
      labelImage.setVisibility(
          usingItem || instance.usedInOtherRoom || newEquipmentSet.contains(item.id) ?
              View.VISIBLE : View.GONE);

      // Recycle and upgrade open the same screen, told apart by is_upgrade.
      recycleButtonFrame.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(EquipmentItemsListActivity.this, EquipmentUpgradeRecycleActivity.class);
          intent.putExtra("item_id", item.id);
          intent.putExtra("is_upgrade", false);
          intent.putExtra("is_using", usingItem);
          startActivity(intent);
        }
      });

      equipButtonFrame.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // usingItem chooses between unequip and equip, always with count 1 at this activity's
          // location.
          if (usingItem) {
            core.userManager.unequipItem(item.id, 1, location, new ProgressCallback<InventoryUpdate>(ActivityUtils.tr(R.string.equipment_equipping)) {
              @Override
              public void onResult(InventoryUpdate result) throws RemoteClient.FriendlyException {
                // Setting 0 leaves no row matching the equipped id, so the re-sort leaves plain
                // level order; notifyDataSetChanged then redraws the rows.
                equippedItemId = 0;

                sortItemsByRank();
                notifyDataSetChanged();
              }
            });
          } else {
            core.userManager.equipItem(item.id, 0, 0, 1, location, new ProgressCallback<InventoryUpdate>(ActivityUtils.tr(R.string.equipment_equipping)) {
              @Override
              public void onResult(InventoryUpdate result) throws RemoteClient.FriendlyException {
                // Re-sorting moves the first free copy of the newly equipped id to the top, and
                // that row then shows as in use.
                equippedItemId = item.id;

                sortItemsByRank();
                notifyDataSetChanged();
              }
            });
          }
        }
      });

      upgradeButtonFrame.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // advance the furniture tutorial (3) from state 2 to state 3
          if (MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.FURNITURE) == FurnitureQuestline.FURNITURE_FIRST_CRAFTING) {
            // Advances the furniture tutorial to FURNITURE_FIRST_UPGRADE, but only when it is at
            // FURNITURE_FIRST_CRAFTING.
            MiniTutorialStateManager.getInstance().incStateUpTo(MiniTutorialStateManager.FURNITURE, FurnitureQuestline.FURNITURE_FIRST_UPGRADE);
          }

          Intent intent = new Intent(EquipmentItemsListActivity.this, EquipmentUpgradeRecycleActivity.class);
          intent.putExtra("item_id", item.id);
          intent.putExtra("is_upgrade", true);
          intent.putExtra("is_using", usingItem);
          startActivity(intent);
        }
      });

      upgradeButtonFrame.setEnabled(item.level != null);

      // Upgrade is enabled only when the tech tree has a next level for this base id and level.
      // Otherwise a longer label is shown at a smaller text size.
      if (item.baseId != null && item.level != null && core.techTree.hasNextLevelItem(item.baseId, item.level)) {
        upgradeButtonText.setTextSize(15);
        upgradeButtonText.setText("UPGRADE");
        upgradeButtonFrame.setEnabled(true);
      } else {
        upgradeButtonText.setTextSize(8);
        upgradeButtonText.setText("MAX LEVEL REACHED");
        upgradeButtonFrame.setEnabled(false);
      }

      // For copies equipped in another room, all three buttons are off, and tapping the cell shows
      // a warning instead.
      if (instance.usedInOtherRoom) {
        recycleButtonFrame.setEnabled(false);
        upgradeButtonFrame.setEnabled(false);
        equipButtonFrame.setEnabled(false);

        cellFrameLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Bundle args = new Bundle();
            WarningDialog.instance("Hold up!", "This item is equipped in another dorm!", false, args)
                .show(getSupportFragmentManager(), "Item Equipped Other Dorm");
          }
        });
      } else {
        // While the tutorial is at its crafting step, the two tutorial lamp ids cannot be
        // recycled. Otherwise recycle needs deconstruct data on the item.
        if (MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.FURNITURE) == FurnitureQuestline.FURNITURE_FIRST_CRAFTING
                && (item.id == getResources().getInteger(R.integer.tutorial_furniture_lamp_id1)
                    || item.id == getResources().getInteger(R.integer.tutorial_furniture_lamp_id2)) ) {
          recycleButtonFrame.setEnabled(false);
        } else {
          recycleButtonFrame.setEnabled(item.deconstruct != null);
        }
        equipButtonFrame.setEnabled(true);
      }

      return cell;
    }
  }

  @Override
  public void onLogin() throws RemoteClient.FriendlyException {
    // Missing extras default to 0 for both the item id and the location.
    int itemId = getIntent().getIntExtra("item_id", 0);
    location = getIntent().getIntExtra("location", 0);
    
    // Holds one item id per copy equipped elsewhere, so duplicates are counted. For example, [7,
    // 7, 9] becomes {7: 2, 9: 1}.
    List<Integer> itemsInOtherRooms = (List<Integer>) getIntent().getSerializableExtra("items_in_other_rooms");

    disabledItemCounts = new HashMap<Integer, Integer>();
    for (int i : itemsInOtherRooms) {
      if (!disabledItemCounts.containsKey(i)) disabledItemCounts.put(i,0);
      disabledItemCounts.put(i, disabledItemCounts.get(i) + 1);
    }

    // newEquipmentSet must be set here, before the adapter exists, because getView reads it.
    displayItem = core.techTree.getItem(itemId);
    newEquipmentSet = core.accountStore.getInventory().getNewEquipmentForSlot(location, 1);
    setContentViewWithBareActionBarShell(R.layout.equipment_items_list);

    setTitle(displayItem.name);

    // Without a base id there is no family to list, so an alert closes the screen and the rest of
    // setup is skipped.
    if (displayItem.baseId == null) {
      ActivityUtils.showAlertDialog(this, "This Item is not upgradable.", new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          finish();
        }
      });

      return;
    }

    View headerView = getLayoutInflater().inflate(R.layout.equipment_items_list_header, null);

    ImageView itemImage = headerView.findViewById(R.id.item_image);
    TextView itemNameView = (MagicTextView) headerView.findViewById(R.id.item_name);
    TextView itemDescription = (MagicTextView) headerView.findViewById(R.id.item_description);
    TextView itemCount = (MagicTextView) headerView.findViewById(R.id.item_count);

    itemNameView.setText(displayItem.name);
    itemDescription.setText(displayItem.getDescription());

    core.mediaStore.fetchItemImage(displayItem.baseId, false, itemImage);

    equipmentList.addHeaderView(headerView);

    // Cleared so that a repeated onLogin does not add rows twice.
    ownedItems.clear();
    equippedItemId = -1;

    // Unowned items, and items with a count of zero or less, add no rows.
    for (Item item : core.techTree.getItemsWithBaseId(displayItem.baseId)) {
      PlayerItem playerItem = core.accountStore.getInventory().getItem(item.id);

      if (playerItem == null || playerItem.getCount() <= 0)
        continue;

      // The first offset copies are flagged as used elsewhere. For example, a count of 3 with
      // offset 1 gives rank 0 used elsewhere and ranks 1 and 2 free.
      int offset = 0;
      if (disabledItemCounts.containsKey(item.id)) {
        offset = disabledItemCounts.get(item.id);
      }

      for (int i = 0; i < offset; i++) {
        ownedItems.add(new ItemInstance(item, i, true));
      }

      for (int i = offset; i < playerItem.getCount(); i++) {
        ownedItems.add(new ItemInstance(item, i, false));
      }

      // If several items in the family list this location, the last one scanned wins.
      for (int loc : playerItem.getEquippedLocations()) {
        if (loc == location) equippedItemId = item.id;
      }
    }

    // With nothing owned, there is nothing to show, so the activity is closed.
    if (ownedItems.size() == 0) {
      finish();
    }
    itemCount.setText("YOU OWN " + String.valueOf(ownedItems.size()) + " OF THIS ITEM");

    // The adapter constructor sorts ownedItems and puts the equipped copy first.
    equipmentList.setAdapter(new EquipmentListAdapter(this, R.layout.equipment_list_item, ownedItems));

    // Updates the local slot record first, then reports the checked time to the server for world 1
    // without a callback.
    fakeUpdateLocationLatest(location);
    core.userManager.updateEquipmentLocationCheckedTime(1, location, null);

    // show the tutorial dialogue while the furniture tutorial (3) is in state 2
    if (MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.FURNITURE) == FurnitureQuestline.FURNITURE_FIRST_CRAFTING) {
      tutorialDialogueView.setAvatar(ata.squid.common.R.drawable.npc_kiran_tuto_stroke);
      tutorialDialogueView.clearSpeechContent();
      tutorialDialogueView.setSpeechTitle("Kiran");
      tutorialDialogueView.addSpeechContent(getResources().getString(R.string.tutorial_furniture_kiran_crafting));
      // When the dialogue's click animation begins, a bouncing arrow is shown.
      tutorialDialogueView.viewListener = new TutorialDialogueView.TutorialDialogueViewListener() {
        @Override
        public void beginningOfScreenClickAnimation() {
          tutorialArrow.setVisibility(View.VISIBLE);
          Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tutorial_button_up_down);
          tutorialArrow.startAnimation(anim);
        }
      };
      tutorialDialogueView.start();
    }
  }

  /**
   * Builds a slot record for world 1 at the given location, with lastChecked set to the newest
   * equip modification time there, and stores it in the local inventory.
   */
  public void fakeUpdateLocationLatest(int location) {
    long latestEquipTime = core.accountStore.inventory.getMostRecentModifiedEquipTime(1, location);
    EquipmentSlot equipmentSlot = new EquipmentSlot();
    equipmentSlot.lastChecked = latestEquipTime;
    equipmentSlot.world = 1;
    equipmentSlot.location = location;
    core.accountStore.getInventory().updateEquipmentLocationLatest(equipmentSlot);
  }

  /**
   * Hamburger menu handlers: each plays the button effect and then navigates.
   */
  public void onPetsButtonClicked(View v) {
    hamburgerMenuButtonClickEffect(v);
    showOwnPets(this);
  }

  public void onRoomButtonClicked(View v) {
    hamburgerMenuButtonClickEffect(v);
    showRoom(this);
  }
}
