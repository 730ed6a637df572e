/*
 * Frame that wraps a button and a numbered badge, both inflated from one layout. Touches, click
 * listeners, selection and text are all passed on to the inner button, so the frame behaves as
 * that button while the badge sits on top of it.
 */
package ata.squid.pimd.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import ata.squid.pimd.R;

/**
 * Tab button that optionally shows a badge with a number on it
 */
public class ButtonWithBadge extends FrameLayout {
    private Button button;
    private View badge;
    private TextView badgeNumber;

    public ButtonWithBadge(Context context) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.button_badge, this, true);

        button = (Button) findViewById(R.id.tab_button);
        badge = findViewById(R.id.tab_badge);
        badgeNumber = (TextView)findViewById(R.id.tab_badge_number);
        // Neither badge view takes focus, which leaves focus with the button.
        badgeNumber.setFocusable(false);
        badge.setFocusable(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch the frame receives is handed to the button, and the button's result is
        // returned.
        return button.onTouchEvent(event);
    }

    public void setBadgeNumber(int number) {
        // Only positive counts show the badge: 3 shows "3", while 0 or a negative number hides it.
        if(number > 0) {
            this.badgeNumber.setText("" + number);
            this.badge.setVisibility(VISIBLE);
        }
        else {
            this.badge.setVisibility(GONE);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Listeners go to the button, so clicks report the button as the clicked view.
        button.setOnClickListener(l);
    }

    @Override
    public void setSelected(boolean selected) {
        // Only the button's selected state changes; the frame's own selected state is not set.
        button.setSelected(selected);
    }

    public void setText(CharSequence text) {
        button.setText(text);
    }

    public void setText(int resId) {
        button.setText(resId);
    }

}
