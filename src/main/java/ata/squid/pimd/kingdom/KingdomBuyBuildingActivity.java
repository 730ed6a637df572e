/*
 * Lists the buildings that can be placed on one land slot, in the tech tree's HYBRID order for the
 * current world. Unlocked rows show cost, attack, spy attack and a build button; locked rows show
 * the achievement text needed to unlock them. Build asks for confirmation with the building's
 * description, then calls purchaseManager.buyBuilding, and on success sets RESULT_FIRST_USER and
 * finishes. onLogin must set world and location before creating the adapter, because the adapter's
 * field initializer reads world.
 */
package ata.squid.pimd.kingdom;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.HeterogeneousAdapter;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.kingdom.KingdomBuyBuildingCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.tech_tree.Building;
import ata.squid.core.models.tech_tree.BuildingStats;
import ata.squid.core.stores.MediaStore;
import ata.squid.pimd.R;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

public class KingdomBuyBuildingActivity extends KingdomBuyBuildingCommonActivity {

  private static final String FIREBASE_BUY_BUILDING_FAIL_TAG =
      "ANDROID_BUY_BUILDING_FAIL";
  private static final String FIREBASE_BUY_BUILDING_SUCCESS_TAG =
      "ANDROID_BUY_BUILDING_SUCCESS";

  @Injector.InjectView(value = R.id.kingdom_buy_building_list, saveState = true)
  public ListView buildingList;

  /**
   * Read from the intent extras in onLogin; world picks the adapter's building list, and both
   * values go to the purchase call.
   */
  private int world;
  private long location;

