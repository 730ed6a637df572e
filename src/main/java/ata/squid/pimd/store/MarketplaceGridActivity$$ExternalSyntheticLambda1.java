/*
 * Provides one click listener for MarketplaceGridActivity whose integer `$r8$classId` selects
 * which of five static handlers receives the captured activity and the clicked view. The id is
 * fixed at construction, so each listener instance always triggers the same action on the same
 * activity.
 */
package ata.squid.pimd.store;

import android.view.View;

public final class MarketplaceGridActivity$$ExternalSyntheticLambda1 implements View.OnClickListener {
    public final int $r8$classId;
    public final MarketplaceGridActivity f$0;

    public MarketplaceGridActivity$$ExternalSyntheticLambda1(MarketplaceGridActivity marketplaceGridActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = marketplaceGridActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                // Ids 0 to 3 each map to their own handler, and the activity reference is passed
                // unchanged with the view.
                MarketplaceGridActivity.$r8$lambda$aDEAIMzLI_uQvOifuU_LT46xlFM(this.f$0, view);
                return;
            case 1:
                MarketplaceGridActivity.$r8$lambda$apzE5Q7WIDhAVXxll_mgJ9KAMKE(this.f$0, view);
                return;
            case 2:
                MarketplaceGridActivity.$r8$lambda$Zh_5w3g00BEslhFzUCt4_1oS8a4(this.f$0, view);
                return;
            case 3:
                MarketplaceGridActivity.$r8$lambda$QI_lMgT2hbCMXAQ5Uo2acrEwg5o(this.f$0, view);
                return;
            default:
                // Any id outside 0 to 3 uses this fifth handler.
                MarketplaceGridActivity.$r8$lambda$2yxq67hhhkOCfvA2NR_mm7nCjKM(this.f$0, view);
                return;
        }
    }
}
