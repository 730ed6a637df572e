/*
 * Shows a popup for one kingdom building with its image, tier, stars, attack, spy attack and
 * accumulated value, plus upgrade and sell actions. onLogin takes the world and land slot from the
 * intent extras. It reads the building from the player's own property, or, when "is_own" is false,
 * builds it from the id, level and unit count in the extras and hides both actions. A successful
 * upgrade returns RESULT_UPGRADED with the land id, and sell opens KingdomBuyTiredBuildingActivity
 * with the value and tier worked out here. Next-level differences appear only when the tech tree
 * has stats for the level above the current one.
 */
package ata.squid.pimd.kingdom;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.Building;
import ata.squid.core.models.tech_tree.BuildingStats;
import ata.squid.core.stores.MediaStore;
import ata.squid.pimd.R;
import ata.squid.pimd.widget.ThreeStarView;

import com.qwerjk.better_text.MagicTextView;

public class KingdomBuildingInfoActivity extends BaseActivity {

  /**
   * Result codes passed back to the caller through setResult; the upgrade success path returns
   * RESULT_UPGRADED with "land_id" in the result intent.
   */
  public static final int RESULT_REFUND = 1;
  public static final int RESULT_UPGRADED = 2;

  /**
   * Analytics event names, each logged with the params bundle built in onLogin.
   */
  private static final String FIREBASE_UPGRADE_BUILDING_SUCCESS_TAG = "ANDROID_UPGRADE_BUILDING_SUCCESS";
  private static final String FIREBASE_UPGRADE_BUILDING_FAIL_TAG = "ANDROID_UPGRADE_BUILDING_FAIL";
  private static final String FIREBASE_DESTROY_BUILDING_SUCCESS_TAG = "ANDROID_EVICT_BUILDING";

  /**
   * Set in onLogin; if it stays null, the activity finishes before any view is filled.
   */
  protected Building building;

  private ImageView close;
  /**
   * Total value of the building, computed in onLogin and read later by the sell click listener.
   */
  private long currentValue = 0L;
  /**
   * Tier from the level-1 stats; the sell action passes tier - 1 as "truncate_before".
   */
  private int tier;

