/*
 * A reusable product card: it inflates its own layout into itself, keeps references to the item,
 * quantity, cost and purchase views, and exposes setters for them. The cost icon has four modes:
 * cash, points, an item image fetched through the media store, or hidden. Both click setters
 * attach a tag so one shared listener can tell cards apart.
 */
package ata.squid.pimd.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ata.squid.core.application.SquidApplication;
import ata.squid.pimd.R;

public class ProductItemCard extends LinearLayout {
    private View itemDetails;
    private ImageView itemIcon;
    private TextView itemQuantityLabel;
    private View purchaseButton;
    private ImageView costIcon;
    private TextView costLabel;

    /**
     * Every constructor chains down to the four-argument one, so the layout is inflated exactly
     * once whichever is called.
     */
    public ProductItemCard(Context context) {
        this(context, null);
    }

    public ProductItemCard(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProductItemCard(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ProductItemCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this with attach set to true makes the inflated layout a child of this
        // LinearLayout, so the findViewById calls that follow search it.
        inflater.inflate(R.layout.product_item_card, this, true);

        itemDetails = findViewById(R.id.item_details);
        itemIcon = findViewById(R.id.item_icon);
        itemQuantityLabel = findViewById(R.id.item_quantity_label);
        purchaseButton = findViewById(R.id.purchase_button);
        costIcon = findViewById(R.id.cost_icon);
        costLabel = findViewById(R.id.cost_label);
    }

    public ImageView getItemIcon() {
        return itemIcon;
    }

    public void setCashCostIcon() {
        costIcon.setVisibility(VISIBLE);
        costIcon.setImageResource(ata.squid.common.R.drawable.icon_cash_medium);
    }

    public void setCost(String cost) {
        costLabel.setText(cost);
    }

    /**
     * The tag goes on the clicked view, so a listener can read it back with getTag() on the view
     * it receives.
     */
    public void setItemDetailsClickListener(OnClickListener listener, Object tag) {
        itemDetails.setTag(tag);
        itemDetails.setOnClickListener(listener);
    }

    public void setItemQuantity(String quantity) {
        itemQuantityLabel.setText(quantity);
    }

    public void setItemsCostIcon(int itemId) {
        costIcon.setVisibility(VISIBLE);
        SquidApplication.sharedApplication.mediaStore.fetchItemImage(itemId, true, costIcon);
    }

    public void setNoCostIcon() {
        // GONE rather than INVISIBLE removes the icon's space so the cost label closes the gap.
        costIcon.setVisibility(GONE);
    }

    public void setPointsCostIcon() {
        costIcon.setVisibility(VISIBLE);
        costIcon.setImageResource(ata.squid.common.R.drawable.icon_ec_medium);
    }

    public void setPurchaseButtonClickListener(OnClickListener listener, Object tag) {
        purchaseButton.setTag(tag);
        purchaseButton.setOnClickListener(listener);
    }
}
