/*
 * Abstract base for store offer banners. The constructor looks up the shared title, ribbon,
 * expiration, background and container views. setupForInstance binds these common parts for an
 * offer instance, then hands off to the subclass: setupIAPInstance when the instance has IAP
 * bundles, otherwise setupNonIAPInstance.
 */
package ata.squid.pimd.store.offer_banners;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.targeted_offers.TargetedOfferBundleIAP;
import ata.squid.core.models.targeted_offers.TargetedOfferInstance;
import ata.squid.pimd.R;

import java.util.List;

/**
 * ViewHolder class for displaying an offer in the store
 */
public abstract class OfferBannerViewHolder extends RecyclerView.ViewHolder {

    public ImageView cornerRibbon;
    public TextView cornerRibbonText;
    public TextView bannerTitleText;
    public TextView bannerExpiration;
    public ImageView bannerBackground;
    public ConstraintLayout offerBanner;

    public OfferBannerViewHolder(View itemView) {
        super(itemView);

        offerBanner = itemView.findViewById(R.id.targeted_offer_banner);
        cornerRibbon = itemView.findViewById(R.id.corner_ribbon);
        cornerRibbonText = itemView.findViewById(R.id.corner_ribbon_text);
        bannerTitleText = itemView.findViewById(R.id.banner_title_text);
        bannerExpiration = itemView.findViewById(R.id.banner_expiration);
        bannerBackground = itemView.findViewById(R.id.targeted_offer_banner_background);
    }

    /**
     * True only when the IAP bundle list is non-null and non-empty; subclass IAP paths then read
     * its element 0.
     */
    public boolean isIAPOffer(TargetedOfferInstance offerInstance) {
        List<TargetedOfferBundleIAP> offerBundlesIap = offerInstance.offerBundlesIap;
        return offerBundlesIap != null && !offerBundlesIap.isEmpty();
    }

    public abstract void setupIAPInstance(TargetedOfferInstance offerInstance);
    public abstract void setupNonIAPInstance(TargetedOfferInstance offerInstance);


    /**
     * Displays content for the offer based on the TargetedOfferInstance
     */
    public void setupForInstance(TargetedOfferInstance offerInstance) {
        bannerTitleText.setText(offerInstance.displayProperties.title);
        // The corner ribbon views are hidden on every bind.
        cornerRibbon.setVisibility(View.GONE);
        cornerRibbonText.setVisibility(View.GONE);
        // An endDate of 0 hides the expiration view. Only its visibility is set here, not its
        // text.
        if (offerInstance.endDate == 0) {
            bannerExpiration.setVisibility(View.GONE);
        } else {
            bannerExpiration.setVisibility(View.VISIBLE);
        }

        String background = offerInstance.displayProperties.bannerBackground;
        // The background is fetched only when a name is given; otherwise the image view keeps
        // whatever it last showed.
        if (background != null) {
            SquidApplication.sharedApplication.mediaStore.fetchTargetedOfferBannerBackground(background, bannerBackground);
        }
        // The common views are bound before this dispatch, so subclasses can override them.
        if (isIAPOffer(offerInstance)) {
            setupIAPInstance(offerInstance);
        } else {
            setupNonIAPInstance(offerInstance);
        }
    }
}
