/*
 * Serves as a click listener for the grid's ItemsAdapter, passing the captured adapter and the
 * clicked view to one of two static handlers: id 0 selects the first, and any other `$r8$classId`
 * selects the second.
 */
package ata.squid.pimd.store;

import android.view.View;

public final class MarketplaceGridActivity$ItemsAdapter$$ExternalSyntheticLambda0 implements View.OnClickListener {
    public final int $r8$classId;
    public final MarketplaceGridActivity.ItemsAdapter f$0;

    public MarketplaceGridActivity$ItemsAdapter$$ExternalSyntheticLambda0(MarketplaceGridActivity.ItemsAdapter itemsAdapter, int i) {
        this.$r8$classId = i;
        this.f$0 = itemsAdapter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                MarketplaceGridActivity.ItemsAdapter.$r8$lambda$EGukJwkm77jtSkYThe7mbI1Dko8(this.f$0, view);
                return;
            default:
                MarketplaceGridActivity.ItemsAdapter.$r8$lambda$0_T9XMlF9C654bh6JyN_VE38wA8(this.f$0, view);
                return;
        }
    }
}
