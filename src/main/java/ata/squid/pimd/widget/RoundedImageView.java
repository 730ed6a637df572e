/*
 * Clips the drawn image to a rounded rectangle and can stroke a border along that shape, using
 * either one radius for every corner or a separate radius per corner. The border color, width and
 * radii are read from XML attributes once, during construction. onSizeChanged builds two paths
 * from those values and the view size: one for clipping and one for the border, inset by half the
 * stroke. onDraw clips to the first path, lets ImageView draw, and then strokes the second. The
 * paths are rebuilt only when the size changes.
 */
package ata.squid.pimd.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ata.core.util.DebugLog;
import ata.squid.common.R;

/**
 * A RoundedImageView that supports borders and equal / unequal corner
 * radii.
 *
 */
@SuppressLint("AppCompatCustomView")
public class RoundedImageView extends ImageView {
    // Region Variable Declarations
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bounds of the whole view, reset on every size change and reused for the clip path.
     */
    private final RectF rectF = new RectF();
    /**
     * Outer rounded shape that the image is clipped to.
     */
    private final Path clipPath = new Path();
    /**
     * Border outline, inset by half the stroke width so the whole stroke lands inside the view.
     */
    private final Path borderPath = new Path();
    /**
     * Stroke width in pixels as returned by getDimension; at 0 onDraw skips the border entirely.
     */
    private float borderWidth = 0;
    /**
     * Corner radii in pixels; init fills all four from one attribute or each from its own
     * attribute.
     */
    private float borderTopRightRadius = 0;
    private float borderBottomRightRadius = 0;
    private float borderTopLeftRadius = 0;
    private float borderBottomLeftRadius = 0;
    // End Region: Variable Declarations


    // Region Constructor(s)
    public RoundedImageView(@NonNull final Context context) {
        this(context, null);
    }

    public RoundedImageView(@NonNull final Context context,
                            @Nullable final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(@NonNull final Context context,
                            @Nullable final AttributeSet attrs,
                            final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    // End Region: Constructor(s)


    // Region Override Methods
    @Override
    public void onSizeChanged(final int width, final int height, final int oldW, final int oldH) {
        super.onSizeChanged(width, height, oldW, oldH);
        this.rectF.set(0, 0, width, height);

        // Sets the path that will be clipped for canvas operations
        this.clipPath.reset();
        // The array holds an (x, y) radius pair per corner, in the order top-left, top-right,
        // bottom-right, bottom-left; equal values in a pair give circular corners.
        this.clipPath.addRoundRect(
                this.rectF,
                new float[]{this.borderTopLeftRadius, this.borderTopLeftRadius,
                        this.borderTopRightRadius, this.borderTopRightRadius,
                        this.borderBottomRightRadius, this.borderBottomRightRadius,
                        this.borderBottomLeftRadius, this.borderBottomLeftRadius},
                Path.Direction.CW);

        // Sets the path that will be drawn as a border
        final float halfStroke = this.borderWidth / 2;
        // A stroke is centred on its path, so insetting by half the width keeps it inside the
        // view: width 4 on a 100x100 view gives the rect (2,2)-(98,98), and the stroke covers 0-4
        // and 96-100.
        final RectF borderRect = new RectF(
                halfStroke,
                halfStroke,
                width - halfStroke,
                height - halfStroke
        );
        this.borderPath.reset();
        // Each radius is reduced by the same half stroke, so the border curve is concentric with
        // the clip curve: radius 10 with width 4 becomes radius 8 at inset 2, and the stroke's
        // outer edge sits at radius 10.
        this.borderPath.addRoundRect(
                borderRect,
                new float[]{this.borderTopLeftRadius - halfStroke, this.borderTopLeftRadius - halfStroke,
                        this.borderTopRightRadius - halfStroke, this.borderTopRightRadius - halfStroke,
                        this.borderBottomRightRadius - halfStroke, this.borderBottomRightRadius - halfStroke,
                        this.borderBottomLeftRadius - halfStroke, this.borderBottomLeftRadius - halfStroke},
                Path.Direction.CW);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        // The clip is removed before the border is drawn, so the border is drawn unclipped and the
        // canvas returns to the state the caller passed in.
        final int save = canvas.save();
        canvas.clipPath(this.clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
        if (this.borderWidth > 0) {
            canvas.drawPath(this.borderPath, this.borderPaint);
        }
    }

    /**
     * Runs once, from the three-argument constructor that the other two delegate to, and sets up
     * the border paint before any draw.
     */
    private void init(final Context context, @Nullable final AttributeSet attrs) {
        this.borderPaint.setStyle(Paint.Style.STROKE);

        // Default border color (opaque black)
        int borderColor = Color.BLACK;
        // Without attributes, the width and radii keep their zero defaults and the color stays
        // black.
        if (attrs != null) {
            // try-with-resources releases the TypedArray once the values have been copied into
            // fields.
            try (final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView)) {
                borderColor = a.getColor(
                        2,
                        Color.BLACK
                );
                this.borderWidth = a.getDimension(6, 0);
                // -1 marks an absent shared radius. If it is present, it overrides all four
                // corners; for example, 8 gives 8 at every corner. If it is absent, each corner is
                // read on its own with a default of 0, so setting only the top-left corner to 12
                // gives 12, 0, 0, 0.
                final float borderRadius = a.getDimension(3, -1);
                if (borderRadius != -1) {
                    this.borderTopRightRadius = borderRadius;
                    this.borderBottomRightRadius = borderRadius;
                    this.borderTopLeftRadius = borderRadius;
                    this.borderBottomLeftRadius = borderRadius;
                } else {
                    this.borderTopRightRadius = a.getDimension(5, 0);
                    this.borderBottomRightRadius = a.getDimension(1, 0);
                    this.borderTopLeftRadius = a.getDimension(4, 0);
                    this.borderBottomLeftRadius = a.getDimension(0, 0);
                }

            } catch (Exception e) {
                // Any failure is logged and construction goes on, keeping whatever values were
                // read before the error.
                DebugLog.e("RoundedImageView", String.format("Failed to retrieve TypedArray with exception: " + e));
            }
        }

        // Applied after the try block, so the paint is configured even when there are no
        // attributes or reading them failed.
        this.borderPaint.setColor(borderColor);
        this.borderPaint.setStrokeWidth(this.borderWidth);
    }

    // End Region: Override Methods
}
