/*
 * Routes clicks for several store screens through one View.OnClickListener. The constructor stores
 * a handler number together with a receiver and one argument. onClick casts both to the types that
 * handler expects and calls it with the clicked view. The switch fixes which receiver and argument
 * types go with each number, so a mismatched pair fails with a ClassCastException on click.
 */
package ata.squid.pimd.store;

import android.view.View;

import ata.core.models.Product;
import ata.squid.common.widget.InfoAlertDialog;
import ata.squid.core.models.targeted_offers.TargetedOfferInstance;
import ata.squid.core.models.tech_tree.Item;

/**
 * One click-listener class shared by several screens; lambdaId picks the handler, and target and
 * argument are cast to the types that handler expects.
 */
public final class FinishNowClickListener$$ExternalSyntheticLambda0 implements View.OnClickListener {
    /**
     * Values 0 to 5 pick their own case, and any other value falls through to the last handler.
     */
    public final int lambdaId;
    public final Object target;
    public final Object argument;

    public FinishNowClickListener$$ExternalSyntheticLambda0(int lambdaId, Object target, Object argument) {
        this.lambdaId = lambdaId;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void onClick(View view) {
        // Each case returns right after its call, so exactly one handler runs per click.
        switch (this.lambdaId) {
            // Confirm button of the finish-now cost dialog.
            case 0:
                ((FinishNowClickListener) this.target).onWarningContinue((InfoAlertDialog) this.argument, view);
                return;
            // Cases 1 to 5 pass the adapter, the entry it bound and the clicked view to that
            // adapter's static handler.
            case 1:
                MarketplaceGridActivity.BundleContentAdapter.$r8$lambda$Y774iUm83hRNf0FbbgM7xgDcCaQ((MarketplaceGridActivity.BundleContentAdapter) this.target, (Item) this.argument, view);
                return;
            case 2:
                MarketplaceGridActivity.GalleryItemsAdapter.$r8$lambda$cC49ArXr5eS_4ZKawpBVll5ICkk((MarketplaceGridActivity.GalleryItemsAdapter) this.target, (TargetedOfferInstance) this.argument, view);
                return;
            case 3:
                MarketplacePopUpActivity.ItemsAdapter.$r8$lambda$3fAvZ60c83YQ0JlYHIpV8am6T4g((MarketplacePopUpActivity.ItemsAdapter) this.target, (Product) this.argument, view);
                return;
            case 4:
                MollyCornerActivity.OfferBannerAdapter.$r8$lambda$wmLmUUxkyI2ffqKiTsinueHq_Fk((MollyCornerActivity.OfferBannerAdapter) this.target, (TargetedOfferInstance) this.argument, view);
                return;
            case 5:
                MarketplaceSubscriptionFragment.ListAdapter.$r8$lambda$HWrTBicmPaj5SeGj6DuzjFrOuTw((MarketplaceSubscriptionFragment.ListAdapter) this.target, (Product) this.argument, view);
                return;
            // Every number outside 0 to 5 reaches this branch, which expects a
            // YourPlansListAdapter and a Product.
            default:
                MarketplaceSubscriptionFragment.YourPlansListAdapter.$r8$lambda$de5mbh4HF_DK5148SOQyeKkSojs((MarketplaceSubscriptionFragment.YourPlansListAdapter) this.target, (Product) this.argument, view);
                return;
        }
    }
}
