/*
 * Draws a competitor's room with its equipment, either as a strip one third of the content height
 * or at full-screen scale. newInstance records the item map, scale and button choice both in
 * fields and in the fragment arguments, and onViewCreated reads them back so a re-created fragment
 * keeps them. updateView sizes the room, fills every configured equipment location and switches to
 * a backup image if an item image cannot be found. In the partial view an optional button opens
 * DormBattleFullScreenActivity with a copy of the item map.
 */
package ata.squid.pimd.competition;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActivityUtils;
import ata.squid.common.BaseFragment;
import ata.squid.pimd.R;
import ata.squid.pimd.room.EquipmentHelper;
import ata.squid.pimd.room.RoomUtility;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets up the correct view for the room display in the VS competitions
 */
public class DormBattleFragment extends BaseFragment {

  private RelativeLayout competitionRoom;
  private ImageView competitionBackupRoom;
  private Button fullScreenButton;
  /**
   * Maps equipment location type to item; locations missing here are drawn empty.
   */
  private Map<Integer, Integer> sourceEquipmentItemMap = new HashMap<>();
  private static final int PARTIAL_SCREEN_SCALE_FACTOR = 3;
  private static final String ARG_EQUIPMENT_ITEM_MAP = "equipment_item_map";
  private static final String ARG_SCALE_FACTOR = "scale_factor";
  private static final String ARG_HAS_FULL_SCREEN_BUTTON = "has_full_screen_button";

  private int scaleFactor;
  private boolean hasFullScreenButton;

  /**
   * Defaults for a fragment built without newInstance, such as one re-created by the system;
   * onViewCreated then overrides them from the arguments.
   */
  public DormBattleFragment() {
    scaleFactor = PARTIAL_SCREEN_SCALE_FACTOR;
    hasFullScreenButton = false;
  }

  @Override
  public CreationExtras getDefaultViewModelCreationExtras() {
    // Supplies empty extras in place of the default set, so view models created here receive no
    // creation extras from this fragment.
    return CreationExtras.Empty.INSTANCE;
  }

  public static DormBattleFragment newInstance(Map<Integer, Integer> equipmentItemMap, boolean fullScreen, boolean displayFullScreenButton) {
    DormBattleFragment dormBattleFragment = new DormBattleFragment();
    dormBattleFragment.sourceEquipmentItemMap = equipmentItemMap;
    // Full screen never shows the full-screen button, whatever displayFullScreenButton says.
    if (fullScreen) {
      dormBattleFragment.scaleFactor = RoomUtility.FULL_SCREEN_HEIGHT_SCALE;
    } else {
      dormBattleFragment.hasFullScreenButton = displayFullScreenButton;
      dormBattleFragment.scaleFactor = PARTIAL_SCREEN_SCALE_FACTOR;
    }
    Bundle args = new Bundle();
    // A HashMap copy is stored because bundle values must be Serializable and the caller's map may
    // be any Map.
    args.putSerializable(ARG_EQUIPMENT_ITEM_MAP, Maps.newHashMap(equipmentItemMap));
    args.putInt(ARG_SCALE_FACTOR, dormBattleFragment.scaleFactor);
    args.putBoolean(ARG_HAS_FULL_SCREEN_BUTTON, dormBattleFragment.hasFullScreenButton);
    dormBattleFragment.setArguments(args);
    return dormBattleFragment;
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.competition_dorm, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    Bundle args = getArguments();
    if (args != null) {
      @SuppressWarnings("unchecked")
      Map<Integer, Integer> savedMap = (Map<Integer, Integer>) args.getSerializable(ARG_EQUIPMENT_ITEM_MAP);
      if (savedMap != null) {
        sourceEquipmentItemMap = savedMap;
      }
      // Falls back to the current field values when a key is absent.
      scaleFactor = args.getInt(ARG_SCALE_FACTOR, scaleFactor);
      hasFullScreenButton = args.getBoolean(ARG_HAS_FULL_SCREEN_BUTTON, hasFullScreenButton);
    }
    competitionRoom = view.findViewById(R.id.competition_room);
    competitionBackupRoom = view.findViewById(R.id.competition_backup_room);
    fullScreenButton = view.findViewById(R.id.view_button);
    super.onViewCreated(view, savedInstanceState);

    // Show the button that opens the room in full screen
    if (hasFullScreenButton) {
      fullScreenButton.setVisibility(View.VISIBLE);
      fullScreenButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent roomIntent = new Intent(getActivity(), DormBattleFullScreenActivity.class);
          // Copied into a HashMap because DormBattleFullScreenActivity casts the extra back to
          // HashMap.
          roomIntent.putExtra(DormBattleFullScreenActivity.SOURCE_EQUIPMENT_ITEM_MAP_KEY, Maps.newHashMap(sourceEquipmentItemMap));
          startActivity(roomIntent);
        }
      });
    }
  }

  @Override
  public void updateView() {
    DisplayMetrics displaymetrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    // Height is the window's content area, not the whole display.
    int layoutHeightPixels = ActivityUtils.getDisplayContentHeightPixels(displaymetrics, getActivity().findViewById(android.R.id.content));
    int layoutWidthPixels =  displaymetrics.widthPixels;
    if (scaleFactor == RoomUtility.FULL_SCREEN_HEIGHT_SCALE) {
      layoutWidthPixels *= RoomUtility.FULL_SCREEN_WIDTH_SCALE; // display full width
    }

    // Set room boundaries
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layoutWidthPixels, layoutHeightPixels / scaleFactor);
    // With the partial factor of 3 and 1800 px of content, the room is 600 px high.
    competitionRoom.setLayoutParams(params);
    if (scaleFactor == PARTIAL_SCREEN_SCALE_FACTOR) {
      // Set top padding to pull room down so equipment is visible
      competitionRoom.setPadding(0, - layoutHeightPixels / scaleFactor, 0, 0);
    }

    // Show equipment items
    float imageScale = RoomUtility.getContentScale(displaymetrics);
    float scalePixels = RoomUtility.getContentScalePixels(displaymetrics);

    // Image and pixel scales are divided by the same factor as the height, so items shrink to a
    // third in the partial view.
    EquipmentHelper equipmentHelper = new EquipmentHelper(
        competitionRoom,
        getActivity(),
        imageScale / scaleFactor,
        scalePixels / scaleFactor,
        displaymetrics);

    Map<Integer, Integer> equipmentItemMap = new HashMap<>(); // Kept at 0 for empty locations
    // Every location in the tech tree config is drawn even with no source item, and source entries
    // for locations outside the config are ignored.
    for (int locationType : core.techTree.getEquipmentLocationConfigs().keySet()){
      equipmentItemMap.put(locationType, 0);

      // Use the source item where one is set (this will replace the default 0 above)
      if (sourceEquipmentItemMap.containsKey(locationType)) {
        equipmentItemMap.put(locationType, sourceEquipmentItemMap.get(locationType));
      }
    }

    Runnable emptySuccessAction = () -> {
    };

    // Any single missing image hides the whole room and shows the backup image instead.
    Runnable imageNotFoundAction = () -> {
      competitionRoom.setVisibility(View.GONE);
      competitionBackupRoom.setVisibility(View.VISIBLE);
    };

    for (int locationType : equipmentItemMap.keySet()) {
      equipmentHelper.setEquipmentImage(
          equipmentItemMap.get(locationType),
          locationType,
          emptySuccessAction,
          imageNotFoundAction);
    }
  }
}
