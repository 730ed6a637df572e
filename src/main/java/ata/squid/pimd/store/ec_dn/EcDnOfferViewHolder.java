package ata.squid.pimd.store.ec_dn;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import ata.core.models.Product;
import ata.squid.core.stores.MediaStore;
import ata.squid.pimd.R;
import ata.squid.pimd.widget.RoundedImageView;

import com.qwerjk.better_text.MagicTextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * View holder for a single offer in the Extra Credits & Doctor's Notes offers tab.
 */
public class EcDnOfferViewHolder extends RecyclerView.ViewHolder {
    private final RoundedImageView offerBackground;
    private final LinearLayout offerTimerContainer;
    private final MagicTextView offerTimerLabel;
    private final ImageView offerIcon;
    private final MagicTextView offerName;
    private final ConstraintLayout offerBonusContainer;
    private final RecyclerView offerBonusList;
    private final FrameLayout offerTagContainer;
    private final MagicTextView offerTagLabel;
    private final Button offerCenterPurchaseButton;
    private final Button offerPurchaseButton;

    private CountDownTimer offerCountDownTimer;

    public EcDnOfferViewHolder(@NonNull View itemView) {
        super(itemView);

        offerBackground = itemView.findViewById(R.id.ec_dn_offer_background);
        offerTimerContainer = itemView.findViewById(R.id.ec_dn_offer_timer_container);
        offerTimerLabel = itemView.findViewById(R.id.ec_dn_offer_timer_label);
        offerIcon = itemView.findViewById(R.id.ec_dn_offer_icon);
        offerName = itemView.findViewById(R.id.ec_dn_offer_name);
        offerBonusContainer = itemView.findViewById(R.id.ec_dn_offer_bonus_container);
        offerBonusList = itemView.findViewById(R.id.ec_dn_offer_bonus_list);
        offerTagContainer = itemView.findViewById(R.id.ec_dn_offer_tag_container);
        offerTagLabel = itemView.findViewById(R.id.ec_dn_offer_tag_label);
        offerPurchaseButton = itemView.findViewById(R.id.ec_dn_offer_purchase_button);
        offerCenterPurchaseButton = itemView.findViewById(R.id.ec_dn_offer_center_purchase_button);
    }

    private void bindAsDnOffer(Product productToBind) {
        offerBackground.setImageResource(ata.squid.common.R.drawable.bg_dn_blue);

        // Red timer background if promotion active
        if (productToBind.bonusOfferEndDate != 0) {
            offerTimerContainer.setBackgroundResource(R.drawable.red_bordered_white);
        }

        // Set product tag text from the first product item and show tag
        if (productToBind.productItemList != null
            && !productToBind.productItemList.isEmpty()) {
            Product.ProductItem productItem = productToBind.productItemList.get(0);
            String productTag = productItem.tag;

            if (productTag != null
                && !productTag.isEmpty()) {
                offerTagContainer.setVisibility(View.VISIBLE);
                offerTagLabel.setText(productTag);
            }
        }
    }

    private void bindAsEcOffer(Product productToBind) {
        offerBackground.setImageResource(ata.squid.common.R.drawable.bg_ec_orange);

        // Darker orange timer background if promotion active
        if (productToBind.bonusOfferEndDate != 0) {
            offerTimerContainer.setBackgroundResource(R.drawable.dark_orange_bordered_white);
        }

        // Set product tag text and show tag
        if (productToBind.pointsTag != null) {
            offerTagContainer.setVisibility(View.VISIBLE);
            offerTagLabel.setText(productToBind.pointsTag);
        }
    }

