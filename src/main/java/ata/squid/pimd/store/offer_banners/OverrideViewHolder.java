package ata.squid.pimd.store.offer_banners;

import android.view.View;
import android.widget.ImageView;

import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.targeted_offers.TargetedOfferInstance;
import ata.squid.pimd.R;

/**
 * Special case ViewHolder for Targeted Offers which represent only an overlay image with no other offer info inside.
 */
public class OverrideViewHolder extends OfferBannerViewHolder {
    private ImageView background;

    public OverrideViewHolder(View itemView) {
        super(itemView);
        background = itemView.findViewById(R.id.targeted_offer_banner_background);
    }

    @Override
    public void setupForInstance(TargetedOfferInstance offerInstance) {
        SquidApplication.sharedApplication.mediaStore.fetchTargetedOfferBannerBackground(offerInstance.displayProperties.bannerOverride, background);
        if (offerInstance.endDate == 0) {
            bannerExpiration.setVisibility(View.GONE);
        } else {
            bannerExpiration.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setupIAPInstance(TargetedOfferInstance offerInstance) {
        // Only the override image is shown
    }

    @Override
    public void setupNonIAPInstance(TargetedOfferInstance offerInstance) {
        // Only the override image is shown
    }
}
