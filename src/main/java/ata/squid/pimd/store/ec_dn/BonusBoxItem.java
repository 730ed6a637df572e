/*
 * Value object for one bonus box: a type code, the product item that gives image and quantity, an
 * optional tech-tree item, and the layout choice.
 */
package ata.squid.pimd.store.ec_dn;

import ata.core.models.Product;
import ata.squid.core.models.tech_tree.Item;

public class BonusBoxItem {

    /**
     * Type codes that the simple view holder matches; any other value leaves its label unchanged.
     */
    public static int USER_BONUS_BOX = 1;
    public static int GROUP_BONUS_BOX = 2;

    public final int bonusBoxType;
    public final Product.ProductItem productItem;
    public Item item;
    //Selects the detailed bonus box view instead of the simple one
    public final boolean isDetailed;

    public BonusBoxItem(int bonusBoxType, Product.ProductItem productItem, Item item, boolean isDetailed){
        this.bonusBoxType = bonusBoxType;
        this.productItem = productItem;
        this.item = item;
        this.isDetailed = isDetailed;
    }

}
