/*
 * Shows one gifted item after login. It reads the item id, sender id and the sender and recipient
 * names from the intent. It then looks the item up in the tech tree and shows its image, name,
 * description, both costs and a showcase marker. A button opens the sender's profile. A missing or
 * unknown item id shows a short toast and closes the screen.
 */
package ata.squid.pimd.social;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.squid.common.BaseActivity;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.core.TunaUtility;
import ata.core.clients.RemoteClient;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;

public class ViewGiftActivity extends BaseActivity {
  @Injector.InjectView(R.id.view_gift_from)  TextView fromText;
  @Injector.InjectView(R.id.view_gift_to)    TextView toText;

  @Injector.InjectView(R.id.view_gift_item_name)         TextView itemName;
  @Injector.InjectView(R.id.view_gift_item_description)  TextView giftDescription;
  @Injector.InjectView(R.id.view_gift_cost)              TextView giftCost;
  @Injector.InjectView(R.id.view_gift_points_cost)       TextView giftPointsCost;

  @Injector.InjectView(R.id.view_gift_item_image)      ImageView giftImage;
  @Injector.InjectView(R.id.view_gift_showcase_image)  ImageView showcaseIcon;
  @Injector.InjectView(R.id.view_gift_profile_button)  Button profileButton;

  @Override
  protected void onLogin() throws RemoteClient.FriendlyException {
    // The layout is set before any injected view is touched below.
    setContentView(R.layout.view_gift);

    // A default of -1 marks a missing extra. Only itemId is checked, so a missing sender id
    // reaches the profile button as -1.
    final int itemId = getIntent().getIntExtra("item_id", -1);
    final int fromId = getIntent().getIntExtra("from_id", -1);
    String from = getIntent().getStringExtra("from");
    String to = getIntent().getStringExtra("to");

    // Both failure paths show the same toast, call finish(), and return early so no view is
    // filled.
    if (itemId == -1) {
      Toast.makeText(this, R.string.view_item_invalid, Toast.LENGTH_SHORT).show();
      finish();
      return;
    }

    // getItem returns null for an id the tech tree does not know, for example an id the server
    // added after the tree was loaded.
    Item item = core.techTree.getItem(itemId);
    if (item == null) {
      Toast.makeText(this, R.string.view_item_invalid, Toast.LENGTH_SHORT).show();
      finish();
      return;
    }

    core.mediaStore.fetchItemImage(itemId, false, giftImage);

    itemName.setText(item.name);
    // The names are placed into formatted string resources. A missing "from" or "to" extra arrives
    // here as null.
    fromText.setText(ActivityUtils.tr(R.string.view_gift_from, from));
    toText.setText(ActivityUtils.tr(R.string.view_gift_to, to));

    giftDescription.setText(item.getDescription());

    giftCost.setText(TunaUtility.formatDecimal(item.cost));
    giftPointsCost.setText(TunaUtility.formatDecimal(item.pointsCost));

    // The icon is set in both branches, so it never keeps a visibility from the layout.
    if (item.getSortType() == Item.SortType.SORT_SHOWCASE_ITEM) {
      showcaseIcon.setVisibility(View.VISIBLE);
    } else {
      showcaseIcon.setVisibility(View.GONE);
    }

    profileButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // fromId is final so this anonymous listener can capture it.
        ViewProfileCommonActivity.startProfileActivity(ViewGiftActivity.this, fromId);
      }
    });
  }
}
