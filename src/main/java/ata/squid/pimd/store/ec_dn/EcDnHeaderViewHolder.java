/*
 * Binds a section header row by setting its title. Only for the doctor-note section, and only when
 * a points manager is present, it also shows the regen row, whose two buttons redeem or buy regen
 * through the points manager. The progress callbacks come from providers that are read at click
 * time, not at bind time.
 */
package ata.squid.pimd.store.ec_dn;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ata.squid.common.BaseFragment;
import ata.squid.core.managers.PointsManager;
import ata.squid.pimd.R;
import ata.squid.pimd.common.Provider;

import com.qwerjk.better_text.MagicTextView;

public class EcDnHeaderViewHolder extends RecyclerView.ViewHolder {

    private final MagicTextView headerLabel;
    private final View dnRegenItem;
    private final TextView redeemRegen;
    private final TextView buyRegen;


    public EcDnHeaderViewHolder(@NonNull View itemView) {
        super(itemView);

        headerLabel = itemView.findViewById(R.id.sectioned_list_header_label);
        dnRegenItem = itemView.findViewById(R.id.dn_regen_item);
        redeemRegen = itemView.findViewById(R.id.points_store_redeem_regen);
        buyRegen = itemView.findViewById(R.id.points_store_buy_regen);
    }

    public void bind(EcDnListItem headerItem, PointsManager pointsManager,
             Provider<BaseFragment.AlertProgressCallback> redeemRegenCallbackProvider,
             Provider<BaseFragment.AlertProgressCallback> buyRegenCallbackProvider){

        // Hidden first because this holder may be reused from a doctor-note header, and other
        // headers must not keep showing the regen row.
        dnRegenItem.setVisibility(View.GONE);
        headerLabel.setText(headerItem.headerTitle);

        if (headerItem.offerType == ProductOfferType.DOCTOR_NOTE && pointsManager != null) {
            dnRegenItem.setVisibility(View.VISIBLE);
            redeemRegen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The provider is queried on every click, so the callback current at that
                    // moment is the one used.
                    pointsManager.redeemRegen(redeemRegenCallbackProvider.get());
                }
            });

            buyRegen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pointsManager.buyRegen(buyRegenCallbackProvider.get());
                }
            });
        }
    }
}
