/*
 * Shows an item after an upgrade. It takes item_id from the intent, looks up the item in the tech
 * tree and shows its image, name, level and strength and intelligence boosts over a sparkling
 * layout. The button closes the screen.
 */
package ata.squid.pimd.room;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ata.common.SparkleLayout;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;

import com.qwerjk.better_text.MagicTextView;

public class EquipmentUpgradeCompleteActivity extends BaseActivity implements ActivityNavigator {

  @Injector.InjectView(R.id.equipment_image)
  private ImageView equipmentImage;

  @Injector.InjectView(R.id.current_equipment_level)
  private MagicTextView currentLevel;
  @Injector.InjectView(R.id.equipment_name)
  private MagicTextView equipmentName;
  @Injector.InjectView(R.id.equipment_current_strength)
  private MagicTextView currentStrength;
  @Injector.InjectView(R.id.equipment_current_intelligence)
  private MagicTextView currentIntelligence;

  @Injector.InjectView(R.id.sparkle_layout)
  private SparkleLayout sparkleLayout;
  @Injector.InjectView(R.id.upgrade_complete_button_frame)
  private FrameLayout buttonFrame;

  @Override
  public void onLogin() throws RemoteClient.FriendlyException {
    // A missing extra defaults to 0, and the item found for that id is used without a null check.
    int itemId = getIntent().getIntExtra("item_id", 0);
    Item item = core.techTree.getItem(itemId);

    setContentViewWithActionBarShell(R.layout.equipment_upgrade_complete);
    core.mediaStore.fetchItemImage(item.baseId, false, equipmentImage);

    equipmentName.setText(item.name);
    // If the level is null, %d prints "null".
    currentLevel.setText(String.format("Level %d", item.level));

    // Boosts are cast to int and formatted the same way as the list rows, with "%" added for
    // percentage items.
    if (!item.isPercentage) {
      currentStrength.setText("+" + TunaUtility.formatDecimal((int) item.attack));
      currentIntelligence.setText("+" + TunaUtility.formatDecimal((int) item.spyAttack));
    } else {
      currentStrength.setText("+" + TunaUtility.formatDecimal((int) item.attack) + "%");
      currentIntelligence.setText("+" + TunaUtility.formatDecimal((int) item.spyAttack) + "%");
    }

    // Sparkling stays on for as long as the screen is open. Nothing here turns it off.
    sparkleLayout.setSparkling(true);

    buttonFrame.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  /**
   * Hamburger menu handlers, the same as on the list screen.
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
