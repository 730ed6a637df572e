/*
 * Adapts a fragment to the timer observer interface, so one class can serve the tick callbacks of
 * three different fragments, picked by an integer id fixed at construction.
 */
package ata.squid.pimd.store.ec_dn;

import androidx.fragment.app.Fragment;

import ata.common.timer.ObservableTickableTimer;
import ata.squid.pimd.targeted_offers.TargetedOfferDialog;

public final class EcDnTabFragment$$ExternalSyntheticLambda5 implements ObservableTickableTimer.TickableTimerObserver {
    public final int lambdaId;
    public final Fragment fragment;

    public EcDnTabFragment$$ExternalSyntheticLambda5(Fragment fragment, int lambdaId) {
        this.lambdaId = lambdaId;
        this.fragment = fragment;
    }

    @Override // ata.common.timer.ObservableTickableTimer.TickableTimerObserver
    public final void onTick() {
        // Id 0 refreshes an EcDnTabFragment's countdowns, id 1 goes to an EcDnOfferDialogFragment,
        // and any other id goes to a TargetedOfferDialog. The cast throws on the first tick if the
        // fragment's type does not match its id.
        switch (this.lambdaId) {
            case 0:
                ((EcDnTabFragment) this.fragment).refreshCachedOffers();
                return;
            case 1:
                EcDnOfferDialogFragment.$r8$lambda$4IeAJA40LncLP5hqL4XCe9kxQE4((EcDnOfferDialogFragment) this.fragment);
                return;
            default:
                TargetedOfferDialog.$r8$lambda$zOMl5rnnyseFbJrYUB6xzcJxNJM((TargetedOfferDialog) this.fragment);
                return;
        }
    }
}
