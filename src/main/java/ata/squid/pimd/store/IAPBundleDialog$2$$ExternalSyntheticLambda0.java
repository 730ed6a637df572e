/*
 * Routes clicks to one of several static store handlers chosen by `$r8$classId`, with no captured
 * object. Only the clicked view is forwarded, so each handler works from that view alone.
 */
package ata.squid.pimd.store;

import android.view.View;

public final class IAPBundleDialog$2$$ExternalSyntheticLambda0 implements View.OnClickListener {
    public final int $r8$classId;

    public IAPBundleDialog$2$$ExternalSyntheticLambda0(int i) {
        this.$r8$classId = i;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                // Id 0 consumes the click and does nothing, which still counts as a registered
                // click listener on the view.
                return;
            case 1:
                MarketplacePopUpActivity$ItemsAdapter$1.$r8$lambda$mo0JuIBS_F5ETXjXmgYTiPIySSU(view);
                return;
            case 2:
                MarketplacePopUpActivity$ItemsAdapter$1.$r8$lambda$F6OS7_Cm0qpuHZnus3sbRld7M3s(view);
                return;
            case 3:
                MarketplacePopUpActivity$ItemsAdapter$1.$r8$lambda$G1CLKtrgy9lxspZAzsrNqvLDKU8(view);
                return;
            case 4:
                MarketplacePopUpActivity$ItemsAdapter$5.$r8$lambda$knGJrZ3aXLOysh954Ls_oMzMiFY(view);
                return;
            case 5:
                // Id 5 goes to SpeedupPopupActivity.runNoOpBuyMoreEc with the clicked view.
                SpeedupPopupActivity.runNoOpBuyMoreEc(view);
                return;
            default:
                // Every id outside 0 to 5, negative values included, falls through to
                // runConsumeDialogContentClick.
                SpeedupPopupActivity.runConsumeDialogContentClick(view);
                return;
        }
    }
}
