/*
 * Compact currency button that inflates its own layout into itself and assigns the label, icon and
 * cost views used by the base setters. It adds a way to show the label alone.
 */
package ata.squid.pimd.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import ata.squid.pimd.R;

public class CompactButtonCurrencyView extends ButtonCurrencyView {
    public CompactButtonCurrencyView(Context context) {
        // Every constructor chains to the three-argument form, which passes defStyleAttr to the
        // base; the base constructor then calls initializeViews.
        this(context, null);
    }

    public CompactButtonCurrencyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompactButtonCurrencyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initializeViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);

        inflater.inflate(R.layout.compact_button_currency_view, this, true);

        currencyLabel = (TextView) findViewById(R.id.button_currency_label);
        currencyIcon = (ImageView) findViewById(R.id.button_currency_icon);
        currencyCost = (TextView) findViewById(R.id.button_currency_cost);
    }

    /**
     * Hides both the icon and the cost; no setter here or in the base class makes them visible
     * again.
     */
    public void setHasNoCost() {
        currencyIcon.setVisibility(GONE);
        currencyCost.setVisibility(GONE);
    }
}
