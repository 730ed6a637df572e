/*
 * Draws an optional rectangle outline over the auto-complete field. setBorder turns it on or off
 * and setBorderColor changes the paint; each asks for a redraw so onDraw uses the new state.
 */
package ata.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * Auto-complete text view that can draw a coloured border around itself, for example to mark the
 * entered text as being checked or rejected.
 */
public class CustomAutoCompleteTextView extends AutoCompleteTextView {
    private final Paint borderPaint = new Paint();
    private boolean border = false;

    public CustomAutoCompleteTextView(Context context) {
        super(context);
        init();
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        borderPaint.setStyle(Paint.Style.STROKE);
        // Two density-independent pixels: on a density 2 screen the stroke is 4 px wide.
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        borderPaint.setColor(Color.WHITE);
    }

    public void setBorder(boolean border) {
        this.border = border;
        invalidate();
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (border) {
            // A stroke is centred on its path, so insetting by half its width keeps all of it
            // inside the view. Adding the scroll offsets keeps the frame on the view's edges while
            // the text content scrolls.
            float inset = borderPaint.getStrokeWidth() / 2;
            canvas.drawRect(getScrollX() + inset, getScrollY() + inset,
                    getScrollX() + getWidth() - inset, getScrollY() + getHeight() - inset, borderPaint);
        }
    }
}
