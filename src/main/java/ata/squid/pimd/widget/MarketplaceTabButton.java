/*
 * A compound tab button inflated from a layout that holds a title, a coloured bottom bar, an inner
 * Button and a badge. Callers set its text, toggle the badge and mark it selected, which changes
 * only colours. Click listeners go to the inner Button rather than to this layout.
 */
package ata.squid.pimd.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.squid.pimd.R;

public class MarketplaceTabButton extends RelativeLayout {
    private TextView badge;
    private View bottomBar;
    private Button button;
    private TextView title;

    public MarketplaceTabButton(Context context) {
        super(context);
        initializeViews(context);
    }

    public MarketplaceTabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public MarketplaceTabButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.button_marketplace_tab, this, true);

        title = (TextView) findViewById(R.id.nav_btn_title);
        bottomBar = findViewById(R.id.button_colored_bar);
        button = (Button) findViewById(R.id.marketplace_tab_button);
        badge = (TextView) findViewById(R.id.marketplace_tab_badge);
    }

    /**
     * GONE, not INVISIBLE, so a hidden badge also takes no space in the layout.
     */
    public void setBadgeVisibility(boolean visible) {
        if (visible) {
            this.badge.setVisibility(VISIBLE);
        } else {
            this.badge.setVisibility(GONE);
        }
    }

    /**
     * The listener is attached to the inner Button, not to this layout, so MarketplaceTab's tab
     * listeners fire on clicks on that Button.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    /**
     * Only recolours the title and bar: purple shades when selected, grey text with an off-white
     * bar otherwise. super.setSelected is not called, so the view's own selected state is
     * unchanged.
     */
    @Override
    public void setSelected(boolean selected) {
        if (selected) {
            title.setTextColor(getResources().getColor(R.color.ui_light_purple));
            bottomBar.setBackgroundColor(getResources().getColor(R.color.ui_dark_purple));
        } else {
            title.setTextColor(getResources().getColor(R.color.darker_gray_text));
            bottomBar.setBackgroundColor(getResources().getColor(R.color.off_white));
        }
    }

    public void setText(String txt) {
        title.setText(txt);
    }
}
