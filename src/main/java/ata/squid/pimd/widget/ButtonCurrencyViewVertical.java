/*
 * Vertical currency button, built the same way as the horizontal one but from the vertical layout.
 */
package ata.squid.pimd.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import ata.squid.pimd.R;

public class ButtonCurrencyViewVertical extends ButtonCurrencyView {
    public ButtonCurrencyViewVertical(Context context) {
        super(context);
    }

    public ButtonCurrencyViewVertical(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonCurrencyViewVertical(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initializeViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // Passing true attaches the inflated views to this LinearLayout, so the findViewById calls
        // below can reach them.
        inflater.inflate(R.layout.button_currency_view_vertical, this, true);

        currencyLabel = (TextView) findViewById(R.id.button_currency_label);
        currencyCost = (TextView) findViewById(R.id.button_currency_cost);
        currencyIcon = (ImageView) findViewById(R.id.button_currency_icon);
    }
}
