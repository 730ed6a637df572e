/*
 * Shows one kingdom building's image, name and description, and lets the player upgrade or sell it
 * through confirmation dialogs. The subclass opens it with intent extras: with "is_own" set (the
 * default), the building comes from the account's land slot at "world" and "land_id"; otherwise a
 * building is built from "building_id", "level" and "unit_count", and both action buttons are
 * hidden. An upgrade or sale goes through the purchase manager. On success the activity finishes
 * with a result code for the caller.
 */
package ata.squid.common.kingdom;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.Building;
import ata.squid.core.stores.MediaStore;

/**
 *Displays info about buildings in kingdom
 */
abstract public class KingdomBuildingInfoCommonActivity extends BaseActivity {

    /**
     * Result codes passed to setResult. Value 1 avoids RESULT_OK (-1) and RESULT_CANCELED (0); a
     * refund result also carries "refund_amount".
     */
    public static final int RESULT_REFUND = 1;
    public static final int RESULT_UPGRADED = 2;

    /**
     * Set from the own land slot or from intent extras in onLogin; read later by the click
     * handlers and hasNextLevel.
     */
    protected Building building;

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentView(R.layout.kingdom_building_info);

        final int world = getIntent().getExtras().getInt("world");
        final long landId = getIntent().getExtras().getLong("land_id");

        // Defaults to true, so an intent without "is_own" is treated as the player's own building.
        if (getIntent().getBooleanExtra("is_own", true)) {
            building = core.accountStore.getProperty().getWorld(world).getLandSlot(landId).getBuilding();
        } else {
            int buildingId = getIntent().getIntExtra("building_id", 0);
            int level = getIntent().getIntExtra("level", 0);
            int unitCount = getIntent().getIntExtra("unit_count", 0);
            building = new Building(core.techTree.getBuilding(buildingId), level, unitCount);
            // INVISIBLE keeps the buttons' layout space, unlike GONE.
            findViewById(R.id.kingdom_info_upgrade).setVisibility(View.INVISIBLE);
            findViewById(R.id.kingdom_info_sell).setVisibility(View.INVISIBLE);
        }

        // An own land slot with no building closes the screen before any listener is attached.
        if (building == null) {
            finish();
            return;
        }

        //Upgrade building confirmation dialog
        findViewById(R.id.kingdom_info_upgrade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked before the dialog is built, because the dialog text looks up the cost at
                // level + 1.
                if (!hasNextLevel()) {
                    ActivityUtils.makeToast(KingdomBuildingInfoCommonActivity.this,
                            "Building is already at max level", Toast.LENGTH_SHORT).show();
                    return;
                }
                ActivityUtils.showConfirmationDialog(KingdomBuildingInfoCommonActivity.this,
                        ActivityUtils.tr(R.string.kingdom_upgrade_confirm,
                                TunaUtility.formatDecimal(building.getBuilding().stats.get(building.getLevel() + 1).cost)),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Requests the target level (current + 1) for this world and land
                                // slot.
                                core.purchaseManager.upgradeBuilding(building.getLevel() + 1, world, landId, new ProgressCallbackPointsStoreFailure<Void>(ActivityUtils.tr(R.string.kingdom_upgrading)) {
                                    @Override
                                    public void onFailure(RemoteClient.Failure failure) {
                                        // Base failure handling runs first, then the toast is
                                        // added on top.
                                        super.onFailure(failure);
                                        ActivityUtils.makeToast(KingdomBuildingInfoCommonActivity.this,
                                                "Upgrade Failed", Toast.LENGTH_SHORT).show();
                                    }
                                    @Override
                                    protected void onResult(Void nothing) throws RemoteClient.FriendlyException {
                                        // Carries no data intent; the caller must re-read the
                                        // building state itself.
                                        setResult(RESULT_UPGRADED);
                                        finish();
                                    }
                                });
                            }
                        });
            }
        });

        //Sell building confirmation dialog
        findViewById(R.id.kingdom_info_sell).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtils.showConfirmationDialog(KingdomBuildingInfoCommonActivity.this,
                        ActivityUtils.tr(R.string.kingdom_refund_warning), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                core.purchaseManager.razeBuilding(world, landId, new ProgressCallback<Long>(ActivityUtils.tr(R.string.kingdom_selling)) {
                                    @Override
                                    protected void onResult(Long refundAmount) throws RemoteClient.FriendlyException {
                                        // Reuses the launching intent as the result, so the caller
                                        // also gets back "world" and "land_id" next to the refund.
                                        Intent result = getIntent();
                                        result.putExtra("refund_amount", refundAmount);
                                        setResult(RESULT_REFUND, result);
                                        finish();
                                    }
                                });
                            }
                        });
            }
        });

        //Inflating building info
        if (building != null) {
            core.mediaStore.fetchBuildingImage(building, MediaStore.ImageModifier.NONE, findImageViewById(R.id.kingdom_info_img));
        }
        findTextViewById(R.id.kingdom_info_name).setText(building.getBuilding().name);
        findTextViewById(R.id.kingdom_info_description).setText(building.getBuilding().description);
    }

    /**
     * A missing stats entry means the building is at max level, whether get returns null or throws
     * IndexOutOfBoundsException.
     */
    private boolean hasNextLevel() {
        try {
            return building.getBuilding().stats.get(building.getLevel() + 1) != null;
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

}
