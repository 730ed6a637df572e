// Stand-in for com.stfalcon.multiimageview.MultiImageView (library not served): an ImageView that
// draws the bitmaps added to it side by side, each in an equal-width column. MediaStore.kt calls
// addImage(Bitmap) and the inherited setImageBitmap/setImageResource.
package com.stfalcon.multiimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class MultiImageView extends ImageView {
    private final List<Bitmap> bitmaps = new ArrayList<>();
    private final Rect destination = new Rect();

    public MultiImageView(Context context) {
        super(context);
    }

    public MultiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addImage(Bitmap bitmap) {
        bitmaps.add(bitmap);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmaps.isEmpty()) {
            super.onDraw(canvas);
            return;
        }
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = getWidth() - left - getPaddingRight();
        int height = getHeight() - top - getPaddingBottom();
        int count = bitmaps.size();
        for (int i = 0; i < count; i++) {
            Bitmap bitmap = bitmaps.get(i);
            // A bitmap that failed to decode arrives as null; its column stays empty.
            if (bitmap == null) {
                continue;
            }
            // Each bitmap gets an equal full-height column here. The stfalcon view instead splits
            // its area into halves and quarters for up to four images.
            destination.set(left + width * i / count, top, left + width * (i + 1) / count, top + height);
            canvas.drawBitmap(bitmap, null, destination, null);
        }
    }
}
