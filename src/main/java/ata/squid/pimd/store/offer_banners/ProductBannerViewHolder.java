/*
 * Binds a store Product into a generic banner: the image is fetched by product id, the name and
 * description fill the title and subtitle, and the cost label shows a price. The price field is
 * formatted as hundredths, and localizedPrice replaces that text when it is present.
 */
package ata.squid.pimd.store.offer_banners;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import ata.core.models.Product;
import ata.squid.core.application.SquidApplication;
import ata.squid.pimd.R;

import java.text.DecimalFormat;

/**
 * Displays generic product banners
 */
public class ProductBannerViewHolder extends RecyclerView.ViewHolder {

    private ImageView itemImage;
    private TextView title;
    private TextView subtitle;
    private TextView costLabel;
    public ConstraintLayout offerBanner;


    public ProductBannerViewHolder(View itemView) {
        super(itemView);
        offerBanner = itemView.findViewById(R.id.targeted_offer_banner);
        itemImage = itemView.findViewById(R.id.marketplace_item_image);
        title = itemView.findViewById(R.id.marketplace_item_title);
        costLabel = itemView.findViewById(R.id.marketplace_item_buy);
        subtitle = itemView.findViewById(R.id.marketplace_item_subtitle);
    }

    public void setupForProduct(Product product) {
        SquidApplication.sharedApplication.mediaStore.fetchProductImage(product.productId, itemImage);
        title.setText(product.name);
        subtitle.setText(product.description);
        // The price is divided by 100 before formatting; for example, 499 becomes "$4.99", and 5
        // becomes "$0.05".
        String price = new DecimalFormat("$0.00").format(product.price / 100.0);
        // A non-null localized price string replaces the formatted one as it stands.
        if (product.localizedPrice != null) {
            price = product.localizedPrice;
        }
        costLabel.setText(price);
    }
}
