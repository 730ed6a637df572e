/*
 * Handles taps on gallery feature cards that need no model, forwarding only the captured adapter
 * to one of three static handlers chosen by `$r8$classId`. Ids 0 and 1 have their own handlers,
 * and any other value uses the third.
 */
package ata.squid.pimd.store;

public final class MarketplaceGridActivity$GalleryLargeFeatureItemsAdapter$$ExternalSyntheticLambda3 implements MarketplaceGridActivity.LargeFeatureTappable {
    public final int $r8$classId;
    public final MarketplaceGridActivity.GalleryLargeFeatureItemsAdapter f$0;

    public MarketplaceGridActivity$GalleryLargeFeatureItemsAdapter$$ExternalSyntheticLambda3(MarketplaceGridActivity.GalleryLargeFeatureItemsAdapter galleryLargeFeatureItemsAdapter, int i) {
        this.$r8$classId = i;
        this.f$0 = galleryLargeFeatureItemsAdapter;
    }

    @Override // ata.squid.pimd.store.MarketplaceGridActivity.LargeFeatureTappable
    public final void onTap() {
        switch (this.$r8$classId) {
            case 0:
                MarketplaceGridActivity.GalleryLargeFeatureItemsAdapter.$r8$lambda$5Szw4ovzdG2i3IyEL_ZqV9uf4uA(this.f$0);
                return;
            case 1:
                MarketplaceGridActivity.GalleryLargeFeatureItemsAdapter.$r8$lambda$3rWwICMjrL32Xv40rIc7WWONaHw(this.f$0);
                return;
            default:
                // Negative ids and ids of 2 or more all take this path.
                MarketplaceGridActivity.GalleryLargeFeatureItemsAdapter.$r8$lambda$kSrM4cPZMU8ewtWr42GWw246gfE(this.f$0);
                return;
        }
    }
}
