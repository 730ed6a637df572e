/*
 * Compares two objects in one of three ways picked by lambdaId: mode 0 orders sets by size, mode 1
 * defers to a marketplace comparison of two models, and any other id orders items by speed-up
 * duration, shorter first.
 */
package ata.squid.pimd.store;

import ata.core.meta.Model;
import ata.squid.core.models.tech_tree.Item;

import java.util.Comparator;
import java.util.Set;

public final class SpeedupPopupActivity$$ExternalSyntheticLambda3 implements Comparator {
    public final int lambdaId;

    public SpeedupPopupActivity$$ExternalSyntheticLambda3(int lambdaId) {
        this.lambdaId = lambdaId;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.lambdaId) {
            case 0:
                return ((Set) left).size() - ((Set) right).size();
            case 1:
                return MarketplaceGridActivity.$r8$lambda$qG_dnT4vKFOJ5T49haBLglcDDeU((Model) left, (Model) right);
            default:
                return ((Item) left).speedupDuration - ((Item) right).speedupDuration;
        }
    }
}
