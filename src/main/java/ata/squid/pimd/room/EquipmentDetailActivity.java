/*
 * Shows an item's details, or a placeholder when the intent's item_id is 0. The placeholder has
 * the market layout with its controls and inventory hidden, dashes for the stats, and an image
 * resource and title taken from the intent. The menu handlers open the pets or room screens.
 */
package ata.squid.pimd.room;

import android.view.View;

import ata.core.clients.RemoteClient;
import ata.squid.common.profile.ItemDetailsCommonActivity;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;

public class EquipmentDetailActivity extends ItemDetailsCommonActivity implements ActivityNavigator {
	
	@Override
    public void onLogin() throws RemoteClient.FriendlyException {
		setTitle(R.string.item_details_title);

		// Expects the intent to carry extras, and a missing item_id reads as 0 and takes the
		// placeholder path.
		int itemId = getIntent().getExtras().getInt("item_id");
		if (itemId == 0){
			setContentViewWithActionBarShell(R.layout.marketplace_select);
			setTitle(R.string.item_details_title);
			spinner.setVisibility(View.GONE);
			totalContainer.setVisibility(View.GONE);
			buyButton.setVisibility(View.GONE);
			sellButton.setVisibility(View.GONE);
			inventoryLayout.setVisibility(View.GONE);


			int equipmentLocation = getIntent().getExtras().getInt("equipment_location");
			int equipmentImageId = getIntent().getExtras().getInt("equipment_image_id");
			String title = getIntent().getExtras().getString("equipment_description");

			// equipment_image_id must name a drawable resource, and it is shown as-is beside the
			// supplied description.
			itemImage.setImageDrawable(getResources().getDrawable(equipmentImageId));
			name.setText(title);
			description.setText("");
			attack.setText("--");
			spyAttack.setText("--");
			cost.setText("--");
			pointsCost.setText("--");
			inventoryLayout.setVisibility(View.GONE);
		} else {
			super.onLogin();
		}
	}

	/**
	 * Each menu handler plays the button effect first and then navigates.
	 */
	public void onPetsButtonClicked(View view) {
		hamburgerMenuButtonClickEffect(view);
		showOwnPets(this);
	}

	public void onRoomButtonClicked(View view) {
		hamburgerMenuButtonClickEffect(view);
		showRoom(this);
	}
}
