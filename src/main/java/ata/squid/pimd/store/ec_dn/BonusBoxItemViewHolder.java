/*
 * Binds one bonus box to a reused row view. The base bind loads the product item's image, wires
 * the click listener and shows the quantity. The quantity appears either alone or as a new
 * quantity beside a struck-through tag. The two nested subclasses call it first and then fill
 * their own labels. Because holders are recycled, the base bind resets the optional views to
 * hidden before deciding what to show.
 */
package ata.squid.pimd.store.ec_dn;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ata.core.models.Product;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.stores.MediaStore;
import ata.squid.pimd.R;

import com.qwerjk.better_text.MagicTextView;

import java.util.Locale;

public class BonusBoxItemViewHolder extends RecyclerView.ViewHolder {

    private final ImageView bonusBoxImage;
    /**
     * Protected so the detailed subclass can collapse it after the base bind has set its
     * visibility.
     */
    protected final MagicTextView bonusBoxNewQuantityLabel;
    private final MagicTextView bonusBoxOldQuantityLabel;
    private final View bonusBoxOldQuantityStrikethrough;



    public BonusBoxItemViewHolder(@NonNull View itemView) {
        super(itemView);

        bonusBoxImage = itemView.findViewById(R.id.ec_dn_bonus_box_image);
        bonusBoxNewQuantityLabel = itemView.findViewById(R.id.ec_dn_bonus_box_new_quantity_label);
        bonusBoxOldQuantityLabel = itemView.findViewById(R.id.ec_dn_bonus_box_old_quantity_label);
        bonusBoxOldQuantityStrikethrough = itemView.findViewById(R.id.ec_dn_bonus_box_old_quantity_strikethrough);
    }

    public void bind(BonusBoxItem bonusBoxItem, MediaStore mediaStore, BonusBoxListAdapter.BonusBoxClickListener clickListener){
        Product.ProductItem productItem = bonusBoxItem.productItem;
        // Without a product item nothing is bound, so a reused row keeps the previous entry's
        // image, labels and listener.
        if (productItem == null)
            return;

        // With no media store the image load is skipped, leaving whatever image the reused view
        // already had.
        if (mediaStore != null)
            mediaStore.fetchItemImage(productItem.itemId, false, bonusBoxImage);

        // The listener receives the whole bonus box item, not just its product item.
        bonusBoxImage.setOnClickListener(view -> clickListener.onBonusBoxClick(bonusBoxItem));

        // Hidden first so a row reused from a tagged entry does not keep showing the strikethrough
        // or new quantity.
        bonusBoxNewQuantityLabel.setVisibility(View.INVISIBLE);
        bonusBoxOldQuantityStrikethrough.setVisibility(View.INVISIBLE);

        // An itemCount of 3 gives "X3"; the default locale decides how the digits are written.
        String quantityDisplay = String.format(Locale.getDefault(), "X%d", productItem.itemCount);
        // A tag marks a changed quantity: the tag text goes in the old label under the
        // strikethrough, and the count moves to the new label.
        if (productItem.tag != null) {
            bonusBoxOldQuantityStrikethrough.setVisibility(View.VISIBLE);
            bonusBoxOldQuantityLabel.setText(productItem.tag);

            bonusBoxNewQuantityLabel.setVisibility(View.VISIBLE);
            bonusBoxNewQuantityLabel.setText(quantityDisplay);
        } else {
            bonusBoxOldQuantityLabel.setText(quantityDisplay);
        }
    }



    /**
     * Simple layout, which adds a label naming who the box is for, chosen from bonusBoxType.
     */
    public static class BonusBoxItemSimpleViewHolder extends BonusBoxItemViewHolder {

        private final MagicTextView bonusBoxForLabel;

        public BonusBoxItemSimpleViewHolder(@NonNull View itemView) {
            super(itemView);
            bonusBoxForLabel = itemView.findViewById(R.id.ec_dn_bonus_box_for_label);
        }

        @Override
        public void bind(BonusBoxItem bonusBoxItem, MediaStore mediaStore, BonusBoxListAdapter.BonusBoxClickListener clickListener) {
            super.bind(bonusBoxItem, mediaStore, clickListener);
            // A type other than the two known codes leaves the label with whatever text the reused
            // view held.
            if (bonusBoxItem.bonusBoxType == BonusBoxItem.USER_BONUS_BOX) {
                bonusBoxForLabel.setText(R.string.ec_dn_bonus_box_user);
            } else if (bonusBoxItem.bonusBoxType == BonusBoxItem.GROUP_BONUS_BOX) {
                bonusBoxForLabel.setText(R.string.ec_dn_bonus_box_group);
            }
        }
    }


    /**
     * Detailed layout, which adds the tech-tree item's name and description.
     */
    public static class BonusBoxItemDetailedViewHolder extends BonusBoxItemViewHolder {

        private final MagicTextView bonusBoxNameLabel;
        private final MagicTextView bonusBoxDescriptionLabel;

        public BonusBoxItemDetailedViewHolder(@NonNull View itemView) {
            super(itemView);
            bonusBoxNameLabel = itemView.findViewById(R.id.ec_dn_bonus_box_name_label);
            bonusBoxDescriptionLabel = itemView.findViewById(R.id.ec_dn_bonus_box_description_label);
        }

        @Override
        public void bind(BonusBoxItem bonusBoxItem, MediaStore mediaStore, BonusBoxListAdapter.BonusBoxClickListener clickListener) {
            super.bind(bonusBoxItem, mediaStore, clickListener);

            Item boxItem = bonusBoxItem.item;
            // With no tech-tree item, name and description keep their previous text and the
            // new-quantity label is not collapsed.
            if (boxItem == null)
                return;

            bonusBoxNameLabel.setText(boxItem.name);
            bonusBoxDescriptionLabel.setText(bonusBoxItem.item.getDescription());

            //An unused new quantity label takes no space in the detailed view
            if (bonusBoxNewQuantityLabel.getVisibility() == View.INVISIBLE)
                bonusBoxNewQuantityLabel.setVisibility(View.GONE);
        }
    }

}
