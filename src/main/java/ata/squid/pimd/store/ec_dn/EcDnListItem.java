/*
 * One row of the store list: a header when headerTitle is set, otherwise an offer carrying a
 * product and its user and group bonus boxes. Both kinds carry an offer type that groups rows into
 * sections. compare orders rows by type, then puts the header first, then sorts offers by price
 * and recommended priority.
 */
package ata.squid.pimd.store.ec_dn;

import ata.core.models.Product;

import java.util.List;

public class EcDnListItem {

    /* Identity of item group */
    public final ProductOfferType offerType;

    /*Either its the header or the following items of a group*/
    public final String headerTitle;
    public final Product product;
    public final List<BonusBoxItem> groupBonusBoxes;
    public final List<BonusBoxItem> userBonusBoxes;

    /**
     * Mutable so a running timer can update it; both constructors start it at TIMER_NOT_AVAILABLE.
     */
    public long promoRemainingTimeSeconds;
    public static int TIMER_NOT_AVAILABLE = -1;


    public EcDnListItem(ProductOfferType offerType, String headerTitle){
        this.offerType = offerType;
        this.headerTitle = headerTitle;
        this.product = null;
        this.promoRemainingTimeSeconds = TIMER_NOT_AVAILABLE;
        this.groupBonusBoxes = null;
        this.userBonusBoxes = null;

    }

    public EcDnListItem(ProductOfferType offerType, Product product, List<BonusBoxItem> userBoxes, List<BonusBoxItem> groupBoxes){
        this.offerType = offerType;
        this.headerTitle = null;

        this.product = product;
        this.promoRemainingTimeSeconds = TIMER_NOT_AVAILABLE;

        this.groupBonusBoxes = groupBoxes;
        this.userBonusBoxes = userBoxes;
    }


    public int compare(EcDnListItem listItem) {
        int comval = offerType.compareTo(listItem.offerType);
        if (comval != 0) return comval;

        // A header sorts ahead of every offer of its own type.
        if (headerTitle != null) {
            return -1;
        }

        if (listItem.headerTitle != null) {
            return 1;
        }

        if (product != null && listItem.product != null) {
            // Lower price comes first: prices 20 and 50 give -30, so 20 sorts ahead.
            int comval2 = product.price - listItem.product.price;
            if (comval2 != 0) return comval2;

            // Ties on price go to the smaller recommendedPriority; toIntExact throws
            // ArithmeticException if the difference is outside int range.
            return Math.toIntExact(product.recommendedPriority - listItem.product.recommendedPriority);
        }

        // An offer with no product compares equal to other rows of the same type.
        return 0;
    }

}
