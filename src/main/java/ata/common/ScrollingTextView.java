/*
 * Keeps itself selected from construction, so a marquee can run without the view having focus.
 * canChange tells a caller when its text has been shown long enough.
 */
package ata.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One-line text view whose text scrolls by as a marquee whenever it is too long to fit.
 */
public class ScrollingTextView extends TextView {
    // The speed of the platform marquee.
    private static final float MARQUEE_DP_PER_SECOND = 30f;

    public ScrollingTextView(Context context) {
        super(context);
        setSelected(true);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSelected(true);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSelected(true);
    }

    /**
     * Whether the text may be replaced after seconds of showing: text that fits may change at
     * once, scrolling text once it has had time to pass through the view.
     */
    public boolean canChange(int seconds) {
        // Example: text 300 px wide in a 200 px content area at density 2 scrolls at 60 px a
        // second and needs (300 + 200) / 60 ≈ 8.3 s, so 9 seconds gives true and 8 gives false.
        float textWidth = getPaint().measureText(getText().toString());
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        if (textWidth <= viewWidth) {
            return true;
        }
        float pixelsPerSecond = MARQUEE_DP_PER_SECOND * getResources().getDisplayMetrics().density;
        return seconds >= (textWidth + viewWidth) / pixelsPerSecond;
    }
}
