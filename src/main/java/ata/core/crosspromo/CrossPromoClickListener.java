/*
 * Callback for a promo tap, with an int telling which kind of view was tapped.
 */
package ata.core.crosspromo;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

interface CrossPromoClickListener {
    int LIST_ITEM_VIEW = 1;
    int BANNER_VIEW = 2;

    /**
     * A source-only IntDef, so lint accepts only the two constants for viewId.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({LIST_ITEM_VIEW, BANNER_VIEW})
    @interface PromoViewId {}

    void onGamePromoClick(CrossPromo promo, @PromoViewId int viewId);
}