  @Override
  public void onLogin() {
    setContentView(R.layout.kingdom_buy_building);

    world = getIntent().getExtras().getInt("world");
    location = getIntent().getExtras().getLong("land_id");

    buildingList.setAdapter(new BuildingAdapter());

    findViewById(R.id.kingdom_buy_building_background).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            getOnBackPressedDispatcher().onBackPressed();
          }
        }
    );
  }

  /**
   * Two row types, unlocked and locked. Rows come from the buildings field rather than the empty
   * list given to the superclass, which is why getCount and getItem are overridden.
   */
  public class BuildingAdapter extends
      HeterogeneousAdapter<ViewHolder, Building> {
    /**
     * Highest level-1 blended attack and spy attack among unlocked buildings, fixed when the
     * adapter is built.
     */
    private final long maxAttack;
    private final long maxSpyAttack;

    public final ImmutableList<Building> buildings = core.techTree
        .getBuildingsForSortType(Building.SortType.HYBRID, world);

    public BuildingAdapter() {
      // The layout array and the holder-class array are paired by index: item layout with
      // ViewHolderUnlocked, locked layout with ViewHolderLocked.
      super(
          KingdomBuyBuildingActivity.this,
          new int[] {R.layout.kingdom_buy_building_item,
              R.layout.kingdom_buy_building_item_locked},
          new Class[] {ViewHolderUnlocked.class, ViewHolderLocked.class},
          Lists.<Building>newArrayList());

      // Locals shadow the final fields so the loop can update them, and they are copied into the
      // fields once at the end.
      long maxAttack = 0;
      long maxSpyAttack = 0;
      for (Building b : buildings) {
        if (isItemUnlocked(b)) {
          // Only level-1 stats are compared, since a purchased building starts at level 1.
          BuildingStats stats = b.stats.get(1);
          if (stats.getBlendedAttack() > maxAttack) {
            maxAttack = stats.getBlendedAttack();
          }
          if (stats.getBlendedSpyAttack() > maxSpyAttack) {
            maxSpyAttack = stats.getBlendedSpyAttack();
          }
        }
      }

      this.maxAttack = maxAttack;
      this.maxSpyAttack = maxSpyAttack;
    }

    @Override
    public int getCount() {
      return buildings.size();
    }

    @Override
    public Class<? extends ViewHolder> getViewType(int position) {
      // Uses the same unlock test as bindView, so the holder class picked here matches the cast
      // made there.
      return isItemUnlocked(getItem(position)) ? ViewHolderUnlocked.class
          : ViewHolderLocked.class;
    }

    /**
     * A building is unlocked when the player's level in the required achievement is at least the
     * required level; for example, player level 2 against a required level 3 is locked.
     */
    public boolean isItemUnlocked(Building b) {
      final BuildingStats stats = b.stats.get(1);

      return (core.accountStore.getAccolades()
          .getAchievementLevel(stats.unlockAchievementId)
          >= stats.unlockAchievementLevel);
    }

    @Override
    public void bindView(int position, final Building b, View convertView,
        ViewGroup parent, ViewHolder holder) {
      // A temporary player building at level 1 with 0 units, used to fetch the thumbnail and read
      // the level-1 stats.
      final ata.squid.core.models.player.Building tempBuilding = new
          ata.squid.core.models.player.Building(b, 1, 0);
      BuildingStats stats = tempBuilding.getBuilding().stats.get(1);

      holder.name.setText(b.name);

      core.mediaStore.fetchBuildingImage(tempBuilding,
          MediaStore.ImageModifier.THUMBNAIL, holder.avatar);

      if (isItemUnlocked(b)) {
        ViewHolderUnlocked viewHolder = (ViewHolderUnlocked) holder;
        viewHolder.cost.setText(Utility.formatDecimal(stats.cost, true, true));
        viewHolder.attack.setText(TunaUtility.formatDecimal(
            stats.getBlendedAttack()));
        viewHolder.spyAttack.setText(TunaUtility.formatDecimal(
            stats.getBlendedSpyAttack()));

        viewHolder.buildButton.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                ActivityUtils
                    .showConfirmationDialog(
                        KingdomBuyBuildingActivity.this,
                        b.description,
                        new View.OnClickListener() {
                          @Override
                          public void onClick(View v) {
                            final Bundle params = new Bundle();
                            // Location is log2 of the land id rounded to an int, then stored as a
                            // long.
                            params.putLong(
                                "location",
                                (int) Math.round(Math.log(location) / Math.log(2)));
                            params.putLong("building_id", b.id);

                            core.purchaseManager.buyBuilding(
                                b.id,
                                world,
                                location,
                                new ProgressCallbackPointsStoreFailure<Void>(ActivityUtils.tr(R.string.kingdom_buying)) {
                                  @Override
                                  public void onFailure(RemoteClient.Failure e) {
                                    super.onFailure(e);
                                    core.firebaseAnalytics.logEvent(FIREBASE_BUY_BUILDING_FAIL_TAG,
                                        params);
                                  }

                                  @Override
                                  public void onResult(Void e) throws RemoteClient.FriendlyException {
                                    core.firebaseAnalytics.logEvent(
                                        FIREBASE_BUY_BUILDING_SUCCESS_TAG,
                                        params);
                                    // RESULT_FIRST_USER tells the caller that a building was
                                    // bought.
                                    setResult(Activity.RESULT_FIRST_USER);
                                    finish();
                                  }
                                });
                          }
                        },
                        "Move in " + b.name + "?");
              }
            });
      } else {
        ViewHolderLocked viewHolder = (ViewHolderLocked) holder;
        // The locked row shows the required achievement's description for the required level.
        viewHolder.unlock.setText(core.techTree
            .getAchievement(stats.unlockAchievementId)
            .levelDescriptions.get(stats.unlockAchievementLevel));
      }
    }

    @Override
    public Building getItem(int position) {
      return buildings.get(position);
    }

    @Override
    public long getItemId(int position) {
      // The row id is simply the position.
      return position;
    }

  }

  /**
   * Fields shared by both row layouts; the subclasses add the views that only their own layout
   * has.
   */
  public static class ViewHolder {

    @Injector.InjectView(R.id.kingdom_buy_building_item_name)
    public TextView name;
    @Injector.InjectView(R.id.kingdom_buy_building_item_avatar)
    public ImageView avatar;
  }

  public static class ViewHolderUnlocked extends ViewHolder {

    @Injector.InjectView(R.id.kingdom_buy_building_item_cost)
    public TextView cost;
    @Injector.InjectView(R.id.kingdom_buy_building_item_attack)
    public TextView attack;
    @Injector.InjectView(R.id.kingdom_buy_building_item_spy_attack)
    public TextView spyAttack;
    @Injector.InjectView(R.id.kingdom_buy_building_item_build)
    public Button buildButton;
  }

  public static class ViewHolderLocked extends ViewHolder {

    @Injector.InjectView(R.id.kingdom_buy_building_item_unlock)
    public TextView unlock;
  }
}
