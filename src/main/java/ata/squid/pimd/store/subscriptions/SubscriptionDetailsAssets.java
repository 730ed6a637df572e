/*
 * Plain holder of integer resource ids for a subscription details screen's background, close
 * button, item list headers, monthly price card and title; it has no behaviour.
 */
package ata.squid.pimd.store.subscriptions;

public class SubscriptionDetailsAssets {
    public int detailsBGColor;
    public int detailsBGImage;
    public int detailsBGShine;
    public int detailsCloseBtn;
    public int detailsItemAmountTextColor;
    public int detailsItemDescriptionTextColor;
    public int detailsItemListHeader;
    public int detailsItemListTopRoundedHeader;
    public int detailsPriceCardHeaderMonthly;
    public int detailsPriceCardMonthly;
    public int detailsTitleImage;
    public int detailsTitleIcon;
}
