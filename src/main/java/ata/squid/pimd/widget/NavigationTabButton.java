/*
 * Composite tab button that inflates its own layout into this RelativeLayout and forwards text,
 * badge, typeface, background, click and selection calls to the inflated child views. The
 * constructor must inflate before the lookups, since every field points into that layout.
 */
package ata.squid.pimd.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.squid.pimd.R;

public class NavigationTabButton extends RelativeLayout {
    private TextView title;
    private TextView badge;
    private Button button;
    private ImageView icon;
    private ViewGroup frame;

    public NavigationTabButton(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.button_navigation_tab, this, true);

        frame = (ViewGroup) findViewById(R.id.nav_frame);
        title = (TextView) findViewById(R.id.nav_btn_title);
        button = (Button) findViewById(R.id.navigation_tab_button);
        icon = (ImageView) findViewById(R.id.nav_selected_icon);
        badge = (TextView) findViewById(R.id.nav_btn_badge);
    }

    public void setText(String text) {
        title.setText(text);
    }

    public void setBadgeValue(int value) {
        // The number is written even when the badge is hidden: 3 shows "3", while 0 or any
        // negative count hides the badge entirely.
        badge.setText(String.valueOf(value));
        if (value <= 0) {
            badge.setVisibility(View.GONE);
        } else {
            badge.setVisibility(View.VISIBLE);
        }
    }

    public void setTypeface(Typeface typeface) {
        title.setTypeface(typeface);
    }

    @Override
    public void setBackgroundResource(int resId) {
        // The drawable goes on both this view and the inner frame, so both layers carry the same
        // background.
        super.setBackgroundResource(resId);
        frame.setBackgroundResource(resId);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // super is not called, so the listener goes only to the inner Button and this layout
        // itself stays without one; taps must land on that button to fire.
        button.setOnClickListener(listener);
    }

    @Override
    public void setSelected(boolean selected) {
        // super is not called, so this view's own selected state is left unchanged; selection
        // shows only as the title colour and whether the marker icon is visible.
        if (selected) {
            title.setTextColor(getResources().getColor(R.color.ui_light_purple));
            icon.setVisibility(View.VISIBLE);
        } else {
            title.setTextColor(getResources().getColor(R.color.darker_gray_text));
            icon.setVisibility(View.GONE);
        }
    }
}
