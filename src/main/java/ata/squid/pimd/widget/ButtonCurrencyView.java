/*
 * Base for buttons that show a label, a currency icon and a cost text. Every constructor calls the
 * abstract initializeViews, where a subclass inflates its layout and assigns the three protected
 * views. The setters only change those views, so each one relies on initializeViews having
 * assigned them.
 */
package ata.squid.pimd.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.squid.common.R;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;

/**
 * Button that fits a label with a cost.
 */
abstract public class ButtonCurrencyView extends LinearLayout {
    protected TextView currencyLabel;
    protected ImageView currencyIcon;
    protected TextView currencyCost;

    public ButtonCurrencyView(Context context) {
        super(context);
        initializeViews(context);
    }

    public ButtonCurrencyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public ButtonCurrencyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    /**
     * Called from every constructor, before subclass field initializers run; implementations must
     * assign currencyLabel, currencyIcon and currencyCost.
     */
    public abstract void initializeViews(Context context);

    public void setCashIcon() {
        currencyIcon.setImageResource(R.drawable.icon_cash_small);
    }

    public void setPointsIcon() {
        currencyIcon.setImageResource(R.drawable.icon_ec_small);
    }

    public void setNoIcon() {
        // Only hides the icon; none of the other icon setters makes it visible again.
        currencyIcon.setVisibility(GONE);
    }

    public void setItemIcon(int itemId) {
        // Hands the icon view to the shared media store to fill with the item's image.
        SquidApplication.sharedApplication.mediaStore.fetchItemImage(itemId, true, this.currencyIcon);
    }

    public void setCurrencyLabel(String label) {
        currencyLabel.setText(label);
    }

    public void setCurrencyCost(String cost) {
        currencyCost.setText(cost);
    }

    public void setCurrencyCost(long cost) {
        // Numeric costs are formatted by TunaUtility.formatDecimal, while the String overload
        // shows its text as given.
        String parsedCostText = TunaUtility.formatDecimal(cost);
        this.currencyCost.setText(parsedCostText);
    }
}
