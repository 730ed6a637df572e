/*
 * Handles taps on large feature cards in the gallery adapter, forwarding the captured adapter and
 * model to the handler selected by `$r8$classId`. The model is stored as a general Model and cast
 * only at tap time, so the id decides which concrete type it must be: 0 an Item, 1 a Bundle, 2 a
 * Product, and anything else a MarketplaceFeature.
 */
package ata.squid.pimd.store;

import ata.core.meta.Model;
import ata.core.models.Product;
import ata.squid.core.models.store.Bundle;
import ata.squid.core.models.store.MarketplaceFeature;
import ata.squid.core.models.tech_tree.Item;

public final class MarketplaceGridActivity$GalleryLargeFeatureItemsAdapter$$ExternalSyntheticLambda0 implements MarketplaceGridActivity.LargeFeatureTappable {
    public final int $r8$classId;
    public final MarketplaceGridActivity.GalleryLargeFeatureItemsAdapter f$0;
    public final Model f$1;

    public MarketplaceGridActivity$GalleryLargeFeatureItemsAdapter$$ExternalSyntheticLambda0(MarketplaceGridActivity.GalleryLargeFeatureItemsAdapter galleryLargeFeatureItemsAdapter, Model model, int i) {
        this.$r8$classId = i;
        this.f$0 = galleryLargeFeatureItemsAdapter;
        // The constructor performs no type check, so a model that does not match its id fails with
        // a ClassCastException only when the card is tapped.
        this.f$1 = model;
    }

    @Override // ata.squid.pimd.store.MarketplaceGridActivity.LargeFeatureTappable
    public final void onTap() {
        switch (this.$r8$classId) {
            case 0:
                MarketplaceGridActivity.GalleryLargeFeatureItemsAdapter.$r8$lambda$cc2EUffSs2WpSpQO_vuEEduoVcU(this.f$0, (Item) this.f$1);
                return;
            case 1:
                MarketplaceGridActivity.GalleryLargeFeatureItemsAdapter.$r8$lambda$lfoIAbEEvsu_AxdoYexyxRDN57s(this.f$0, (Bundle) this.f$1);
                return;
            case 2:
                MarketplaceGridActivity.GalleryLargeFeatureItemsAdapter.$r8$lambda$8VTNCqxMGte6TQBNK30kTcElatk(this.f$0, (Product) this.f$1);
                return;
            default:
                // Every id other than 0, 1 or 2 falls through here and requires a
                // MarketplaceFeature.
                MarketplaceGridActivity.GalleryLargeFeatureItemsAdapter.$r8$lambda$utZA8qDs6pQANbI0lXMaMX94msQ(this.f$0, (MarketplaceFeature) this.f$1);
                return;
        }
    }
}
