/*
 * Shows a resource bitmap only inside a pie wedge that starts at 12 o'clock and sweeps clockwise
 * by a settable angle. The wedge lives in an offscreen ARGB bitmap the size of the view and is
 * updated step by step. A larger angle paints a black wedge and then the image with SRC_IN, so the
 * image shows only where the wedge is opaque; a smaller angle clears the difference.
 * drawnSweepAngle records what the offscreen bitmap currently shows, update() must run after any
 * size, image or angle change, and onDraw only copies that bitmap.
 */
package ata.core.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import ata.core.R;

public class SegmentImageView extends View {
    /**
     * -90 degrees is 12 o'clock in Canvas.drawArc, which measures from 3 o'clock and sweeps
     * clockwise.
     */
    private final float START_ANGLE = -90;

    private float drawnSweepAngle = 0;
    private float sweepAngle = 0;

    private RectF coveringOval; // Bounding rectangle of the segment arc
    private Bitmap source;
    private Bitmap result;
    private Paint blackPaint;
    private Paint clearPaint;
    private Paint maskPaint;

    private Canvas resultCanvas;

    public SegmentImageView(Context context) {
        super(context);
        init(context, null);
    }

    public SegmentImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SegmentImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blackPaint.setColor(Color.BLACK);
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setColor(Color.TRANSPARENT);
        // SRC_OUT with a transparent source leaves transparent pixels wherever this paint draws,
        // erasing the wedge.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SegmentImageView, 0, 0);
        try {
            int resId = a.getResourceId(R.styleable.SegmentImageView_image_id, 0);
            source = BitmapFactory.decodeResource(getResources(), resId);
        } finally {
            a.recycle();
        }
    }

    private void update() {
        int w = getWidth();
        int h = getHeight();
        // Before layout the angle is only stored; onSizeChanged calls update again once a size
        // exists.
        if (w <= 0 || h <= 0) {
            return;
        }

        if (result == null || w != result.getWidth() || h != result.getHeight()) {
            if (result != null) {
                result.recycle();
            }
            result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            resultCanvas = new Canvas(result);

            int midX = w / 2;
            int midY = h / 2;
            // Half the diagonal, rounded up, so the circle covers the whole view and a 360 degree
            // wedge fills every corner: for 100 x 60, sqrt(50*50 + 30*30) = 58.3 gives radius 59.
            int radius = (int) Math.ceil(Math.sqrt(midX * midX + midY * midY));
            coveringOval = new RectF(midX - radius, midY - radius, midX + radius, midY + radius);
            // A new bitmap is blank, so the next step redraws the full wedge.
            drawnSweepAngle = 0;
        }

        if (sweepAngle > drawnSweepAngle && source != null) {
            resultCanvas.drawArc(coveringOval, START_ANGLE, sweepAngle, true, blackPaint);
            // The image is drawn at the top-left corner, unscaled and ignoring padding.
            resultCanvas.drawBitmap(source, 0, 0, maskPaint);
        } else if (sweepAngle < drawnSweepAngle) {
            // Example: shrinking from 270 to 90 clears 180 degrees starting at 0, from 3 o'clock
            // round to 9 o'clock.
            resultCanvas.drawArc(coveringOval, START_ANGLE + sweepAngle, drawnSweepAngle - sweepAngle, true, clearPaint);
        }
        drawnSweepAngle = sweepAngle;
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawBitmap(result, 0, 0, null);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minw = getPaddingLeft() + getPaddingRight() + (source != null ? source.getWidth() : 0);
        int w = resolveSizeAndState(minw, widthMeasureSpec, 0);

        int minh = getPaddingTop() + getPaddingBottom() + (source != null ? source.getHeight() : 0);
        int h = resolveSizeAndState(minh, heightMeasureSpec, 0);

        setMeasuredDimension(w, h);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        update();
    }

    public void setImageRes(int resId) {
        source = BitmapFactory.decodeResource(getResources(), resId);
        // Dropping the bitmap makes update build a fresh one and draw the current angle with the
        // new image. requestLayout follows because the measured size depends on the image size.
        if (result != null) {
            result.recycle();
            result = null;
        }
        drawnSweepAngle = 0;
        update();
        requestLayout();
        invalidate();
    }

    public void setSweepAngle(float sweepAngle) {
        this.sweepAngle = sweepAngle;
        update();
        invalidate();
    }
}
