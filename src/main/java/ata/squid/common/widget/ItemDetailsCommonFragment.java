/*
 * A fragment that shows an item's image and description inside an item-details dialog. updateView
 * picks one of three paths by which argument keys are present: companion, companion skin, or a
 * plain or custom item. The companion paths and footer hooks are empty here for subclasses to
 * fill. updateUI looks up the item in the core tech tree, loads its image by item type, and sets
 * the description. For box items it also shows an info button that opens the box details screen.
 * Pin state is kept in the fragment, and each toggle notifies the registered listeners.
 */
package ata.squid.common.widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActivityUtils;
import ata.squid.common.BaseFragment;
import ata.squid.common.R;
import ata.squid.common.profile.BoxKeyDetailsCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.tech_tree.Item;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class ItemDetailsCommonFragment extends BaseFragment {

  public static final String ARGS_COMPANION_SKIN_ID = "companion_skin_id";
  public static final String ARGS_IS_COMPANION_SKIN = "is_companion_skin";
  public static final String ARGS_COMPANION_ID = "companion_id";
  public static final String ARGS_IS_COMPANION = "is_companion";
  public static final String ARGS_CUSTOM_ITEM = "custom_item";
  public static final String ARGS_CUSTOM_ITEM_DESC = "custom_item_description";
  public static final String ARGS_CUSTOM_ITEM_IMAGE_ID = "custom_item_image_id";
  public static final String ARGS_CUSTOM_ITEM_EQUIPPABLE = "custom_item_equippable";
  public static final String ARGS_CUSTOM_ITEM_IMAGE_LOCAL = "custom_item_image_local";
  public static final String ARGS_CUSTOM_ITEM_QUANTITY_OWNED = "custom_item_quantity_owned";
  public static final String ARGS_CUSTOM_ITEM_MAX_COUNT = "custom_item_max_count";
  public static final String ARGS_CUSTOM_ITEM_LEVEL = "custom_item_level";
  public static final String ARGS_CUSTOM_ITEM_NAME = "custom_item_name";
  public static final String ARGS_PLAYER_CHOICE_BOX_ITEM_ID = "player_choice_box_item_id";
  public static final String ARGS_GUILD_ID = "guild_id";
  public static final String ARGS_USER_ID = "user_id";
  public static final String ARGS_ITEM_COUNT = "item_count";
  public static final String ARGS_REWARD_ITEM = "reward_item";
  public static final String ARGS_IS_PLAYER_CHOICE_BOX_REWARD = "is_player_choice_box_reward";
  public static final String ARGS_BACKGROUND_RES_ID = "ARGS_BACKGROUND_RES_ID";

  public static final String ARGS_SHOW_COMPANION_BUTTON_GROUP = "show_companion_button_group";
  public static final String ARGS_SHOW_ACTIVATE_BUTTON_GROUP = "show_activate_button_group";
  public static final String ARGS_SHOW_BUTTON_GROUP = "show_button_group";
  public static final String ARGS_HIDE_INVENTORY = "hide_inventory";
  public static final String ARGS_ITEM_ID = "item_id";

  /**
   * Kept in the order added. pinItem notifies them in that order.
   */
  private List<ItemDetailsCommonDialog.ItemPinnedListener> listeners = new ArrayList<>();
  protected boolean isPinned;
  private Item item;

  /**
   * Arguments must carry ARGS_ITEM_ID or ARGS_CUSTOM_ITEM for updateUI to draw anything.
   */
  public static ItemDetailsCommonFragment instance(Bundle args) {
    ItemDetailsCommonFragment fragment = new ItemDetailsCommonFragment();
    fragment.setArguments(args);
    return fragment;
  }

  private void showDetailedItemInfo(Item item) {
    // Only boxes have a details screen. The activity is opened for a single unit with
    // ARGS_REWARD_ITEM set to 0.
    if (item != null && item.isBox()) {
      Intent intent = ActivityUtils.appIntent(BoxKeyDetailsCommonActivity.class);
      intent.putExtra(ARGS_ITEM_ID, item.id);
      intent.putExtra(ARGS_ITEM_COUNT, 1);
      intent.putExtra(ARGS_REWARD_ITEM, 0);
      intent.putExtra("use_quantity", true);

      startActivityLogged(this, intent);
    }
  }

  /**
   * Supplies empty extras, so view models created through the default factory get no fragment
   * arguments.
   */
  @Override
  public CreationExtras getDefaultViewModelCreationExtras() {
    return CreationExtras.Empty.INSTANCE;
  }

  public Item getItem() {
    return item;
  }

  public void addListener(ItemDetailsCommonDialog.ItemPinnedListener listener) {
    listeners.add(listener);
  }

  /**
   * Toggles the pinned flag and tells each listener, with a null argument, whether the item was
   * added or removed.
   */
  public void pinItem() {
    if (isPinned) {
      isPinned = false;
      for (ItemDetailsCommonDialog.ItemPinnedListener listener : listeners) {
        listener.itemRemoved(null);
      }
    } else {
      isPinned = true;
      for (ItemDetailsCommonDialog.ItemPinnedListener listener : listeners) {
        listener.itemAdded(null);
      }
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // The view is not attached to the container because the fragment manager attaches it.
    View v = inflater.inflate(R.layout.fragment_item_details, container, false);
    Bundle args = getArguments();
    if (args != null && args.containsKey(ARGS_BACKGROUND_RES_ID)) {
      v.setBackgroundResource(args.getInt(ARGS_BACKGROUND_RES_ID));
    }
    return v;
  }

  /**
   * A hook for subclasses. The base version takes no footer and reports false.
   */
  public boolean setFooterView(View v) {
    return false;
  }

  public void updatePinningUI() {}

  public void updateCompanionUI() {}

  public void updateCompanionSkinUI() {}

  /**
   * Assumes arguments exist. The image id defaults to 0, and the local flag picks a drawable
   * resource instead of a media store fetch.
   */
  public void setupUIForCustomItem(View v) {
    Bundle b = getArguments();
    String customItemDescription = b.getString(ARGS_CUSTOM_ITEM_DESC, "");
    int customItemImageId = b.getInt(ARGS_CUSTOM_ITEM_IMAGE_ID, 0);
    boolean isLocalImageResource = b.getBoolean(ARGS_CUSTOM_ITEM_IMAGE_LOCAL, false);

    ImageView imageView = v.findViewById(R.id.item_detail_image);
    if (isLocalImageResource) {
      imageView.setImageResource(customItemImageId);
    } else {
      core.mediaStore.fetchItemImage(customItemImageId, false, imageView);
    }
    ((TextView) v.findViewById(R.id.item_detail_item_description)).setText(customItemDescription);
  }

  public void updateUI() {
    View v = getView();
    // Returns early when called before onCreateView or after the view is destroyed.
    if(v == null)
      return;

    // The custom item path needs both the key and a true value, and it skips the tech tree
    // entirely.
    if (getArguments().containsKey(ARGS_CUSTOM_ITEM) && getArguments().getBoolean(ARGS_CUSTOM_ITEM)) {
      setupUIForCustomItem(v);
      return;
    }

    if (!(getArguments().containsKey(ARGS_ITEM_ID))) {
      return;
    }

    int itemId = getArguments().getInt(ARGS_ITEM_ID);

    // With no core or tech tree loaded, the view keeps its layout defaults.
    if (core != null && core.techTree != null) {
      item = core.techTree.getItem(itemId);

      // Guild avatars load from the group avatar store with a club placeholder. Other items use
      // the item image store.
      if (item.getType() == Item.Type.GUILD_AVATAR) {
        core.mediaStore.fetchGroupAvatarImage(item.getImageId(), R.drawable.placeholder_clubavatar, (ImageView) v.findViewById(R.id.item_detail_image));
      } else if (item.getType() == Item.Type.ACTIVE_TRANSIENT) { // Show default spell icon if the item doesn't have one
        core.mediaStore.fetchItemImage(item.getImageId(), false,
            (ImageView) v.findViewById(R.id.item_detail_image), R.drawable.spell_default);
      } else {
        core.mediaStore.fetchItemImage(item.getImageId(), false, (ImageView) v.findViewById(R.id.item_detail_image));
      }

      // The info button is optional in the layout, so a layout without it just skips this block.
      ImageButton infoButton = v.findViewById(R.id.item_detail_info_button);
      if (infoButton != null) {
        infoButton.setVisibility(item.isBox() ? View.VISIBLE : View.GONE);

        if (item.isBox()) {
          infoButton.setOnClickListener(view -> {
            showDetailedItemInfo(item);
          });
        }
      }

      // Set the item description
      String description = item.getDescription();
      // A variant item with no description of its own falls back to its base item's description.
      // If neither has one, the text is set to null.
      if (description == null && item.baseId != null) {
        description = core.techTree.getItem(item.baseId).getDescription();
      }
      ((TextView) v.findViewById(R.id.item_detail_item_description)).setText(description);

      // Permanent items hide the owned view.
      if (item.getType() == Item.Type.PERMANENT) {
        v.findViewById(R.id.own).setVisibility(View.GONE);
      }

      // Set up tap to dismiss the popup
      if (SquidApplication.sharedApplication.getResources().getBoolean(R.bool.enable_tap_to_dismiss_pop_up)) {
        ((ScrollView) v.findViewById(R.id.scroll_view)).setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View view, MotionEvent event) {
            // Masking drops the pointer index bits so that ACTION_UP and ACTION_CANCEL match for
            // any pointer.
            final int action = event.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
              case MotionEvent.ACTION_UP:
              case MotionEvent.ACTION_CANCEL:
                ((ItemDetailsCommonDialog) getParentFragment()).dismiss();
                break;
            }
            // Returning true consumes every touch, so the ScrollView's own scrolling never runs
            // while tap to dismiss is enabled.
            return true;
          }
        });
      }
    }
  }

  @Override
  public void updateView() {
    // Key presence alone decides the path, whatever the stored boolean value is.
    if (getArguments().containsKey(ARGS_IS_COMPANION)) {
      updateCompanionUI();
    } else if (getArguments().containsKey(ARGS_IS_COMPANION_SKIN)) {
      updateCompanionSkinUI();
    } else {
      updateUI();
    }
  }

  /**
   * A null intent is ignored, and a non-null one is started from the given fragment.
   */
  public static void startActivityLogged(Fragment fragment, Intent intent) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
    if (intent == null) {
      return;
    }
    fragment.startActivity(intent);
  }
}
