/*
 * An image view that, after its normal drawing, passes the same canvas to an optional listener so
 * extra content can be drawn on top.
 */
package ata.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class FilterImageView extends ImageView {

    private OnImageDraw onImageDrawListener = null;

    public FilterImageView(Context context) {
        super(context);
        setup();
    }

    public void setup() {
        setDrawingCacheEnabled(true);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public FilterImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public FilterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The listener runs after super.onDraw, so whatever it draws appears over the image.
        super.onDraw(canvas);
        if (onImageDrawListener != null)
            onImageDrawListener.onImageDraw(canvas);
    }

    public void setOnImageDraw(OnImageDraw onImageDrawListener) {
        this.onImageDrawListener = onImageDrawListener;
    }

    public interface OnImageDraw {
        public void onImageDraw(Canvas canvas);
    }
}