  @Override
  public void onLogin() throws RemoteClient.FriendlyException {
    setContentView(R.layout.kingdom_building_info);

    // A tap on the background and a tap on the close button both go through the back dispatcher,
    // so they close the popup the same way Back does.
    findViewById(R.id.kingdom_info_background).setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          getOnBackPressedDispatcher().onBackPressed();
        }
      }
    );

    findViewById(R.id.fragment_close).setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          getOnBackPressedDispatcher().onBackPressed();
        }
      }
    );

    final int world = getIntent().getExtras().getInt("world");
    final long landId = getIntent().getExtras().getLong("land_id");

    // "is_own" defaults to true, so a caller that omits it gets the player's own slot; an empty
    // slot can yield null, which the check below handles.
    if (getIntent().getBooleanExtra("is_own", true)) {
      building = core.accountStore.getProperty().getWorld(world).getLandSlot(landId).getBuilding();
    } else {
      // Missing extras default to 0.
      int buildingId = getIntent().getIntExtra("building_id", 0);
      int level = getIntent().getIntExtra("level", 0);
      int unitCount = getIntent().getIntExtra("unit_count", 0);
      building = new Building(core.techTree.getBuilding(buildingId), level, unitCount);

      // INVISIBLE rather than GONE, so the hidden buttons still take up their layout space.
      findViewById(R.id.kingdom_info_upgrade).setVisibility(View.INVISIBLE);
      findViewById(R.id.kingdom_info_sell).setVisibility(View.INVISIBLE);
    }

    if (building == null) {
      finish();
    } else {
      final Bundle params = new Bundle();
      params.putInt("building_id", building.getId());
      // The upgrade target is one level above the current level.
      params.putInt("level", building.getLevel() + 1);
      // Location is log2 of the land id, rounded; for example a land id of 8 gives 3.
      params.putInt("location", (int) Math.round(Math.log(landId) / Math.log(2)));

      findViewById(R.id.kingdom_info_upgrade).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Requests the next level; onFailure keeps the superclass handling and then logs the
            // event and shows a toast.
            core.purchaseManager.upgradeBuilding(
              building.getLevel() + 1,
              world,
              landId,
              new ProgressCallbackPointsStoreFailure<Void>(ActivityUtils.tr(R.string.kingdom_upgrading)) {
                @Override
                public void onFailure(RemoteClient.Failure e) {
                  super.onFailure(e);
                  core.firebaseAnalytics.logEvent(FIREBASE_UPGRADE_BUILDING_FAIL_TAG, params);
                  ActivityUtils.makeToast(KingdomBuildingInfoActivity.this, "Upgrade Failed", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResult(Void e) throws RemoteClient.FriendlyException {
                  core.firebaseAnalytics.logEvent(FIREBASE_UPGRADE_BUILDING_SUCCESS_TAG, params);
                  Intent intent = new Intent();
                  intent.putExtra("land_id", landId);
                  setResult(RESULT_UPGRADED, intent);
                  finish();
                  // Passing zero animations suppresses the closing transition.
                  overridePendingTransition(0, 0);
                }
              });
          }
        }
      );

      // The stats map is keyed by level, starting at 1.
      BuildingStats stats = building.getBuilding().stats.get(building.getLevel());
      // A null tier in the level-1 stats is shown as tier 0.
      tier = building.getBuilding().stats.get(1).tier == null ? 0 : building.getBuilding().stats.get(1).tier;

      findTextViewById(R.id.kingdom_info_lvl_name).setText(String.format("Tier %d", tier));
      ((ThreeStarView) findViewById(R.id.level_stars)).setStarNum(building.getLevel() - 1);

      // Attack is the base value plus per-unit attack times the unit cap; for example 100 + 5 × 10
      // = 150.
      long currentAttack = stats.attack + (stats.unitAttack * stats.unitCap);
      long currentSpyAttack = stats.spyAttack + (stats.unitSpyAttack * stats.unitCap);

      // Value is 20% of the level-1 cost plus the full cost of each later level up to the current
      // one. For example, costs 1000, 500 and 800 at level 3 give 200 + 500 + 800 = 1500. The cast
      // truncates any fraction.
      currentValue = 0L;
      for (int i = 1; i <= building.getLevel(); i++) {
        BuildingStats buildingStats = building.getBuilding().stats.get(i);
        if (i == 1) {
          currentValue += (long) ((double) buildingStats.cost * 0.20);
        } else {
          currentValue += buildingStats.cost;
        }
      }

      // Sell opens the trade screen in "is_trade" mode, reusing the sell button's text as its
      // title.
      findViewById(R.id.kingdom_info_sell).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Intent intent = new Intent(getBaseContext(), KingdomBuyTiredBuildingActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("world_id", world);
            bundle.putLong("location_id", landId);
            bundle.putLong("value", currentValue);
            bundle.putInt("truncate_before", tier - 1);
            bundle.putInt("level", building.getLevel());
            bundle.putInt("building_id", building.getId());
            bundle.putBoolean("is_trade", true);
            bundle.putString("title", ((MagicTextView) findViewById(R.id.kingdom_info_sell)).getText().toString());
            intent.putExtras(bundle);
            startActivity(intent);
          }
        }
      );

      if (building != null) {
        core.mediaStore.fetchBuildingImage(building, MediaStore.ImageModifier.NONE, findImageViewById(R.id.kingdom_info_img));
      }
      findTextViewById(R.id.kingdom_info_name).setText(building.getBuilding().name);
      findTextViewById(R.id.kingdom_info_description).setText(building.getBuilding().description);
      findTextViewById(R.id.kingdom_info_attack).setText(TunaUtility.formatDecimal(currentAttack));
      findTextViewById(R.id.kingdom_info_spy_attack).setText(TunaUtility.formatDecimal(currentSpyAttack));
      findTextViewById(R.id.kingdom_info_value).setText("$ " + TunaUtility.formatDecimal(currentValue));

      // Stays true when the tech tree has no stats for the next level. In that case the difference
      // views are removed, the upgrade button is disabled and its padding is cleared.
      boolean hideNextLevel = true;
      if (building.getBuilding().stats.containsKey(building.getLevel() + 1)) {
        stats = building.getBuilding().stats.get(building.getLevel() + 1);
        long nextAttack = stats.attack + (stats.unitAttack * stats.unitCap);
        long nextSpyAttack = stats.spyAttack + (stats.unitSpyAttack * stats.unitCap);

        findTextViewById(R.id.kingdom_info_attack_diff).setText("+ " + TunaUtility.formatDecimal(nextAttack - currentAttack));
        findTextViewById(R.id.kingdom_info_spy_attack_diff).setText("+ " + TunaUtility.formatDecimal(nextSpyAttack - currentSpyAttack));
        // The value difference equals the next level's full cost, matching how each level after
        // the first adds its full cost to currentValue.
        findTextViewById(R.id.kingdom_info_value_diff).setText("+ " + TunaUtility.formatDecimal(stats.cost));
        findTextViewById(R.id.kingdom_info_upgrade_cost).setText(TunaUtility.formatDecimal(stats.cost));

        hideNextLevel = false;
      }

      int visibility = (hideNextLevel ? View.GONE : View.VISIBLE);
      findViewById(R.id.kingdom_info_icon_cash).setVisibility(visibility);
      findViewById(R.id.kingdom_info_upgrade_cost).setVisibility(visibility);
      findViewById(R.id.kingdom_info_attack_diff).setVisibility(visibility);
      findViewById(R.id.kingdom_info_spy_attack_diff).setVisibility(visibility);
      findViewById(R.id.kingdom_info_icon_up_strength).setVisibility(visibility);
      findViewById(R.id.kingdom_info_icon_up_intelligence).setVisibility(visibility);
      findViewById(R.id.kingdom_info_value_diff).setVisibility(visibility);
      findViewById(R.id.kingdom_info_icon_up_value).setVisibility(visibility);
      findViewById(R.id.kingdom_info_upgrade).setEnabled(!hideNextLevel);

      if (hideNextLevel) {
        findViewById(R.id.kingdom_info_upgrade).setPadding(0, 0, 0, 0);
      }
    }
  }

  /**
   * Takes a View so it fits a click-handler signature; it finishes without setting a result.
   */
  public void closePopup(View view) {
    finish();
  }
}
