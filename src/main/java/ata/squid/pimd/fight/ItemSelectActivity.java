/*
 * Adds this game's look to the shared item selection screen. It highlights selected rows and keeps
 * the select-all button label in step with the selection. It also fills the selected-count and
 * bonus panels. Each selection change and each select-all press ends by rechecking whether every
 * item is selected.
 */
package ata.squid.pimd.fight;

import android.view.View;
import android.widget.Button;

import ata.core.activity.Injector;
import ata.squid.common.fight.FightDelegate;
import ata.squid.common.fight.ItemSelectCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.widget.StatImageView;

import com.qwerjk.better_text.MagicTextView;

public class ItemSelectActivity extends ItemSelectCommonActivity implements ActivityNavigator {
    @Injector.InjectView(R.id.item_select_number_selected)
    protected StatImageView selectCountStatView;
    /**
     * Shows the total bonus of the selected items, or is hidden entirely for the ITEM action.
     */
    @Injector.InjectView(R.id.item_select_total_bonus)
    protected StatImageView bonusStatView;

    @Injector.InjectView(R.id.item_select_select_all)
    Button selectAllButton;

    @Override
    public void handleSelectAll(View view) {
        super.handleSelectAll(view);
        checkItemSelection();
    }

    /**
     * The button reads "deselect all" only when every entry in selected is true; an empty selected
     * array also counts as all selected.
     */
    private void checkItemSelection() {
        boolean isAllSelected = true;
        for(boolean itemSelected: selected)
            if (!itemSelected) {
                isAllSelected = false;
                break;
            }

        if (isAllSelected)
            selectAllButton.setText(R.string.select_item_deselect_all);
        else
            selectAllButton.setText(R.string.select_item_select_all);
    }

    @Override
    public void selectItem(View row, int position, boolean isSelected) {
        super.selectItem(row, position, isSelected);

        // A null row means no visible row is available, so only the shared state and the button
        // label are updated.
        if (row != null) {
            MagicTextView countText = row.findViewById(R.id.item_select_item_count);
            if (isSelected) {
                row.findViewById(R.id.item_select_item_container).setBackgroundResource(R.drawable.bt_item_highlighted);
                countText.setTextColor(getResources().getColor(R.color.white));
            }
            else {
                row.findViewById(R.id.item_select_item_container).setBackgroundResource(R.drawable.bt_item);
                countText.setTextColor(getResources().getColor(R.color.dark_text_color));
            }
        }

        checkItemSelection();
    }

    @Override
    public void setMetaLabels() {
        // numSelected is kept by the base class as the number of selected items.
        selectCountStatView.setText(""+numSelected);

        String bonusValue = "+0";
        // ITEM hides the bonus panel. The bonus shows "+0" unless it is positive.
        if (currentAction == FightDelegate.ITEM) {
            // Hidden for ITEM, though the text and icon below are still set on the hidden view.
            bonusStatView.setVisibility(View.GONE);
        }
        else if (bonus > 0) {
            bonusValue = "+" + TunaUtility.formatDecimal(bonus);
        }
        bonusStatView.setText(bonusValue);

        // ATTACK gets the strength icon, every other action intelligence.
        if (currentAction == FightDelegate.ATTACK)
            bonusStatView.setIcon(ata.squid.common.R.drawable.icon_strength);
        else
            bonusStatView.setIcon(ata.squid.common.R.drawable.icon_intelligence);
    }

    public void onPetsButtonClicked(View v) {
        hamburgerMenuButtonClickEffect(v);
        showOwnPets(this);
    }

    public void onRoomButtonClicked(View v) {
        hamburgerMenuButtonClickEffect(v);
        showRoom(this);
    }
}
