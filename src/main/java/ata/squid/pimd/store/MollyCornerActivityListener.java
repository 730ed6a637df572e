package ata.squid.pimd.store;

import android.os.Bundle;

import androidx.fragment.app.FragmentResultListener;

// Shared listener; classId selects which owner the callback goes to.
public final class MollyCornerActivityListener
        implements FragmentResultListener, MarketplaceSubscriptionDialog.MarketplaceSubscribeCompleteListener {

    /**
     * 0 routes to MollyCornerActivity; any other value assumes the target is a
     * MarketplaceGridActivity.
     */
    public final int classId;
    public final Object target;

    public MollyCornerActivityListener(Object obj, int i) {
        this.classId = i;
        this.target = obj;
    }

    @Override
    public void onFragmentResult(Bundle bundle, String str) {
        switch (classId) {
            case 0:
                // Fragment results deliver the bundle first; the handler takes the key first, so
                // the arguments are swapped here.
                MollyCornerActivity.handleFragmentResult((MollyCornerActivity) target, str , bundle);
                return;
            default:
                MarketplaceGridActivity.$r8$lambda$il67DxivKBjWmmf_oAiP2WNf1WA(
                        (MarketplaceGridActivity) target, str, bundle);
                return;
        }
    }

    /**
     * This casts the target to MarketplaceSubscriptionFragment whatever classId is, so only such a
     * target may be used with this callback.
     */
    @Override
    public void subscribeComplete() {
        ((MarketplaceSubscriptionFragment) target).subscribeComplete();
    }
}
