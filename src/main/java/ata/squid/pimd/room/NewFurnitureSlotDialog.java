/*
 * A dialog fragment that offers a new furniture slot for purchase: it shows the price amount with
 * the image of the price item, an icon for the furniture configuration when a matching drawable
 * exists, and a buy button. Callers create it through newInstance, which stores the values in
 * plain fields. setupView builds the inner layout from those fields, and onCreateView makes the
 * surrounding frame wrap that content and pads it. A tap on buy runs the caller's listener, if one
 * was given, and then dismisses the dialog.
 */
package ata.squid.pimd.room;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.viewmodel.CreationExtras;

import ata.core.activity.Injector;
import ata.squid.core.application.SquidApplication;
import ata.squid.pimd.R;
import ata.squid.pimd.widget.GenericContainerFragment;

public class NewFurnitureSlotDialog extends GenericContainerFragment {

    /**
     * These four fields are set only by newInstance and are not written to the arguments Bundle,
     * so an instance made any other way keeps 0 and null.
     */
    private int equipmentConfigId;
    private int priceItemId;
    private int priceAmount;
    private View.OnClickListener buyButtonListener;

    @Injector.InjectView(R.id.multi_dorm_rooms_new_furniture_slot_price_icon)
    protected ImageView priceIcon;
    @Injector.InjectView(R.id.multi_dorm_rooms_new_furniture_slot_cost)
    protected TextView priceTextView;
    @Injector.InjectView(R.id.multi_dorm_rooms_new_furniture_slot_furniture_icon)
    protected ImageView furnitureIcon;
    @Injector.InjectView(R.id.multi_dorm_rooms_buy_button)
    protected LinearLayout buyButton;

    /**
     * buyButtonListener may be null. priceItemId is looked up in the tech tree when the view is
     * built.
     */
    public static NewFurnitureSlotDialog newInstance(int equipmentConfigId, int priceItemId, int priceAmount, View.OnClickListener buyButtonListener) {
        NewFurnitureSlotDialog frag = new NewFurnitureSlotDialog();
        frag.equipmentConfigId = equipmentConfigId;
        frag.priceItemId = priceItemId;
        frag.priceAmount = priceAmount;
        frag.buyButtonListener = buyButtonListener;
        return frag;
    }

    /**
     * Supplies no creation extras to view model factories instead of the fragment's default set.
     */
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public String getTitle() {
        return getString(R.string.multi_dorm_rooms_new_furniture_slot_dialog_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Both heights switch to WRAP_CONTENT, so the dialog shrinks to fit the slot layout rather
        // than keeping the container's own height.
        v.findViewById(R.id.fragment_frame).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        v.findViewById(R.id.fragment_content).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // getDimensionPixelOffset truncates the dimension to whole pixels, and the same value is
        // used on all four sides.
        int padding = getResources().getDimensionPixelOffset(R.dimen.fragment_container_padding);
        v.setPadding(padding, padding, padding, padding);
        return v;
    }

    @Override
    public View setupView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialog = inflater.inflate(R.layout.dialog_new_furniture_slot, container, false);

        // These ids match the InjectView annotations; the lookups here assign the fields from the
        // view just inflated.
        priceIcon = dialog.findViewById(R.id.multi_dorm_rooms_new_furniture_slot_price_icon);
        priceTextView = dialog.findViewById(R.id.multi_dorm_rooms_new_furniture_slot_cost);
        furnitureIcon = dialog.findViewById(R.id.multi_dorm_rooms_new_furniture_slot_furniture_icon);
        buyButton = dialog.findViewById(R.id.multi_dorm_rooms_buy_button);

        priceTextView.setText(Integer.toString(priceAmount));
        core.mediaStore.fetchItemImage(core.techTree.getItem(priceItemId).getImageId(), false, priceIcon);
        // For example, equipmentConfigId 12 gives "icon_furniture_12_no_bg". getIdentifier returns
        // 0 when no drawable has that name, and the icon is then hidden instead of left blank.
        String iconName = "icon_furniture_" + equipmentConfigId + "_no_bg";
        int iconResId = SquidApplication.sharedApplication.getResources().getIdentifier(iconName, "drawable",
                SquidApplication.sharedApplication.getPackageName());
        if (iconResId != 0) {
            furnitureIcon.setImageResource(iconResId);
        } else {
            furnitureIcon.setVisibility(View.GONE);
        }
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buyButtonListener != null) {
                    buyButtonListener.onClick(v);
                }
                dismiss();
            }
        });

        return dialog;
    }
}
