/*
 * Dialog version of the kingdom building info screen: it shows a building's image, name and
 * description, and offers upgrade and sell actions that report success to a
 * KingdomBuildingInfoListener. Arguments decide the source of the building: the player's land slot
 * when ARG_IS_OWN is true, or a building built from ID, level and unit count otherwise. In the
 * second case both buttons are removed. onViewCreated caches the views, and onStart needs them to
 * resolve the building and then call onBuilding. onBuilding binds the buttons to onUpgradeClicked
 * and onSellClicked, which subclasses may override. Each action confirms in a dialog, calls the
 * purchase manager with a progress callback from the host BaseActivity, and on success notifies
 * the listener and dismisses.
 */
package ata.squid.common.kingdom;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseDialogFragment;
import ata.squid.common.R;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.Building;
import ata.squid.core.stores.MediaStore;

import java.util.Objects;

/**
 * Displays info about buildings in kingdom
 */
public class KingdomBuildingInfoCommonFragment extends BaseDialogFragment {

    /**
     * Bundle keys read in onStart. World and land ID are only read on the own path.
     */
    protected static final String ARG_WORLD = "world";
    protected static final String ARG_LAND_ID = "land_id";
    protected static final String ARG_IS_OWN = "is_own";
    protected static final String ARG_BUILDING_ID = "building_id";
    protected static final String ARG_LEVEL = "level";
    protected static final String ARG_UNIT_COUNT = "unit_count";

    public static final int RESULT_REFUND = 1;
    public static final int RESULT_UPGRADED = 2;

    protected View upgradeButton;
    protected View sellButton;
    protected ImageView kingdomAvatar;
    protected TextView name;
    protected TextView description;

    /**
     * Given by the protected constructor or taken from the host activity in onCreate. Used only in
     * the success callbacks.
     */
    protected KingdomBuildingInfoCommonFragment.KingdomBuildingInfoListener listener;

    protected Building building;

    /**
     * Public and empty, so the system can recreate the fragment; a recreated instance takes its
     * listener from the host activity when that activity implements the listener.
     */
    public KingdomBuildingInfoCommonFragment() {

    }

    /**
     * Passes the listener directly. After the system recreates the fragment, this value is gone,
     * so onCreate falls back to the activity.
     */
    protected KingdomBuildingInfoCommonFragment(KingdomBuildingInfoListener listener) {
        this();
        this.listener = listener;
    }

    public interface KingdomBuildingInfoListener {
        void onBuildingUpgraded(Building building, int world, long landId);
        void onRefundIssued(Building building, int world, long landId, long refundAmount);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is only used when no listener was passed in, so an explicitly given
        // listener wins.
        if (listener == null && getActivity() instanceof KingdomBuildingInfoListener) {
            listener = (KingdomBuildingInfoListener) getActivity();
        }

        // STYLE_NO_TITLE removes the dialog's title bar. Theme 0 keeps the default theme for that
        // style.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view itself.
        return inflater.inflate(R.layout.kingdom_building_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        upgradeButton = view.findViewById(R.id.kingdom_info_upgrade);
        sellButton = view.findViewById(R.id.kingdom_info_sell);
        kingdomAvatar = (ImageView)view.findViewById(R.id.kingdom_info_img);
        name = (TextView)view.findViewById(R.id.kingdom_info_name);
        description = (TextView)view.findViewById(R.id.kingdom_info_description);
    }

    /**
     * Runs on every start, so the building is re-read from the land slot and the buttons are
     * rebound each time the dialog returns to the foreground. The views cached in onViewCreated
     * must already exist.
     */
    @Override
    public void onStart() {
        super.onStart();

        final int world;
        final long landId;

        // Defaults to false here, unlike the activity, so missing arguments show a read-only
        // building.
        if (getArguments().getBoolean(ARG_IS_OWN, false)) {
            world = getArguments().getInt(ARG_WORLD);
            landId = getArguments().getLong(ARG_LAND_ID);

            building = core.accountStore.getProperty().getWorld(world).getLandSlot(landId).getBuilding();
        } else {
            // Zeros are passed to onBuilding. With both buttons gone, no upgrade or sale can use
            // them.
            world = 0;
            landId = 0L;

            int buildingId = getArguments().getInt(ARG_BUILDING_ID);
            int level = getArguments().getInt(ARG_LEVEL);
            int unitCount = getArguments().getInt(ARG_UNIT_COUNT);

            building = new Building(core.techTree.getBuilding(buildingId), level, unitCount);
            // GONE also removes the buttons' layout space.
            upgradeButton.setVisibility(View.GONE);
            sellButton.setVisibility(View.GONE);
        }

        if (building == null) {
            // An own land slot with no building closes the dialog without binding anything.
            dismiss();
        } else {
            onBuilding(building, world, landId);
        }

    }

    /**
     * World and land ID are captured in the listeners, so each click acts on the slot resolved in
     * onStart.
     */
    public void onBuilding(final Building building, final int world, final long landId) {
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUpgradeClicked(building, world, landId);
            }
        });

        //Sell building confirmation dialog
        sellButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSellClicked(world, landId);
            }
        });

        //Inflating building info
        if (building != null) {
            core.mediaStore.fetchBuildingImage(building, MediaStore.ImageModifier.NONE, kingdomAvatar);
            name.setText(building.getBuilding().name);
            description.setText(building.getBuilding().description);
        }
    }

    protected void onUpgradeClicked(final Building building, final int world, final long landId) {
        // The confirmation text shows the cost from the stats entry at level + 1. For example, a
        // level 4 building shows entry 5's cost.
        ActivityUtils.showConfirmationDialog(getActivity(),
                ActivityUtils.tr(R.string.kingdom_upgrade_confirm,
                        TunaUtility.formatDecimal(building.getBuilding().stats.get(building.getLevel() + 1).cost)),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a purchase manager, the dialog just closes and no request is
                        // sent.
                        if (core.purchaseManager == null) {
                            dismiss();
                            return;
                        }
                        core.purchaseManager.upgradeBuilding(building.getLevel() + 1, world, landId,
                                Objects.requireNonNull(getBaseActivity()).new ProgressCallbackPointsStoreFailure<Void>(ActivityUtils.tr(R.string.kingdom_upgrading)) {
                                    @Override
                                    public void onFailure(RemoteClient.Failure failure) {
                                        super.onFailure(failure);
                                        ActivityUtils.makeToast(getActivity(),
                                                "Upgrade Failed", Toast.LENGTH_SHORT).show();
                                    }
                                    @Override
                                    protected void onResult(Void nothing) throws RemoteClient.FriendlyException {
                                        // The listener is notified before dismissing, while the
                                        // fragment is still attached.
                                        listener.onBuildingUpgraded(building, world, landId);
                                        dismiss();
                                    }
                                });
                    }
                });
    }

    protected void onSellClicked(final int world, final long landId) {
        ActivityUtils.showConfirmationDialog(getActivity(),
                ActivityUtils.tr(R.string.kingdom_refund_warning), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sells the building in this slot. The Long passed to onResult is the refund
                // amount.
                core.purchaseManager.razeBuilding(world, landId, Objects.requireNonNull(getBaseActivity()).new ProgressCallback<Long>(ActivityUtils.tr(R.string.kingdom_selling)) {
                    @Override
                    protected void onResult(Long refundAmount) throws RemoteClient.FriendlyException {
                        // Passes the fragment's building field, because this method has no
                        // building parameter.
                        listener.onRefundIssued(building, world, landId, refundAmount);
                        dismiss();
                    }
                });
            }
        });
    }

}