    /**
     * Binds data from the given {@link EcDnListItem} to this view holder.
     *
     * @param listItem listItem to bind
     */
    public void bind(EcDnListItem listItem, MediaStore mediaStore,
                     BonusBoxListAdapter.BonusBoxClickListener bonusBoxClickListener,
                     View.OnClickListener purchaseClickListener) {
        // Recycle this holder by first resetting its data
        recycle();

        offerTimerContainer.setVisibility(View.GONE);
        offerBonusContainer.setVisibility(View.GONE);
        offerTagContainer.setVisibility(View.GONE);

        // The center 'buy' button is shown by default
        offerCenterPurchaseButton.setVisibility(View.VISIBLE);
        offerPurchaseButton.setVisibility(View.GONE);

        // With no product the holder stays in its reset state: sections hidden, only the center
        // button visible, and no listeners attached.
        if (listItem.product == null) {
            return;
        }

        Product productToBind = listItem.product;

        // Update the promo timer (if available)
        updateTimer(listItem);

        // Bind product icon
        if (mediaStore != null) {
            mediaStore.fetchProductImage(listItem.product.productId, offerIcon);
        }

        // Bind product name
        offerName.setText(productToBind.name);

        // offerType must not be null here or equals throws; unknown types keep the default
        // background and tag state.
        if (listItem.offerType.equals(ProductOfferType.EXTRA_CREDIT)) {
            bindAsEcOffer(productToBind);
        } else if (listItem.offerType.equals(ProductOfferType.DOCTOR_NOTE)) {
            bindAsDnOffer(productToBind);
        }

        // User boxes are listed before group boxes in one shared list.
        List<BonusBoxItem> bonusBoxesList = new ArrayList<>();
        bonusBoxesList.addAll(listItem.userBonusBoxes);
        bonusBoxesList.addAll(listItem.groupBonusBoxes);

        // Bind bonus boxes (if any)
        if (!bonusBoxesList.isEmpty()) {
            BonusBoxListAdapter adapter = new BonusBoxListAdapter(bonusBoxesList, mediaStore, bonusBoxClickListener);
            offerBonusList.setAdapter(adapter);

            offerBonusContainer.setVisibility(View.VISIBLE);

            // If bonus boxes are shown, the other buy button is used instead of the center one
            offerCenterPurchaseButton.setVisibility(View.GONE);
            offerPurchaseButton.setVisibility(View.VISIBLE);
        }

        // Bind button prices and click listeners
        DecimalFormat decimalFormat = new DecimalFormat("$0.00");
        String defaultPriceText = decimalFormat.format(productToBind.price / 100.0);
        String priceText = productToBind.localizedPrice != null ? productToBind.localizedPrice : defaultPriceText;

        // The tag is the whole list item rather than a product id, so the shared click listener
        // must read it as an EcDnListItem.
        offerCenterPurchaseButton.setTag(listItem);
        offerCenterPurchaseButton.setText(priceText);
        offerCenterPurchaseButton.setOnClickListener(purchaseClickListener);

        offerPurchaseButton.setTag(listItem);
        offerPurchaseButton.setText(priceText);
        offerPurchaseButton.setOnClickListener(purchaseClickListener);
    }

    /**
     * Resets this view holder by cancelling its countdown timer (if any).
     */
    public void recycle() {
        if (offerCountDownTimer != null) {
            offerCountDownTimer.cancel();
            offerCountDownTimer = null;
        }
    }

    /**
     * Updates the offer timer to display the most recent remaining time (if available) of
     * the given {@link EcDnListItem}.
     *
     * @param listItem listItem to be bound within the offer timer
     */
    public void updateTimer(EcDnListItem listItem) {
        // Time not set/updated for the given item
        if (listItem.promoRemainingTimeSeconds == EcDnListItem.TIMER_NOT_AVAILABLE) {
            return;
        }

        // Update timer
        offerTimerContainer.setVisibility(View.VISIBLE);

        if (listItem.promoRemainingTimeSeconds == 0) {
            offerTimerLabel.setText(R.string.timer_ended);
        } else {
            long days = TimeUnit.SECONDS.toDays(listItem.promoRemainingTimeSeconds);
            // Hours wrap at 24 beside the day count, e.g. 90000 s shows "1d 1h".
            long hours = TimeUnit.SECONDS.toHours(listItem.promoRemainingTimeSeconds) % 24;

            String text = String.format(Locale.getDefault(),  "Ends in %dd %dh", days, hours);
            offerTimerLabel.setText(text);
        }
    }
}
