/*
 * Forwards fragment results and subscription-complete callbacks to a target stored as a plain
 * Object. For fragment results, class id 0 casts the target to MollyCornerActivity and uses its
 * static handler; any other id casts it to MarketplaceGridActivity. subscribeComplete always casts
 * the target to MarketplaceSubscriptionFragment, so the target's type must match the callback
 * used.
 */
package ata.squid.pimd.store;

import android.os.Bundle;

import androidx.fragment.app.FragmentResultListener;

// Shared listener; classId selects which owner the callback goes to.
public final class MollyCornerActivityListener
        implements FragmentResultListener, MarketplaceSubscriptionDialog.MarketplaceSubscribeCompleteListener {

    public final int classId;
    public final Object target;

    public MollyCornerActivityListener(Object target, int classId) {
        this.classId = classId;
        this.target = target;
    }

    @Override
    public void onFragmentResult(String requestKey, Bundle result) {
        switch (classId) {
            case 0:
                MollyCornerActivity.handleFragmentResult((MollyCornerActivity) target, requestKey, result);
                return;
            default:
                ((MarketplaceGridActivity) target).onTargetedOfferPurchaseResult(requestKey, result);
                return;
        }
    }

    @Override
    public void subscribeComplete() {
        ((MarketplaceSubscriptionFragment) target).subscribeComplete();
    }
}
