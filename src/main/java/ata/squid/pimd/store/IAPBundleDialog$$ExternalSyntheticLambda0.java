/*
 * Acts as one click listener shared by several store screens, where the integer `$r8$classId`
 * given at construction picks which handler runs. The captured `f$0` is cast to the type that
 * handler needs only when a click arrives, so a mismatched pairing fails then rather than at
 * construction.
 */
package ata.squid.pimd.store;

import android.view.View;

public final class IAPBundleDialog$$ExternalSyntheticLambda0 implements View.OnClickListener {
    public final int $r8$classId;
    public final Object f$0;

    public IAPBundleDialog$$ExternalSyntheticLambda0(Object obj, int i) {
        // The id and target are final and set once, so each instance always routes to the same
        // handler.
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                ((IAPBundleDialog) this.f$0).dismiss();
                return;
            case 1:
                MarketplacePopUpActivity$ItemsAdapter$1.$r8$lambda$0h_Zo410SLAfswHH6qLTa3x_9Tw((MarketplacePopUpActivity$ItemsAdapter$1) this.f$0, view);
                return;
            case 2:
                MarketplaceSimplePopUpActivity.$r8$lambda$C__mN8VWQRo_8P31wZ9OSDG5ql8((MarketplaceSimplePopUpActivity) this.f$0, view);
                return;
            default:
                // Any id other than 0, 1 or 2 lands here, so `f$0` must then be a
                // MarketplaceSubscriptionFragment.
                MarketplaceSubscriptionFragment.$r8$lambda$2LhD_WsIown0EhjmDvRWL3jIm4g((MarketplaceSubscriptionFragment) this.f$0, view);
                return;
        }
    }
}
