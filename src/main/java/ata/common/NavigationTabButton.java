/*
 * Builds a navigation tab as a compound view. Every constructor inflates a shared layout into this
 * RelativeLayout and caches its child views. The public setters then route title text, typeface,
 * colors, background, clicks and a count badge to those children instead of the container.
 */
package ata.common;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import ata.squid.pimd.R;

public class NavigationTabButton extends RelativeLayout {
    /**
     * Badge minimum size in dp, converted to pixels for the screen density in
     * setAsNotificationBadge.
     */
    private static final int NOTIFICATION_BADGE_WIDTH = 20;
    private static final int NOTIFICATION_BADGE_HEIGHT = 22;
    private ViewGroup frame;
    private TextView title;
    private Button button;
    private ImageView icon;
    private TextView badge;

    public NavigationTabButton(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    public NavigationTabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public NavigationTabButton(Context context) {
        super(context);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this view makes the inflated layout its children, so the findViewById calls
        // below search it.
        inflater.inflate(R.layout.button_navigation_tab, this, true);

        frame = (ViewGroup) findViewById(R.id.nav_frame);
        title = (TextView) findViewById(R.id.nav_btn_title);
        button = (Button) findViewById(R.id.navigation_tab_button);
        icon = (ImageView) findViewById(R.id.nav_selected_icon);
        badge = (TextView) findViewById(R.id.nav_btn_badge);
    }

    public void setAsNotificationBadge() {
        // applyDimension scales by display density and the cast truncates, e.g. at density 1.5, 20
        // dp becomes 30 px and 22 dp becomes 33 px.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                NOTIFICATION_BADGE_WIDTH, getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                NOTIFICATION_BADGE_HEIGHT, getResources().getDisplayMetrics());

        badge.setMinWidth(width);
        badge.setMinHeight(height);
        badge.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.badge_background, null));
    }

    @Override
    public void setBackgroundResource(int resId) {
        super.setBackgroundResource(resId);
        this.frame.setBackgroundResource(resId);
    }

    public void setBadgeValue(int value) {
        // The number is always written, but zero or negative values hide the badge with GONE so it
        // takes no space; e.g. 0 hides it, 3 shows "3".
        badge.setText(String.valueOf(value));
        if (value <= 0) {
            badge.setVisibility(GONE);
        } else {
            badge.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        // Registered on the inner button, not on this view, so only taps that reach that button
        // trigger the listener.
        this.button.setOnClickListener(onClickListener);
    }

    @Override
    public void setSelected(boolean selected) {
        // Does not call super, so this view's own selected state is unchanged; selection shows
        // only as the title color and the selected icon's visibility.
        if (selected) {
            this.title.setTextColor(getResources().getColor(R.color.ui_light_purple));
            this.icon.setVisibility(View.VISIBLE);
        } else {
            this.title.setTextColor(getResources().getColor(R.color.darker_gray_text));
            this.icon.setVisibility(View.GONE);
        }
    }

    public void setText(String text) {
        this.title.setText(text);
    }

    public void setTypeface(Typeface regLight) {
        this.title.setTypeface(regLight);
    }
}
